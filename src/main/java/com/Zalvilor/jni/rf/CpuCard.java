/*
 * Java side of a native CPU-card object bound to an ICpuCardReader. Once constructed, the native
 * methods reset, send, halt and the ATS and card-number queries run through that reader. free
 * releases the native object.
 */
package com.Zalvilor.jni.rf;

@SuppressWarnings("unused")
public class CpuCard {
    private final long cpuCardJni;
    private final long cpuCardReaderJni;
    
    
    /**
     * 复位cpu card
     * @return 成功返回true
     */
    public native boolean reset(boolean flagRf, byte[] type);

    /**
     * apdu传输数据
     * @param apdu 有效数据大小根据数据头部确定
     * @return 返回原始数据，或者null是出错
     */
    public native byte[] send(byte[] apdu);

    /**
     * 移除射频场
     * @return 无异常返回true。
     */
    public native boolean halt();

    /**
     * 获取ats
     */
    public native byte[] atsBuf();

    /**
     * 获取ats
     * @return 字符串
     */
    public native String atsStr();

    public native short cosCode();
    public native short cosVer();
    public native long cardNo();

    private native boolean initObj(ICpuCardReader reader);
    private native boolean freeObj();
    public boolean free() {
        return freeObj();
    }

    /**
     * Both handle fields start at 0. A false initObj result throws AssertionError, so every
     * constructed CpuCard has passed initObj.
     */
    public CpuCard(ICpuCardReader reader) {
        cpuCardJni = 0;
        cpuCardReaderJni = 0;
        if (!initObj(reader)) {
            throw new AssertionError();
        }
    }
}
