/*
 * Java side of a native Mifare Classic card object, plus static helpers for control-block data and
 * result codes. The constructor binds the native object to an IM1CardReader through initObj and
 * throws AssertionError if that fails. After that, reset, read, write, protect and halt run in
 * native code through that reader, and free releases it. errStr turns the int results of read and
 * write into text.
 */
package com.Zalvilor.jni.rf;

/**
 * M1卡操作
 */
@SuppressWarnings("unused")
public class M1Card {
    private final long m1CardJni;
    private final long m1CardReaderJni;
    public static final short M1_SECTOR_NUM = 16;
    public static final short M1_MAX_SECTOR_NUM = 63;
    public static final short M1_BLOCK_SIZE = 16;
    public static final short M1_SECTOR_BLOCK_NUM = 4;
    public static final short M1_SECTOR_PWD_SIZE = 6;
    public static final short M1_SECTOR_POWER_SIZE = 4;
    public static final byte[] M1_KEY_DEFAULT = {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
    // 默认控制位 FF 07 80 69
    public static final byte[] M1_POWER_DEFAULT = {(byte)0xFF, (byte)0x07, (byte)0x80, (byte)0x69};
    // 控制位 7F 07 88 69
    public static final byte[] M1_POWER_DEFAULT_PRO = {(byte)0x7F, (byte)0x07, (byte)0x88, (byte)0x69};
    // 控制位 0F 07 8F 69
    public static final byte[] M1_POWER_WLOCK_PRO = {(byte)0x0F, (byte)0x07, (byte)0x8F, (byte)0x69};

    /**
     * 生成控制块数据：密钥A + 控制位 + 密钥B
     * @param initKey 密钥A，6字节
     * @param macKey 密钥B，6字节
     * @param privateKey 控制位，4字节
     * @return 16字节控制块，参数不合法返回null
     */
    public static byte[] makeCtl(byte[] initKey, byte[] macKey, byte[] privateKey) {
        // Null or too-short arguments give null. Only the first 6, 4 and 6 bytes of each argument
        // are used; longer arrays are cut.
        if (initKey == null || macKey == null || privateKey == null) {
            return null;
        }
        if (initKey.length < 6 || macKey.length < 6 || privateKey.length < 4) {
            return null;
        }
        // Layout: bytes 0 to 5 come from initKey, 6 to 9 from privateKey and 10 to 15 from macKey,
        // 16 in all.
        return new byte[] {initKey[0], initKey[1], initKey[2], initKey[3], initKey[4], initKey[5],
                privateKey[0], privateKey[1], privateKey[2], privateKey[3],
                macKey[0], macKey[1], macKey[2], macKey[3], macKey[4], macKey[5]};
    }

    public static String errStr(int repCode) {
        // Positive codes are byte counts, so 16 gives "字节:16". 0 and -1 to -7 have fixed messages,
        // and any other value is reported as unknown.
        if (repCode > 0) {
            return "字节:" + repCode;
        }
        String err;
        switch (repCode) {
            case -1:
                err = "参数错误";
                break;
            case -2:
                err = "数据大小错误";
                break;
            case -3:
                err = "未复位激活";
                break;
            case -4:
                err = "已移开感应区";
                break;
            case -5:
                err = "密匙认证失败";
                break;
            case -6:
                err = "控制块写入保护";
                break;
            case -7:
                err = "权限码异常保护";
                break;
            case 0:
                err = "权限不足操作失败";
                break;
            default:
                err = "未知错误";
        }
        return err;
    }

    /**
     * 解析权限码
     * @param ctrlBuf 控制位
     * @return 权限字符串
     */
    public static native String parsePowerStr(byte[] ctrlBuf);
    public static native boolean dumpPowerStr(String blockStr, byte[] ctrlBuf);

    private native boolean initObj(IM1CardReader reader);

    /**
     * 复位激活M1卡
     * @return 成功返回true。
     */
    public native boolean reset(boolean isForce, byte[] type, byte[] sak);

    /**
     * @return 卡号
     */
    public native long cardNo();

    /**
     * 读取块数据
     * @return 结果码，可用errStr解析
     */
    public native int read(boolean rBit4, short block, byte[] keyManyA, byte[] blockBuf, byte blockLen, byte offset, boolean flagRn, boolean isP0789);


    /**
     * 写入块数据
     * @return 结果码，可用errStr解析
     */
    public native int write(boolean rBit4, short block, byte[] keyManyA, byte[] blockBuf, byte blockLen, byte offset, boolean flagRn);

    public native void protect(boolean flagRn, boolean isP0789);

    public native boolean halt();
    /**
     * Delegates to the native freeObj. LoopReqCard.stop calls it before dropping its reference.
     */
    public boolean free() {
        return freeObj();
    }

    private native boolean freeObj();

    public M1Card(IM1CardReader reader) {
        // Both handle fields start at 0. A false initObj result throws AssertionError, so every
        // existing M1Card has passed initialization.
        m1CardJni = 0;
        m1CardReaderJni = 0;
        if (!initObj(reader)) {
            throw new AssertionError();
        }
    }
}
