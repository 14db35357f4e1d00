/*
 * One queued outgoing send: its state, data, length and type.
 */
package com.tool;

public class UsbScanSendList {
    byte ucState;
    byte[] pData;
    int uiDataLen;
    byte ucType;
}
