/*
 * Wraps a native card-reader object. Each constructor calls initObj with a device type and an RF
 * mode and throws AssertionError if that fails, and most card operations go straight to native
 * methods: request, select, Mifare auth/read/write, CPU-card APDUs, beep and LED. The Java side
 * adds USB plumbing through a UsbUtils, whose findReader and hasDevice must succeed before a
 * connection is opened. That connection is cached in usbReaderConnect and reused until
 * usbReaderClose clears it. Static helpers name a card type from a two-byte type code.
 */
package com.Zalvilor.jni.rf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni.utils.UsbUtils;

import java.nio.ByteOrder;

public class RfReader implements IRfReader {
    private static final String TAG = "Zalvilor_jni";

    public static final short DevType_AUTO      = 0;    //自动查找（依次查找：3,1,4,6）
    public static final short DevType_HC_HID    = 1;    //VID:4292,PID:528
    /**
     * Neither serial type (2 or 5) has a VID/PID pair in UsbUtils.findReader, so a USB lookup with
     * either of them finds nothing.
     */
    public static final short DevType_CU_SERIAL = 2;
    public static final short DevType_YZ_CH9326 = 3;    //CH9326(VID:6790,PID:57360)
    public static final short DevType_MU_HID    = 4;    //VID:1155,PID:22353
    public static final short DevType_YZ_SERIAL = 5;
    public static final short DevType_CU_CH340  = 6;    //CH340(VID:6790,PID:29987)

    //读卡器模式:
    public static final short RfType_ISO14443A = 0; //ISO14443 TypeA
    public static final short RfType_ISO14443B = 1; //ISO14443 TypeB
    public static final short RfType_ISO15693  = 2; //ISO15693

    private native boolean initObj(short devType,short rfType);
    private native  boolean freeObj();
    public  boolean free(){
        return freeObj();
    }

    private final long rfReaderJni;
    private final UsbUtils usbUtils;
    /**
     * A non-null value means usbReaderOpen already succeeded, and only usbReaderClose resets it so
     * a different device can be opened.
     */
    private       UsbDeviceConnection usbReaderConnect = null;

    private void usbReaderClose(){
        if(usbReaderConnect==null) return;
        usbReaderConnect.getFileDescriptor();
        usbReaderConnect.close();
        usbReaderConnect = null;
    }
    /**
     * Returns the connection's file descriptor, or -1 in these cases: no UsbUtils (the
     * two-argument constructor), no matching device, no permission yet, or openDevice failing.
     * Without permission, hasDevice only asks the user, so the first call returns -1 and a later
     * call must retry.
     */
    private int usbReaderOpen(short devType){
        // The cached connection is returned as is, and devType is ignored on this path.
        if(usbReaderConnect!=null){
            return usbReaderConnect.getFileDescriptor();
        }
        if(usbUtils==null){
            return -1;
        }
        UsbDevice usbReader = usbUtils.findReader(devType);
        if(!usbUtils.hasDevice(usbReader)){
            return -1;
        }
        usbReaderConnect = usbUtils.open(usbReader);
        if(usbReaderConnect==null){
            Log.e(TAG, "UsbUtils open fail");
            return -1;
        }
        int fd = usbReaderConnect.getFileDescriptor();
        return fd;
    }

    /**
     * Looks up a 16-bit type code; any value not listed, including the -1 that a short byte array
     * yields, gives "Unknown".
     */
    public static String typeStr(int sak){
        switch (sak){
            case 0x0002: return "Mifare std. 4k(S70)";
            case 0x0008: return "MIFARE PRO";
            case 0x0010: return "MIFARE LIGHT";
            case 0x0044: return "UltraLight";
            case 0x00B4: return "MIFARE PLUS";
            case 0x0344: return "DESFIRE";
            case 0x3300: return "SHC1102";
            case 0x0004: return "Mifare std. 1k(S50)";
            case 0x0005: return "FM005";
        }
        return "Unknown";
    }
    public static String typeStr(byte[] type){
        // Bytes are read little-endian, so {0x44, 0x03} becomes 0x0344 and maps to "DESFIRE"; only
        // the first two bytes count.
        return typeStr(Convert.bytesToUint16(type, ByteOrder.LITTLE_ENDIAN));
    }

    public native void serialOnly(boolean serialOnly);
    //set serialport's param
    public native boolean serialCfg(short baudrate8n1x115200,String cmd);

    public native boolean setDevType(short devType);
    public native short getDevType();
    public native boolean setRfType(short rfType);
    public native short getRfType();

    public native boolean ping(boolean asRFREQ);
    @Override
    public boolean open(){
        // open() does no Java-side USB work; it reports whatever the native ping returns with
        // asRFREQ set.
        return ping(true);
    }
    @Override
    public void cancel() {
    }
    @Override
    public native void close();

    @Override
    public native boolean reqCard(boolean idle, byte[] uid, byte[] atqa);
    @Override
    public native boolean rfSelect(byte[] UID, byte[] SAK);
    @Override
    public native boolean rfHalt();
    @Override
    public native boolean beep(short ms);
    @Override
    public native boolean cpuHalt();

    public native boolean rfReset();
    public native boolean led(byte viceLED, byte state);
    @Override
    public native boolean m1Auth(short sector, byte[] key, boolean keyB);
    @Override
    public native boolean m1Read (short block,byte[] data);
    @Override
    public native boolean m1Write(short block,byte[] data);
    @Override
    public native int cpuReset(byte[] uid, byte[] ats);
    @Override
    public native byte[] cpuSend(byte[] apdu);
    public native String getVer();

    @Override
    public void active() {
    }
    @Override
    public boolean led(boolean ON) {
        // Passes (byte) -1 as viceLED and a state of 1 for on, 0 for off.
        return led((byte) -1, (byte) (ON ? 1 : 0));
    }
    @Override
    public boolean hasPasvMode() {
        return false;
    }

    /**
     * Builds a UsbUtils with no custom finder, so devices are matched by the built-in VID/PID
     * table in UsbUtils.findReader.
     */
    public RfReader(Context context, short devType, short rfType) {
        rfReaderJni = 0;//JNI
        usbUtils = new UsbUtils(context, null);
        // A failed native initialisation is fatal, so the object never reaches the caller.
        if(!initObj(devType,rfType)){
            throw new AssertionError();
        }
    }
    public RfReader(UsbUtils _usbUtils, short devType, short rfType) {
        rfReaderJni = 0;//JNI
        usbUtils = _usbUtils;
        if(!initObj(devType,rfType)){
            throw new AssertionError();
        }
    }
    /**
     * With usbUtils null, usbReaderOpen always returns -1.
     */
    public RfReader(short devType,short rfType) {
        rfReaderJni = 0;//JNI
        usbUtils = null;
        if(!initObj(devType,rfType)){
            throw new AssertionError();
        }
    }
}
