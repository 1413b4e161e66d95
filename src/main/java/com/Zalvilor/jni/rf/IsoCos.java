package com.Zalvilor.jni.rf;

@SuppressWarnings("UnusedReturnValue")
public class IsoCos {
    @SuppressWarnings("unused")
    private final long isoCosJni;
    private native boolean initObj(CpuCard card);
    private native boolean freeObj();
    public boolean free() {
        return freeObj();
    }

    /**
     * Throws AssertionError when initObj rejects the card. A returned IsoCos has always passed
     * initObj.
     */
    public IsoCos(CpuCard card) {
        isoCosJni = 0;
        if (!initObj(card)) {
            throw new AssertionError();
        }
    }

    /**
     * select 文件
     * @param fileId 文件id
     * @return cos err码
     */
    public native int select(int fileId);
    /**
     * select df目录
     * @param entry 目录项名称
     * @return cos err码
     */
    public native int select(byte[] entry);
    /**
     * select 目录FCI
     * @param entry 目录项名称
     * @return FCI数据
     */
    public native String selectFCI(byte[] entry);
    /**
     * select 文件FCI
     * @param fileId 文件id
     * @return FCI数据
     */
    public native String selectFCI(int fileId);


    /**
     * 外部认证
     * @return cos err码
     */
    public native int auth(int algId, byte keyId, byte[] data);
    /**
     * 认证计算
     * @return cos err码
     */
    public native int calc(int step, byte keyId, byte[] data);


    /**
     * 验证密码
     * @return cos err码
     */
    public native int verify(int dirId, String keyPwd);
}
