package app.reader;

import android.content.Intent;
import android.view.View;

import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni_demo.CpuToolActivity;
import com.Zalvilor.jni_demo.HidToolActivity;
import com.Zalvilor.jni_demo.MainActivity;
import com.Zalvilor.jni_demo.MfToolActivity;
import com.Zalvilor.jni_demo.SerialToolActivity;
import com.Zalvilor.jni_demo.UsbToolActivity;

/**
 * MainActivity 主导航按钮的点击逻辑, 每个分支先按需 Zalvilor.init() 初始化库.
 * case 0 —— ZalvilorTest : 初始化成功后起 ZalvilorJniTest 后台线程跑 JNI 测试
 * case 1 —— M1工具     : 跳转 MfToolActivity
 * case 2 —— CPU工具    : 跳转 CpuToolActivity
 * case 3 —— USB测试    : 跳转 UsbToolActivity
 * case 4 —— HID工具    : 跳转 HidToolActivity
 * 其余   —— 串口工具   : 跳转 SerialToolActivity
 */
public final class MainNavListener implements View.OnClickListener {

    public final int action;                  // case 0..5
    public final MainActivity activity;

    public MainNavListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // testBtn
                // libraryLoaded holds the result of Zalvilor.init(). Init is retried on every click
                // until it succeeds once, then skipped.
                if (!activity.libraryLoaded) {
                    activity.libraryLoaded = Zalvilor.init();
                }
                // When init fails nothing is started, and the next click tries again.
                if (activity.libraryLoaded) {
                    // Every click once the library is loaded starts another ZalvilorJniTest thread.
                    new Thread(new ZalvilorJniTest(activity)).start();
                }
                break;
            }
            case 1: {
                // m1Btn
                // This is the same init guard as the test button. All buttons share the
                // libraryLoaded flag, so one successful init serves every tool.
                if (!activity.libraryLoaded) {
                    activity.libraryLoaded = Zalvilor.init();
                }
                if (activity.libraryLoaded) {
                    activity.startActivity(new Intent(activity, MfToolActivity.class));
                }
                break;
            }
            case 2: {
                // cpuBtn
                if (!activity.libraryLoaded) {
                    activity.libraryLoaded = Zalvilor.init();
                }
                if (activity.libraryLoaded) {
                    activity.startActivity(new Intent(activity, CpuToolActivity.class));
                }
                break;
            }
            case 3: {
                // usbBtn
                if (!activity.libraryLoaded) {
                    activity.libraryLoaded = Zalvilor.init();
                }
                if (activity.libraryLoaded) {
                    activity.startActivity(new Intent(activity, UsbToolActivity.class));
                }
                break;
            }
            case 4: {
                // hidBtn
                if (!activity.libraryLoaded) {
                    activity.libraryLoaded = Zalvilor.init();
                }
                if (activity.libraryLoaded) {
                    activity.startActivity(new Intent(activity, HidToolActivity.class));
                }
                break;
            }
            default: {
                // serialBtn
                if (!activity.libraryLoaded) {
                    activity.libraryLoaded = Zalvilor.init();
                }
                if (activity.libraryLoaded) {
                    activity.startActivity(new Intent(activity, SerialToolActivity.class));
                }
                break;
            }
        }
    }
}
