/*
 * Presents the start screen, whose buttons open the tool screens through MainNavListener. It also
 * supplies the static showLog that the tool screens use to prepend a timestamped entry to their
 * log box.
 */
package com.Zalvilor.jni_demo;

import util.LogFormatter;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import base.BaseActivity;

import app.reader.MainNavListener;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 程序切换界面
 */
public class MainActivity extends BaseActivity {
    public boolean libraryLoaded = false;
    
    /**
     * 打印消息
     * @param textBox   内容
     * @param title     标题
     * @param content   内容
     */
    public static void showLog(EditText textBox, String title, String content) {
        //截取头尾
        if(title.length() > 500) {
            // A title over 500 chars is cut to its first 500 with ... appended, so a 520-char
            // title shows as 503 chars; content gets the same rule below.
            title = title.substring(0, 500);
            title = LogFormatter.concat(title, "...");
        }
        if(content.length() > 500) {
            content = content.substring(0, 500);
            content = LogFormatter.concat(content, "...");
        }
        
        //格式化时间
        Calendar calendar = Calendar.getInstance();
        // 获取东八区时间
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        // The clock is read in fixed GMT+8 whatever the device zone, so 01:05:09 UTC prints as
        // 09:05:09->.
        String timeStr = String.format(Locale.US, "%02d:%02d:%02d->",
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        //加入编辑框
        String logText = textBox.getText().insert(0, timeStr + title + "\n" + content + "\n").toString();
        // New entries are inserted at the front, so cutting to the first 6000 chars once the text
        // passes 10000 keeps the newest entries and drops the oldest.
        if(logText.length() > 10000) {
            logText = logText.substring(0, 6000);
            logText = LogFormatter.concat(logText, "...");
        }
        textBox.setText(logText);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        //绑定切换NET按钮
        Button netButton = findViewById(R.id.netButton);
        // Each button passes its own index to MainNavListener; the indexes do not follow the
        // button order, for example the serial button uses 5.
        netButton.setOnClickListener(new MainNavListener(this, 0));
        
        //绑定切换串口按钮
        Button serialButton = findViewById(R.id.switchCpu);
        serialButton.setOnClickListener(new MainNavListener(this, 5));
    
        //绑定切换USB按钮
        Button usbButton = findViewById(R.id.usbButton);
        usbButton.setOnClickListener(new MainNavListener(this, 3));
        
        //绑定切换CPU卡按钮
        Button cpuButton = findViewById(R.id.cpuButton);
        cpuButton.setOnClickListener(new MainNavListener(this, 2));
        
        //绑定切换MF卡按钮
        Button mfButton = findViewById(R.id.mfButton);
        mfButton.setOnClickListener(new MainNavListener(this, 1));

        //绑定切换HID按钮
        Button hidButton = findViewById(R.id.hidButton);
        hidButton.setOnClickListener(new MainNavListener(this, 4));
    }
}
