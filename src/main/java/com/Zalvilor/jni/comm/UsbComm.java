/*
 * Pairs a native USB object with an Android USB connection. The constructors create the native
 * object, open gets a connection from UsbUtils and hands its file descriptor and the device
 * address to native code, and close and free undo these steps in reverse. Bulk, control and
 * interrupt transfers, interface and configuration calls, halts, resets and the set methods are
 * native calls on the same object. Call free when finished; it closes the connection before
 * releasing the native object.
 */
package com.Zalvilor.jni.comm;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.Zalvilor.jni.utils.UsbUtils;

public class UsbComm {
    private static final String TAG = "Zalvilor_jni";

    /**
     * Set by open and cleared by close; non-null means a device is open.
     */
    private UsbDeviceConnection usbConnect;

    // Native handle, written by the JNI side.
    private final long usb;
    private final UsbUtils usbUtils;

    public UsbComm(Context context) {
        this.usb = 0L;
        this.usbConnect = null;
        this.usbUtils = new UsbUtils(context, null);
        // Failure throws, so every constructed instance has its native object.
        if (!initObj()) {
            throw new AssertionError();
        }
    }

    public UsbComm(UsbUtils usbUtils) {
        this.usb = 0L;
        this.usbConnect = null;
        this.usbUtils = usbUtils;
        if (!initObj()) {
            throw new AssertionError();
        }
    }

    private native void closeWrapSysDevice();

    private native boolean freeObj();

    private native boolean initObj();

    private native boolean openWrapSysDevice(int fd, int devAddr);

    public native int bulkTransfer(short ep, byte[] buf, int len, int timeout);

    public native int claimInterface(int idx);

    public native int clearHalt(short epAdd);

    public void close() {
        // Closing when nothing is open does nothing.
        UsbDeviceConnection usbDeviceConnection = this.usbConnect;
        if (usbDeviceConnection == null) {
            return;
        }
        usbDeviceConnection.getFileDescriptor();
        // Native side is closed before the connection owning its file descriptor.
        closeWrapSysDevice();
        this.usbConnect.close();
        this.usbConnect = null;
    }

    public native int controlTransfer(short requestType, short request, int value, int index, byte[] buf, int timeout);

    public boolean free() {
        // Closes first so the native object is released only after the device is shut.
        close();
        return freeObj();
    }

    public native int getConfig();

    public native int interruptTransfer(short ep, byte[] buf, int len, int timeout);

    public native boolean isOpen();

    public boolean open(UsbDevice usbDevice, int devAddr) {
        // Returns true without checking the arguments when a device is already open; close first
        // to switch devices.
        if (this.usbConnect != null) {
            return true;
        }
        UsbUtils usbUtils = this.usbUtils;
        if (usbUtils == null) {
            return false;
        }
        // A device UsbUtils does not report is refused without opening a connection.
        if (!usbUtils.hasDevice(usbDevice)) {
            return false;
        }
        this.usbConnect = this.usbUtils.open(usbDevice);
        if (this.usbConnect == null) {
            Log.e(TAG, "UsbUtils open fail");
            return false;
        }
        this.usbConnect.getFileDescriptor();
        // The connection's file descriptor and devAddr go to native code, which decides whether
        // the open succeeds.
        if (openWrapSysDevice(this.usbConnect.getFileDescriptor(), devAddr)) {
            return true;
        }
        // On native failure the connection is closed and cleared so state matches a never-opened
        // object.
        this.usbConnect.close();
        this.usbConnect = null;
        return false;
    }

    public native int releaseInterface(int idx);

    public native int resetDevice();

    public native int setCH340(int baud, int dataFmt);

    public native int setCH9329Cfg(int baud, int fcs, short wpm, short wl, int ws, short nspc, int recoTout);

    public native int setConfig(int cfgIdex);

    public native int setFT232Uart(int baudRate, int dataLenth, int true232);

    public native int setInterfaceAlternate(int interfaceId, int altset);

    public native int setUSBSerialControllerD(int req, int bar);
}
