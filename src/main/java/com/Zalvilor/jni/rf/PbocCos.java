/*
 * Wraps a native object built over a CpuCard. Construction throws AssertionError if initObj fails,
 * and free releases it through freeObj.
 */
package com.Zalvilor.jni.rf;

@SuppressWarnings({"UnusedReturnValue", "NonAtomicOperationOnVolatileField", "unused"})
public class PbocCos {
    private final long pbocCosJni;
    private native boolean initObj(CpuCard card);
    private native boolean freeObj();
    public boolean free() {
        return freeObj();
    }

    public PbocCos(CpuCard card) {
        pbocCosJni = 0;
        if (!initObj(card)) {
            throw new AssertionError();
        }
    }
}
