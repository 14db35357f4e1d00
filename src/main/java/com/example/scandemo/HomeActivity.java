/*
 * Shows a list of scanner devices with one selectable row, and connects a TxScanner to this
 * activity's handler and two callbacks. onCreate builds the scanner, registers a state callback
 * and a decode callback, and initialises it. It then binds an adapter over namesList to the
 * ListView. Tapping a row stores its index in selectPosition, which getView reads to decide which
 * radio button is checked. The start and stop buttons each do their work on a new thread, taking
 * turns through BusyFlag, and the back or home key shuts the scanner down and ends the process.
 */
package com.example.scandemo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tool.TxScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class HomeActivity extends Activity {

    Button start;
    Button stop;
    TextView status;
    TextView mymsg;
    TextView version;
    private TxScanner cTxScanner;
    private ListView myListView;
    public MyAdapter myAdapter;
    /**
     * Index into namesList of the chosen row. The value -1 means nothing is chosen, and in that
     * case both runnables return early.
     */
    private int selectPosition = -1;//选中扫描仪

    public boolean ExitFlag = false;
    public boolean RetryScan = false;
    /**
     * True while a start or stop runnable is working. Any other runnable spins in 10 ms sleeps
     * until it clears.
     */
    public final AtomicBoolean BusyFlag = new AtomicBoolean(false);

    public static final String TAG = "TX SCANNER DEMO";
    public static final int TS_MSG_INFO = 1; //文字提示
    public static final int TS_MSG_COMM_STATE = 2; //USB状态

    private List<ScanDevice> namesList;
    ScanDevice selectScanDevice;

    public class ViewHolder {
        TextView name;
        TextView status;
        RadioButton select;
    }

    /**
     * Keeps the list it is given by reference, so clearList and addListItem change namesList
     * itself. After each change the caller must call notifyDataSetChanged, which the activity's
     * helper methods do.
     */
    public class MyAdapter extends BaseAdapter {
        List<ScanDevice> brandsList;
        Context context;
        LayoutInflater mInflater;

        public MyAdapter(Context context, List<ScanDevice> mList) {
            this.context = context;
            this.brandsList = mList;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return brandsList.size();
        }

        public void clearList() {
            brandsList.clear();
        }

        /**
         * Updates only the first device whose node matches. If no device matches, nothing changes.
         */
        public void ChangeItemStatus(int node, int status) {
            int count = brandsList.size();
            for (int i = 0; i < count; i++) {
                ScanDevice curDevice = brandsList.get(i);
                if (curDevice.GetNode() == node) {
                    curDevice.setStatus(status);
                    brandsList.set(i, curDevice);
                    break;
                }
            }
        }

        public void addListItem(int node) {
            Log.w(TAG, "add Device" + node);
            ScanDevice myDevice = new ScanDevice(node);
            brandsList.add(myDevice);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.id_name);
                viewHolder.status = (TextView) convertView.findViewById(R.id.id_staus);
                viewHolder.select = (RadioButton) convertView.findViewById(R.id.id_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(brandsList.get(position).getBandname());
            // Status codes 0, 1 and 2 each map to their own label text.
            if (brandsList.get(position).getStatus() == 0) {
                viewHolder.status.setText("未检测到");
            } else if (brandsList.get(position).getStatus() == 1) {
                viewHolder.status.setText("已插入");
            } else if (brandsList.get(position).getStatus() == 2) {
                viewHolder.status.setText("已连接");
            }
            // notifyDataSetChanged rebinds every visible row. Because each row is explicitly set
            // to checked or unchecked, only one radio stays checked, even on reused views.
            if (selectPosition == position) {
                Log.w(TAG, "View Select:" + namesList.get(position).getBandname());
                viewHolder.select.setChecked(true);
            } else {
                Log.w(TAG, "View NoSelect:" + namesList.get(position).getBandname());
                viewHolder.select.setChecked(false);
            }
            return convertView;
        }

    }

    /**
     * This helper and the two below change the adapter's list and then notify it, which makes the
     * ListView redraw.
     */
    private void AddDevice(int node) {
        myAdapter.addListItem(node);
        myAdapter.notifyDataSetChanged();
    }

    private void ClearDeviceList() {
        myAdapter.clearList();
        myAdapter.notifyDataSetChanged();
    }

    private void ChangeDeviceStatus(int node, int status) {
        myAdapter.ChangeItemStatus(node, status);
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Prints the stack trace and swallows the interruption, so the caller's wait loop simply
     * carries on.
     */
    private void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Places mode, type and status in what, arg1 and arg2, and the payload in obj, then queues the
     * message on myHandler.
     */
    private void ScanMsg(int mode, int type, int status, Object value) {
        Message msg = new Message();
        msg.what = mode;
        msg.arg1 = type;
        msg.arg2 = status;
        msg.obj = value;
        myHandler.sendMessage(msg);
    }


    /**
     * Counts decode callbacks across all instances. The pre-increment makes the first printed
     * count 1, shown three digits wide, for example [001].
     */
    static int uiDecodeCnt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        status = (TextView) findViewById(R.id.device_status);
        mymsg = (TextView) findViewById(R.id.device_msg);
        version = (TextView) findViewById(R.id.device_version);
        start = (Button) findViewById(R.id.start_scan);
        stop = (Button) findViewById(R.id.stop_scan);
        myListView = (ListView) findViewById(R.id.device_list);

        // myHandler is a field initializer, so it already exists when onCreate hands it to the
        // scanner.
        cTxScanner = new TxScanner(HomeActivity.this, myHandler);

        TxScanner.TsCommStateCbFun fTsCommStateCbFun = new TxScanner.TsCommStateCbFun() {
            @Override
            public int tx_sanner_comm_state_cb_fun(byte ucState) {
                System.out.printf("状态=%d\r\n", ucState);
                ScanMsg(TS_MSG_COMM_STATE, ucState, 0, ucState == 1 ? "连接成功" : "断开连接");
                return 0;
            }
        };

        TxScanner.TsDecodeDataCbFun fTsDecodeDataCbFun = new TxScanner.TsDecodeDataCbFun() {
            @Override
            public int tx_sanner_decode_data_cb_fun(byte ucCodeType, byte[] pBuf, int uiBufLen) {
                byte[] newdata = new byte[uiBufLen];
                System.arraycopy(pBuf, 0, newdata, 0, uiBufLen);
                System.out.printf("[%03d][%02d]len:%d,data:", (++uiDecodeCnt), ucCodeType, uiBufLen);
                return 0;
            }
        };

        version.setText("版本:" + cTxScanner.tx_scanner_get_version() + " [" + cTxScanner.tx_scanner_get_product_type() + "]");
        cTxScanner.tx_scanner_state_fun_register(fTsCommStateCbFun);
        cTxScanner.tx_scanner_get_data_fun_register(fTsDecodeDataCbFun);

        cTxScanner.tx_scanner_init();


        // The list starts empty. AddDevice and ClearDeviceList are how the activity changes it.
        namesList = new ArrayList<ScanDevice>();
        myAdapter = new MyAdapter(this, namesList);
        myListView.setAdapter(myAdapter);

        // 为ListView的列表项的选中添加监听器
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored before notifyDataSetChanged so that the rebind checks the
                // newly chosen row.
                selectPosition = position;
                myAdapter.notifyDataSetChanged();
                selectScanDevice = namesList.get(position);
                Log.w(TAG, "Select:" + namesList.get(position).getBandname());
            }
        });

        // 开始按钮的点击监听器
        start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view1) {
                // Each click starts a new thread, so the busy-wait inside the runnable never
                // blocks the UI thread.
                new Thread(new StartDecodeRunnable()).start();
            }

        });

        // 停止按钮的点击监听器
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view1) {
                new Thread(new StopDecodeRunnable()).start();
            }

        });

    }

    private class StartDecodeRunnable implements Runnable {
        @Override
        public void run() {
            Log.w(TAG, "StartDecodeRunnable");
            // Waits until no other runnable holds BusyFlag, then claims it. The flag is released
            // both on the early return and at the end, so a queued stop click can proceed
            // afterwards.
            while (!BusyFlag.compareAndSet(false, true)) {
                Sleep(10);
            }
            if (selectPosition < 0) {
                BusyFlag.set(false);
                return;
            }
            ScanDevice usbdev = namesList.get(selectPosition);
            try {
                ScanMsg(TS_MSG_INFO, 0, 0, -1 == cTxScanner.tx_scanner_decode_start() ? "开始扫码失败" : "开始扫码成功");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BusyFlag.set(false);
        }
    }

    private class StopDecodeRunnable implements Runnable {
        @Override
        public void run() {
            // Same claim-and-release pattern on BusyFlag as the start runnable, which keeps the
            // two from working at the same time.
            while (!BusyFlag.compareAndSet(false, true)) {
                Sleep(10);
            }
            if (selectPosition < 0) {
                BusyFlag.set(false);
                return;
            }
            ScanDevice usbdev = namesList.get(selectPosition);
            try {
                ScanMsg(TS_MSG_INFO, 0, 0, -1 == cTxScanner.tx_scanner_decode_stop() ? "结束扫码失败" : "结束扫码成功");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BusyFlag.set(false);
        }
    }

    /**
     * Receives messages from ScanMsg and from the TxScanner it is passed to. It is created during
     * construction on the main thread, so messages are delivered there.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TS_MSG_INFO:
                    mymsg.setText((String) msg.obj);
                    break;
                case TS_MSG_COMM_STATE:
                    // TxScanner numbers its one scanner as node 0.
                    boolean listed = false;
                    for (ScanDevice device : namesList) {
                        listed |= device.GetNode() == 0;
                    }
                    if (msg.arg1 == 1 && !listed) {
                        AddDevice(0);
                    }
                    ChangeDeviceStatus(0, msg.arg1 == 1 ? 2 : 0);
                    status.setText((String) msg.obj);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or home shuts the scanner down and then ends the whole process, so the method
        // returns only for other keys. Returning false leaves those keys to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            // 处理退出
            try {
                cTxScanner.tx_scanner_deinit();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.exit(0);
        }
        return false;
    }
}
