/*
 * Finds and opens a card reader among attached USB devices through UsbManager. findReader matches
 * devices by vendor and product ID for a device-type code, or defers to an IUsbFind supplied at
 * construction. hasDevice then checks or requests permission, and open returns a connection.
 * Permission requests are asynchronous, so the first check on a new device returns false and
 * callers must check again after the user answers.
 */
package com.Zalvilor.jni.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class UsbUtils {
    /**
     * Lets a caller replace the built-in VID/PID matching; it receives the full device map and the
     * requested type.
     */
    public interface IUsbFind {
        UsbDevice findReader(HashMap<String, UsbDevice> deviceList,short devType);
    }
    private static final String TAG = "Zalvilor_jni";
    private final UsbManager usbManager;
    private final IUsbFind usbFind;
    private final Context ctx;

    /**
     * Type 0 tries every pair on each device in turn, so the first device in the map's iteration
     * order that matches any pair wins. The 3,1,4,6 order only decides between pairs on the same
     * device. Types with no pair here, such as 2 or 5, always return null after logging a warning.
     */
    public static UsbDevice findReader(HashMap<String, UsbDevice> deviceList,short devType){
        for (UsbDevice device : deviceList.values()) {
            if(Build.VERSION.SDK_INT>= 21){
                // read the device's descriptor strings (API 21+)
                device.getManufacturerName();
                device.getProductName();
            }
            if(devType==0 || devType==3){
                if(device.getVendorId() == 6790 && device.getProductId() == 57360){
                    return device;
                }
            }
            if(devType==0 || devType==1){
                if(device.getVendorId() == 4292 && device.getProductId() == 528){
                    return device;
                }
            }
            if(devType==0 || devType==4){
                if(device.getVendorId() == 1155 && device.getProductId() == 22353){
                    return device;
                }
            }
            if(devType==0 || devType==6){
                if(device.getVendorId() == 6790 && device.getProductId() == 29987) {
                    return device;
                }
            }
        }
        Log.w(TAG, "deviceList not found Reader device" );
        return null;
    }
    /**
     * Goes through the custom finder when one was given; otherwise it uses the static table.
     */
    public UsbDevice findReader(short devType){
        if(usbFind!=null){
            return usbFind.findReader(usbManager.getDeviceList(),devType);
        }
        return findReader(usbManager.getDeviceList(),devType);
    }

    public UsbUtils(Context _ctx, IUsbFind _usbFind){
        ctx = _ctx;
        usbFind = _usbFind;
        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Matches an exact vendor/product pair among attached devices and returns null, without
     * logging, if none matches.
     */
    public UsbDevice find(int vid, int pid){
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if(Build.VERSION.SDK_INT>= 21){
                // read the device's descriptor strings (API 21+)
                device.getManufacturerName();
                device.getProductName();
            }
            if(device.getVendorId() == vid && device.getProductId() == pid){
                return device;
            }
        }
        return null;
    }

    /**
     * Returns true only when permission is already granted. Otherwise it starts a permission
     * request and returns false, and a null device also gives false.
     */
    public boolean hasDevice(UsbDevice reader){
        if(reader!=null){
            if(usbManager.hasPermission(reader)){
                return true;
            }
            if(Build.VERSION.SDK_INT>=21){
                Log.w(TAG,"requestPermission "+reader.getProductName());
            }
            // The PendingIntent wraps an empty Intent with request code 0 and no flags; the user's
            // answer shows up in the next hasPermission check.
            usbManager.requestPermission(reader, PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
        }
        return false;
    }

    public boolean hasReader(short devType){
        // All the lookups below share this one snapshot of the device list.
        HashMap<String,UsbDevice> deveiceList = usbManager.getDeviceList();
        if(devType!=0){
            return hasDevice(findReader(deveiceList,devType));
        }
        // every candidate is checked so that permission is requested for each one found
        boolean rt = hasDevice(findReader(deveiceList,(short) 3));
        if(hasDevice(findReader(deveiceList,(short) 1))){
            rt = true;
        }
        if(hasDevice(findReader(deveiceList,(short) 4))){
            rt = true;
        }
        if(hasDevice(findReader(deveiceList,(short) 6))){
            rt = true;
        }
        return rt;
    }
    /**
     * Returns whatever openDevice gives, which is null when the device cannot be opened.
     */
    public UsbDeviceConnection open(UsbDevice reader){
        return usbManager.openDevice(reader);
    }
}
