package com.Zalvilor.jni.rf;

/**
 * jni访问，请保持命名一致。
 */
public interface ICpuCardReader {
    /**
     * @param idle 保持休眠状态
     * @param uid buf至少4个字节
     * @param atqa buf至少2个字节
     * @return 成功返回true
     */
    boolean reqCard(boolean idle, byte[] uid, byte[] atqa);

    /**
     * 执行APDU指令
     * @param apdu 有效数据大小根据数据头部确定
     * @return 返回原始数据，或者null是出错
     */
    byte[] cpuSend(byte[] apdu);

    /**
     * 射频复位
     * @return true表示成功
     */
    boolean rfHalt();

    /**
     * Returns an int, not a boolean. NfcReader gives -1 on failure and otherwise the ATR length it
     * wrote.
     */
    int  cpuReset(byte[] uid, byte[] atr);
    boolean cpuHalt();
}
