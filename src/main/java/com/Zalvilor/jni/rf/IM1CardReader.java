package com.Zalvilor.jni.rf;

/**
 * jni访问，请保持命名一致。
 */
public interface IM1CardReader {
    /**
     * @param idle 保持休眠状态
     * @param uid buf至少4个字节
     * @param atqa buf至少2个字节
     * @return 成功返回true
     */
    boolean reqCard(boolean idle, byte[] uid, byte[] atqa);

    /**
     * 认证M1卡扇区
     * @param block 扇区地址
     * @param key 6个字节
     * @param keyB 是否使用B密钥
     * @return 认证成功返回true
     */
    boolean m1Auth(short block, byte[] key, boolean keyB);

    /**
     * 读取M1卡
     * @param block 块地址
     * @param buf 保存的数据
     * @return 读取成功返回true
     */
    boolean m1Read(short block, byte[] buf);

    /**
     * 写M1卡
     * @param block 块地址
     * @param buf 写入的数据
     * @return 写入成功返回true
     */
    boolean m1Write(short block, byte[] buf);

    /**
     * 射频复位
     * @return true表示成功
     */
    boolean rfHalt();

    /**
     * Writes the SAK into sak[0], so sak needs at least one byte. LoopReqCard calls this with the
     * uid that reqCard just filled.
     */
    boolean rfSelect(byte[] uid, byte[] sak);
}
