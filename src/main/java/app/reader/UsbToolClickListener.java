/*
 * Handles the USB tool screen's clicks, with mode choosing the action: clear the log, rescan
 * devices, start or stop communication, send a transfer, reset the device, or clear an endpoint
 * halt. Start opens the selected device, optionally sets a configuration, claims an interface, and
 * runs the chip setup for the transfer mode chosen in modeSpinner. It then launches a UsbReadTask,
 * which reads until running is cleared or a read fails. Send, reset and clear-halt require usbComm
 * to be open. Numeric fields go through number(), whose -1 for bad text fails every range check
 * here.
 */
package app.reader;

import android.hardware.usb.UsbDevice;
import android.view.View;

import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.UsbToolActivity;

import util.LogFormatter;

//===================UsbTool实现的代码====================
public final class UsbToolClickListener implements View.OnClickListener
{
  /**
   * Selects the action: 0 clears, 1 rescans, 2 starts, 3 stops, 4 sends, 5 resets, and any other
   * value clears a halt.
   */
  public final int mode;
  public final UsbToolActivity activity;

  public UsbToolClickListener(UsbToolActivity activity, int mode)
  {
    this.mode = mode;
    this.activity = activity;
  }
  
  @Override
  public final void onClick(View v) {
    int ret = 0;
    int wIndex = 0;
    int wLength = 0;
    int wValue = 0;
    int requestType = 0;
    int request = 0;
    byte[] tmp = null;
    int mtf = 0;

    // This default message is kept only when a wLength check fails, because every other path
    // overwrites it or returns.
    String log = "wLength数据大小范围需0~1024之间且应与端点报文大小一致！";

    switch (mode) {
    case 0: {//清空日志
      activity.logView.setText("");
      return;
    }
    case 1: {//重新检索设备
      activity.refreshDeviceList();
      return;
    }
    case 2: {//启动设备通信
      if (activity.usbComm.isOpen() && activity.running) {
        log = "设备通信正在工作中！";
      } else if (activity.deviceMap.isEmpty()) {
        log = "当前无可操作的设备！";
      } else {
        // Mode positions are 0 serial, 1 interrupt, 2 control, 3 CH340, 4 the
        // setUSBSerialControllerD chip, 5 FT232 and 6 CH9329.
        mtf = activity.modeSpinner.getSelectedItemPosition();//透传模式

        // The endpoint is decimal 0..15; UsbReadTask later ORs in 0x80 to read from the IN
        // direction.
        int ep = number(activity.endpointInput.getText(), 10);
        if (ep < 0 || ep > 15) {
          log = "端点地址范围必须在0~15之间！";
        } else {
          wLength = number(activity.lengthInput.getText(), 10);
          // wLength also becomes the size of the read buffer in UsbReadTask.
          if (wLength >= 0 && wLength <= 1024) {
            // The spinner position indexes deviceIds, whose entry is the key into deviceMap; -1 is
            // passed to open as is.
            if (!activity.usbComm.open((UsbDevice)activity.deviceMap.get(activity.deviceIds.get(activity.deviceSpinner.getSelectedItemPosition())), -1)) {
              activity.log("打开设备失败！", "请检查设备或权限是否正常后再试\n");
              return;
            } else {
              int cfgN = number(activity.configInput.getText(), 10);
              // A configuration number of 0 or below, or none, skips setConfig and keeps the
              // current configuration.
              if (cfgN > 0) {
                if ((ret = activity.usbComm.setConfig(cfgN)) != 0) {
                  activity.log("激活配置号错误:" + ret, "");
                  activity.usbComm.close();
                  return;
                }
              }
              int intN = number(activity.interfaceInput.getText(), 10);
              // An empty interface field passes -1 here; any nonzero result closes the device
              // before returning.
              if ((ret = activity.usbComm.claimInterface(intN)) != 0) {
                activity.log("激活接口号错误:" + ret, "");
                activity.usbComm.close();
                return;
              }
              // Each chip setup takes its baud rate from speedInput, and a nonzero result closes
              // the device below.
              if (mtf == 3) {//CH340
                ret = activity.usbComm.setCH340(number(activity.speedInput.getText(), 10), 50);
              } else if (mtf == 4) {
                ret = activity.usbComm.setUSBSerialControllerD(number(activity.speedInput.getText(), 10), 50);
              } else if (mtf == 5) {//FT232
                ret = activity.usbComm.setFT232Uart(number(activity.speedInput.getText(), 10), 50, 2);
              } else if (mtf == 6) {//CH9329
                ret = activity.usbComm.setCH9329Cfg(0, 0, (short)3, (short)2, number(activity.speedInput.getText(), 10), (short)0, 50);
              } else if (mtf == 2) {//控制模式不启动读取线程
                activity.running = true;
                activity.log("启动设备通信完成！", "");
                return;
              }
              if (ret != 0) {
                activity.usbComm.close();
                log = activity.modeSpinner.getSelectedItem().toString() + " 配置串口透传错误:" + ret;
                break;//发送log信息
              }
              if (mtf == 6) {
                activity.log("注意CH9329更改固件配置需重新插拔生效！", "");
              }
              // true is passed before running is set; the spinner listener computes this value
              // from isOpen && running.
              activity.applyModePreset(mtf, true);
              activity.running = true;
              // The reader thread closes usbComm when its loop ends, either because running was
              // cleared or because a read returned something other than 0 or -7.
              activity.workerThread = new Thread(new UsbReadTask(activity, ep, wLength, mtf));
              activity.workerThread.start();
              log = "启动设备通信完成！";
            }
          }
        }
      }
      break;
    }
    case 3: {//关闭设备通信
      activity.disconnect();//关闭读取线程
      log = "关闭设备通信完成！";
      break;
    }
    case 4: {//发送数据
      if (!activity.usbComm.isOpen()) {
        log = "请启动设备通信后操作！";
      } else {
        mtf = activity.modeSpinner.getSelectedItemPosition();//透传模式
        // The send endpoint is not ORed with 0x80, so it addresses the OUT direction.
        short mEP = (short)number(activity.endpointInput.getText(), 10);
        if (mEP < 0 || mEP > 15) {
          log = "端点地址范围必须在0~15之间！";
        } else {
          // Setup fields are parsed as hex and range-checked in every mode, although only control
          // mode uses them.
          requestType = number(activity.requestTypeInput.getText(), 16);
          if (requestType < 0 || requestType > 255) {
            log = "bmRequestType范围需00~FF之间且应符合USB协议规范！";
          } else {
            request = number(activity.requestInput.getText(), 16);
            if (request < 0 || request > 255) {
              log = "bRequest范围需00~FF之间且应符合USB协议规范！";
            } else {
              wValue = number(activity.valueInput.getText(), 16);
              if (wValue < 0 || wValue > 65535) {
                log = "wValue范围需0000~FFFF之间且应符合USB协议规范！";
              } else {
                wIndex = number(activity.indexInput.getText(), 16);
                if (wIndex < 0 || wIndex > 65535) {
                  log = "wIndex范围需0000~FFFF之间且应符合USB协议规范！";
                } else {
                  wLength = number(activity.lengthInput.getText(), 10);
                  if (wLength >= 0 && wLength <= 1024) {
                    byte[] byteBuffer = Convert.hexStrToBytes(Convert.trimHex(String.valueOf(activity.dataInput.getText())));
                    // Control mode may go ahead without valid hex data: its data stage is then
                    // wLength zeros.
                    if (mtf != 2 && byteBuffer == null) {
                      log = "发送数据格式错误请正确输入！";
                    } else {
                      // In control mode with wLength 0, a null buffer is sent, which is a setup
                      // stage with no data.
                      if (mtf == 2 && wLength < 1) {//空控制报文
                        byteBuffer = null;
                      } else {
                        if (mtf == 2) {
                          if (byteBuffer == null) {
                            byteBuffer = new byte[0];
                          }
                          if (byteBuffer.length > wLength) {
                            log = "控制传输数据大小不可超过wLength报文大小！";
                            break;//发送log信息
                          } else {
                            // Control data is zero-padded to wLength, so 2 bytes with wLength 8
                            // become 8 bytes, the first 2 copied.
                            tmp = new byte[wLength];
                            System.arraycopy(byteBuffer, 0, tmp, 0, byteBuffer.length);//拷贝数据
                            byteBuffer = tmp;//控制传输填充字段
                          }
                        } else if (mtf == 6) {//CH9329数据包需要加上数据长度信息头
                          if (byteBuffer.length > wLength) {
                            log = "USB-HID传输数据大小不可超过wLength报文大小！";
                            break;//发送log信息
                          } else {
                            // A CH9329 packet is a length byte followed by zero-padded data; AA BB
                            // with wLength 4 gives 02 AA BB 00 00.
                            tmp = new byte[wLength + 1];//比串口模式多一个字节存放长度信息,所以wLength+1
                            tmp[0] = (byte)byteBuffer.length;
                            System.arraycopy(byteBuffer, 0, tmp, 1, byteBuffer.length);//拷贝数据
                            byteBuffer = tmp;//控制传输填充字段
                          }
                        }
                      }
                      // Bulk and interrupt transfers send the whole buffer, so in modes 0, 1, 3, 4
                      // and 5 wLength is only range-checked.
                      switch (mtf) {
                      case 0://串口模式
                      case 3://CH340
                      case 4:
                      case 5: {//FT232
                        ret = activity.usbComm.bulkTransfer(mEP, byteBuffer, byteBuffer.length, 200);
                        break;
                      }
                      case 6://CH9329
                      case 1: {//中断模式
                        ret = activity.usbComm.interruptTransfer(mEP, byteBuffer, byteBuffer.length, 200);
                        break;
                      }
                      case 2: {//控制模式
                        // (short)(byte) sign-extends each value, so a requestType of 0xC0 is
                        // passed as -64.
                        ret = activity.usbComm.controlTransfer((short)(byte)requestType, (short)(byte)request, (short)wValue, (short)wIndex, byteBuffer, 200);
                        break;
                      }
                      default: {
                        ret = -99;//无传输方式
                      }
                      }//end switch
                      if (ret < 0) {
                        log = "发送错误" + ret;
                      } else if (byteBuffer == null) {
                        log = "发送控制报文完成";
                      } else if (byteBuffer.length == ret || mtf == 2) {
                        activity.log("发送" + byteBuffer.length + "字节成功",
                          mtf == 2 ? LogFormatter.concat("响应(", ret, "字节):").append(Convert.bytesToHexStr(byteBuffer, ret)).append("\n").toString() : "");
                        return;
                      } else {
                        log = LogFormatter.concat("发送", ret, "字节成功,失败").append(byteBuffer.length - ret) .append("字节").toString();
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      break;
    }
    case 5: {//重启设备
      if (!activity.usbComm.isOpen()) {
        log = "请启动设备通信后操作！";
      } else {
        // After a successful reset, the session is torn down and the device list is rebuilt.
        if ((ret = activity.usbComm.resetDevice()) == 0) {
          activity.disconnect();
          activity.refreshDeviceList();
          log = "重启设备完成！";
        } else {
          log = "重启设备错误:" + ret;
        }
      }
      break;
    }
    default: {//清除端点Halt状态
      if (!activity.usbComm.isOpen()) {
        log = "请启动设备通信后操作！";
      } else {
        int mEP = number(activity.endpointInput.getText(), 10);
        if (mEP < 0 || mEP > 15) {
          log = "端点地址范围必须在0~15之间！";
        } else {
          // Unlike a read, the endpoint here is passed as the raw 0..15 value.
          if ((ret = activity.usbComm.clearHalt((short)(byte)mEP)) == 0) {
            log = "清除端点Halt完成！";
          } else {
            log = "清除端点Halt错误:" + ret;
          }
        }
      }
      break;
    }
    }//end switch
    activity.log(log, "");
  }

  /** The field's number in that radix, or -1 when it holds none, which the range checks and the device refuse. */
  private static int number(CharSequence text, int radix) {
    try {
      // String.valueOf turns null text into "null", which fails to parse and gives -1.
      return Integer.parseInt(String.valueOf(text), radix);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
