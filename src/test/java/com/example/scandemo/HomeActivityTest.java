package com.example.scandemo;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.tool.TxScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensWithoutScannerAndListsNothing() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        try {
            assertEquals(0, ((ListView) activity.findViewById(R.id.device_list)).getCount());
        } finally {
            ((TxScanner) ReflectionHelpers.getField(activity, "cTxScanner")).tx_scanner_deinit();
        }
    }
}
