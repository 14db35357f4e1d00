package com.example.TxHidposDemo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.tool.TxScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void opensWithoutScannerAndShowsVersion() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        try {
            assertEquals("版本:1.1.8 [0]", ((TextView) activity.findViewById(R.id.device_version)).getText().toString());
        } finally {
            ((TxScanner) ReflectionHelpers.getField(activity, "cTxScanner")).tx_scanner_deinit();
        }
    }
}
