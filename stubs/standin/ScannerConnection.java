/*
 * Stand-in for the USB HID barcode scanner (VID 0x9901, PID 0x0305), which these machines don't
 * have. It is a Robolectric shadow of UsbDeviceConnection, listed in robolectric.properties, so each
 * connection that TxScanner opens talks to it: the OUT endpoint takes the phone's 64-byte reports,
 * joins them into frames and answers each frame; the IN endpoint hands out the scanner's reports.
 * Each opened connection keeps its own state, so threads left from an earlier test can't take a
 * later test's reports. plug() and unplug() play the cable, scan() the reading of a barcode.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ScannerConnection {
    public static final byte ACK = 0x00, NACK = 0x01, PARAM_REQUEST = 0x02, PARAM_SEND = 0x03,
            START_DECODE = 0x04, STOP_DECODE = 0x05, DECODE_DATA = 0x06, RESET = 0x09, BEEP = 0x0D,
            SETCODE_SW = 0x0E, SCAN_SW = 0x0F, HEARTBEAT = 0x10, START_NOTIME_DECODE = 0x11;
    private static final int REPORT_DATA = 56;
    private static final int HEARTBEAT_TYPE = 0x001044;

    /** The connection the SDK opened last. */
    public static volatile ScannerConnection current;
    private static UsbDevice device;

    /** The type of every frame the phone sent, in order. */
    public final List<Byte> received = Collections.synchronizedList(new ArrayList<Byte>());
    public volatile boolean decoding = false;
    public volatile boolean scanning = true;
    public volatile int beepType = -1;
    private final Map<Integer, byte[]> params = new ConcurrentHashMap<Integer, byte[]>();
    private final LinkedBlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
    private final ByteArrayOutputStream frameIn = new ByteArrayOutputStream();
    private volatile boolean closed = false;

    public ScannerConnection() {
        params.put(0x010600, "SCANNER V1.0.0".getBytes());
        params.put(0x010601, "HID BARCODE SCANNER".getBytes());
    }

    /** Plugs the scanner in, with or without the app's permission, as Android reports it. */
    public static void plug(boolean permission) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x9901, 0x0305, 0, 0, 0, "scanner",
                "barcode scanner", "1.0", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Pulls the cable: the open connection fails from now on. */
    public static void unplug() {
        if (current != null) {
            current.closed = true;
        }
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Reads a barcode: sent to the phone while decoding and scanning are on. */
    public void scan(int codeType, String text) {
        if (decoding && scanning) {
            byte[] data = text.getBytes();
            byte[] payload = new byte[data.length + 1];
            payload[0] = (byte) codeType;
            System.arraycopy(data, 0, payload, 1, data.length);
            send(frame(DECODE_DATA, payload));
        }
    }

    /** Builds a frame: flags, state, type, length of header and data, data, XOR. */
    public static byte[] frame(byte type, byte[] data) {
        int len = 8 + data.length;
        byte[] f = new byte[len + 1];
        f[0] = (byte) 0x99;
        f[1] = (byte) 0xDD;
        f[3] = type;
        for (int i = 0; i < 4; i++) {
            f[4 + i] = (byte) (len >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, f, 8, data.length);
        f[len] = xor(f, len);
        return f;
    }

    /** Sends bytes to the phone, cut into as many reports as they need. */
    public void send(byte[] bytes) {
        for (int off = 0; off < bytes.length; off += REPORT_DATA) {
            byte[] report = new byte[64];
            int n = Math.min(REPORT_DATA, bytes.length - off);
            report[0] = 9;
            report[1] = (byte) n;
            System.arraycopy(bytes, off, report, 2, n);
            report[63] = (byte) (off + n < bytes.length ? 1 : 0);
            reports.add(report);
        }
    }

    public int acks() {
        return Collections.frequency(received, ACK);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        current = this;
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            try {
                byte[] report = reports.poll(timeout, TimeUnit.MILLISECONDS);
                if (report == null || closed) {
                    return -1;
                }
                System.arraycopy(report, 0, buffer, 0, Math.min(length, report.length));
                return Math.min(length, report.length);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        synchronized (frameIn) {
            frameIn.write(buffer, 2, buffer[1]);
            if (buffer[63] == 0) {
                answer(frameIn.toByteArray());
                frameIn.reset();
            }
        }
        return length;
    }

    private void answer(byte[] f) {
        if (f.length < 9 || f[0] != (byte) 0x99 || f[1] != (byte) 0xDD) {
            return;
        }
        int len = (int) number(Arrays.copyOfRange(f, 4, 8));
        if (len < 8 || len >= f.length || xor(f, len) != f[len]) {
            return;
        }
        byte type = f[3];
        byte[] data = Arrays.copyOfRange(f, 8, len);
        received.add(type);
        switch (type) {
            case PARAM_SEND:
                params.put(address(data), Arrays.copyOfRange(data, 3, data.length));
                break;
            case PARAM_REQUEST:
                byte[] value = params.get(address(data));
                if (value == null) {
                    send(frame(NACK, new byte[0]));
                    return;
                }
                if (data[0] == 0) {
                    long v = number(value);
                    value = new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
                }
                byte[] reply = Arrays.copyOf(data, 3 + value.length);
                System.arraycopy(value, 0, reply, 3, value.length);
                send(frame(PARAM_SEND, reply));
                return;
            case START_DECODE:
            case START_NOTIME_DECODE:
                decoding = true;
                break;
            case STOP_DECODE:
                decoding = false;
                break;
            case SCAN_SW:
                scanning = data[0] == 1;
                break;
            case BEEP:
                beepType = data[0];
                break;
            case RESET:
            case SETCODE_SW:
                break;
            case HEARTBEAT:
                byte[] heartbeatType = params.get(HEARTBEAT_TYPE);
                boolean wantsAck = heartbeatType != null && number(heartbeatType) == 2;
                send(frame(HEARTBEAT, new byte[] {(byte) (wantsAck ? 1 : 0)}));
                return;
            default:
                return;
        }
        send(frame(ACK, new byte[0]));
    }

    private static int address(byte[] data) {
        return (int) number(Arrays.copyOf(data, 3));
    }

    /** The bytes as one big-endian number, the last four counting. */
    private static long number(byte[] bytes) {
        long v = 0;
        for (byte b : bytes) {
            v = ((v << 8) | (b & 0xFF)) & 0xFFFFFFFFL;
        }
        return v;
    }

    private static byte xor(byte[] bytes, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= bytes[i];
        }
        return x;
    }
}
