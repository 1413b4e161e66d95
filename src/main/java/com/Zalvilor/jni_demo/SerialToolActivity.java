/*
 * Runs a serial-port screen. refreshPortList fills the port spinner from the JSON that
 * SerialPort.enumPorts returns, and a SerialPort built with (9600, 200) carries the traffic. A
 * worker thread is halted by clearing running. Buttons go to SerialToolClickListener and port
 * selection to ToolItemSelectListener mode 0. log throttles bursts of background calls, and
 * closePort waits for the worker before closing the port; onDestroy calls it before freeing the
 * port.
 */
package com.Zalvilor.jni_demo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni.comm.SerialPort;

import base.BaseActivity;

import app.reader.SerialToolClickListener;
import app.reader.ToolItemSelectListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 串口读写界面
 */
public class SerialToolActivity extends BaseActivity {
    /**
     * Time of the last background log call, and the count of calls that came within 200 ms of the
     * one before; used only by log's off-main branch.
     */
    public long lastLogTime = System.currentTimeMillis();
    public long logBurstCount = 0;
    //日志
    public EditText logView;
    //串口地址
    public EditText addressInput;
    //波特率
    public EditText speedInput;
    //发送数据
    public EditText dataInput;
    
    //流控
    public Spinner flowSpinner;
    //校验位
    public Spinner paritySpinner;
    //停止位
    public Spinner stopBitsSpinner;
    //数据位
    public Spinner dataBitsSpinner;
    
    //串口句柄
    public SerialPort serialPort;
    
    // 工作线程
    public Handler mainHandler;
    public Thread workerThread;
    public boolean running;
    
    // 串口列表适配器
    public ArrayAdapter portAdapter;
    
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
            // ms apart the fifth call pauses its sender.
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
            // Taken after any sleep, so the pause itself breaks the burst.
            lastLogTime = System.currentTimeMillis();
        }
    }
    
    /**
     * 刷新串口列表
     */
    public final void refreshPortList()
    {
        portAdapter.clear();
        // enumPorts returns a JSON array of objects with addr, desc and devId, each shown as
        // addr(desc|devId); null gives a single placeholder line, while an empty array leaves the
        // list empty.
        String enumJson = SerialPort.enumPorts();
        if(enumJson != null) {
            try {
                JSONArray array = new JSONArray(enumJson);
                for(int i=0;i<array.length();i++) {
                    JSONObject object = array.getJSONObject(i);
                    portAdapter.add(object.getString("addr") + "(" + object.getString("desc") + "|" + object.getString("devId") + ")");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
            portAdapter.add("查询到的端口信息为空！");
    }
    
    /**
     * 断开串口
     */
    public final void closePort() {
        // Sets running false and polls every 200 ms until the worker ends, with no time limit; the
        // port is closed even when no worker was started.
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
        //关闭串口
        serialPort.close();
        //清空线程
        workerThread = null;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_tool);
    
        //绑定定义地址框
        addressInput = findViewById(R.id.dataEdit);
        //绑定定义日志栏
        logView = findViewById(R.id.logEdit);
        //绑定定义波特率框
        speedInput = findViewById(R.id.keyEdit);
        //绑定定义数据框
        dataInput = findViewById(R.id.timeoutEdit);
        //绑定流控配置
        flowSpinner = findViewById(R.id.baudSpinner);
        //绑定校验位配置
        paritySpinner = findViewById(R.id.dataBitSpinner);
        //绑定数据位配置
        dataBitsSpinner = findViewById(R.id.stopBitSpinner);
        // Position 4 of the layout's data-bit entries is the default shown on entry.
        dataBitsSpinner.setSelection(4);
        //绑定停止位配置
        stopBitsSpinner = findViewById(R.id.parityBitSpinner);
        
        //绑定定义返回键
        Button backButton = findViewById(R.id.backButton);
        // Back gets index 0; 1 to 4 below select start, write, transmit and clear in
        // SerialToolClickListener.
        backButton.setOnClickListener(new SerialToolClickListener(this, 0));
    
    
        //枚举串口列表
        Spinner portSpinner = findViewById(R.id.portSpinner);
        // Created before refreshPortList, which clears and refills it.
        portAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
        //设置数据适配器
        portSpinner.setAdapter(portAdapter);
        //枚举端口并显示到列表
        refreshPortList();
        //设置事件监听
        portSpinner.setOnItemSelectedListener(new ToolItemSelectListener(0, this));
    
        //初始化通讯控制类
        serialPort = new SerialPort(9600, 200);
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread = null;
        // No worker yet, so closePort skips its wait until one is started.
        running = false;
        
        //打印版本号
        log("JNI详细信息", Zalvilor.version() + " " + Zalvilor.build() + "\n");
    
        //绑定定义触发按钮
        Button startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new SerialToolClickListener(this, 1));
        
        //绑定定义发送接收按钮
        Button writeButton = findViewById(R.id.writeButton);
        writeButton.setOnClickListener(new SerialToolClickListener(this, 2));
    
        //绑定定义发送按钮
        Button sendButton = findViewById(R.id.transmitButton);
        sendButton.setOnClickListener(new SerialToolClickListener(this, 3));
    
        //绑定定义清除按钮
        Button clearButton = findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new SerialToolClickListener(this, 4));
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The worker is stopped and the port closed before the SerialPort is freed.
        closePort();
        serialPort.free();
        serialPort = null;
    }
    
    // 常量
    public static final int DEFAULT_MODE = 0x00;
}
