/*
 * Drives the MF card screen. It builds an RfReader set to ISO14443A, a phone NfcReader bound with
 * NfcTagListener mode 1, a LoopReqCard polling worker and a main-looper Handler, and hands each
 * button to ButtonClickListener with an action index from 0 to 8. log may be called from any
 * thread, and onDestroy stops the worker before freeing the reader.
 */
package com.Zalvilor.jni_demo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni.rf.LoopReqCard;
import com.Zalvilor.jni.rf.NfcReader;
import com.Zalvilor.jni.rf.RfReader;

import base.BaseActivity;

import app.reader.NfcTagListener;
import app.reader.ButtonClickListener;

/**
 * MF卡读写界面
 */
public class MfToolActivity extends BaseActivity {
    //卡片状态
    public LoopReqCard loopCard;
    //主消息线程
    public Handler mainHandler;

    //日志
    public EditText logView;

    //读卡器类型
    public Spinner typeSpinner;
    //串口配置
    public EditText serialCfgInput;
    //卡号
    public EditText cardNoInput;
    //选择密钥
    public EditText keyInput;
    //选择块
    public EditText blockInput;
    //扇区
    public EditText sectorInput;
    //数据输入框
    public EditText dataInput;
    //模式
    public Spinner modeSpinner;
    
    //读卡器句柄
    public RfReader rfReader;
    //手机识卡器
    public NfcReader nfcReader;
    
    /**
     * 打印消息
     * @param title   标题
     * @param content 内容
     */
    public final void log(String title, String content) {
        // Only the main thread may touch logView, so background calls are posted to mainHandler;
        // unlike the serial, USB and HID screens, this log has no burst throttling.
        if (Looper.myLooper() == Looper.getMainLooper()) {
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
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mf_tool);
    
        //绑定定义读卡器类型
        typeSpinner = findViewById(R.id.typeSpinner);
        //绑定定义模式选择框
        modeSpinner = findViewById(R.id.modeSpinner);
        //绑定定义串口配置框
        serialCfgInput = findViewById(R.id.dataEdit);
        //绑定定义卡号框
        cardNoInput = findViewById(R.id.blockEdit);
        //绑定定义密钥输入框
        keyInput = findViewById(R.id.mfKeyEdit);
        //绑定定义块选择框
        blockInput = findViewById(R.id.blockInput);
        //绑定定义扇区框
        sectorInput = findViewById(R.id.sectorEdit);
        //绑定定义数据框
        dataInput = findViewById(R.id.blockDataEdit);
        //绑定定义日志栏
        logView = findViewById(R.id.logEdit);
    
        //绑定定义返回键
        Button backButton = findViewById(R.id.exitButton);
        // ButtonClickListener picks its action from this index: 0 is back, and 1 to 8 below are
        // request, send, scan, activate, anticollision, write, read and clear.
        backButton.setOnClickListener(new ButtonClickListener(this, 0));
    
        //初始化读卡器对象
        Log.d("Zalvilor_MfTool", "onCreate: 构造初始化");
        // Built with automatic device type and ISO14443A as the RF type, the same settings the CPU
        // card screen uses.
        rfReader = new RfReader(getApplicationContext(), RfReader.DevType_AUTO, RfReader.RfType_ISO14443A);
        // 手机NFC读卡器初始化
        nfcReader = new NfcReader(getApplicationContext());
        //初始化工作线程
        loopCard = new LoopReqCard(100L);
        // Created before the version log; that call runs on the main thread and writes directly,
        // but later background calls need this handler.
        mainHandler = new Handler(Looper.getMainLooper());
    
        //打印版本号
        log("JNI详细信息", Zalvilor.version() + " " + Zalvilor.build() + "\n");
    
        //绑定定义触发按钮
        Button requestButton = findViewById(R.id.requestButton);
        requestButton.setOnClickListener(new ButtonClickListener(this, 1));
        //nfc读卡器绑定
        nfcReader.bind(this, new NfcTagListener(1, this));
        
        //绑定定义发送按钮
        Button sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new ButtonClickListener(this, 2));
        
        //绑定定义扫描按钮
        Button scanButton = findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new ButtonClickListener(this, 3));
        
        //绑定定义激活按钮
        Button activeButton = findViewById(R.id.activeButton);
        activeButton.setOnClickListener(new ButtonClickListener(this, 4));
        
        //绑定定义防冲撞按钮
        Button collisionButton = findViewById(R.id.collisionButton);
        collisionButton.setOnClickListener(new ButtonClickListener(this, 5));
        
        //绑定定义写入按钮
        Button writeButton = findViewById(R.id.blockWriteButton);
        writeButton.setOnClickListener(new ButtonClickListener(this, 6));
        
        //绑定定义读取按钮
        Button readButton = findViewById(R.id.readButton);
        readButton.setOnClickListener(new ButtonClickListener(this, 7));
        
        //绑定定义清除按钮
        Button clearButton = findViewById(R.id.mfClearButton);
        clearButton.setOnClickListener(new ButtonClickListener(this, 8));
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The worker is stopped before the reader is freed; the NFC reader is only dropped, not
        // freed.
        loopCard.stop();
        rfReader.free();
        rfReader = null;
        nfcReader = null;
        Log.d("Zalvilor_MfTool", "onDestroy: 释放完成");
    }
    
    // 常量
    public static final int DEFAULT_MODE = 0x00;
}
