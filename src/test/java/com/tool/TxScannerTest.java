/*
 * Exercises TxScanner directly against ScannerConnection, with no activity. connect() plugs the
 * scanner with permission and registers data and state callbacks that push into blocking queues.
 * It then initialises the scanner and keeps the connection that init opened, and release()
 * deinitialises so the scanner's threads stop. Command tests check return codes and what the
 * connection recorded in received or in its fields. Receive tests feed frames built with
 * ScannerConnection.frame to check reassembly, XOR checking and resync. Waits for arrivals use
 * timed polls, so a missing reply fails instead of hanging.
 */
package com.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.ScannerConnection;
import standin.Settle;

@RunWith(RobolectricTestRunner.class)
public class TxScannerTest {
    /**
     * The queue is filled from TxScanner's threads and read by the test thread; each entry has the
     * form 'type:text'.
     */
    private final LinkedBlockingQueue<String> decoded = new LinkedBlockingQueue<String>();
    /**
     * Each state reported to the state callback, in order. The first test expects 1 after a
     * connect and 0 after an unplug.
     */
    private final LinkedBlockingQueue<Byte> states = new LinkedBlockingQueue<Byte>();
    private TxScanner scanner;
    private ScannerConnection device;

    @Before
    public void connect() {
        ScannerConnection.plug(true);
        scanner = new TxScanner(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        // The callback returns 0 to TxScanner. Only len bytes of data go into the string, so any
        // bytes after len do not show.
        scanner.tx_scanner_get_data_fun_register((type, data, len) -> {
            decoded.add(type + ":" + new String(data, 0, len));
            return 0;
        });
        scanner.tx_scanner_state_fun_register(state -> {
            states.add(state);
            return 0;
        });
        // Both callbacks are registered before init, so the state reported by the first connect is
        // captured.
        scanner.tx_scanner_init();
        // This is read after init, because ScannerConnection sets current when the interface is
        // claimed during init.
        device = ScannerConnection.current;
    }

    @After
    public void release() throws InterruptedException {
        scanner.tx_scanner_deinit();
    }

    private String nextDecoded() throws InterruptedException {
        // It returns null after 3 s, so a barcode that never arrives fails an assertEquals against
        // null instead of blocking.
        return decoded.poll(3, TimeUnit.SECONDS);
    }

    /**
     * This busy-waits instead of sleeping, so the test thread can catch another thread's
     * short-lived state. It gives up silently after 3 s, leaving the caller's next check to fail.
     */
    private static void spinUntil(BooleanSupplier condition) {
        for (long end = System.nanoTime() + 3_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.onSpinWait();
        }
    }

    /**
     * The payload is the code type byte followed by the text, made by overwriting a placeholder
     * first character. For example, type 5 and 'AB' give {5,'A','B'}.
     */
    private static byte[] barcodeFrame(int type, String text) {
        byte[] payload = ("_" + text).getBytes();
        payload[0] = (byte) type;
        return ScannerConnection.frame(ScannerConnection.DECODE_DATA, payload);
    }

    @Test
    public void stateCallbackFollowsThePlugAndKeepsItsPlaceOverNull() throws InterruptedException {
        // Null registrations must return -1 and leave the earlier callbacks in place, since the
        // rest of this test still reads states.
        assertEquals(-1, scanner.tx_scanner_state_fun_register(null));
        assertEquals(-1, scanner.tx_scanner_get_data_fun_register(null));
        // poll() does not wait, so the connect state must already be queued by the time init
        // returned.
        assertEquals(Byte.valueOf((byte) 1), states.poll());
        ScannerConnection.unplug();
        // Settle keeps idling the main looper so that the detach broadcast is handled, and it
        // returns as soon as a state is queued.
        Settle.until(() -> !states.isEmpty());
        assertEquals(Byte.valueOf((byte) 0), states.poll());
        ScannerConnection.plug(true);
        Settle.until(() -> !states.isEmpty());
        assertEquals(Byte.valueOf((byte) 1), states.poll());
    }

    @Test
    public void decodeStartsStopsAndStartsWithoutTimeLimit() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_decode_start());
        assertTrue(device.decoding);
        assertEquals(0, scanner.tx_scanner_decode_stop());
        assertFalse(device.decoding);
        assertEquals(0, scanner.tx_scanner_no_time_decode_start());
        assertTrue(device.decoding);
        // ScannerConnection sets decoding for both start commands, so only the type of the last
        // frame received tells them apart.
        assertEquals(ScannerConnection.START_NOTIME_DECODE, (byte) device.received.get(device.received.size() - 1));
    }

    @Test
    public void decodedBarcodeReachesCallbackAndIsAcked() throws InterruptedException {
        scanner.tx_scanner_decode_start();
        // The ACKs already received are counted first, so the check below looks for exactly one
        // more: the phone's ACK of the barcode frame.
        int acks = device.acks();
        device.scan(5, "ABC123");
        assertEquals("5:ABC123", nextDecoded());
        assertTrue(Settle.until(() -> device.acks() == acks + 1));
    }

    @Test
    public void versionAndProductInfoComeBack() throws InterruptedException {
        byte[] info = new byte[64];
        // The connection's constructor seeds both of these parameters. Each getter returns the
        // number of bytes it wrote, which sizes the String.
        assertEquals("SCANNER V1.0.0", new String(info, 0, scanner.tx_scanner_get_version_info(info, info.length)));
        assertEquals("HID BARCODE SCANNER", new String(info, 0, scanner.tx_scanner_get_all_product_info(info, info.length)));
        // With a 4-byte buffer the result is cut to 4 bytes instead of the call failing.
        assertEquals(4, scanner.tx_scanner_get_version_info(new byte[4], 4));
    }

    @Test
    public void triggerModeReadsBack() throws InterruptedException {
        // Read-back goes through the connection's parameter map, so a get returns what the set
        // before it stored there.
        assertEquals(0, scanner.tx_scanner_set_trigger_mode((byte) 2, (byte) 0));
        assertEquals(2, scanner.tx_scanner_get_trigger_mode());
    }

    @Test
    public void lightStateReadsBack() throws InterruptedException {
        assertEquals(0, scanner.ts_scanner_set_light_state((byte) 2, (byte) 1));
        assertEquals(2, scanner.tx_scanner_get_light_state());
    }

    @Test
    public void focusStateReadsBack() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_set_focus_state((byte) 1, (byte) 0));
        assertEquals(1, scanner.tx_scanner_get_focus_state());
    }

    @Test
    public void beepReachesScanner() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_play_beep((byte) 3));
        // beepType holds the first data byte of the last BEEP frame the connection received.
        assertEquals(3, device.beepType);
    }

    @Test
    public void prefixEnableAndPrefixReadBack() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_set_en_prefix((byte) 1, (byte) 0));
        assertEquals(1, scanner.tx_scanner_get_en_prefix());
        // The length argument 3 matches 'PRE'. A length of 0 is rejected in the out-of-range test.
        assertEquals(0, scanner.tx_scanner_set_prefix("PRE".getBytes(), (byte) 3, (byte) 0));
        byte[] prefix = new byte[16];
        assertEquals("PRE", new String(prefix, 0, scanner.tx_scanner_get_prefix(prefix, (byte) 16)));
    }

    @Test
    public void suffixEnableAndSuffixReadBack() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_set_en_suffix((byte) 1, (byte) 0));
        assertEquals(1, scanner.tx_scanner_get_en_suffix());
        assertEquals(0, scanner.tx_scanner_set_suffix("\r\n".getBytes(), (byte) 2, (byte) 0));
        byte[] suffix = new byte[16];
        assertEquals("\r\n", new String(suffix, 0, scanner.tx_scanner_get_suffix(suffix, (byte) 16)));
    }

    @Test
    public void onceScanTimeReadsBackIncludingZero() throws InterruptedException {
        // 0 must read back as 0 and not be treated as absent. 0x10000 is rejected in the
        // out-of-range test.
        assertEquals(0, scanner.tx_scanner_set_once_scan_time(3000, (byte) 0));
        assertEquals(3000, scanner.tx_scanner_get_once_scan_time());
        assertEquals(0, scanner.tx_scanner_set_once_scan_time(0, (byte) 0));
        assertEquals(0, scanner.tx_scanner_get_once_scan_time());
    }

    @Test
    public void beepVolumeReadsBack() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_set_beep_volume((byte) 80, (byte) 0));
        assertEquals(80, scanner.tx_scanner_get_beep_volume());
    }

    @Test
    public void heartbeatTypeGapAndWaitAckTimeReadBack() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_set_heartbeat_type((byte) 1, (byte) 0));
        assertEquals(1, scanner.tx_scanner_get_heartbeat_type());
        // 70000 does not fit in 16 bits, and it round-trips. 2147483649, one past
        // Integer.MAX_VALUE, is rejected in the out-of-range test.
        assertEquals(0, scanner.tx_scanner_set_heartbeat_gap_time(70000L, (byte) 0));
        assertEquals(70000, scanner.tx_scanner_get_heartbeat_gap_time());
        assertEquals(0, scanner.tx_scanner_set_heartbeat_wait_ack_time(300L, (byte) 0));
        assertEquals(300, scanner.tx_scanner_get_heartbeat_wait_ack_time());
    }

    @Test
    public void scannerHeartbeatIsAckedOnlyWhenTypeAsksForIt() throws InterruptedException {
        // ScannerConnection answers each heartbeat frame with a flag that is 1 only when the
        // stored heartbeat type is 2. With type 2 the phone must ACK once; after switching to type
        // 1, no further ACK may arrive within a fixed 400 ms wait.
        int acks = device.acks();
        assertEquals(0, scanner.tx_scanner_set_heartbeat_type((byte) 2, (byte) 0));
        assertTrue(Settle.until(() -> device.acks() == acks + 1));
        assertEquals(0, scanner.tx_scanner_set_heartbeat_type((byte) 1, (byte) 0));
        Settle.until(() -> false, 400);
        assertEquals(acks + 1, device.acks());
    }

    @Test
    public void resetReachesScanner() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_reset());
        // received holds boxed Bytes, and contains() boxes the constant, so the comparison is by
        // value.
        assertTrue(device.received.contains(ScannerConnection.RESET));
    }

    @Test
    public void scanSwitchOffKeepsBarcodesFromCallback() throws InterruptedException {
        scanner.tx_scanner_decode_start();
        // While the switch is off, ScannerConnection.scan sends nothing, so 'OFF' never reaches
        // the queue and the first decoded entry has to be 'ON'.
        assertEquals(0, scanner.tx_scanner_scan_sw((byte) 0));
        device.scan(5, "OFF");
        assertEquals(0, scanner.tx_scanner_scan_sw((byte) 1));
        device.scan(5, "ON");
        assertEquals("5:ON", nextDecoded());
    }

    @Test
    public void setcodeSwitchReachesScanner() throws InterruptedException {
        assertEquals(0, scanner.tx_scanner_cmd_setcode_sw((byte) 1, (byte) 0));
        assertTrue(device.received.contains(ScannerConnection.SETCODE_SW));
    }

    @Test
    public void processSetAndGetRoundTripBothCodeTypes() throws InterruptedException {
        byte[] value = new byte[8];
        // The one-byte value at {0x10,0x10} comes back as four bytes with the value first,
        // {0x50,0,0,0}. The text at {0x08,0x01} comes back at its own length of 2.
        assertEquals(0, scanner.tx_cmd_set_process(new byte[] {0x10, 0x10}, new byte[] {0x50}, 1, (byte) 0, (byte) 1));
        assertEquals(4, scanner.tx_cmd_get_process(new byte[] {0x10, 0x10}, value, value.length));
        assertArrayEquals(new byte[] {0x50, 0, 0, 0}, java.util.Arrays.copyOf(value, 4));
        assertEquals(0, scanner.tx_cmd_set_process(new byte[] {0x08, 0x01}, "XY".getBytes(), 2, (byte) 0, (byte) 1));
        assertEquals(2, scanner.tx_cmd_get_process(new byte[] {0x08, 0x01}, value, value.length));
        assertEquals("XY", new String(value, 0, 2));
    }

    @Test
    public void commandQueuedWhileSendThreadIsAboutToWaitIsSent() throws InterruptedException {
        // This test depends on the field names cTsSendThread and cThread, and on the send thread
        // locking on its TsSendThread object.
        TxScanner.TsSendThread sender = ReflectionHelpers.getField(scanner, "cTsSendThread");
        byte[] address = {0x10, 0x10};
        int sent = device.received.size();
        scanner.tx_cmd_set_process(address, new byte[] {1}, 1, (byte) 0, (byte) 0);
        // TIMED_WAITING shows the send thread has picked up the first command and is waiting
        // before the test takes the lock.
        spinUntil(() -> sender.cThread.getState() == Thread.State.TIMED_WAITING);
        synchronized (sender) {
            // The first command goes out, then the send thread finds its queue empty and stops at its lock.
            spinUntil(() -> device.received.size() == sent + 1 && sender.cThread.getState() == Thread.State.BLOCKED);
            // The second command is queued while the send thread is held BLOCKED between finding
            // its queue empty and waiting. The assertion below shows that this command still goes
            // out.
            scanner.tx_cmd_set_process(address, new byte[] {2}, 1, (byte) 0, (byte) 0);
        }
        // Both commands must reach the connection within 1 s after the lock is released.
        assertTrue(Settle.until(() -> device.received.size() == sent + 2, 1000));
    }

    @Test
    public void withoutScannerCallsReturnMinusOne() throws InterruptedException {
        // unplug closes the current connection. The 200 ms wait lets the detach broadcast be
        // handled before the calls are made.
        ScannerConnection.unplug();
        Settle.until(() -> false, 200);
        assertEquals(-1, scanner.tx_scanner_decode_start());
        assertEquals(-1, scanner.tx_scanner_get_trigger_mode());
        assertEquals(-1, scanner.tx_scanner_play_beep((byte) 1));
    }

    @Test
    public void argumentsOutOfRangeReturnMinusOneAndSendNothing() throws InterruptedException {
        int sent = device.received.size();
        // The rejected inputs are: trigger 4, light 3, focus 3, beep 12, scan time 0x10000, volume
        // 101, heartbeat type 3, both times at 2^31+1, prefix length 0, process address {0x20,0}
        // with type 1, and a get buffer of length 0.
        assertEquals(-1, scanner.tx_scanner_set_trigger_mode((byte) 4, (byte) 0));
        assertEquals(-1, scanner.ts_scanner_set_light_state((byte) 3, (byte) 0));
        assertEquals(-1, scanner.tx_scanner_set_focus_state((byte) 3, (byte) 0));
        assertEquals(-1, scanner.tx_scanner_play_beep((byte) 12));
        assertEquals(-1, scanner.tx_scanner_set_once_scan_time(0x10000, (byte) 0));
        assertEquals(-1, scanner.tx_scanner_set_beep_volume((byte) 101, (byte) 0));
        assertEquals(-1, scanner.tx_scanner_set_heartbeat_type((byte) 3, (byte) 0));
        assertEquals(-1, scanner.tx_scanner_set_heartbeat_gap_time(2147483649L, (byte) 0));
        assertEquals(-1, scanner.tx_scanner_set_heartbeat_wait_ack_time(2147483649L, (byte) 0));
        assertEquals(-1, scanner.tx_scanner_set_prefix(new byte[1], (byte) 0, (byte) 0));
        assertEquals(-1, scanner.tx_cmd_set_process(new byte[] {0x20, 0}, new byte[1], 1, (byte) 0, (byte) 1));
        assertEquals(-1, scanner.tx_cmd_get_process(new byte[] {0x10, 0}, new byte[4], 0));
        // After a 200 ms wait, the unchanged frame count shows that every rejection happened
        // before anything was sent.
        Settle.until(() -> false, 200);
        assertEquals(sent, device.received.size());
    }

    @Test
    public void nackMakesCallReturnMinusOne() throws InterruptedException {
        // No value is stored yet at the trigger-mode address, so the connection answers the
        // PARAM_REQUEST with NACK and the call returns -1.
        assertEquals(-1, scanner.tx_scanner_get_trigger_mode());
        assertEquals(ScannerConnection.PARAM_REQUEST, (byte) device.received.get(device.received.size() - 1));
    }

    @Test
    public void barcodeLongerThanOneReportArrivesWhole() throws InterruptedException {
        scanner.tx_scanner_decode_start();
        // 150 bytes of text plus the type byte, the 8-byte header and the XOR make a 160-byte
        // frame. The connection sends it in three reports carrying 56, 56 and 48 bytes.
        String text = "0123456789".repeat(15);
        device.scan(3, text);
        assertEquals("3:" + text, nextDecoded());
    }

    @Test
    public void frameWithBadXorIsDroppedAndNextOneDecodes() throws InterruptedException {
        // Each good frame comes right behind a bad one, and each must arrive without another after it.
        for (int i = 0; i < 50; i++) {
            byte[] bad = barcodeFrame(5, "BAD");
            // Flipping bits in the final XOR byte makes the checksum fail while the header and
            // length still look valid.
            bad[bad.length - 1] ^= 0x55;
            device.send(bad);
            device.send(barcodeFrame(5, "GOOD" + i));
            assertEquals("5:GOOD" + i, nextDecoded());
        }
    }

    @Test
    public void bytesBeforeFrameAreSkipped() throws InterruptedException {
        byte[] frame = barcodeFrame(5, "AFTER");
        // Three junk bytes come before the frame, the middle one equal to the first header byte
        // 0x99. The reader must therefore resync on the full header, not on that byte alone.
        byte[] stream = new byte[frame.length + 3];
        stream[0] = 0x11;
        stream[1] = (byte) 0x99;
        stream[2] = 0x42;
        System.arraycopy(frame, 0, stream, 3, frame.length);
        device.send(stream);
        assertEquals("5:AFTER", nextDecoded());
    }
}
