/*
 * Wraps a native serial port object set up with baud rate, timeout, bus, parity, data bits, stop
 * bits and flow control. The byte constants name codes for the last four settings. Each
 * constructor creates the native object and throws AssertionError if that fails. Open, read,
 * write, purge and the settings calls are native calls on that object, and free releases it.
 */
package com.Zalvilor.jni.comm;

public class SerialPort {
    public static final byte Databits_4 = 4;
    public static final byte Databits_5 = 5;
    public static final byte Databits_6 = 6;
    public static final byte Databits_7 = 7;
    public static final byte Databits_8 = 8;
    public static final byte FlowCtl_hard = 2;
    public static final byte FlowCtl_none = 0;
    public static final byte FlowCtl_soft = 1;
    public static final byte Parity_even = 2;
    public static final byte Parity_mark = 3;
    public static final byte Parity_none = 0;
    public static final byte Parity_odd = 1;
    public static final byte Parity_space = 4;
    /**
     * Stop-bit codes do not follow length: one is 1, two is 2, one and a half is 3.
     */
    public static final byte Stopbits_one = 1;
    public static final byte Stopbits_onePointFive = 3;
    public static final byte Stopbits_two = 2;
    private static final String TAG = "Zalvilor_jni";

    // Native handle, written by the JNI side.
    private final long serialPort;

    /**
     * Defaults traced through the constants: bus 1, parity 0 is Parity_none, data bits 8 is
     * Databits_8, stop bits 1 is Stopbits_one, flow control 0 is FlowCtl_none.
     */
    public SerialPort(int baudRate, int timeout) {
        this.serialPort = 0L;
        if (!initObj(baudRate, timeout, 1, (byte) 0, (byte) 8, (byte) 1, (byte) 0)) {
            throw new AssertionError();
        }
    }

    /**
     * Parity, dataBit, stopBit and flowCtrl take the codes defined by the constants above.
     */
    public SerialPort(int baudRate, int timeout, int bus, byte parity, byte dataBit, byte stopBit, byte flowCtrl) {
        this.serialPort = 0L;
        if (!initObj(baudRate, timeout, bus, parity, dataBit, stopBit, flowCtrl)) {
            throw new AssertionError();
        }
    }

    private native boolean freeObj();

    private native boolean initObj(int baudRate, int timeout, int bus, byte parity, byte dataBit, byte stopBit, byte flowCtrl);

    public native int available();

    public native void close();

    public native String getAddr();

    public native int getBaudrate();

    public native boolean isOpen();

    public native boolean open();

    public native boolean purge();

    public native boolean purgeRead();

    public native boolean purgeWrite();

    public native int read(byte[] buf);

    public native boolean setAddr(String portname);

    public native boolean setBaudrate(int baudRate);

    public native boolean setTimeout(int timeoutC, int timeoutM);

    public native int write(byte[] buf, int length);

    public static native String enumPorts();

    /**
     * Only releases the native object through freeObj.
     */
    public boolean free() {
        return freeObj();
    }
}
