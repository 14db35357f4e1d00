/*
 * Drives the scandemo HomeActivity, which lists scanners in a ListView, under Robolectric, with
 * ScannerConnection answering its TxScanner's USB traffic. Tests open the activity, build list
 * rows through the adapter, tap them through the list's item-click path, then click start or stop.
 * They poll with Settle until the status and message views change. A row has to be chosen before
 * start sends anything, and the scan result is checked on System.out, not on screen. Teardown
 * deinitialises the activity's scanner, found by reflection.
 */
package com.example.scandemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tool.TxScanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.ScannerConnection;
import standin.Settle;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private HomeActivity activity;
    private ListView list;

    @After
    public void releaseScanner() throws Exception {
        ((TxScanner) ReflectionHelpers.getField(activity, "cTxScanner")).tx_scanner_deinit();
    }

    private void open() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list is cached on each open(), so the row helpers below only work after open() has
        // run.
        list = (ListView) activity.findViewById(R.id.device_list);
    }

    /**
     * Waiting for '连接成功' makes sure the scanner's row is already in the list when the test goes
     * on.
     */
    private void openConnected() throws InterruptedException {
        ScannerConnection.plug(true);
        open();
        await(R.id.device_status, "连接成功");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void await(int id, String expected) throws InterruptedException {
        Settle.until(() -> text(id).equals(expected));
        assertEquals(expected, text(id));
    }

    /**
     * Each call builds a fresh row from the adapter with no view to reuse. The row therefore shows
     * the adapter's current data, not whatever the list last drew.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String rowStatus() {
        // This always reads row 0; plug() adds a single device, so each test here has at most one
        // row.
        return ((TextView) row(0).findViewById(R.id.id_staus)).getText().toString();
    }

    /**
     * It goes through ListView's item-click path with a newly built row, using the position as the
     * row id too.
     */
    private void tap(int position) {
        list.performItemClick(row(position), position, position);
    }

    @Test
    public void opensWithoutScannerAndListsNothing() {
        open();
        assertEquals(0, list.getCount());
    }

    @Test
    public void opensWithPluggedScannerListedAsConnected() throws InterruptedException {
        openConnected();
        assertEquals(1, list.getCount());
        assertEquals("已连接", rowStatus());
        assertEquals("版本:1.1.8 [0]", text(R.id.device_version));
    }

    @Test
    public void tappingRowChecksItsRadio() throws InterruptedException {
        openConnected();
        // row(0) builds a new view on each call, so a checked radio after the tap shows that the
        // selection is kept in the adapter's data and not only on a drawn view.
        assertFalse(((RadioButton) row(0).findViewById(R.id.id_select)).isChecked());
        tap(0);
        assertTrue(((RadioButton) row(0).findViewById(R.id.id_select)).isChecked());
    }

    @Test
    public void startAndStopDecodeOnChosenRow() throws InterruptedException {
        openConnected();
        tap(0);
        activity.findViewById(R.id.start_scan).performClick();
        await(R.id.device_msg, "开始扫码成功");
        assertTrue(ScannerConnection.current.decoding);
        activity.findViewById(R.id.stop_scan).performClick();
        await(R.id.device_msg, "结束扫码成功");
        assertFalse(ScannerConnection.current.decoding);
    }

    @Test
    public void startWithNoRowChosenDoesNothing() throws InterruptedException {
        openConnected();
        // Frames the scanner has received so far. With no row chosen, the click must add none and
        // leave device_msg empty.
        int sent = ScannerConnection.current.received.size();
        activity.findViewById(R.id.start_scan).performClick();
        // A condition that never holds turns Settle into a fixed wait of about 300 ms, which gives
        // any stray command time to arrive before the counts are compared.
        Settle.until(() -> false, 300);
        assertEquals("", text(R.id.device_msg));
        assertEquals(sent, ScannerConnection.current.received.size());
    }

    @Test
    public void scanIsPrintedToConsole() throws InterruptedException {
        openConnected();
        tap(0);
        activity.findViewById(R.id.start_scan).performClick();
        await(R.id.device_msg, "开始扫码成功");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The counter is read before the scan, so the expected value is one past it, padded to
        // three digits, with the type padded to two. For example, 41 gives '[042][05]len:6,data:'.
        String expected = String.format("[%03d][05]len:6,data:", HomeActivity.uiDecodeCnt + 1);
        // Output is captured only around the scan, so nothing printed earlier lands in the buffer.
        // The finally block restores the console even if Settle throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ScannerConnection.current.scan(5, "ABC123");
            Settle.until(() -> printed.toString().contains(expected));
        } finally {
            System.setOut(console);
        }
        // Exact equality requires that nothing else, not even the barcode text, was printed by the
        // time the assertion runs.
        assertEquals(expected, printed.toString());
    }

    @Test
    public void unplugShowsRowNotDetectedAndPlugConnected() throws InterruptedException {
        openConnected();
        // After the unplug the row stays listed as '未检测到'. Replugging must bring back one
        // connected row, not add a second.
        ScannerConnection.unplug();
        await(R.id.device_status, "断开连接");
        assertEquals("未检测到", rowStatus());
        ScannerConnection.plug(true);
        await(R.id.device_status, "连接成功");
        assertEquals(1, list.getCount());
        assertEquals("已连接", rowStatus());
    }
}
