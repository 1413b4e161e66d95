/*
 * Holds card status-word constants and pulls the status word out of a card response. cosDataSW
 * reads the last two response bytes little-endian, so the pair 0x90 0x00 becomes 0x0090, the value
 * of SW_9000. The other constants are stored in the same byte-swapped form, and getStr turns a
 * code into text in native code.
 */
package com.Zalvilor.jni.rf;

import com.Zalvilor.jni.utils.Convert;

import java.nio.ByteOrder;

/**
 * cos状态码
 */
@SuppressWarnings("unused")
public class CosErr {
    public static final int SW_0000 = 0;
    public static final int SW_0001 = 0x0100;
    public static final int SW_9000 = 0x0090;
    public static final int SW_6A81 = 0x816A;
    public static final int SW_6A82 = 0x826A;
    public static final int SW_6A83 = 0x836A;
    public static final int SW_6A88 = 0x886A;
    public static final int SW_6982 = 0x8269;
    public static final int SW_6983 = 0x8369;
    public static final int SW_6985 = 0x8569;
    public static final int SW_6988 = 0x8869;
    public static final int SW_FFFF = 0xFFFF;

    /**
     * 获取错误码对应的提示字符串
     */
    public native static String getStr(int errCode);
    
    public static int cosDataSW(byte[] resp) {
        // A null response, or one shorter than the two status bytes, yields SW_FFFF.
        if (resp == null) {
            return CosErr.SW_FFFF;
        }
        if (resp.length < 2) {
            return CosErr.SW_FFFF;
        }
        /* 状态码位于响应数据最后2字节 */
        byte[] cosData = new byte[] {resp[resp.length - 2], resp[resp.length - 1]};
        int cosErr = Convert.bytesToUint16(cosData, ByteOrder.LITTLE_ENDIAN);
        return cosErr;
    }
}
