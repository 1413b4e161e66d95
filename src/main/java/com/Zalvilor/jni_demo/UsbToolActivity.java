/*
 * Runs a USB transfer screen. refreshDeviceList lists attached devices from UsbManager into
 * deviceAdapter, with deviceIds holding the matching keys, and a UsbComm object carries the
 * traffic. A worker thread is halted by clearing running. applyModePreset fills the configuration,
 * interface, endpoint and length boxes for a spinner mode, and disconnect reapplies it in its idle
 * form after closing. Buttons go to UsbToolClickListener and mode changes to
 * ToolItemSelectListener mode 1. log throttles bursts from background threads.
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
import com.Zalvilor.jni.comm.UsbComm;

import base.BaseActivity;

import app.reader.ToolItemSelectListener;
import app.reader.UsbToolClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * USB读写界面
 */
public class UsbToolActivity extends BaseActivity {
    /**
     * Time of the last background log call, and the count of calls within 200 ms of the one
     * before; only log's off-main branch uses them.
     */
    public long lastLogTime = System.currentTimeMillis();
    public long logBurstCount = 0;
    //日志
    public EditText logView;
    /**
     * Configuration and interface number boxes, both set to 0 by every preset in applyModePreset.
     */
    public EditText configInput;
    public EditText interfaceInput;
    //端点
    public EditText endpointInput;
    /**
     * Control-transfer setup fields bmRequestType, bRequest, wValue and wIndex, as bound in
     * onCreate.
     */
    public EditText requestTypeInput;
    public EditText requestInput;
    public EditText valueInput;
    public EditText indexInput;
    //数据长度
    public EditText lengthInput;
    /**
     * Bound to the baud rate box.
     */
    public EditText speedInput;
    
    //模式选择
    public Spinner modeSpinner;
    //发送数据
    public EditText dataInput;
    
    // 工作线程
    public Handler mainHandler;
    public Thread workerThread;
    public boolean running;
    
    // 设备列表下拉框
    public Spinner deviceSpinner;
    public ArrayAdapter deviceAdapter;
    public HashMap deviceMap;
    public ArrayList deviceIds;
    
    //读卡器句柄
    public UsbComm usbComm;
    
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
            // Each background call under 200 ms after the last adds one; once the count is above
            // 2, the next call sleeps 200 ms on the calling thread and resets it, so with calls 50
            // ms apart the fifth call waits.
            if(logBurstCount > 2) {
                logBurstCount = 0;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(System.currentTimeMillis() - lastLogTime < 200) {
                logBurstCount += 1;
            }
            lastLogTime = System.currentTimeMillis();
        }
    }
    
    /**
     * 模式预设
     * @param mode   传入的模式索引
     */
    public final void applyModePreset(int mode, boolean onGoing) {
        // Only spinner positions 3 to 6 change the boxes; onGoing picks the endpoint for modes 4
        // and 5, and every other box keeps what the user typed.
        switch (mode)
        {
            case 3:
            {
                configInput.setText("0");
                interfaceInput.setText("0");
                endpointInput.setText("2");
                break;
            }
            case 4:
            {
                configInput.setText("0");
                interfaceInput.setText("0");
                // Mode 4 gives endpoint 2 while onGoing is true and 3 otherwise; mode 5 below
                // gives 2 or 1.
                endpointInput.setText(onGoing ? "2" : "3");
                break;
            }
            case 5:
            {
                configInput.setText("0");
                interfaceInput.setText("0");
                endpointInput.setText(onGoing ? "2" : "1");
                break;
            }
            case 6:
            {
                configInput.setText("0");
                interfaceInput.setText("0");
                endpointInput.setText("4");
                // Mode 6 is the only preset that also sets a length, 64.
                lengthInput.setText("64");
                break;
            }
            // Positions 0 to 2 and any other index leave all boxes as they are.
            default:
                break;
        }
    }
    
    /**
     * 刷新设备列表
     */
    public final void refreshDeviceList() {
        deviceAdapter.clear();
        // 获取设备管理者
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // 获得设备列表
        deviceMap = usbManager.getDeviceList();
        // Rebuilt beside the adapter so spinner position i matches key i; with no device attached
        // the adapter holds one placeholder line and this list stays empty.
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
                // Hex without zero padding, so a product id of 0x00ff appears as ff.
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
    public final void disconnect() {
        // Sets running false and polls every 200 ms until the worker ends, with no time limit;
        // usbComm is closed even when no worker was started.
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
        usbComm.close();
        //清空线程
        workerThread = null;
        // Restores the idle endpoint for the current mode, for example 3 rather than 2 in mode 4.
        applyModePreset(modeSpinner.getSelectedItemPosition(), false);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usb_tool);
    
        //绑定定义日志栏
        logView = findViewById(R.id.logEdit);
        //绑定定义配置号框
        configInput = findViewById(R.id.param1Edit);
        //绑定定义接口号框
        interfaceInput = findViewById(R.id.actionEdit);
        //绑定定义端点框
        endpointInput = findViewById(R.id.cmdEdit);
        //绑定定义bmRequestType框
        requestTypeInput = findViewById(R.id.usbSectorEdit);
        //绑定定义bRequest框
        requestInput = findViewById(R.id.usbBlockEdit);
        //绑定定义wValue框
        valueInput = findViewById(R.id.usbKeyEdit);
        //绑定定义wIndex框
        indexInput = findViewById(R.id.usbDataEdit);
        //绑定定义长度框
        lengthInput = findViewById(R.id.lengthEdit);
        //绑定定义波特率框
        speedInput = findViewById(R.id.keyEdit);
        //绑定定义模式选择栏
        modeSpinner = findViewById(R.id.usbModeSpinner);
        //绑定定义数据框
        dataInput = findViewById(R.id.timeoutEdit);
        
        //绑定定义返回键
        Button backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new UsbToolClickListener(this, 0));
    
    
        //枚举设备列表
        deviceSpinner = findViewById(R.id.deviceSpinner);
        // Created before refreshDeviceList, which clears and refills it.
        deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        //设置数据适配器
        deviceSpinner.setAdapter(deviceAdapter);
        //枚举设备并显示到列表
        refreshDeviceList();
    
        //初始化通讯控制类
        usbComm = new UsbComm(getApplicationContext());
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = null;
        // No worker yet, so disconnect skips its wait until one is started.
        running = false;
        
        //打印版本号
        log("JNI详细信息", Zalvilor.version() + " " + Zalvilor.build() + "\n");
    
        //绑定定义模式选择器与其相应函数
        modeSpinner.setOnItemSelectedListener(new ToolItemSelectListener(1, this));
    
        //绑定定义触发按钮
        Button startButton = findViewById(R.id.startButton);
        // UsbToolClickListener picks its action by index: 0 back, then 1 start, 2 write, 3
        // transmit, 4 clear, and 5 and 6 for the two buttons after.
        startButton.setOnClickListener(new UsbToolClickListener(this, 1));
        
        //绑定定义发送接收按钮
        Button writeButton = findViewById(R.id.writeButton);
        writeButton.setOnClickListener(new UsbToolClickListener(this, 2));
    
        //绑定定义发送按钮
        Button sendButton = findViewById(R.id.transmitButton);
        sendButton.setOnClickListener(new UsbToolClickListener(this, 3));
    
        //绑定定义清除按钮
        Button clearButton = findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new UsbToolClickListener(this, 4));
    
        Button sendAnyButton = findViewById(R.id.sendAnyButton);
        // Index 5, the extra send button; 6 goes to the command clear button below.
        sendAnyButton.setOnClickListener(new UsbToolClickListener(this, 5));
    
        Button clrCmdEdit = findViewById(R.id.clrCmdEdit);
        clrCmdEdit.setOnClickListener(new UsbToolClickListener(this, 6));
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // disconnect stops the worker, closes the device and resets the mode boxes before UsbComm
        // is freed.
        disconnect();
        usbComm.free();
        usbComm = null;
    }
    
    // 常量
    public static final int DEFAULT_MODE = 0x00;
}
