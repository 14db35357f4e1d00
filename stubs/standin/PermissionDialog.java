/*
 * Stand-in for Android's USB permission dialog: when the app asks for a device, the user taps OK,
 * so the permission is granted and the app's PendingIntent is sent with the device and
 * EXTRA_PERMISSION_GRANTED, as Android does. Listed in robolectric.properties.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PermissionDialog extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(final UsbDevice device, final PendingIntent pi) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                grantPermission(device);
                try {
                    pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                            .putExtra(UsbManager.EXTRA_DEVICE, device)
                            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
