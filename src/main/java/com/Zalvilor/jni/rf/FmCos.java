/*
 * Wraps a native object built over a CpuCard. Construction throws AssertionError when initObj
 * fails, and free releases it through freeObj.
 */
package com.Zalvilor.jni.rf;

@SuppressWarnings("UnusedReturnValue")
public class FmCos {
    @SuppressWarnings("unused")
    private final long fmCosJni;
    private native boolean initObj(CpuCard card);
    private native boolean freeObj();
    public boolean free() {
        return freeObj();
    }

    public FmCos(CpuCard card) {
        fmCosJni = 0;
        if (!initObj(card)) {
            throw new AssertionError();
        }
    }
}
