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
        final MainActivity self = this.activity;
        switch (action) {
            case 0: {
                // testBtn
                {
                    final MainActivity mainActivity = self;
                    // busy holds the result of Zalvilor.init(). Init is retried on every click until
                    // it succeeds once, then skipped.
                    if (!mainActivity.busy) {
                        mainActivity.busy = Zalvilor.init();
                    }
                    // When init fails nothing is started, and the next click tries again.
                    if (mainActivity.busy) {
                        // Every click while busy is true starts another ZalvilorJniTest thread.
                        new Thread(new ZalvilorJniTest(mainActivity)).start();
                    }
                }
                break;
            }
            case 1: {
                // m1Btn
                {
                    final MainActivity mainActivity = self;
                    // This is the same init guard as the test button. All buttons share the busy
                    // flag, so one successful init serves every tool.
                    if (!mainActivity.busy) {
                        mainActivity.busy = Zalvilor.init();
                    }
                    if (mainActivity.busy) {
                        mainActivity.startActivity(new Intent(mainActivity, MfToolActivity.class));
                    }
                }
                break;
            }
            case 2: {
                // cpuBtn
                {
                    final MainActivity mainActivity = self;
                    if (!mainActivity.busy) {
                        mainActivity.busy = Zalvilor.init();
                    }
                    if (mainActivity.busy) {
                        mainActivity.startActivity(new Intent(mainActivity, CpuToolActivity.class));
                    }
                }
                break;
            }
            case 3: {
                // usbBtn
                {
                    final MainActivity mainActivity = self;
                    if (!mainActivity.busy) {
                        mainActivity.busy = Zalvilor.init();
                    }
                    if (mainActivity.busy) {
                        mainActivity.startActivity(new Intent(mainActivity, UsbToolActivity.class));
                    }
                }
                break;
            }
            case 4: {
                // hidBtn
                {
                    final MainActivity mainActivity = self;
                    if (!mainActivity.busy) {
                        mainActivity.busy = Zalvilor.init();
                    }
                    if (mainActivity.busy) {
                        mainActivity.startActivity(new Intent(mainActivity, HidToolActivity.class));
                    }
                }
                break;
            }
            default: {
                // serialBtn
                {
                    final MainActivity mainActivity = self;
                    if (!mainActivity.busy) {
                        mainActivity.busy = Zalvilor.init();
                    }
                    if (mainActivity.busy) {
                        mainActivity.startActivity(new Intent(mainActivity, SerialToolActivity.class));
                    }
                }
                break;
            }
        }
    }
}
