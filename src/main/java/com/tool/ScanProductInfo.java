/*
 * Holds one scanner's product details as fixed-size byte arrays, with a flag saying whether the
 * data is valid.
 */
package com.tool;

public class ScanProductInfo {
    /**
     * Each bounded field is allocated one byte more than its maximum, for example 15 + 1 = 16
     * bytes for the name.
     */
    private static final byte DB_PI_NAME_MAX_LEN = 15;
    private static final byte DB_PI_ID_MAX_LEN = 15;
    private static final byte DB_PI_DATA_MAX_LEN = 10;
    private static final byte DB_PI_HVER_MAX_LEN = 15;
    private static final byte DB_PI_FVER_MAX_LEN = 15;

    /* 是否有效 */
    boolean isValid = false;

    /* 产品设备名 */
    byte[] ucName = new byte[DB_PI_NAME_MAX_LEN + 1];
    /* 产品型号 */
    byte[] ucId = new byte[DB_PI_ID_MAX_LEN + 1];
    /* 日期 */
    byte[] ucDate = new byte[DB_PI_DATA_MAX_LEN + 1];
    /* 厂家 */
    byte[] ucCutName = new byte[255];
    /**
     * These fields use a fixed 255 bytes rather than a length constant.
     */
    byte[] ucCutID = new byte[255];
    byte[] ucCutDate = new byte[255];
    /* 硬件版本 */
    byte[] ucHVer = new byte[DB_PI_HVER_MAX_LEN + 1];
    /* 固件版本 */
    byte[] ucFVer = new byte[DB_PI_FVER_MAX_LEN + 1];
}
