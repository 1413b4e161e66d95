/*
 * Runs as the HID worker thread. While activity.running is true it reads into a buffer of
 * bufferSize bytes from hidComm with a timeout argument of 200 and logs each non-empty read as
 * hex. Mode picks the read call: 0 and 3 use plain read, 1 reads feature reports and 2 reads input
 * reports. Any other mode yields -99 and ends the loop at once. hidComm is closed whenever the
 * loop ends.
 */
package app.reader;

import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.HidToolActivity;

/**
 * HID 工具(HidToolActivity)的设备读取工作线程.
 * 循环 hidComm 读取, 直到 running=false 或读取出错为止, 结束后关闭设备.
 */
public final class HidReadLoop implements Runnable {

    public final HidToolActivity activity;
    public final int bufferSize;
    public final int mode;

    public HidReadLoop(HidToolActivity activity, int bufferSize, int mode) {
        this.activity = activity;
        this.bufferSize = bufferSize;
        this.mode = mode;
    }

    @Override
    public final void run() {
        byte[] buff = new byte[bufferSize];
        int ret = 0;
        while (activity.running) {
            switch (mode) {
                case 0:
                    ret = activity.hidComm.read(buff, 200);
                    break;
                case 1:
                    ret = activity.hidComm.getFeatureReport(buff, 200);
                    break;
                case 2:
                    ret = activity.hidComm.getInputReport(buff, 200);
                    break;
                case 3:
                    ret = activity.hidComm.read(buff, 200);
                    break;
                default:
                    ret = -99;
                    break;
            }
            // A result of -7 or 0 means nothing was received, and polling continues. A result of
            // -1 is retried only in report modes 1 and 2, so a -1 from plain read in mode 0 ends
            // the loop.
            if (ret == -7 || ret == 0 || (ret == -1 && (mode == 1 || mode == 2))) {
                continue;
            } else if (ret < 0) {
                activity.log("工作终止,读取错误" + ret, "");
                break;
            } else {
                // Only the first ret bytes of the buffer are logged.
                activity.log("收到(" + ret + "字节):" + Convert.bytesToHexStr(buff, ret), "");
            }
        }
        activity.hidComm.close();
    }
}
