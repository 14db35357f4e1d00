/*
 * One row of the device list: a scanner's node and its state, 0 未检测到, 1 已插入 or 2 已连接.
 */
package com.example.scandemo;

public class ScanDevice {
    private int node;
    private int status = 0;

    public ScanDevice(int node) {
        this.node = node;
    }

    public int GetNode() {
        return node;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBandname() {
        return "扫描仪" + node;
    }
}
