/*
 * Drives the TxHidposDemo HomeActivity under Robolectric, with ScannerConnection answering the USB
 * traffic of the TxScanner that the activity owns. Each test plugs or unplugs the scanner through
 * ScannerConnection's static methods, opens the activity and clicks its buttons. It then polls
 * with Settle until a text view shows the expected string, because the scanner's replies arrive on
 * other threads. Teardown deinitialises the activity's scanner so that its threads end before the
 * next test opens a new connection.
 */
package com.example.TxHidposDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import android.widget.TextView;

import com.tool.TxScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.ScannerConnection;
import standin.Settle;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity activity;

    /**
     * This reads the private field cTxScanner by name, so renaming that field in HomeActivity
     * breaks teardown for every test here.
     */
    @After
    public void releaseScanner() throws Exception {
        ((TxScanner) ReflectionHelpers.getField(activity, "cTxScanner")).tx_scanner_deinit();
    }

    private void open() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * It waits up to Settle's default 5000 ms and then asserts anyway, so a timeout fails with the
     * actual text in the message instead of a bare false.
     */
    private void await(int id, String expected) throws InterruptedException {
        Settle.until(() -> text(id).equals(expected));
        assertEquals(expected, text(id));
    }

    /**
     * It plugs the scanner with permission before opening, so the activity finds it at start.
     * Later checks on ScannerConnection.current rely on this wait for '开始扫码成功' having finished.
     */
    private void openConnectedAndStart() throws InterruptedException {
        ScannerConnection.plug(true);
        open();
        activity.findViewById(R.id.start_scan).performClick();
        await(R.id.device_info, "开始扫码成功");
    }

    @Test
    public void opensWithoutScannerAndShowsVersion() {
        open();
        assertEquals("版本:1.1.8 [0]", text(R.id.device_version));
    }

    @Test
    public void opensConnectedToPluggedScanner() throws InterruptedException {
        ScannerConnection.plug(true);
        open();
        await(R.id.device_state, "连接成功");
    }

    @Test
    public void startStartsDecoding() throws InterruptedException {
        openConnectedAndStart();
        assertTrue(ScannerConnection.current.decoding);
    }

    @Test
    public void eachScanShowsCountTypeLengthAndData() throws InterruptedException {
        openConnectedAndStart();
        // uiDecodeCnt is static and carries over from earlier tests in the same JVM, so the
        // expected counters are taken relative to its value now.
        int count = HomeActivity.uiDecodeCnt;
        ScannerConnection.current.scan(5, "ABC123");
        // The expected text has the counter, the type, the length in bytes, then CRLF and the
        // data. With count 0 and 'ABC123' it reads '[1][5]长度:6,数据:\r\nABC123'.
        await(R.id.device_decode, "[" + (count + 1) + "][5]长度:6,数据:\r\nABC123");
        ScannerConnection.current.scan(3, "6901234567892");
        await(R.id.device_decode, "[" + (count + 2) + "][3]长度:13,数据:\r\n6901234567892");
    }

    @Test
    public void stopStopsDecoding() throws InterruptedException {
        openConnectedAndStart();
        activity.findViewById(R.id.stop_scan).performClick();
        await(R.id.device_info, "结束扫码成功");
        assertFalse(ScannerConnection.current.decoding);
    }

    @Test
    public void unplugDisconnectsAndPlugReconnects() throws InterruptedException {
        ScannerConnection.plug(true);
        open();
        await(R.id.device_state, "连接成功");
        // unplug marks the open connection closed, so a start click after '断开连接' is expected to
        // report '开始扫码失败'.
        ScannerConnection.unplug();
        await(R.id.device_state, "断开连接");
        activity.findViewById(R.id.start_scan).performClick();
        await(R.id.device_info, "开始扫码失败");
        // The attach broadcast from a second plug must reconnect the activity without reopening
        // it.
        ScannerConnection.plug(true);
        await(R.id.device_state, "连接成功");
    }

    @Test
    public void scannerPluggedWithoutPermissionConnectsOnceGranted() throws InterruptedException {
        // Here the activity opens before any device exists, and the device is then added without
        // permission. Connecting therefore needs a permission request, which the PermissionDialog
        // shadow grants by sending the PendingIntent.
        open();
        ScannerConnection.plug(false);
        await(R.id.device_state, "连接成功");
        // The PendingIntent that TxScanner built must target the app's own package, checked on the
        // Intent that Robolectric saved for it.
        PendingIntent permission = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cTxScanner"), "cTsPermissionIntent");
        assertEquals(activity.getPackageName(), shadowOf(permission).getSavedIntent().getPackage());
    }
}
