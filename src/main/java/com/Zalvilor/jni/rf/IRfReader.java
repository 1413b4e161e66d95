package com.Zalvilor.jni.rf;

/**
 * jni访问，请保持命名一致。
 */
public interface IRfReader extends ICpuCardReader, IM1CardReader {
    /**
     * 激活新设置的卡
     */
    void active();
    /**
     * @return true表示被动模式
     */
    boolean hasPasvMode();

    /**
     * 打开读卡器
     */
    boolean open();

    /**
     * 释放读卡器资源
     */
    void close();

    /**
     * 取消已经激活的卡
     */
    void cancel();
    
    /**
     * 蜂鸣
     * @param duration duration ms
     * @return true 支持
     */
    boolean beep(short duration);

    /**
     * LED指示灯
     * @param isOn 状态
     * @return true支持
     */
    boolean led(boolean isOn);
}
