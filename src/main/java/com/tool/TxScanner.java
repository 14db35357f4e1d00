/*
 * Drives a USB HID scanner module with a fixed vendor and product id: it finds and claims the
 * device, frames commands with a flag pair, header and XOR byte, and turns incoming frames into
 * decode callbacks and command replies. Public setters and getters queue a payload through
 * _ts_send_cmd_c_list, then block in _ts_wait_reply_ack or _ts_wait_reply_param. A send thread
 * frames and writes queued commands, a receive thread reads 64-byte reports, and a processing
 * thread reassembles frames and releases the waiting caller through the device's ucWaitReplyCmdC
 * field. tx_scanner_init must run first, and bHubBusyFlag pauses all three loops during a rescan.
 */
package com.tool;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Targets API 12, the level at which the android.hardware.usb host classes used throughout this
 * class became available.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class TxScanner {
    //TS驱动版本
    private final String TS_VERSION = "1.1.8";
    //私有变量标签
    private static final String TS_TAG = "[TS] ";
    //USB设备权限广播
    private static final String TS_ACTION_DEVICE_PERMISSION = "com.tool.USB_PERMISSION";
    //产品类型
    private final int TS_PRODUCT_TYPE = 0;
    //USB设备的VID/PID
    private final int TS_USB_VID = 0x9901;
    /**
     * Together with TS_USB_VID, these are the only ids that findPortDevice and the broadcast
     * receiver act on; a device with any other vendor or product id is skipped.
     */
    private final int TS_USB_PID = 0x0305;
    //最大数据接收长度
    public static final int TS_COMM_RX_MAX_LEN = 65536;
    //接口变量
    private Context cTsContext;
    private Handler cTsHandler;

    /**
     * Called with 1 after findPortDevice claims a device and with 0 when the receiver sees the
     * scanner detached; it stays null until tx_scanner_state_fun_register is given a callback.
     */
    private TsCommStateCbFun fTsCommStateCbFun = null;
    /**
     * Receives each decode result on the processing thread; while it is null, decode frames are
     * still acknowledged but their data is dropped.
     */
    private TsDecodeDataCbFun fTsDecodeDataCbFun = null;

    //TS运行标志
    private boolean bInitFinish = false;
    /**
     * Set true once a device is claimed. The receiver rescans only while it is false, so a
     * repeated attach or permission broadcast for a connected scanner leaves the connection alone.
     */
    private boolean bConnectFlag = false;
    /**
     * Set by onReceive when the broadcast names the scanner's ids and cleared at the end of every
     * onReceive, so it only carries that decision to the rescan step.
     */
    private boolean bmyDevice = false;
    /**
     * Once set, the receive thread switches its read timeout from 1000 ms to 20 ms after the next
     * report it accepts.
     */
    public boolean isStopRcvThread = false;

    //TS发送线程
    private TsSendThread cTsSendThread;
    //TS接收线程
    private TsRcvThread cTsRcvThread;
    //TS接收数据处理线程
    private TsRcvDataProcessThread cTsRcvDataProcessThread;

    private UsbManager cTsUsbManager;
    /**
     * Built in tx_scanner_init for TS_ACTION_DEVICE_PERMISSION; the receiver's permission branch
     * matches the same action string, so the two must stay equal.
     */
    private PendingIntent cTsPermissionIntent;
    private UsbInterface cTsInterface;
    private UsbDevice cTsUsbDevice;
    /**
     * Next node number handed to a claimed device. Every scan resets it to 0, so the first device
     * claimed in a scan is built with node 0, the node that GetUsbDevice is asked for everywhere.
     */
    private int uiNodeNum = 0;
    /**
     * True while onReceive handles a broadcast. While it is set the send, receive and processing
     * loops stop iterating, and _ts_wait_reply returns -1, so none of them work on connections
     * that findPortDevice is closing.
     */
    private boolean bHubBusyFlag = false;
    /**
     * Holds the devices claimed by the last scan. findPortDevice rebuilds it from scratch, so the
     * worker loops recheck its size on every step.
     */
    private ArrayList< UsbScanDevice > alTsDeviceList = new ArrayList <UsbScanDevice>();
    //usb广播处理
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Handles attach, detach and permission-result broadcasts. Only a broadcast whose device
        // carries the scanner's vendor and product id can lead to a rescan.
        public void onReceive(Context context, Intent intent) {
            Log.w(TS_TAG, "UsbReceiver" + intent.getAction());
            String action = intent.getAction();
            UsbDevice Device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // A broadcast without EXTRA_DEVICE, or one for another device, leaves bmyDevice false,
            // so the steps below only toggle the busy flag and do not rescan.
            if ((Device != null) && (Device.getVendorId() == TS_USB_VID && Device.getProductId() == TS_USB_PID))
            {
                bmyDevice = true;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                {

                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Clearing the flag before the rescan below lets findPortDevice run. That scan
                    // closes the stale connection and empties the device list.
                    bConnectFlag = false;
                    if (fTsCommStateCbFun != null) {
                        fTsCommStateCbFun.tx_sanner_comm_state_cb_fun((byte) 0);
                    }
                } else if (TS_ACTION_DEVICE_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // A denied grant returns before the rescan. A granted one falls through,
                        // so findPortDevice can now open and claim the device, because
                        // hasPermission is true.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                Log.w(TS_TAG, "已经获取权限");
                            }
                        } else {
                            Log.w(TS_TAG, "无法获取权限");
                            return;
                        }
                    }
                }
            }
            // Held for the whole rescan so the worker threads and any blocked _ts_wait_reply back
            // off. _ts_comm_connect_init clears it early so that its own handshake can be sent and
            // acknowledged.
            bHubBusyFlag = true;
            Log.w(TS_TAG, "HubBusy enter");
            if (bmyDevice)
            {
                if (!bConnectFlag)
                {
                    // Runs the full scan, claim and handshake on the thread delivering the
                    // broadcast. That thread can block for up to the 800 ms ACK timeout of the
                    // handshake.
                    findPortDevice();
                }
            }
            bmyDevice = false;
            Log.w(TS_TAG, "HubBusy exit");
            bHubBusyFlag = false;

        }
    };
    //堵塞指令
    public static final byte SC_CMD_C_WAIT_CMD_NULL =  (((byte)0x7F));
    /**
     * Every frame starts with this flag pair. The parser uses it to find frame starts and to
     * decide whether a short buffer could still become a frame.
     */
    private static final byte SC_CMD_C_CHA_FLAG0 =  (((byte)0x99));		//CMD_C COMM LINK FLAG
    private static final byte SC_CMD_C_CHA_FLAG1 =  (((byte)0xDD));		//CMD_C COMM LINK FLAG
    private static final byte SC_CMD_C_NACK_T_UNKNOWN =  (((byte)0x00));			//未知
    private static final byte SC_CMD_C_NACK_T_SAVE =  (((byte)0x01));				//flash
    private static final byte SC_CMD_C_NACK_T_MAX =  (((byte)0x02));
    /**
     * This bit is set in the frame's state byte by every setter whose isSaveParam is non-zero.
     */
    private static final byte SC_CMD_C_STATE_BIT_SAVE =  (((byte)0x01));		//CMDC Save BIT
    private static final byte SC_CMD_C_STATE_BIT_RESEND =  (((byte)0x02));		//CMDC Resend BIT
    private static final byte SC_CMD_C_STATE_BIT_BEEP =  (((byte)0x04));			//CMDC BEEP BIT
    private static final byte SC_CMD_C_T_ACK =  (((byte)0x00));
    private static final byte SC_CMD_C_T_NACK =  (((byte)0x01));
    /**
     * Getters send this type with a parameter prefix. The scanner answers with a PARAM_SEND frame
     * whose data echoes that prefix and then holds the value. Setters send PARAM_SEND and expect
     * an ACK.
     */
    private static final byte SC_CMD_C_T_PARAM_REQUEST =  (((byte)0x02));
    private static final byte SC_CMD_C_T_PARAM_SEND =  (((byte)0x03));
    private static final byte SC_CMD_C_T_START_DECODE =  (((byte)0x04));
    private static final byte SC_CMD_C_T_STOP_DECODE =  (((byte)0x05));
    /**
     * Frame type of an unsolicited decode result. setcode_cmd_cmd_c_manage acknowledges it and
     * splits off the first data byte as the code type.
     */
    private static final byte SC_CMD_C_T_DECODE_DATA =  (((byte)0x06));
    private static final byte SC_CMD_C_T_PRODUCT_INFO_REQUEST =  (((byte)0x07));
    private static final byte SC_CMD_C_T_PRODUCT_INFO_SNED =  (((byte)0x08));
    private static final byte SC_CMD_C_T_RESET =  (((byte)0x09));
    private static final byte SC_CMD_C_T_SLEEP =  (((byte)0x0A));
    private static final byte SC_CMD_C_T_WAKEUP =  (((byte)0x0B));
    private static final byte SC_CMD_C_T_EVENT =  (((byte)0x0C));
    private static final byte SC_CMD_C_T_BEEP =  (((byte)0x0D));
    private static final byte SC_CMD_C_T_SETCODE_SW =  (((byte)0x0E));
    private static final byte SC_CMD_C_T_SCAN_SW =  (((byte)0x0F));
    /**
     * An incoming frame of this type with exactly one data byte asks for an ACK when that byte's
     * low bit is set. tx_scanner_set_heartbeat_type also sends this type after setting the
     * heartbeat parameter.
     */
    private static final byte SC_CMD_C_T_HEARTBEAT =  (((byte)0x10));
    private static final byte SC_CMD_C_T_START_NOTIME_DECODE =  (((byte)0x11));
    /**
     * _sc_cmd_c_send refuses frame types at or above this value. SC_CMD_C_WAIT_CMD_NULL has the
     * same value, so the idle marker of a reply slot can never be a real frame type.
     */
    private static final byte SC_CMD_C_T_MAX =  (((byte)0x7F));										//指令英文字符最大值
    private static final byte SC_CMD_C_LEN_CHECK = (((byte)1));
    private static final byte SC_CMD_C_INV_INDEX_CHECK =  (((byte)1));
    /**
     * Smallest complete frame: the 8 header bytes plus the trailing XOR byte.
     */
    private static final byte SC_CMD_C_LEN_MIN = (((byte)9));
    /**
     * Whole-frame cap. With 8 header bytes and one XOR byte, a payload may be at most 4087 bytes,
     * which makes the frame fill the 4096-byte send buffer exactly.
     */
    private static final int SC_CMD_LEN_MAX = 4096;
    private static final byte SC_CMD_C_LEN_FLAG = 2;
    private static final byte SC_CMD_C_LEN_STATE = 1;
    private static final byte SC_CMD_C_LEN_TYPE = 1;
    private static final byte SC_CMD_C_LEN_LEN = 4;
    /**
     * Frame layout: flag bytes at 0 and 1, state at 2, type at 3, and a big-endian length at 4 to
     * 7. The length counts header plus data but not the XOR byte. Data starts at 8, and the XOR of
     * all preceding bytes comes last.
     */
    private static final byte SC_CMD_C_INDEX_FLAG = 0;
    private static final byte SC_CMD_C_INDEX_STATE = 2;
    private static final byte SC_CMD_C_INDEX_TYPE = 3;
    private static final byte SC_CMD_C_INDEX_LEN = 4;
    private static final byte SC_CMD_C_INDEX_DATA = 8;
    //扫描设置
    //触发模式
    private static final byte DB_TRIGGER_M_LE0VEL  =  (((byte)0));
    private static final byte DB_TRIGGER_M_PULSE =  (((byte)1));
    private static final byte DB_TRIGGER_M_CONTINUOUS =  (((byte)2));
    private static final byte DB_TRIGGER_M_AUTOSENS = (((byte)3));
    /**
     * Upper bound: tx_scanner_set_trigger_mode accepts modes 0 to 3 and returns -1 for this value
     * or above.
     */
    private static final byte DB_TRIGGER_M_MAX =  (((byte)4));
    //LED补光
    private static final byte DB_LED_S_NORMAL = (((byte)0));
    private static final byte DB_LED_S_OFF =  (((byte)1));
    private static final byte DB_LED_S_ON =  (((byte)2));
    /**
     * Upper bound for the light states 0 to 2. The illumination setter and the focus setter both
     * check it.
     */
    private static final byte DB_LED_S_MAX =  (((byte)3));
    //心跳类型
    private static final byte DB_HEARTBEAT_T_DISABLE =  (((byte)0));
    private static final byte DB_HEARTBEAT_T_NOT_ACK =  (((byte)1));
    private static final byte DB_HEARTBEAT_T_NEED_ACK =  (((byte)2));
    /**
     * Upper bound for heartbeat types 0 to 2, checked by tx_scanner_set_heartbeat_type.
     */
    private static final byte DB_HEARTBEAT_T_MAX =  (((byte)3));
    //蜂鸣指令
    private static final byte MP_BEEP_T_DEFAULT_PARAM =  (((byte)0));
    private static final byte MP_BEEP_T_SETUP_FAIL =  (((byte)1));
    private static final byte MP_BEEP_T_MULTI_SETUP =  (((byte)2));
    private static final byte MP_BEEP_T_DECODE_SUCC =  (((byte)3));
    private static final byte MP_BEEP_T_ACC_FAIL  = (((byte)4));
    private static final byte MP_BEEP_T_FACTORY_PARAM  = (((byte)5));
    private static final byte MP_BEEP_T_CUSTOMER_USE_0  = (((byte)6));
    private static final byte MP_BEEP_T_CUSTOMER_USE_1 = (((byte)7));
    private static final byte MP_BEEP_T_NFC_READ_SUCC = (((byte)8));
    private static final byte MP_BEEP_T_START_UP = (((byte)9));
    private static final byte MP_BEEP_T_SETUP_SUCC = (((byte)10));
    private static final byte MP_BEEP_T_SETUP_SUCC_TEMP =  (((byte)11));
    /**
     * Upper bound for beep types 0 to 11, checked by tx_scanner_play_beep.
     */
    private static final byte MP_BEEP_T_MAX = (((byte)12));

    /**
     * Only stores the context and handler. No thread, receiver or USB work starts until
     * tx_scanner_init.
     */
    public TxScanner(Context context, Handler handler)
    {
        cTsContext = context;
        cTsHandler = handler;
    }

    //获取TxScanner的版本号
    public final String tx_scanner_get_version()
    {
        return TS_VERSION;
    }

    //获取产品类型
    public final int tx_scanner_get_product_type()
    {
        return TS_PRODUCT_TYPE;
    }
    /**
     * Returns -1 and keeps any earlier callback when given null; otherwise it replaces the
     * callback and returns 0.
     */
    public final int tx_scanner_get_data_fun_register(TsDecodeDataCbFun fCbFun)
    {
        if(fCbFun != null) {
            fTsDecodeDataCbFun = fCbFun;
        }else
        {
            return -1;
        }
        return 0;
    }

    /**
     * Same contract as the decode-data registration: null is refused with -1 and leaves the
     * previous callback in place.
     */
    public final int tx_scanner_state_fun_register(TsCommStateCbFun fCbFun)
    {
        if(fCbFun != null) {
            fTsCommStateCbFun = fCbFun;
        }else
        {
            return -1;
        }
        return 0;
    }
    //初始化系统
    public final int tx_scanner_init()
    {

        // bInitFinish guards the start-up, so a second call while initialised returns 0 without
        // starting more threads or registering the receiver again.
        if (bInitFinish)
        {
            //已经初始化了。
            return 0;
        }
        bInitFinish = true;
        // Cleared so the new receive thread keeps its 1000 ms read timeout after the reports it
        // accepts.
        isStopRcvThread = false;

        //TxScanner 发送线程
        cTsSendThread = new TsSendThread("发送线程");
        //TxScanner 接收线程
        cTsRcvThread = new TsRcvThread("接收线程");
        //TxScanner 接收数据处理线程
        cTsRcvDataProcessThread = new TsRcvDataProcessThread("接收数据处理线程");
        // The intent is limited to this app's package and made mutable, so the system can add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it delivers the permission result to
        // mUsbReceiver.
        cTsPermissionIntent = PendingIntent.getBroadcast(cTsContext, 0, new Intent(TS_ACTION_DEVICE_PERMISSION).setPackage(cTsContext.getPackageName()),PendingIntent.FLAG_MUTABLE);
        IntentFilter permissionFilter = new IntentFilter(TS_ACTION_DEVICE_PERMISSION);
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, since the
        // permission action arrives only through this app's own PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            cTsContext.registerReceiver(mUsbReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            cTsContext.registerReceiver(mUsbReceiver, permissionFilter);
        }
        // This manager must be set, with the three worker threads above already started, before
        // findPortDevice. The scan queries the manager, and the handshake it runs queues a command
        // and calls cTsRcvThread.clear().
        cTsUsbManager = (UsbManager) cTsContext.getSystemService(Context.USB_SERVICE);

        //注册广播接收usb设备
        setFilter();
        //查找设备
        findPortDevice();
        Log.i(TS_TAG, "tx_scanner_init");
        return 0;
    }

    /** API	: 反初始化
     * 说明	: 结束各个线程，关闭USB设备连接
     * 参数  : 无
     * 返回值 : 0
     */

    public final int tx_scanner_deinit() throws InterruptedException{
        // When not initialised the call only logs and returns 0, so calling it twice does nothing
        // more.
        if (bInitFinish)
        {
            // 停止USB接收数据
            isStopRcvThread = true;
            //结束各个线程
            cTsSendThread.exit();
            // The receive thread has no wait to break. It sees its exit flag only after its
            // current bulkTransfer returns, which is at most its read timeout later.
            cTsRcvThread.exit();
            cTsRcvDataProcessThread.exit();

            // Each claimed connection is closed, then the list is cleared. After that, queuing a
            // command returns -1 because GetUsbDevice finds no node 0.
            int count = alTsDeviceList.size();
            for (int i = 0; i < count; i++)
            {
                _ts_comm_connect_deinit();
                UsbScanDevice curDevice = alTsDeviceList.get(i);
                if (curDevice != null)
                {
                    curDevice.DevConnect.close();
                }
            }
            uiNodeNum = 0;
            alTsDeviceList.clear();
            cTsContext.unregisterReceiver(mUsbReceiver);
            // Cleared last, so a later tx_scanner_init builds new threads and registers the
            // receiver again.
            bInitFinish = false;
        }

        Log.i(TS_TAG, "tx_scanner_deinit");
        return 0;
    }
    /** API	: 取版本信息
     * 说明 	: 读取模块部分参数
     * 参数 	: pucVerInfo-存储版本信息的BUF指针
     * 			  usLen-版本信息BUF的长度
     * 返回值 	: 读取到的长度
     */
    public final int tx_scanner_get_version_info(byte[] pucVerInfo, int usLen) throws InterruptedException {
        // ucGetData bounds the result: _ts_wait_reply_param copies at most its 64 bytes, so at
        // most 64 bytes can reach pucVerInfo.
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int dataLen = 0, iRet = 0;

        if (null == pucVerInfo || 0 == usLen)
        {
            return -1;
        }

        // The request payload is a three-byte prefix. The reply must begin with these same three
        // bytes, which _ts_wait_reply_param checks and strips.
        ucData[dataLen++]   = 0x01;					//AIM
        ucData[dataLen++]   = 0x06;
        ucData[dataLen++]   = 0;

        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0,ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_version_info fail!!!");
            return -1;
        }

        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_version_info wait fail!!!");
            return -1;
        }

        // Truncates to the caller's stated length; for example, a 20-byte reply with usLen 16
        // copies and returns 16.
        if (iRet > usLen)
        {
            iRet = usLen;
        }

        System.arraycopy(ucGetData,0,pucVerInfo,0,iRet);

        return iRet;
    }

    /** API	: 获取产品信息
     * 说明 	: 获取产品信息
     * 参数 	: pucProInfo-存储产品描述信息BUF指针
     * 			  usLen-产品描述信息BUF的长度
     * 返回值 	: 实际获取到产品描述信息的字节大小
     */
    public final int tx_scanner_get_all_product_info(byte[] pucProInfo, int usLen) throws InterruptedException {
        // Same flow as tx_scanner_get_version_info with a different third prefix byte. The
        // 128-byte buffers allow up to 128 bytes to be returned.
        byte[] ucData    = new byte[128];
        byte[] ucGetData    = new byte[128];
        int   iRet = 0, dataLen = 0;

        if (null == pucProInfo || 0 == usLen)
        {
            return -1;
        }

        ucData[dataLen++]   = 0x01;					//AIM
        ucData[dataLen++]   = 0x06;
        ucData[dataLen++]   = 0x01;
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST,(byte)0, ucData, dataLen);
        if(-1 == iRet)
        {
            Log.e(TS_TAG, "get_all_product_info fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_all_product_info wait fail!!!");
            return -1;
        }
        if (iRet > usLen)
        {
            iRet = usLen;
        }

        System.arraycopy(ucGetData,0,pucProInfo,0,iRet);

        return iRet;
    }

    /** API	: 开始解码
     * 说明 	: 开始解码
     * 参数 	: 无
     * 返回值 	: 0解码成功  小于0解码失败
     */
    public final int tx_scanner_decode_start() throws InterruptedException {
        //发送数据
        int iRet = _ts_send_cmd_c_list( SC_CMD_C_T_START_DECODE, (byte)0,null, 0);
        // With no payload the queued frame is the bare 9 bytes: a header whose length field is 8,
        // then the XOR byte. A -1 here means nothing was queued, for example because no node-0
        // device exists.
        if(-1 == iRet)
        {
            Log.e(TS_TAG, "decode_start fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }

    /** API	: 停止解码
     * 说明 	: 停止解码
     * 参数 	: 无
     * 返回值 	: 0解码成功  小于0解码失败
     */
    public final int tx_scanner_decode_stop() throws InterruptedException {
        //发送数据
        int iRet = _ts_send_cmd_c_list( SC_CMD_C_T_STOP_DECODE, (byte)0,null, 0);
        // Returns 0 only if the scanner's ACK arrives within 800 ms. A timeout, a NACK or a rescan
        // in progress yields -1.
        if(-1 == iRet)
        {
            Log.e(TS_TAG, "decode_stop fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }

    /** API	: 开始解码(扫码头无时间限制)
     * 说明 	: 开始解码
     * 参数 	: 无
     * 返回值 	: 0解码成功  小于0解码失败
     */
    public final int tx_scanner_no_time_decode_start() throws InterruptedException {
        // Uses its own frame type rather than a parameter prefix and, like the other start and
        // stop commands, carries no payload.
        int iRet = _ts_send_cmd_c_list( SC_CMD_C_T_START_NOTIME_DECODE,(byte)0, null, 0);
        if(-1 == iRet)
        {
            Log.e(TS_TAG, "no_time_decode_start fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }

    /** API	: 设置触发模式
     * 说明 	: 设置触发模式
     * 参数 	: ucTriggerMode-触发模式
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存,
     * 返回值 	: 成功 0，失败 -1
     */
    public final int tx_scanner_set_trigger_mode(byte ucTriggerMode, byte isSaveParam) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData   = new byte[64];
        int  iRet = 0,dataLen =0;

        // Byte values 0 to 3 pass. DB_TRIGGER_M_MAX and above return -1 before anything is queued.
        if (ucTriggerMode >= DB_TRIGGER_M_MAX)
        {
            return -1;
        }

        // Any non-zero isSaveParam sets the save bit in the frame's state byte; 0 leaves the state
        // at 0.
        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        // The payload is a three-byte parameter prefix followed by one value byte, 4 bytes in all.
        // That gives a frame length field of 12 and 13 bytes on the wire with the XOR.
        ucData[dataLen++]   = 0;							//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x00;							//TRIGGER MODE

        ucData[dataLen++]   = ucTriggerMode;

        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "set_trigger_mode fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }

    /** API	: 获取状态
     * 说明 	: 获取状态
     * 参数 	: 无
     * 返回值	: 参知说明ain文档
     */
    public final int tx_scanner_get_trigger_mode() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;
        ucData[dataLen++]   = 0;									//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x00;									//TRIGGER MODE
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0,ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_trigger_mode fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        // A reply carrying nothing after the echoed prefix never gets here, because
        // _ts_wait_reply_param returns -1 unless the reply is longer than the prefix.
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_trigger_mode wait fail!!!");
            return -1;
        }
        // Reads the first four value bytes as a big-endian int. Masking each shifted byte stops
        // sign extension; for example, bytes 00 00 00 FF give 255 rather than -1.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }
    /** API	: 设置照明状态
     * 说明 	: 设置照明状态
     * 参数 	: ucLedState-参知说明ain文档
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值 	: 成功 0，失败 -1
     */
    public final int ts_scanner_set_light_state(byte ucLedState, byte isSaveParam) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData   = new byte[64];
        int  iRet = 0, dataLen =0;

        // Shares the 0 to 2 range check with tx_scanner_set_focus_state. The two setters differ
        // only in the third prefix byte.
        if (ucLedState >= DB_LED_S_MAX)
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x15;	//LIGHT STATE
        ucData[dataLen++]   = ucLedState;
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData,dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "set_light_state fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }

    /** API	: 播放蜂鸣声
     * 说明 	: 播放蜂鸣声
     * 参数 	: ucType-参知说明ain文档
     * 返回值 	: 成功 0
     */
    public final int tx_scanner_play_beep(byte ucType) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData   = new byte[64];
        int  dataLen =0, iRet = 0;

        // Types 0 to 11 are accepted. The single type byte is the whole payload, and ucState stays
        // 0, so no save bit is ever set here.
        if (ucType >= MP_BEEP_T_MAX)
        {
            return -1;
        }
        ucData[dataLen++]   = ucType;
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_BEEP, ucState,ucData, dataLen);
        if(-1 == iRet) {
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }

    /** API	: 获取照明状态
     * 说明 	: 获取照明状态
     * 参数 	: 无
     * 返回值 	: 参知说明ain文档
     */
    public final int tx_scanner_get_light_state() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;
        ucData[dataLen++]   = 0;		//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x15;		//SCAN LIGHT STATE
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0,ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_light_mode fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_light_mode wait fail!!!");
            return -1;
        }

        // Decoded exactly like the trigger mode: four big-endian bytes taken from the start of the
        // value.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }

    /** API	: 设置聚焦灯状态
     * 说明 	: 设置聚焦灯状态
     * 参数 	: ucLedState-参知说明ain文档
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值 	: 成功 0，失败 -1
     */
    public final int tx_scanner_set_focus_state(byte ucLedState, byte isSaveParam) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData   = new byte[64];
        int  iRet = 0, dataLen =0;

        // Same light-state range as the illumination setter; values 3 and above return -1 without
        // sending.
        if (ucLedState >= DB_LED_S_MAX)
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x16;	//FOCUS STATE
        ucData[dataLen++]   = ucLedState;
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 == iRet) {
            Log.e(TS_TAG, "set_focus_state fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }
    /** API	: 获取聚焦灯状态
     * 说明 	: 获取聚焦灯状态
     * 参数 	: 无
     * 返回值 	: 参知说明ain文档
     */
    public final int tx_scanner_get_focus_state() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;		//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x16;		//FOCUS STATE
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST,(byte)0,ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_focus_mode fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_focus_mode wait fail!!!");
            return -1;
        }

        // Same four-byte big-endian decode as the other parameter getters.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }

    /** API	: 设置前置功能
     * 说明 	: 设置前置功能
     * 参数 	: ucEnable-参知说明ain文档
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_en_prefix(byte ucEnable, byte isSaveParam) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData     = new byte[64];
        int   iRet = 0, dataLen =0;
        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x1E;	//PREFIX ENABLE

        // Any value other than 1 is sent as 0, so the enable byte on the wire is always 0 or 1.
        if(ucEnable == 1)
            ucData[dataLen++]   = 1;
        else
            ucData[dataLen++]   = 0;

        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState,ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "set_en_prefix fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }

    /** API	: 获取前置功能
     * 说明 	: 获取前置功能
     * 参数 	: 无
     * 返回值 	: 参数值，失败 -1
     */
    public final int tx_scanner_get_en_prefix() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;		//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x1E;		//PREFIX ENABLE
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0,ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_en_prefix fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_en_prefix wait fail!!!");
            return -1;
        }

        // Same four-byte big-endian decode as the other parameter getters; a failed wait returns
        // -1 before this point.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }

    /** API	: 设置前置
     * 说明 	: 设置前置
     * 参数 	: pData-前置数据
     * 		  ucDataLen-前置数据长度
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_prefix(byte[] pData, byte ucDataLen, byte isSaveParam) throws InterruptedException {
        byte ucState   = 0;
        byte[] ucData     = new byte[64];
        int   iRet = 0, dataLen =0;

        // ucDataLen must be 1 to 61, so that the three prefix bytes plus the data fit the 64-byte
        // payload. pData must hold at least ucDataLen bytes.
        if (pData == null || ucDataLen == 0 || ucDataLen > ucData.length - 3)
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        // The first prefix byte is 1 here rather than 0. The payload matches tx_cmd_set_process
        // called with ucAddr {0x08, 0x00}, an address that method also maps to prefix byte 1.
        ucData[dataLen++]   = 0x01;
        ucData[dataLen++]   = 0x08;
        ucData[dataLen++]   = 0x00;

        for (int i = 0; i < ucDataLen; i++)
        {
            ucData[dataLen++]   = pData[i];
        }
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "set_prefix fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }

    /** API	: 获取前置
     * 说明 	: 获取前置
     * 参数 	: pData-存储前置的BUF
     * 		  ucDataLen-BUF的长度
     * 返回值 	: 读取到的长度，失败 -1
     */
    public final int tx_scanner_get_prefix(byte[] pData, byte ucDataLen) throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0;

        // Both a null buffer and a zero length are refused before any command is queued.
        if (pData == null || ucDataLen == 0)
        {
            return -1;
        }

        ucData[dataLen++]   = 0x01;
        ucData[dataLen++]   = 0x08;
        ucData[dataLen++]   = 0x00;
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST,(byte)0, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_prefix fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_prefix wait fail!!!");
            return -1;
        }

        // Copies at most ucDataLen bytes. The reply itself is already capped at 64 bytes by
        // ucGetData.
        if (iRet > ucDataLen)
        {
            iRet = ucDataLen;
        }
        System.arraycopy(ucGetData,0,pData,0,iRet);

        return iRet;
    }

    /** API	: 设置后置功能
     * 说明 	: 设置后置功能
     * 参数 	: ucEnable-参知说明ain文档
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_en_suffix(byte ucEnable, byte isSaveParam) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData     = new byte[64];
        int  iRet = 0,dataLen =0;

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x1F;	//SUFFIX ENABLE

        // As with the prefix enable, any value other than 1 goes out as 0.
        if(ucEnable == 1)
            ucData[dataLen++]   = 1;
        else
            ucData[dataLen++]   = 0;
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "set_en_suffix fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }

    /** API	: 获取后置功能
     * 说明 	: 获取后置功能
     * 参数 	: 无
     * 返回值 	: 参数值，失败 -1
     */
    public final int tx_scanner_get_en_suffix() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;		//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x1F;		//SUFFIX ENABLE
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST,(byte)0, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_en_suffix fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_en_suffix wait fail!!!");
            return -1;
        }
        // Same four-byte big-endian decode as the other parameter getters.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }

    /** API	: 设置后置
     * 说明 	: 设置后置
     * 参数 	: pData-后置数据
     * 		  ucDataLen-后置数据长度
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_suffix(byte[] pData, byte ucDataLen, byte isSaveParam) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData     = new byte[64];
        int   iRet = 0, dataLen =0;

        // Same length rule as tx_scanner_set_prefix: 1 to 61 data bytes after the three-byte
        // prefix.
        if (pData == null || ucDataLen == 0 || ucDataLen > ucData.length - 3)
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        // Identical to tx_scanner_set_prefix apart from the third byte. It equals
        // tx_cmd_set_process with ucAddr {0x08, 0x01}.
        ucData[dataLen++]   = 0x01;
        ucData[dataLen++]   = 0x08;
        ucData[dataLen++]   = 0x01;

        for (int i = 0; i < ucDataLen; i++)
        {
            ucData[dataLen++]   = pData[i];
        }

        //发送数据
        iRet	= _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "set_suffix fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }
    /** API	: 获取后置
     * 说明 	: 获取后置
     * 参数 	: pData-存储后置的BUF
     * 		  ucDataLen-BUF的长度
     * 返回值  : 读取到的长度，失败 -1
     */
    public final int tx_scanner_get_suffix(byte[] pData, byte ucDataLen) throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0;

        if (pData == null || ucDataLen == 0)
        {
            return -1;
        }

        ucData[dataLen++]   = 0x01;
        ucData[dataLen++]   = 0x08;
        ucData[dataLen++]   = 0x01;
        //获取数据：发送数据
        iRet	= _ts_send_cmd_c_list(SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_suffix fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_suffix wait fail!!!");
            return -1;
        }

        // Truncates to the caller's buffer length, as tx_scanner_get_prefix does.
        if (iRet > ucDataLen)
        {
            iRet  = ucDataLen;
        }

        System.arraycopy(ucGetData,0,pData,0,iRet);
        return iRet;
    }

    /** API	: 设置单次扫码时间
     * 说明 	: 设置单次扫码时间
     * 参数 	: usTimeMs-扫描时间，单位：ms
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_once_scan_time(int usTimeMs, byte isSaveParam) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData     = new byte[64];
        int   iRet = 0, dataLen =0;

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x01;	//SCAN TIME ENABLE

        // Values 1 to 65535 are sent as two big-endian bytes; for example, 3000 ms becomes 0B B8.
        // A value of 0 is sent as a single byte 0, so the payload is 5 or 4 bytes. Negative values
        // and values above 65535 return -1.
        if(usTimeMs > 0 && usTimeMs < 0x10000)
        {
            ucData[dataLen++]   = (byte)((usTimeMs >> 8) & 0xFF);
            ucData[dataLen++]   = (byte)((usTimeMs) & 0xFF);
        }else if(usTimeMs == 0)
        {
            ucData[dataLen++]   = 0;
        }else
        {
            return -1;
        }
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState,ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "set_once_scan_time fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }
    /** API	: 获取单次扫码时间
     * 说明 	: 获取单次扫码时间
     * 参数 	: 无
     * 返回值 	: 参数值，失败 -1
     */
    public final int tx_scanner_get_once_scan_time() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x01;	//SCAN TIME ENABLE
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0,ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_once_scan_time fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_once_scan_time wait fail!!!");
            return -1;
        }
        // Same four-byte big-endian decode; the scanner's reply, not the two-byte form used when
        // setting, decides the bytes read.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }

    /** API	: 蜂鸣器音量
     * 说明 	: 设置蜂鸣器音量s
     * 参数 	: 设置音量值
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_beep_volume(byte ucVol, byte isSaveParam) throws InterruptedException {
        byte ucState= 0;
        byte[] ucData     = new byte[64];
        int   iRet = 0, dataLen =0;

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x10;	//BEEP VOLUME

        // Only 0 to 100 is accepted, and the byte is sent unchanged as the single value byte.
        if(ucVol >= 0 && ucVol <= 100){
            ucData[dataLen++]   = ucVol;
        }else{
            return -1;
        }

        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState,ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "set_beep_volume fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }

    /** API	: 获取蜂鸣器音量
     * 说明 	: 获取蜂鸣器音量
     * 参数 	: 无
     * 返回值 	: 参数值，失败 -1
     */
    public final int tx_scanner_get_beep_volume() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;	//CODE TYPE
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x10;	//BEEP VOLUME
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0,ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "get_beep_volume fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_beep_volume wait fail!!!");
            return -1;
        }

        // Same four-byte big-endian decode as the other parameter getters.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }

    /** API	: 设置心跳类型
     * 说明 	: 设置心跳类型
     * 参数 	: ucType-参知说明ain文档
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_heartbeat_type(byte ucType, byte isSaveParam) throws InterruptedException {
        byte ucState  = 0;
        byte[] ucData      = new byte[64];
        int   iRet = 0, dataLen =0;

        // Types 0 to 2 pass. DB_HEARTBEAT_T_MAX and above return -1 before anything is queued.
        if (ucType >= DB_HEARTBEAT_T_MAX)
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;				//CODE TYPE,临时规则
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x44;				//HEART BEAT TYPE

        ucData[dataLen++]   = ucType;

        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "set_heartbeat_type fail!!!");
            return -1;
        }
        // The heartbeat type is set and acknowledged first. Only after that is a HEARTBEAT frame
        // queued with the same payload and state.
        if(-1 == _ts_wait_reply_ack())
        {
            return -1;
        }

        //发送指令
        _ts_send_cmd_list( SC_CMD_C_T_HEARTBEAT, ucState, ucData, dataLen);
        // Returns 0 once the parameter is acknowledged. The heartbeat frame is queued without
        // waiting for any reply.
        return 0;
    }

    /** API	: 获取心跳类型
     * 说明 	: 获取心跳类型
     * 参数 	: 无
     * 返回值 	: 参数值，失败 -1
     */
    public final int tx_scanner_get_heartbeat_type() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;				//CODE TYPE,临时规则
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x44;				//HEARTBEAT TYPE
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_heartbeat_type fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_heartbeat_type wait fail!!!");
            return -1;
        }
        // Same four-byte big-endian decode as the other parameter getters.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }
    /** API	: 设置心跳间隔时间
     * 说明 	: 设置心跳间隔时间
     * 参数 	: uiTimeMs-参知说明ain文档
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_heartbeat_gap_time(long uiTimeMs, byte isSaveParam) throws InterruptedException {
        byte ucState  = 0;
        byte[] ucData      = new byte[64];
        int   iRet	 = 0,dataLen =0;

        // Values up to 2147483648, which is 2^31, pass this check.
        if (uiTimeMs > 2147483648L)
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;				//CODE TYPE,临时规则
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x45;				//HEART BEAT GAP TIME

        // The low 32 bits are sent big-endian; for example, 5000 ms becomes 00 00 13 88.
        ucData[dataLen++]   = (byte)((uiTimeMs >> 24) & 0xFF);
        ucData[dataLen++]   = (byte)((uiTimeMs >> 16) & 0xFF);
        ucData[dataLen++]   = (byte)((uiTimeMs >> 8)  & 0xFF);
        ucData[dataLen++]   = (byte)((uiTimeMs)       & 0xFF);

        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "set_heartbeat_gap_time fail!!!");
            return -1;
        }

        //等待回复数据
        return _ts_wait_reply_ack();
    }
    /** API	: 获取心跳间隔时间
     * 说明 	: 获取心跳间隔时间
     * 参数 	: 无
     * 返回值 	: 参数值，失败 -1
     */
    public final int tx_scanner_get_heartbeat_gap_time() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;				//CODE TYPE,临时规则
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x45;				//HEART BEAT GAP TIME
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_heartbeat_gap_time fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_heartbeat_gap_time wait fail!!!");
            return -1;
        }

        // Same four-byte big-endian decode as the other parameter getters.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }

    /** API	: 设置心跳等待ACK时间
     * 说明 	: 设置心跳等待ACK时间
     * 参数 	: uiTimeMs-参知说明ain文档
     * 		  isSaveParam-是否保存参数,,0:不保存 ,1:保存
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_set_heartbeat_wait_ack_time(long uiTimeMs, byte isSaveParam) throws InterruptedException {
        byte ucState  = 0;
        byte[] ucData      = new byte[64];
        int   iRet	 = 0,dataLen =0;

        // Same bound and four-byte big-endian encoding as the heartbeat gap time; only the third
        // prefix byte differs.
        if (uiTimeMs > 2147483648L)
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        ucData[dataLen++]   = 0;			//CODE TYPE,临时规则
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x46;			//WAIT ACK TIME

        ucData[dataLen++]   = (byte)((uiTimeMs >> 24) & 0xFF);
        ucData[dataLen++]   = (byte)((uiTimeMs >> 16) & 0xFF);
        ucData[dataLen++]   = (byte)((uiTimeMs >> 8)  & 0xFF);
        ucData[dataLen++]   = (byte)((uiTimeMs)       & 0xFF);

        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "set_heartbeat_wait_ack_time fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }
    /** API	: 获取心跳等待ACK时间
     * 说明 	: 获取心跳等待ACK时间
     * 参数 	: 无
     * 返回值 	: 参数值，失败 -1
     */
    public final int tx_scanner_get_heartbeat_wait_ack_time() throws InterruptedException {
        byte[] ucData   = new byte[64];
        byte[] ucGetData   = new byte[64];
        int  iRet = 0,dataLen =0, uiParam = 0;

        ucData[dataLen++]   = 0;			//CODE TYPE,临时规则
        ucData[dataLen++]   = 0x10;
        ucData[dataLen++]   = 0x46;			//WAIT ACK TIME
        //获取数据：发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_PARAM_REQUEST, (byte)0, ucData, dataLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "get_heartbeat_wait_ack_time fail!!!");
            return -1;
        }
        //获取数据：等待回复数据
        iRet = _ts_wait_reply_param(ucData, dataLen, ucGetData);
        if(iRet < 1)
        {
            Log.e(TS_TAG, "get_heartbeat_wait_ack_time wait fail!!!");
            return -1;
        }

        // Same four-byte big-endian decode as the other parameter getters.
        uiParam		= ( ( ( (int)ucGetData[0] << 24 ) & 0xFF000000) +
                ( ( (int)ucGetData[1] << 16 ) & 0x00FF0000) +
                ( ( (int)ucGetData[2] << 8  ) & 0x0000FF00) +
                ( ( (int)ucGetData[3]       ) & 0x000000FF) );

        return uiParam;
    }
    /** API	: 重置模块
     * 说明 	: 重置模块
     * 参数 	: 无
     * 返回值 	: 成功 0
     */
    public final int tx_scanner_reset() throws InterruptedException {
        byte ucState  = 0;
        byte[] ucData      = new byte[64];
        int  iRet = 0, dataLen =0;

        // Fixed three-byte payload sent with the RESET frame type. A return of 0 means only that
        // the scanner acknowledged within 800 ms.
        ucData[dataLen++]   = 32;
        ucData[dataLen++]   = 0;
        ucData[dataLen++]   = 2;
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_RESET, ucState,ucData, dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "reset fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }
    /** API	: 扫码头扫描开关
     * 说明 	: 扫码头扫描开关
     * 参数 	: ucEnable
     * 			ucEnable = 0: 关闭扫描
     * 			ucEnable = 1: 打开扫描
     * 返回值  : 成功 0，失败 -1
     */
    public final int tx_scanner_scan_sw(byte ucEnable) throws InterruptedException {
        byte ucState = 0;
        byte[] ucData      = new byte[64];
        int   iRet = 0, dataLen =0;

        // Anything other than 1 is sent as 0. The state byte stays 0, so this switch never carries
        // the save bit.
        if (ucEnable == 1)
        {
            ucData[dataLen++]   = 1;
        }
        else
        {
            ucData[dataLen++]   = 0;
        }
        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_SCAN_SW, ucState, ucData,dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "scan_sw fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();

    }

    /** API 	: 下设置码设置开关命令
     * 说明 	: 下设置码设置开关命令
     * 参数  		: ucEnable 0:不使能指令设置 1:允许指令设置
     * 			  isSaveParam-是否保存参数 0:不保存，1:保存
     * 返回值 	: 成功 0，失败 -1
     */

    public final int tx_scanner_cmd_setcode_sw(byte ucEnable, byte isSaveParam) throws InterruptedException {
        byte ucState  = 0;
        byte[] ucData      = new byte[64];
        int   iRet= 0, dataLen =0;

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        // Like tx_scanner_scan_sw, but with its own frame type and an optional save bit.
        if (ucEnable == 1)
        {
            ucData[dataLen++]   = 1;
        }
        else
        {
            ucData[dataLen++]   = 0;
        }

        //发送数据
        iRet = _ts_send_cmd_c_list( SC_CMD_C_T_SETCODE_SW, ucState, ucData,dataLen);
        if(-1 ==iRet )
        {
            Log.e(TS_TAG, "cmd_setcode_sw fail!!!");
            return -1;
        }
        //等待回复数据
        return _ts_wait_reply_ack();
    }
    /** API  	: 过程设置函数
     * 说明 	: 过程设置函数
     * 参数 	: ucAddr-设置地址
     * 			  pVal-设置值
     * 			  usValLen-设置值的长度
     * 			  isSaveParam-是否保存参数
     * 			  ucIsAck-是否等待应答
     * 返回值  	: 成功 0，失败 -1
     */
    public final int tx_cmd_set_process(byte[] ucAddr,byte[] pVal,int usValLen,byte isSaveParam,byte ucIsAck) throws InterruptedException {
        byte ucState = 0;
        byte[] ucCmdBuf		= new byte[128];
        int cmd_buf_len		= 0;
        int  iRet = 0;

        if ((pVal == null) || (usValLen == 0))
        {
            return -1;
        }

        if (isSaveParam != 0)
        {
            ucState |= SC_CMD_C_STATE_BIT_SAVE;
        }

        // Picks the first prefix byte from ucAddr[0]: 0x10 to 0x1F get 0, 0x08 to 0x0B get 1, and
        // any other address returns -1 before queuing. For example, ucAddr {0x10, 0x15} with value
        // {2} builds 00 10 15 02, the same payload as ts_scanner_set_light_state(2, ...).
        switch (ucAddr[0])
        {
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
                ucCmdBuf[cmd_buf_len	++]	= 0;
                break;
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
                ucCmdBuf[cmd_buf_len	++]	= 1;
                break;
            default:
                return -1;
        }
        ucCmdBuf[cmd_buf_len++]	= ucAddr[0];
        ucCmdBuf[cmd_buf_len++]	= ucAddr[1];

        // Values longer than 125 bytes are cut, so that the three prefix bytes plus the value fit
        // in ucCmdBuf. pVal must hold at least usValLen bytes.
        if (cmd_buf_len + usValLen > 128)
        {
            usValLen = 128 - cmd_buf_len;
        }
        System.arraycopy(pVal,0,ucCmdBuf,cmd_buf_len,usValLen);
        cmd_buf_len += usValLen;

        iRet = _ts_send_cmd_list( SC_CMD_C_T_PARAM_SEND, ucState, ucCmdBuf, cmd_buf_len);
        if(iRet == -1)
        {
            return iRet;
        }

        // Unless ucIsAck is 1, the call returns 0 as soon as the frame is queued, before the send
        // thread has written it.
        if (ucIsAck == 1)
        {
            iRet = _ts_wait_reply_ack();
        }

        return iRet;
    }
    /** API  	: 过程获取函数
     * 说明 	: 过程获取函数
     * 参数 	: ucAddr-获取值的地址
     * 			  pInfo-获取值的buf
     * 			  usInfoLen-获取值的buf的长度
     * 返回值  	: 实际获取到的字节大小
     */
    public final int tx_cmd_get_process(byte[] ucAddr,byte[] pInfo,int usInfoLen) throws InterruptedException {
        byte[] ucCmdBuf		= new byte[128];
        int cmd_buf_len		= 0;
        int  iRet = 0;

        byte[] ucParam     = new byte[512];
        byte ucState = 0;

        if (ucAddr == null)
        {
            return -1;
        }

        if (pInfo == null || usInfoLen == 0)
        {
            return -1;
        }
        // Unlike the setter, this accepts any address outside 0x10 to 0x1F and gives it prefix
        // byte 1.
        switch (ucAddr[0])
        {
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
            case 0x1F:
                ucCmdBuf[cmd_buf_len	++]	= 0;
                break;
            default:
                ucCmdBuf[cmd_buf_len	++]	= 1;
                break;
        }

        ucCmdBuf[cmd_buf_len++]	= ucAddr[0];
        ucCmdBuf[cmd_buf_len++]	= ucAddr[1];
        iRet = _ts_send_cmd_list( SC_CMD_C_T_PARAM_REQUEST,ucState, ucCmdBuf, cmd_buf_len);
        if(iRet == -1)
        {
            return iRet;
        }

        //等待回复数据
        iRet = _ts_wait_reply_param(ucCmdBuf, cmd_buf_len, ucParam);
        // A timeout, a NACK or a prefix mismatch in the wait all arrive here as -1.
        if(iRet == -1)
        {
            return iRet;
        }

        // Clamps to the caller's buffer. The reply itself is already capped at 512 bytes by
        // ucParam.
        if (iRet > usInfoLen)
        {
            iRet = usInfoLen;
        }
        // For prefix-0 addresses the first four value bytes are written in reverse order. A reply
        // value of 00 00 00 64 lands in pInfo as 64 00 00 00, and at most four bytes are returned
        // whatever the reply length.
        if (ucCmdBuf[0] == 0)
        {
            for (int i = 0; i < 4 && i < usInfoLen; i++)
            {
                pInfo[i]	= ucParam[3 - i];
            }
            iRet    = Math.min(4, usInfoLen);
        }
        else
        {
            System.arraycopy(ucParam,0,pInfo,0,iRet);
        }
        return iRet;
    }
    /**
     * XOR of the first iLen bytes, or 0 when iLen is 0. It appends the checksum when sending and
     * verifies it on receipt; for example, bytes 01 02 03 give 00.
     */
    private byte _sc_xor		(byte[] psBuf, int iLen)
    {
        byte ucXor = 0;
        for (int i = 0; i < iLen; i++)
        {
            ucXor	^= psBuf[i];
        }
        return ucXor;
    }
    /**
     * Splits a framed command into 64-byte output reports for list index 0. Byte 0 is 9, byte 1 is
     * the chunk length up to 56, bytes 2 to 57 hold data, and byte 63 is 1 when more chunks
     * follow. A 120-byte frame goes out as 56, 56 and 8 bytes, with byte 63 set to 1, 1 and 0. It
     * returns the last transfer result or the first negative one.
     */
    private int _ts_comm_send(byte[] pTxBuf, int uiTxLen)
    {
        int iRet = 0, offect = 0, iNode = 0;
        byte[] ucSend = new byte[64];

        //参数检查
        if ((null == pTxBuf) || (0 == uiTxLen))
        {
            return -1;
        }

        int count = alTsDeviceList.size();
        if (iNode >= count)
        {
            return -1;
        }
        UsbScanDevice curDevice = alTsDeviceList.get(iNode);
        if (curDevice == null)
        {
            return -1;
        }

        // Requires both endpoints found during the scan, so a device set up on only one side is
        // never written to.
        if (curDevice.UsbStatus != (UsbScanDevice.USB_IN_CHK | UsbScanDevice.USB_OUT_CHK))
        {
            return -1;
        }

        while (uiTxLen > offect)
        {
            // Zeroing each report means a shorter final chunk carries no bytes from the previous
            // chunk.
            Arrays.fill(ucSend, (byte)0);
            ucSend[0]	= 9;
            ucSend[1]	= (byte)Math.min((uiTxLen - offect), 56);
            System.arraycopy(pTxBuf, offect, ucSend, 2, ucSend[1]);
            ucSend[58]	= 0;
            ucSend[59]	= 0;
            ucSend[60]	= 0;
            ucSend[61]	= 0;
            ucSend[62]	= 0;
            if ((uiTxLen - offect) > 56)
            {
                ucSend[63]	= 1;
            }
            else
            {
                ucSend[63]	= 0;
            }
            offect	+= 56;

            // Each report is written with a 50 ms timeout, and a negative result abandons the rest
            // of the frame.
            iRet = curDevice.DevConnect.bulkTransfer(curDevice.epOut, ucSend, ucSend.length, 50);
            if (iRet < 0)
            {
                return iRet;
            }
        }
        return iRet;
    }
    /**
     * Runs on the scanning thread right after a device is added. It sets two parameters in one
     * PARAM_SEND frame and waits for the ACK, and on failure it only logs and returns.
     */
    private void _ts_comm_connect_init() throws InterruptedException {
        int  iRet   = 0;
        byte[] ucCmdBuf	= new byte[64];

        cTsRcvThread.clear();
        // The rescan in onReceive holds bHubBusyFlag. Clearing it here lets the send thread and
        // the ACK wait below proceed; otherwise _ts_wait_reply would return -1 at once.
        bHubBusyFlag = false;
        byte ucState = 0;
        int cmdBufLen	= 0;

        // Two entries, each a three-byte prefix of the kind the setters use followed by a
        // four-byte big-endian value of 1, 14 bytes in all.
        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 0x10;
        ucCmdBuf[cmdBufLen++]	= 0x38;

        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 1;

        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 0x10;
        ucCmdBuf[cmdBufLen++]	= 0x23;

        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 0;
        ucCmdBuf[cmdBufLen++]	= 1;
        iRet =_ts_send_cmd_c_list( SC_CMD_C_T_PARAM_SEND, ucState, ucCmdBuf, cmdBufLen);
        if(-1 ==iRet)
        {
            Log.e(TS_TAG, "1ack set fail!!!");
            return;
        }

        iRet	= _ts_wait_reply_ack();
        if(-1 ==iRet)
        {
            Log.w(TS_TAG, "2Data packet format set fail!!!");
            return;
        }

        Log.i(TS_TAG,("_ts_comm_connect_init succ"));
    }
    private void _ts_comm_connect_deinit() throws InterruptedException {
        //先获取链接的设备列表
        int iNode = 0;
        UsbScanDevice curDevice = GetUsbDevice(iNode);
        if (curDevice == null)
        {
            return;
        }

    }
    /**
     * Copies the payload into a new UsbScanSendList, appends it to node 0's SendArray and wakes
     * the send thread, which frames and writes it later. Returns -1 for a non-zero length with a
     * null buffer, for a payload over 4087 bytes, or when there is no node-0 device; otherwise it
     * returns 0.
     */
    private int _ts_send_cmd_list(byte ucType, byte ucState, byte[] pBuf, int iBufLen)
    {
        byte[] ucSend = null;
        int iRet = -1, iNode = 0;

        if ((iBufLen != 0) && (pBuf == null))
        {
            return iRet;
        }

        if (iBufLen > (SC_CMD_LEN_MAX - SC_CMD_C_LEN_MIN))
        {
            return iRet;
        }

        // With no payload a one-byte array is stored, but uiDataLen stays 0, so _sc_cmd_c_send
        // copies nothing from it.
        if (iBufLen == 0)
        {
            ucSend	= new byte[1];
        }
        else
        {
            ucSend	= new byte[iBufLen];
        }
        //pBuf->pData和ucSend不为空
        if (iBufLen > 0)
        {
            System.arraycopy(pBuf, 0, ucSend, 0, iBufLen);
        }

        //加入到发送列表
        UsbScanSendList ptListUnit = new UsbScanSendList();
        ptListUnit.pData =ucSend.clone();
        ptListUnit.uiDataLen = iBufLen;
        ptListUnit.ucType 	= ucType;
        ptListUnit.ucState	= ucState;

        UsbScanDevice curDevice = GetUsbDevice(iNode);
        if (curDevice == null)
        {
            return iRet;
        }

        curDevice.SendArray.add(ptListUnit);
        // resume sets bResume, so a wake-up that arrives before the send thread reaches wait is
        // not lost.
        cTsSendThread.resume();

        return 0;
    }
    /**
     * All queued traffic goes through here, including the ACKs that the processing thread sends
     * back to the scanner.
     */
    private int _ts_send_cmd_c_list(byte ucType,byte ucState,byte[] pBuf,int iBufLen)
    {
        //写到链表
        return _ts_send_cmd_list(ucType, ucState, pBuf, iBufLen);
    }
    /**
     * Builds one complete frame and writes it straight away through _ts_comm_send; only the send
     * thread calls it. For type 0x04 with no payload, the length field is 00 00 00 08, and the
     * 9-byte frame ends with the XOR of the first 8 bytes.
     */
    private int _sc_cmd_c_send(byte ucType,byte ucState,byte[] pData,int uiLen) throws InterruptedException {
        byte[] ucSend   = new byte[SC_CMD_LEN_MAX];
        int uiSendLen = 0;
        int iRet = -1;

        if ((uiLen != 0) && (pData == null))
        {
            return iRet;
        }

        if (uiLen > (SC_CMD_LEN_MAX - SC_CMD_C_LEN_MIN))
        {
            return iRet;
        }

        // Types at or above 0x7F are refused, which also keeps the idle marker
        // SC_CMD_C_WAIT_CMD_NULL out of any frame.
        if (ucType >= SC_CMD_C_T_MAX)
        {
            return iRet;
        }

        // The length field counts header plus payload, not the XOR byte appended after it.
        uiSendLen = SC_CMD_C_INDEX_DATA + uiLen;
        ucSend[SC_CMD_C_INDEX_FLAG + 0] = SC_CMD_C_CHA_FLAG0;
        ucSend[SC_CMD_C_INDEX_FLAG + 1] = SC_CMD_C_CHA_FLAG1;
        ucSend[SC_CMD_C_INDEX_STATE] = ucState;
        ucSend[SC_CMD_C_INDEX_TYPE] = ucType;
        ucSend[SC_CMD_C_INDEX_LEN + 0] = (byte) ((uiSendLen >> 24) & 0xFF);
        ucSend[SC_CMD_C_INDEX_LEN + 1] = (byte) ((uiSendLen >> 16) & 0xFF);
        ucSend[SC_CMD_C_INDEX_LEN + 2] = (byte) ((uiSendLen >> 8)  & 0xFF);
        ucSend[SC_CMD_C_INDEX_LEN + 3] = (byte) ((uiSendLen >> 0)  & 0xFF);

        if (uiLen != 0)
        {
            System.arraycopy( pData, 0, ucSend, SC_CMD_C_INDEX_DATA, uiLen);
        }

        byte  ucXor = _sc_xor(ucSend,uiSendLen);
        ucSend[uiSendLen++] = ucXor;

        iRet = _ts_comm_send(ucSend, uiSendLen);
        return iRet;
    }
    /**
     * Polls node 0's reply slot every 5 ms until setcode_cmd_cmd_c_manage clears ucWaitReplyCmdC
     * on receiving a frame of ucWaitType. It returns 0 when no data is wanted, otherwise the bytes
     * copied from s_ucRxCmdData capped at uiCmdDataLen. It returns -1 on timeout, on NACK, while
     * the hub is busy, or if the device list changes size.
     */
    private int _ts_wait_reply(byte ucWaitType,byte[] pCmdData,int uiCmdDataLen,int uiTimeoutMs) throws InterruptedException {
        int  uiTimeTemp = 0, uiLenTemp = 0 ;
        final int WATI_DELAY_UNIT	= 5;
        int count = 0;
        int iNode = 0;

        if ((uiCmdDataLen != 0) && (pCmdData == null))
        {
            return -1;
        }

        UsbScanDevice curDevice = GetUsbDevice(iNode);
        if (curDevice == null)
        {
            return -1;
        }

        // Rounds the timeout up to whole 5 ms steps: 800 ms gives 160 polls, 1000 ms gives 200,
        // and 7 ms would give 2.
        uiTimeTemp	= (uiTimeoutMs + WATI_DELAY_UNIT - 1) / WATI_DELAY_UNIT;

        // Clearing the length first means a reply without data reads back as 0 bytes rather than
        // as an earlier reply's length.
        curDevice.s_uiRxCmdDataLen	= 0;
        curDevice.ucWaitReplyCmdC	= ucWaitType;
        count = alTsDeviceList.size();
        while (uiTimeTemp-- > 0)
        {
            // Aborts while a rescan is in progress or the list has changed size, because curDevice
            // may no longer be the connected device.
            if (bHubBusyFlag || (count != alTsDeviceList.size()))
            {
                //HUB堵塞
                Log.e(TS_TAG,("_ts_wait_reply error busy!!!"));
                return -1;
            }

            //判断数据状态
            if (curDevice.ucWaitReplyCmdC == SC_CMD_C_WAIT_CMD_NULL)
            {
                // Callers that wait only for an ACK pass no buffer and get 0.
                if (uiCmdDataLen == 0)
                {
                    return 0;
                }
                uiLenTemp	= uiCmdDataLen;
                if (curDevice.s_uiRxCmdDataLen < uiLenTemp)
                {
                    uiLenTemp	= curDevice.s_uiRxCmdDataLen;
                }
                if (pCmdData != null)
                {
                    System.arraycopy(curDevice.s_ucRxCmdData, 0, pCmdData, 0, uiLenTemp);
                }
                return uiLenTemp;
            }
            //出错立即返回
            else if (SC_CMD_C_T_NACK == curDevice.ucWaitReplyCmdC)
            {
                // The slot is reset to idle before returning, so the next wait starts clean.
                Log.e(TS_TAG,("_ts_wait_reply error nack!!!"));
                curDevice.ucWaitReplyCmdC	= SC_CMD_C_WAIT_CMD_NULL;
                return -1;
            }
            Thread.sleep(WATI_DELAY_UNIT);
        }
        if (curDevice.ucWaitReplyCmdC != SC_CMD_C_WAIT_CMD_NULL)
        {
            Log.e(TS_TAG,("_ts_wait_reply error timeout!!!"));
        }
        // Disarms the slot, so a late reply no longer matches a wait that has already given up.
        curDevice.ucWaitReplyCmdC	= SC_CMD_C_WAIT_CMD_NULL;

        return -1;
    }
    /**
     * The 800 ms ACK wait used by every setter and command; it returns 0 or -1.
     */
    private int _ts_wait_reply_ack() throws InterruptedException {
        //等待应答
        return _ts_wait_reply(SC_CMD_C_T_ACK, null, 0, 800);
    }
    /**
     * Waits up to 1000 ms for a PARAM_SEND reply whose data begins with the request payload. For
     * example, request 00 10 15 and reply data 00 10 15 00 00 00 02 return 4 and put 00 00 00 02
     * in pParam. A reply no longer than the prefix, or with a different prefix, returns -1, and
     * the result is cut to pParam.length.
     */
    private int _ts_wait_reply_param(byte[] pCmdData, int uiCmdDataLen, byte[] pParam) throws InterruptedException {
        byte[] ucGetData	= new byte[1024];
        int iRet		= 0, uiGetDataLen = 0;

        //参数检查
        if ((uiCmdDataLen != 0) && (pCmdData == null))
        {
            return -1;
        }

        if (pParam == null)
        {
            return -1;
        }

        // The 1024-byte buffer is a ceiling only; the reply stored for node 0 was already cut to
        // the length of s_ucRxCmdData in setcode_cmd_cmd_c_manage.
        iRet = _ts_wait_reply(SC_CMD_C_T_PARAM_SEND,ucGetData,ucGetData.length,1000);
        if (-1 == iRet)
        {
            return -1;
        }
        uiGetDataLen = iRet;

        if (uiGetDataLen <= uiCmdDataLen)
        {
            return -1;
        }

        for (int i = 0; i < uiCmdDataLen; i++)
        {
            if (pCmdData[i] != ucGetData[i])
            {
                return -1;
            }
        }

        uiGetDataLen -= uiCmdDataLen;
        if (uiGetDataLen > pParam.length)
        {
            uiGetDataLen = pParam.length;
        }
        System.arraycopy(ucGetData, uiCmdDataLen , pParam, 0, uiGetDataLen);
        return uiGetDataLen;

    }
    /** API 	: 设置广播通知的意图
     * 说明 		: 设置开启广播监听设备
     * 参数 	: 无
     * 返回值 	:  无
     */
    private void setFilter() {
        // Adds attach and detach to mUsbReceiver, which tx_scanner_init has already registered for
        // the permission action.
        IntentFilter usbDeviceStateFilter = new IntentFilter();
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        cTsContext.registerReceiver(mUsbReceiver, usbDeviceStateFilter);
    }
    /** API 	: 获取USB设备
     * 说明 		: 获取指定节点的设备
     * 参数 	: node-节点号
     * 返回值 	:  设备的结构体
     */
    private UsbScanDevice GetUsbDevice(int node) {
        // Searches by node number, not by list index, and returns null when no entry has that
        // node; callers treat null as no connected device.
        int count = alTsDeviceList.size();

        for (int i = 0; i < count; i++)
        {
            UsbScanDevice curDevice = alTsDeviceList.get(i);
            if (curDevice.GetNode() == node)
            {
                return curDevice;
            }
        }

        return null;
    }
    /** API 	: 保存USB设备
     * 说明 		: 替换相同节点的设备
     * 参数 	: device-设备
     * 返回值 	:  Ture——成功， 其他——失败
     */
    private boolean SaveUsbDevice(UsbScanDevice device) {
        // Replaces the entry with the same node number in place and returns true. A device whose
        // node number is not listed is not added, and false is returned.
        int count = alTsDeviceList.size();

        for (int i = 0; i < count; i++)
        {
            UsbScanDevice curDevice = alTsDeviceList.get(i);
            if (curDevice.GetNode() == device.GetNode())
            {
                alTsDeviceList.set(i,device);
                return true;
            }
        }
        return false;
    }

    /** API 	: 发现USB有效设备
     * 说明 		: 发现USB有效设备
     * 参数 	: 无
     * 返回值 	:  总是 false
     */
    private boolean findPortDevice() {
        // Every scan starts from nothing: node numbering restarts at 0 and every previous
        // connection is closed. A device that is still present is therefore reopened and
        // handshaken again.
        uiNodeNum = 0;
        for (int i = 0; i < alTsDeviceList.size(); i++)
        {
            //关闭原有连接
            alTsDeviceList.get(i).DevConnect.close();
        }
        alTsDeviceList.clear();
        HashMap<String, UsbDevice> deviceList = cTsUsbManager.getDeviceList();
        // With no USB devices at all the scan returns here without any callback. The result is
        // false on every path.
        if (deviceList.isEmpty()) {
            return false;
        }
        UsbDevice device;
        for(Iterator<UsbDevice> iterator = deviceList.values().iterator(); iterator.hasNext(); ) {
            device = iterator.next();
            if (device.getVendorId() == TS_USB_VID && device.getProductId() == TS_USB_PID) {
                cTsUsbDevice = device;
                UsbScanDevice myDevice = new UsbScanDevice(uiNodeNum);
                // requestPermission returns without waiting; the grant arrives later as the
                // permission broadcast, whose handler rescans. Until then hasPermission below is
                // false and no interface is opened.
                if (!cTsUsbManager.hasPermission(cTsUsbDevice)) {
                    cTsUsbManager.requestPermission(cTsUsbDevice, cTsPermissionIntent);
                }
                for (int i = 0; i < cTsUsbDevice.getInterfaceCount(); i++) {
                    UsbInterface intf = cTsUsbDevice.getInterface(i);
                    // Only a HID interface with subclass 0 and protocol 0 is considered, and each
                    // such interface gets its own openDevice call.
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                            && intf.getInterfaceSubclass() == 0
                            && intf.getInterfaceProtocol() == 0)
                    {
                        cTsInterface = intf;
                        if (cTsUsbManager.hasPermission(cTsUsbDevice)) {
                            UsbDeviceConnection conn = cTsUsbManager.openDevice(cTsUsbDevice);
                            if (conn == null)
                            {
                                continue;
                            }
                            // Passing force true to claimInterface detaches any kernel driver
                            // bound to the interface, so its reports reach this class's transfers.
                            if (conn.claimInterface(cTsInterface, true)) {
                                myDevice.DevConnect = conn;
                                if (cTsInterface != null)
                                {
                                    UsbEndpoint ep;
                                    for(int j=0;j<cTsInterface.getEndpointCount();j++)
                                    {
                                        ep = cTsInterface.getEndpoint(j);
                                        // Only interrupt endpoints are recorded; both directions
                                        // are later driven with bulkTransfer.
                                        if(ep.getType()== UsbConstants.USB_ENDPOINT_XFER_INT )
                                        {
                                            if(ep.getDirection()==UsbConstants.USB_DIR_OUT)
                                            {
                                                myDevice.epOut=ep;
                                                myDevice.UsbStatus |= UsbScanDevice.USB_OUT_CHK;
                                            }
                                            else if(ep.getDirection()==UsbConstants.USB_DIR_IN){
                                                myDevice.epIn=ep;
                                                myDevice.UsbStatus |= UsbScanDevice.USB_IN_CHK;
                                            }
                                        }
                                    }
                                    // A device is listed only with both an IN and an OUT endpoint.
                                    // The worker threads and _ts_comm_send skip any entry whose
                                    // UsbStatus lacks either bit.
                                    if (myDevice.UsbStatus == (UsbScanDevice.USB_IN_CHK | UsbScanDevice.USB_OUT_CHK))
                                    {
                                        // Added before the handshake, because
                                        // _ts_comm_connect_init queues through GetUsbDevice(0) and
                                        // waits on this same entry.
                                        alTsDeviceList.add(myDevice);
                                        try {
                                            _ts_comm_connect_init();
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // The device is marked connected and reported with state 1
                                        // even if the handshake above only logged a failure.
                                        bConnectFlag = true;
                                        //通知上层服务
                                        if (fTsCommStateCbFun != null) {
                                            fTsCommStateCbFun.tx_sanner_comm_state_cb_fun((byte)1);
                                        }
                                        // Incremented only for a fully set-up device, so node
                                        // numbers stay contiguous from 0.
                                        uiNodeNum ++;
                                    }else
                                    {
                                        Log.w(TS_TAG,("Device connection error"));
                                        conn.close();
                                    }
                                }
                            }else
                            {
                                conn.close();
                            }
                        }
                    }
                }
            } else
            {
                Log.w(TS_TAG,  "other device");
            }
        }
        return false;
    }
    /**
     * Owns the only thread that writes to USB. Each pass takes at most one queued command from
     * every listed device, pausing 20 ms before each, and the thread sleeps in wait() once a pass
     * finds every queue empty.
     */
    class TsSendThread implements Runnable{
        Thread cThread;
        String sThreadName;
        /**
         * Checked at the top of each pass; exit() also calls resume(), so a waiting thread wakes
         * up and sees it.
         */
        public volatile boolean bExit = false;
        TsSendThread(String ThreadName)
        {
            sThreadName =ThreadName;
            cThread = new Thread(this,ThreadName);
            Log.i(TS_TAG,"New thread: " + cThread + sThreadName);
            cThread.start();
        }
        //重写run方法
        public void run(){
            while(!bExit)
            {
                try {
                    int count =0,iRet = 0,iEmptyflag = 0;
                    UsbScanSendList Cursend ;
                    count = alTsDeviceList.size();
                    UsbScanDevice curDevice ;

                    // The pass stops early while a rescan holds bHubBusyFlag or when the list
                    // shrinks during it.
                    for (int i = 0; i < count && !bHubBusyFlag && (i < alTsDeviceList.size()); i++)
                    {
                        curDevice = alTsDeviceList.get(i);
                        if (curDevice != null)
                        {
                            // A device missing an endpoint ends the pass after a 200 ms pause.
                            if (curDevice.UsbStatus != (UsbScanDevice.USB_IN_CHK | UsbScanDevice.USB_OUT_CHK))
                            {
                                //HUB堵塞 有状态错误
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }

                            iRet = curDevice.SendArray.size();
                            if (iRet == 0)
                            {
                                iEmptyflag ++;
                                continue;
                            }
                            Cursend = curDevice.SendArray.poll();
                            try {
                                // The 20 ms pause before each frame spaces commands apart. It also
                                // delays every queued ACK by at least that much.
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            iRet = _sc_cmd_c_send(Cursend.ucType,Cursend.ucState,Cursend.pData,Cursend.uiDataLen);
                            if (iRet < 0)
                            {
                                Log.e(TS_TAG,("_sc_cmd_c_send error"));
                            }
                        }
                    }
                    //队列为空，挂起线程
                    if (count == iEmptyflag)
                    {
                        // Waits only when every device's queue was empty this pass, which includes
                        // an empty list. bResume records a resume() that arrived before wait(), so
                        // a freshly queued command is not left waiting.
                        synchronized (this){
                            //挂起自身
                            if (!bResume)
                            {
                                wait();
                            }
                            bResume = false;
                        }
                    }
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        //挂起前收到的唤醒
        private boolean bResume = false;
        /**
         * Called after each enqueue and by exit(). It synchronizes on this runnable, the same
         * monitor that the run loop waits on.
         */
        synchronized void resume(){
            bResume = true;
            notify();
        }
        public void exit(){
            bExit = true;
            resume();
        }
    }
    /**
     * Reads 64-byte input reports from each listed device in turn and queues each report's payload
     * on that device's RecvArray for the processing thread.
     */
    class TsRcvThread  implements Runnable{
        Thread cThread;
        String sThreadName;
        public void clear(){
        }
        /**
         * Read only at the top of each pass over the devices; exit() does not interrupt a read in
         * progress.
         */
        public volatile boolean bExit = false;
        TsRcvThread(String ThreadName)
        {
            sThreadName =ThreadName;
            //重新开辟线程
            cThread = new Thread(this,ThreadName);
            Log.i(TS_TAG,"New thread: " + cThread + sThreadName);
            cThread.start();
        }
        public void run(){
            // The timeout starts at 1000 ms for each read and becomes 20 ms after an accepted
            // report once isStopRcvThread is set.
            int iRet = 0, count = 0 , timeout= 1000;
            byte[] pRcvBuf  = new byte[64];
            UsbScanDevice curDevice ;
            while(!bExit)
            {
                //枚举设备
                count = alTsDeviceList.size();
                for (int i = 0; i < count && !bHubBusyFlag && (i < alTsDeviceList.size()); i++)
                {
                    curDevice = alTsDeviceList.get(i);
                    //枚举成功设备
                    if (curDevice != null )
                    {
                        if (curDevice.UsbStatus != (UsbScanDevice.USB_IN_CHK | UsbScanDevice.USB_OUT_CHK))
                        {
                            //HUB堵塞 有状态错误
                            Log.e(TS_TAG,"TsRcvThread state error");
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        Arrays.fill(pRcvBuf, (byte) 0);
                        // Blocks for up to timeout ms. A timeout or an error returns a value of 0
                        // or less, and the report is ignored.
                        iRet = curDevice.DevConnect.bulkTransfer(curDevice.epIn,pRcvBuf,64,timeout);
                        if(iRet>0)
                        {
                            // Accepts a report only if byte 0 is 9, the same leading byte
                            // _ts_comm_send writes, and byte 1 is a length from 0 to 62 that fits
                            // the report. That many bytes from index 2 form the payload; for
                            // example, length 13 copies bytes 2 to 14.
                            if(pRcvBuf[0] == 9 && pRcvBuf[1] >= 0 && pRcvBuf[1] <= pRcvBuf.length - 2)
                            {
                                //提取数据 内存队列
                                byte[] pBuf = new byte[pRcvBuf[1]];
                                System.arraycopy(pRcvBuf,2, pBuf, 0, pRcvBuf[1]);
                                curDevice.RecvArray.add(pBuf.clone());
                                // Wakes the processing thread; its bResume flag keeps the wake-up
                                // if the thread is not yet waiting.
                                cTsRcvDataProcessThread.resume();
                                if(isStopRcvThread)
                                {
                                    timeout = 20;
                                }else{
                                    timeout = 1000;
                                }
                            }
                        }
                    }
                }
            }
        }
        public void exit(){
            bExit = true;
        }

    }
    /**
     * Reassembles frames from queued report payloads and dispatches them. It loops again at once
     * while _hd_ts_scan_rcv_data_process returns a positive leftover length, sleeps 10 ms on -1
     * for an incomplete frame, and waits for resume() on 0.
     */
    private class TsRcvDataProcessThread implements Runnable{
        Thread cThread;
        String sThreadName;

        TsRcvDataProcessThread(String ThreadName)
        {
            sThreadName =ThreadName;
            //重新开辟线程
            cThread = new Thread(this,ThreadName);
            Log.i(TS_TAG,"New thread: " + cThread + sThreadName);
            cThread.start();

        }

        public void clear(){
        }
        public void run(){
            while(!bExit)
            {
                try {
                    int iRet=0;
                    iRet = _hd_ts_scan_rcv_data_process();
                    // A result of 0 means nothing is left to parse in the last device handled, or
                    // no device was handled, so the thread waits for the receive thread's next
                    // resume().
                    if(iRet == 0)
                    {
                        synchronized (this){
                            //数据处理完毕 挂起线程
                            if (!bResume)
                            {
                                wait();
                            }
                            bResume = false;
                        }
                    }else if(-1 == iRet)
                    {
                        //等待数据
                        Log.i(TS_TAG,"wait data sleep");
                        // The short sleep gives the receive thread time to queue the rest of a
                        // partial frame before parsing is tried again.
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        //挂起前收到的唤醒
        private boolean bResume = false;
        synchronized void resume(){
            bResume = true;
            notify();
        }
        public volatile boolean bExit = false;
        public void exit(){
            bExit = true;
            resume();
        }
        /**
         * Moves queued payloads into each device's s_ucRxProcessBuf, handles one frame or discards
         * a run of bytes at its start, and shifts the rest down. It returns the bytes left in the
         * last buffer processed, or -1 while a partial frame is still within its 30-try wait.
         */
        private int _hd_ts_scan_rcv_data_process() throws InterruptedException {
            int uiRxLenTemp = 0;
            int i = 0,j = 0,count = 0;
            UsbScanDevice curDevice;

            count = alTsDeviceList.size();
            for (i = 0; (i < count) && (!bHubBusyFlag) && (i < alTsDeviceList.size()); i++)
            {
                curDevice = alTsDeviceList.get(i);
                if (curDevice != null)
                {
                    if (curDevice.UsbStatus != (UsbScanDevice.USB_IN_CHK | UsbScanDevice.USB_OUT_CHK))
                    {
                        Log.e(TS_TAG,"_hd_ts_scan_rcv_data_process state error");
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        return uiRxLenTemp;
                    }

                    //队列不为空
                    while (curDevice.RecvArray.size() > 0)
                    {
                        // Leaves packets queued once one more full 64-byte report might exceed
                        // TS_COMM_RX_MAX_LEN. They are taken on a later call, after parsing has
                        // shrunk the buffer.
                        if ((curDevice.s_uiRxProcessLen + 64) > TS_COMM_RX_MAX_LEN)
                        {
                            //内存区不够
                            break;
                        }
                        //取出数据
                        byte[] curRecv = curDevice.RecvArray.poll();
                        System.arraycopy(curRecv,0, curDevice.s_ucRxProcessBuf, curDevice.s_uiRxProcessLen,curRecv.length);
                        // Any new data restarts the partial-frame wait count.
                        curDevice.s_ucRxWaitCnt = 0;
                        curDevice.s_uiRxProcessLen += curRecv.length;
                    }

                    if (0 != curDevice.s_uiRxProcessLen)
                    {
                        //越界判断
                        if (curDevice.s_uiRxProcessLen > TS_COMM_RX_MAX_LEN)
                        {
                            curDevice.s_uiRxProcessLen = TS_COMM_RX_MAX_LEN;
                        }
                        curDevice.iGiveUpNum = 0;

                        if (curDevice.iGiveUpNum == 0)
                        {
                            // The parser's result decides how many leading bytes to drop: a
                            // positive count, 0 for a false start, or -1 to wait for more bytes.
                            curDevice.iGiveUpNum = setcode_cmd_cmd_c_process(curDevice.s_ucRxProcessBuf,curDevice.s_uiRxProcessLen);
                        }

                        //数据不够堵塞
                        if (curDevice.iGiveUpNum < 0)
                        {
                            // A partial frame is waited for through 30 calls. After that its first
                            // byte is dropped, so parsing can resynchronise on a later flag pair.
                            if (++curDevice.s_ucRxWaitCnt >= 30)
                            {
                                curDevice.iGiveUpNum = 1;
                            }
                        }

                        //解析错误处理
                        if (curDevice.iGiveUpNum == 0)
                        {
                            // A result of 0 means the buffer does not start a valid frame, so
                            // exactly one byte is discarded and the search moves on.
                            curDevice.iGiveUpNum = 1;
                        }
                        //将解析完成的数据偏移
                        if (curDevice.iGiveUpNum > 0)
                        {
                            // Shifts the unparsed tail to the front. For example, with 20 bytes
                            // buffered holding a frame whose length field is 12, the parser
                            // returns 13 and the remaining 7 bytes move to index 0.
                            for (j = curDevice.iGiveUpNum, uiRxLenTemp = 0; j < curDevice.s_uiRxProcessLen; j++, uiRxLenTemp++)
                            {
                                curDevice.s_ucRxProcessBuf[uiRxLenTemp]	= curDevice.s_ucRxProcessBuf[j];
                            }
                            curDevice.s_uiRxProcessLen	= uiRxLenTemp;
                        }else{
                            // Still waiting on a partial frame; the caller sleeps 10 ms and tries
                            // again.
                            return -1;
                        }

                    }
                }
            }
            return uiRxLenTemp;
        }
        /**
         * Examines the buffer start. It returns 0 if the start cannot begin a frame, -1 if it may
         * but more bytes are needed, and 9 to skip a header whose XOR fails. After dispatching a
         * complete frame it returns the frame length plus one.
         */
        private int setcode_cmd_cmd_c_process(byte[] pBuf,int uiLen)
        {
            int uiCmdLen = 0;
            byte ucXor = 0;
            byte[] ucCmdFlag	= new byte[2];

            //判断指令长度
            if ((pBuf == null) || (uiLen == 0))
            {
                return 0;
            }

            // Below 9 bytes only the first one or two bytes are compared with the flags. A lone
            // 0x99, or 0x99 0xDD, returns -1 to wait, while a first byte of 0x12 returns 0.
            if (uiLen < SC_CMD_C_LEN_MIN)
            {
                int cmdLen = uiLen > SC_CMD_C_LEN_FLAG ? SC_CMD_C_LEN_FLAG : uiLen;
                ucCmdFlag[0]	= SC_CMD_C_CHA_FLAG0;
                ucCmdFlag[1]	= SC_CMD_C_CHA_FLAG1;
                for (int i = 0; i < cmdLen; i++)
                {
                    if (pBuf[i] != ucCmdFlag[i])
                    {
                        return 0;
                    }
                }
                return -1;
            }

            //判断标识
            if (pBuf[SC_CMD_C_INDEX_FLAG + 0] != SC_CMD_C_CHA_FLAG0 ||
                    pBuf[SC_CMD_C_INDEX_FLAG + 1] != SC_CMD_C_CHA_FLAG1)
            {
                return 0;
            }

            //判断长度
            uiCmdLen		= ( ( ( (int)pBuf[SC_CMD_C_INDEX_LEN + 0] << 24 ) & 0xFF000000) +
                    ( ( (int)pBuf[SC_CMD_C_INDEX_LEN + 1] << 16 ) & 0x00FF0000) +
                    ( ( (int)pBuf[SC_CMD_C_INDEX_LEN + 2] << 8  ) & 0x0000FF00) +
                    ( ( (int)pBuf[SC_CMD_C_INDEX_LEN + 3]       ) & 0x000000FF) );

            // A length shorter than the 8-byte header, or one that leaves no room in the buffer
            // for the XOR byte, is treated as a false start.
            if (uiCmdLen < SC_CMD_C_INDEX_DATA || uiCmdLen >= pBuf.length)
            {
                return 0;
            }

            //判断数据是否收完
            if (uiLen < (uiCmdLen + 1))
            {
                // The frame needs uiCmdLen bytes plus the XOR byte; for example, a length field of
                // 12 needs 13 buffered bytes.
                return -1;
            }

            //放回数据缓存区检查异或
            ucXor	= _sc_xor(pBuf, uiCmdLen);
            // On a checksum mismatch the whole 9-byte minimum is skipped rather than a single
            // byte.
            if (ucXor != pBuf[uiCmdLen])
            {
                return 9;
            }
            //指令管理
            setcode_cmd_cmd_c_manage(pBuf, uiCmdLen);
            return uiCmdLen + 1;
        }
        /**
         * Acts on one verified frame. It queues ACKs for decode results and for heartbeats that
         * ask for one, and passes decode data to the callback. It then fills node 0's reply slot
         * so that a waiting _ts_wait_reply sees the frame.
         */
        int setcode_cmd_cmd_c_manage(byte[] pCmdBuf,int uiCmdLen)
        {
            byte ucState = 0;
            byte ucType = 0;
            int uiDataLen = 0,iRet = 0;
            int iNode = 0;
            byte ucIsNeedAck = 0;

            UsbScanDevice curDevice = GetUsbDevice(iNode);

            ucState	= pCmdBuf[SC_CMD_C_INDEX_STATE];
            ucType	= pCmdBuf[SC_CMD_C_INDEX_TYPE];
            uiDataLen		= uiCmdLen - SC_CMD_C_INDEX_DATA;

            switch (ucType)
            {
                case SC_CMD_C_T_HEARTBEAT:
                    if (uiDataLen != 1)
                    {
                        return -1;
                    }
                    // Bit 0 of the single heartbeat data byte decides whether an ACK is queued at
                    // the end of this method.
                    if (0 != (pCmdBuf[SC_CMD_C_INDEX_DATA] & 0x01))
                    {
                        //要应答
                        ucIsNeedAck	= 1;
                    }
                    else
                    {
                        ucIsNeedAck	= 0;
                    }
                    break;
                case SC_CMD_C_T_DECODE_DATA:
                    // The ACK is queued before the length check, so even an empty decode frame is
                    // acknowledged. It goes out from the send thread after that thread's 20 ms
                    // pause.
                    if(-1 == _ts_send_cmd_c_list(SC_CMD_C_T_ACK, (byte)0, null, 0))
                    {
                        Log.e(TS_TAG,"DECODE_DATA ack fail!!!");
                    }

                    if (uiDataLen < 1)
                    {
                        return -1;
                    }

                    // The first data byte is the code type. The remaining uiDataLen - 1 bytes,
                    // possibly none, are the decoded data, which the callback receives on this
                    // processing thread.
                    byte ucCodeType = pCmdBuf[SC_CMD_C_INDEX_DATA];
                    byte[] pDecodeData = new byte[uiDataLen - 1];	//去掉码制
                    System.arraycopy(pCmdBuf,SC_CMD_C_INDEX_DATA + 1,pDecodeData,0,pDecodeData.length);

                    if (fTsDecodeDataCbFun != null) {
                        fTsDecodeDataCbFun.tx_sanner_decode_data_cb_fun(ucCodeType, pDecodeData, pDecodeData.length);
                    }
                    break;
                default:
                    break;
            }

            //设备已移除
            if (curDevice == null)
            {
                return -1;
            }
            // Frames with no data leave s_ucRxCmdData and its length untouched. Longer data is cut
            // to the size of s_ucRxCmdData.
            if (uiDataLen != 0)
            {
                if (uiDataLen > curDevice.s_ucRxCmdData.length)
                {
                    uiDataLen = curDevice.s_ucRxCmdData.length;
                }
                System.arraycopy(pCmdBuf, SC_CMD_C_INDEX_DATA , curDevice.s_ucRxCmdData, 0, uiDataLen);
                curDevice.s_uiRxCmdDataLen = uiDataLen;
            }

            //是否是等待数据
            if (ucType == curDevice.ucWaitReplyCmdC)
            {
                // Releasing the slot is the signal that _ts_wait_reply polls for. The data is
                // stored above before this release, which is the order the waiter reads it in.
                curDevice.ucWaitReplyCmdC = SC_CMD_C_WAIT_CMD_NULL;
            }

            //是否需要应答
            if (ucIsNeedAck == 1)
            {
                if (iRet == 0)
                {
                    _ts_send_cmd_c_list(SC_CMD_C_T_ACK, (byte)0, null, 0);
                }
                else
                {
                    _ts_send_cmd_c_list(SC_CMD_C_T_ACK, (byte)0, null, 0);
                }
            }
            return iRet;
        }
    }
    /**
     * Implemented by the app to learn about connection changes: state 1 after a device is claimed,
     * 0 after it is detached.
     */
    public interface TsCommStateCbFun{
        int tx_sanner_comm_state_cb_fun(byte state);
    }
    /**
     * Implemented by the app to receive each decode result: the code-type byte, the data bytes and
     * their count.
     */
    public interface TsDecodeDataCbFun{
        int tx_sanner_decode_data_cb_fun(byte codeType,byte[] data,int dataLen);
    }
}
