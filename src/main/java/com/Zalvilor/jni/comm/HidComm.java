/*
 * Pairs a native HID object with an Android USB connection. The constructors create the native
 * object; open gets a connection from UsbUtils and passes its file descriptor and the device
 * address to native code; close and free undo these steps in reverse. Report reads and writes are
 * native calls on the same object. Call free when done; it closes first and then releases the
 * native object.
 */
package com.Zalvilor.jni.comm;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.Zalvilor.jni.utils.UsbUtils;

public class HidComm {
    private static final String TAG = "Zalvilor_jni";

    /**
     * Set by open and cleared by close; non-null means the device is open.
     */
    private UsbDeviceConnection hidConnect;

    // Native handle, written by the JNI side.
    private final long hid;
    private final UsbUtils usbUtils;

    public HidComm(Context context) {
        this.hid = 0L;
        this.hidConnect = null;
        this.usbUtils = new UsbUtils(context, null);
        // Failure throws, so no instance exists without its native object.
        if (!initObj()) {
            throw new AssertionError();
        }
    }

    public HidComm(UsbUtils usbUtils) {
        this.hid = 0L;
        this.hidConnect = null;
        this.usbUtils = usbUtils;
        if (!initObj()) {
            throw new AssertionError();
        }
    }

    private native void closeWrapSysDevice();

    private native boolean freeObj();

    private native boolean initObj();

    private native boolean openWrapSysDevice(int fd, int devAddr);

    public void close() {
        UsbDeviceConnection usbDeviceConnection = this.hidConnect;
        if (usbDeviceConnection == null) {
            return;
        }
        usbDeviceConnection.getFileDescriptor();
        // The native wrapper is closed before the connection that owns its file descriptor.
        closeWrapSysDevice();
        this.hidConnect.close();
        this.hidConnect = null;
    }

    public boolean open(UsbDevice usbDevice, int devAddr) {
        // Already open returns true without looking at the arguments, so another device needs
        // close first.
        if (this.hidConnect != null) {
            return true;
        }
        UsbUtils usbUtils = this.usbUtils;
        if (usbUtils == null) {
            return false;
        }
        // A device UsbUtils does not report is refused without opening anything.
        if (!usbUtils.hasDevice(usbDevice)) {
            return false;
        }
        this.hidConnect = this.usbUtils.open(usbDevice);
        if (this.hidConnect == null) {
            Log.e(TAG, "UsbUtils open fail");
            return false;
        }
        this.hidConnect.getFileDescriptor();
        if (openWrapSysDevice(this.hidConnect.getFileDescriptor(), devAddr)) {
            return true;
        }
        // When the native open fails, the connection is closed and cleared so a later open starts
        // again from scratch.
        this.hidConnect.close();
        this.hidConnect = null;
        return false;
    }

    public boolean free() {
        close();
        return freeObj();
    }

    public native int getFeatureReport(byte[] buf, int timeout);

    public native int getInputReport(byte[] buf, int timeout);

    public native boolean isOpen();

    public native int read(byte[] buf, int timeout);

    public native int sendFeatureReport(byte[] buf, int len);

    public native boolean setCH9326(int newUsbConfig);

    public native int write(byte[] buf, int len);
}
