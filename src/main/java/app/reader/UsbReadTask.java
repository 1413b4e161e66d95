package app.reader;

import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.UsbToolActivity;

import util.LogFormatter;

public final class UsbReadTask implements Runnable
{
  public final int endpoint;
  public final int packetSize;
  public final int transferMode;
  public final UsbToolActivity activity;

  public UsbReadTask(UsbToolActivity activity, int endpoint, int packetSize, int transferMode)
  {
    this.activity = activity;
    this.endpoint = endpoint;
    this.packetSize = packetSize;
    this.transferMode = transferMode;
  }

  @Override
  public final void run()
  {
    final int TIMEOUT = 200;//连接设备后报文读取超时时间
    int ret = 0;
    // Example: endpoint 2 is read as 0x82.
    final short mEP = (short)(endpoint | 0x80);//读取端点:端点地址+方向(0x80是IN)

    // One buffer is reused on every pass. Only the first ret bytes are logged each time.
    byte[] buffer = new byte[packetSize];
    // The loop stops when running is cleared elsewhere or a read error breaks out.
    while (activity.running) {//获取线程工作状态
      switch (transferMode) {
      case 0://串口模式
      case 3://CH340
      case 4:
      case 5: {//FT232
        ret = activity.usbComm.bulkTransfer(mEP, buffer, buffer.length, TIMEOUT);
        break;
      }
      case 6://CH9329
      case 1: {//中断模式
        ret = activity.usbComm.interruptTransfer(mEP, buffer, buffer.length, TIMEOUT);
        break;
      }
      default: {
        ret = -99;//无传输方式
      }
      }//end switch
      if (ret > 0) {//读取到报文,转Hex十六进制
        if (transferMode == 6) {//CH9329需要去掉第一个字节报文信息头
          // The logged length is the header value (0..255) plus one, so the length byte is shown
          // too, e.g. buffer[0]=5 logs 6 bytes.
          ret = (buffer[0] & 0xFF) + 1;//同时仍然多包含了长度字节
        }
        activity.log(LogFormatter.concat("收到(", ret, "字节):").append(Convert.bytesToHexStr(buffer, ret)).toString(), "");
      } else if (ret != -7 && ret != 0) {//忽略超时和可能的0长短包错误,其他情况退出
        activity.log("工作终止,读取错误" + ret, "");
        break;
      }
    }
    //关闭读取设备
    activity.usbComm.close();
  }
}
