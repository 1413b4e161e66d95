package worker;

import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.SerialToolActivity;

import util.LogFormatter;

/**
 * 串口工具(SerialToolActivity)的读取工作线程.
 * 循环读取串口, 直到 running=false 或读取出错为止, 结束后关闭串口.
 */
public final class SerialReadTask implements Runnable {

    public final int action;
    public final SerialToolActivity activity;

    public SerialReadTask(int action, SerialToolActivity activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // One buffer is reused on every pass; a read waits at most the port's read timeout.
        byte[] buffer = new byte[1024];
        while (activity.running) {
            int ret = activity.serialPort.read(buffer);
            if (ret > 0) {
                activity.log(LogFormatter.concat("收到(", ret, "字节):").append(Convert.bytesToHexStr(buffer, ret)).toString(), "");
            } else if (ret < 0) {
                activity.log("工作终止,读取错误" + ret, "");
                break;
            }
        }
        //关闭串口
        activity.serialPort.close();
    }
}
