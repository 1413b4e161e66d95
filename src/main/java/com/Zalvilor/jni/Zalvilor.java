/*
 * Loads the native library and exposes version and build, native calls that need the library
 * loaded by init first.
 */
package com.Zalvilor.jni;

public class Zalvilor {

    public static boolean init() {
        try {
            System.loadLibrary("zalvilor_jni");
            return true;
        } catch (UnsatisfiedLinkError e) {
            // A missing library is printed and reported as false instead of being thrown.
            e.printStackTrace();
            return false;
        }
    }

    public static native String version();

    public static native String build();
}
