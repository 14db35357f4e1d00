/*
 * Holds the state of one USB scanner: its connection and endpoints, queues for outgoing, received
 * and decoded data, two 64 KiB working buffers, and product info. The node number is given at
 * construction and only read afterwards.
 */
package com.tool;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UsbScanDevice {
    public UsbDeviceConnection DevConnect;
    public UsbEndpoint epOut;
    public UsbEndpoint epIn;

    private int node;
    public int UsbStatus = 0;
    public ConcurrentLinkedQueue<UsbScanSendList> SendArray = new ConcurrentLinkedQueue<UsbScanSendList>();
    public ConcurrentLinkedQueue<byte[]> RecvArray = new ConcurrentLinkedQueue<byte[]>();
    public LinkedList<byte[]> DecodeArray = new LinkedList<byte[]>();
    public ScanProductInfo s_tProductInfo = new ScanProductInfo();
    public final byte[] s_ucRxCmdData = new byte[TxScanner.TS_COMM_RX_MAX_LEN];
    public int s_uiRxCmdDataLen = 0;
    public byte ucWaitReplyCmdC = TxScanner.SC_CMD_C_WAIT_CMD_NULL;
    public final byte[] s_ucRxProcessBuf = new byte[TxScanner.TS_COMM_RX_MAX_LEN];
    public int s_ucRxWaitCnt = 0;
    public int s_uiRxProcessLen = 0;
    public int iGiveUpNum;
    public boolean s_uiSignWaitAck = false;


    public int GetNode() {
        return node;
    }

    public UsbScanDevice(int curnode) {
        node = curnode;
        // Resets the status and the wait-for-ack flag to the same values their declarations
        // already give.
        UsbStatus = 0;

        s_uiSignWaitAck = false;
    }

    /**
     * Distinct bits, so the two checks can be combined with OR, giving 3.
     */
    public static final int USB_IN_CHK = 0X0001;
    public static final int USB_OUT_CHK = 0X0002;

    private static class SEND_DATA_LIST_UNIT_T {
        byte eType;
        int usDataLen;
        int ucState;
        byte[] pData;
    }

}
