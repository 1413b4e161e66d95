/*
 * Shows a USB HID device screen: it lists attached devices from UsbManager, owns a HidComm link,
 * and keeps a worker thread that stopWorker halts by clearing running. Buttons go to
 * HidToolClickListener by action index. refreshDeviceList fills deviceAdapter and deviceIds in
 * step, so a spinner position can be mapped back to a UsbManager key. log may be called from the
 * worker; there it posts to the main thread and throttles bursts. onDestroy runs stopWorker before
 * freeing HidComm.
 */
package com.Zalvilor.jni_demo;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni.comm.HidComm;

import base.BaseActivity;

import app.reader.HidToolClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * HID键盘设备读写界面
 */
public class HidToolActivity extends BaseActivity {
    /**
     * Time of the last background log call, and the count of calls that followed another within
     * 200 ms; only the off-main branch of log reads or writes them.
     */
    public long lastLogTime = System.currentTimeMillis();
    public long logBurstCount = 0;
    //日志
    public EditText logView;
    //操作端口
    public Spinner optionSpinner;
    //设备地址
    public EditText addressInput;
    //数据长度
    public EditText lengthInput;
    //波特率
    public EditText speedInput;
    //发送数据
    public EditText dataInput;
    
    //读卡器句柄
    public HidComm hidComm;
    
    // 工作线程
    public Handler mainHandler;
    public Thread workerThread;
    public boolean running;
    
    // 设备列表下拉框
    public Spinner deviceSpinner;
    public ArrayAdapter deviceAdapter;
    public HashMap deviceMap;
    public ArrayList deviceIds;
    
    /**
     * 打印消息
     * @param title     标题
     * @param content   内容
     */
    public final void log(String title, String content) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // 正常动态读写
            MainActivity.showLog(logView, title, content);
        }
        else {
            // 子线程刷新UI
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.showLog(logView, title, content);
                }
            });
            // Each background call under 200 ms after the previous one adds one; once the count is
            // above 2, the next call sleeps 200 ms on the calling thread and resets it. With calls
            // 50 ms apart, calls two to four raise the count to 3 and the fifth sleeps.
            if(logBurstCount > 2) {
                logBurstCount = 0;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Measured after any sleep, so a call that has just slept does not count toward the
            // next burst.
            if(System.currentTimeMillis() - lastLogTime < 200) {
                logBurstCount += 1;
            }
            lastLogTime = System.currentTimeMillis();
        }
    }
    
    /**
     * 刷新设备列表
     */
    public final void refreshDeviceList() {
        // deviceIds is rebuilt beside the adapter so spinner position i matches key i; with no
        // device attached the adapter holds one placeholder line and deviceIds stays empty.
        deviceAdapter.clear();
        // 获取设备管理者
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // 获得设备列表
        deviceMap = usbManager.getDeviceList();
        deviceIds = new ArrayList();
        // 如果设备列表为空
        if (deviceMap.isEmpty()) {
            //写入空查询
            deviceAdapter.add("查询到的USB设备为空！");
        }
        else {
            // 创建一个Iterator对象
            Iterator it = deviceMap.keySet().iterator();
            // 遍历HashMap
            while(it.hasNext()) {
                // 获取HashMap的键
                String key = (String) it.next();
                // 获取键对应的设备
                UsbDevice usbDevice = (UsbDevice) deviceMap.get(key);
                // 设备ID
                String devVid = Integer.toHexString(usbDevice.getVendorId());
                // Hex without zero padding, so a vendor id of 0x0483 is shown as 483.
                String devPid = Integer.toHexString(usbDevice.getProductId());
                // 设备名称
                String deviceDesc = devVid + ":" + devPid + "(";
                // Product and manufacturer names need API 21; a null name is concatenated as the
                // text null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    deviceDesc += usbDevice.getProductName() + "|" + usbDevice.getManufacturerName() + ")";
                else
                    deviceDesc += usbDevice.getDeviceName() + ")";
                //写入列表
                deviceIds.add(key);
                deviceAdapter.add(deviceDesc);
            }
        }
    }
    
    /**
     * 断开设备
     */
    public final void stopWorker() {
        // Clears running and checks every 200 ms until the worker ends, blocking the caller with
        // no time limit; hidComm is closed whether or not a worker existed.
        if(workerThread != null) {
            //等待线程停止运行
            while(workerThread.isAlive()) {
                try {
                    running = false;
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        //关闭设备
        hidComm.close();
        //清空线程
        workerThread = null;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hid_tool);
    
        //绑定定义日志栏
        logView = findViewById(R.id.logEdit);
        //绑定定义地址框
        addressInput = findViewById(R.id.actionEdit);
        //绑定定义长度框
        lengthInput = findViewById(R.id.lengthEdit);
        //绑定定义波特率框
        speedInput = findViewById(R.id.keyEdit);
        //绑定定义选项下拉框
        optionSpinner = findViewById(R.id.optionSpinner);
        //绑定定义数据框
        dataInput = findViewById(R.id.timeoutEdit);
        
        //绑定定义返回键
        Button backButton = findViewById(R.id.backButton);
        // HidToolClickListener picks its action from this index: 0 back, then 1 start, 2 write, 3
        // transmit and 4 clear as bound below.
        backButton.setOnClickListener(new HidToolClickListener(this, 0));
    
    
        //枚举USB设备列表
        deviceSpinner = findViewById(R.id.deviceSpinner);
        // Created before refreshDeviceList, which clears and refills this adapter.
        deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        //设置数据适配器
        deviceSpinner.setAdapter(deviceAdapter);
        //枚举设备并显示到列表
        refreshDeviceList();
    
        //初始化通讯控制类
        hidComm = new HidComm(getApplicationContext());
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = null;
        // No worker exists yet, so stopWorker skips its wait until one is started.
        running = false;
        
        //打印版本号
        log("JNI详细信息", Zalvilor.version() + " " + Zalvilor.build() + "\n");
    
        //绑定定义触发按钮
        Button startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new HidToolClickListener(this, 1));
        
        //绑定定义发送接收按钮
        Button writeButton = findViewById(R.id.writeButton);
        writeButton.setOnClickListener(new HidToolClickListener(this, 2));
    
        //绑定定义键盘发送按钮
        Button sendButton = findViewById(R.id.transmitButton);
        sendButton.setOnClickListener(new HidToolClickListener(this, 3));
    
        //绑定定义清除按钮
        Button clearButton = findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new HidToolClickListener(this, 4));
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The worker is stopped and the link closed before HidComm is freed.
        stopWorker();
        hidComm.free();
        hidComm = null;
    }
    
    // 常量
    public static final int DEFAULT_MODE = 0x00;
}
