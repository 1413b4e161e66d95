/*
 * Drives the CPU card screen through an RfReader set to ISO14443A, a LoopReqCard polling worker
 * and a phone NfcReader, with every button handed to CpuToolClickListener by an action index.
 * onCreate binds the views, builds the reader, the worker and a main-looper Handler, then logs the
 * library version. toggleCard flips cardActive: activation resets the card, pauses the worker and
 * beeps, while deactivation halts the card and resumes the worker. Either way it posts a
 * CpuStatusUpdater to the main thread. log may be called from any thread, and onDestroy stops the
 * worker before freeing the reader.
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
import com.Zalvilor.jni.rf.CpuCard;
import com.Zalvilor.jni.rf.LoopReqCard;
import com.Zalvilor.jni.rf.NfcReader;
import com.Zalvilor.jni.rf.RfReader;

import base.BaseActivity;

import app.reader.CpuToolClickListener;
import app.reader.CpuStatusUpdater;
import app.reader.NfcTagListener;

/**
 * CPU卡读写界面
 */
public class CpuToolActivity extends BaseActivity {
    //卡片请求器
    public LoopReqCard loopCard;
    //主消息线程
    public Handler mainHandler;

    //日志
    public EditText logView;

    //读卡器类型
    public Spinner typeSpinner;
    //串口配置
    public EditText serialCfgInput;
    //APDU指令
    public EditText apduInput;
    //激活按钮
    public Button toggleButton;
    //激活状态
    public boolean cardActive;
    
    //读卡器句柄
    public RfReader rfReader;
    //手机识卡器
    public NfcReader nfcReader;
    
    /**
     * 打印消息
     * @param title     标题
     * @param content   内容
     */
    public final void log(String title, String content) {
        // Views may only be touched on the main thread, so calls from worker threads are posted to
        // mainHandler, which must exist before any background call.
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
        }
    }
    
    /**
     * 激活卡片
     */
    public final boolean toggleCard() {
        // The card object comes from the polling worker, so toggleCard and the worker act on the
        // same card.
        CpuCard cpuCard = loopCard.getCpuCard();
        //激活状态切换
        if(cardActive) {
            //停用状态
            cpuCard.halt();
            cardActive = false;
            // Posted rather than run directly so the status view changes on the main thread
            // whichever thread calls toggleCard; 0 marks the inactive state and 1 the active one.
            mainHandler.post(new CpuStatusUpdater(this, 0));
            log("COS会话主动终止完成", "");
            //恢复工作线程
            if(!loopCard.start()) {
                log("工作线程解除暂停异常！", "");
            }
        }
        else {
            //激活状态
            byte[] reqMode = new byte[2];
            // reset's result is written into cardActive and tested at once, so on failure the flag
            // stays false, the worker is not paused and false is returned.
            if(! (cardActive = cpuCard.reset(false, reqMode))) {
                log("卡片复位激活失败！", "");
                return false;
            }
            //暂停工作线程
            loopCard.pause();
            //切换状态
            mainHandler.post(new CpuStatusUpdater(this, 1));
            log(cpuCard.atsStr(), "");
            //设备鸣叫提示
            rfReader.beep((short) 15);
        }
        return true;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpu_tool);
        
        //绑定定义选择框
        typeSpinner = findViewById(R.id.typeSpinner);
        //绑定定义串口配置框
        serialCfgInput = findViewById(R.id.dataEdit);
        //绑定定义APDU输入框
        apduInput = findViewById(R.id.idBox);
        //绑定定义日志栏
        logView = findViewById(R.id.logEdit);
        
        //绑定定义返回键
        Button backButton = findViewById(R.id.exitButton);
        backButton.setOnClickListener(new CpuToolClickListener(this, 0));
        
        Log.d("Zalvilor_CpuTool", "onCreate: 构造初始化");
        //初始化读卡器对象
        rfReader = new RfReader(getApplicationContext(), RfReader.DevType_AUTO, RfReader.RfType_ISO14443A);
        // 手机NFC读卡器初始化
        nfcReader = new NfcReader(getApplicationContext());
        //初始化工作线程
        loopCard = new LoopReqCard(100L);
        mainHandler = new Handler(Looper.getMainLooper());
        
        //打印版本号
        log("JNI详细信息", Zalvilor.version() + " " + Zalvilor.build() + "\n");
        
        //绑定定义CPU触发按钮
        Button requestButton = findViewById(R.id.requestButton);
        requestButton.setOnClickListener(new CpuToolClickListener(this, 1));
        //nfc读卡器绑定
        nfcReader.bind(this, new NfcTagListener(0, this));
        
        //绑定定义CPU发送按钮
        Button sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new CpuToolClickListener(this, 2));
        
        //绑定定义CPU扫描按钮
        Button scanButton = findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new CpuToolClickListener(this, 3));
        // Starts false so the first press of the toggle button takes the activation branch of
        // toggleCard.
        cardActive = false;
        //绑定定义CPU激活按钮
        toggleButton = findViewById(R.id.toggleButton);
        toggleButton.setOnClickListener(new CpuToolClickListener(this, 4));
        
        //绑定定义清除按钮
        Button clearButton = findViewById(R.id.cpuClearButton);
        clearButton.setOnClickListener(new CpuToolClickListener(this, 5));
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The worker is stopped before the reader is freed, so it cannot poll a released reader;
        // the fields are cleared only afterwards.
        loopCard.stop();
        rfReader.free();
        rfReader = null;
        nfcReader = null;
        Log.d("Zalvilor_CpuTool", "onDestroy: 释放完成");
    }
    
    // 常量
    public static final int DEFAULT_MODE = 0x00;
}
