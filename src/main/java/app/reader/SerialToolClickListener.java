/*
 * Handles the serial tool screen's button clicks, with one listener per button and mode picking
 * the action: clear the log, rescan ports, open the port and start a SerialReadTask thread, close
 * the port, or send hex data. Each action reads and replaces fields of the shared
 * SerialToolActivity (serialPort, running, workerThread). Except for clear and rescan, every path
 * ends by logging a status message through activity.log.
 */
package app.reader;

import android.view.View;

import com.Zalvilor.jni.comm.SerialPort;
import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.SerialToolActivity;

import util.LogFormatter;
import worker.SerialReadTask;

public final class SerialToolClickListener implements View.OnClickListener
{
  /**
   * Selects the action in onClick: 0 clears, 1 rescans, 2 starts, 3 closes, and any other value
   * sends.
   */
  public final int mode;
  public final SerialToolActivity activity;

  public SerialToolClickListener(SerialToolActivity activity, int mode)
  {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v)
  {
    String log = null;

    switch(mode) {
    case 0: {//清空日志
      activity.logView.setText("");
      return;
    }
    case 1: {//重新搜索串口
      activity.refreshPortList();
      return;
    }
    case 2: {//启动串口通信
      // A second start is refused only when the port is open and running is set; otherwise the old
      // port object is freed and replaced, even if it is still open.
      if (activity.serialPort.isOpen() && activity.running) {
        log = "串口通信正在工作中！";
      } else {
        activity.serialPort.free();
        // Spinner positions are offset to driver codes: data bits add 4 and stop bits add 1. A
        // non-numeric field makes Integer.parseInt throw.
        activity.serialPort = new SerialPort(Integer.parseInt(String.valueOf(activity.speedInput.getText())), 200, 1,
          (byte)activity.paritySpinner.getSelectedItemPosition(), (byte)(activity.dataBitsSpinner.getSelectedItemPosition() + 4),
          (byte)(activity.stopBitsSpinner.getSelectedItemPosition() + 1), (byte)activity.flowSpinner.getSelectedItemPosition());

        // The address comes from addressInput, which ToolItemSelectListener fills from the chosen
        // port name.
        if (!activity.serialPort.setAddr(activity.addressInput.getText().toString())) {
          log = "配置串口地址失败！";
        } else if (!activity.serialPort.open()) {
          activity.log("打开串口失败！", "请检查端口地址是否可用后再试\n");
          return;
        } else {
          // running is set before the reader thread is created and started.
          activity.running = true;
          activity.workerThread = new Thread(new SerialReadTask(11, activity));
          activity.workerThread.start();
          log = "启动串口通信完成！";
        }
      }
      break;
    }
    case 3: {//关闭串口通信
      activity.closePort();//关闭串口对象
      log = "关闭串口通信完成！";
      break;
    }
    default: {//发送数据
      if (!activity.serialPort.isOpen()) {
        log = "请启动串口通信后操作！";
      } else {
        // The hex text is trimmed and then parsed; a null result means the input was invalid, and
        // nothing is sent.
        byte[] byteBuffer = Convert.hexStrToBytes(Convert.trimHex(String.valueOf(activity.dataInput.getText())));
        if (byteBuffer == null) {
          log = "发送数据格式错误请正确输入！";
        } else {
          int sentLength = activity.serialPort.write(byteBuffer, byteBuffer.length);
          // write returns a negative error code or the count sent; a short count such as 3 of 5
          // logs 3 sent and 2 failed.
          if (sentLength < 0) {
            log = "发送错误" + sentLength;
          } else if (byteBuffer.length == sentLength) {
            log = "发送" + byteBuffer.length + "字节成功";
          } else {
            log = LogFormatter.concat("发送", sentLength, "字节成功,失败").append(byteBuffer.length - sentLength).append("字节").toString();
          }
        }
      }
    }
    }//end switch
    activity.log(log, "");
  }
}
