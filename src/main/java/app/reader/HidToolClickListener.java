/*
 * Handles the HID tool's buttons by action: clearing the log, refreshing the device list, opening
 * a device and starting a HidReadLoop thread, stopping it, and sending data. Opening and sending
 * share the wLength check and the option spinner. The option's position picks both the read call
 * in HidReadLoop and the write call here. The running flag, workerThread and hidComm on the
 * activity form the state shared with HidReadLoop.
 */
package app.reader;

import android.hardware.usb.UsbDevice;
import android.view.View;

import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.HidToolActivity;

/**
 * HID 工具(HidToolActivity)各按钮的点击逻辑.
 * case 0 —— clearLogBtn  : 清空日志区
 * case 1 —— searchBtn     : 刷新设备列表
 * case 2 —— openDevBtn    : 校验设备/长度 → open + (CH9326 串口透传) setCH9326 → 起 workerThread(HidReadLoop)
 * case 3 —— closeDevBtn   : stopWorker + log
 * 其余   —— sendUsbDataBtn: 按模式发送数据
 */
public final class HidToolClickListener implements View.OnClickListener {

    public final int action;                  // case 0..4
    public final HidToolActivity activity;

    public HidToolClickListener(HidToolActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        String msg;
        switch (action) {
            case 0:
                activity.logView.setText("");
                break;
            case 1: {
                // searchBtn
                activity.refreshDeviceList();
                break;
            }
            case 2: {
                // openDevBtn
                {
                    msg = "";
                    // Opening is refused only when the device is open and the loop is running. An
                    // open device with running false falls through to the checks below.
                    if (activity.hidComm.isOpen() && activity.running) {
                        msg = "设备通信正在工作中！";
                    } else if (activity.deviceMap.isEmpty()) {
                        msg = "当前无可操作的设备！";
                    } else {
                        // A field that holds no number is refused like one out of range. The
                        // range 1..1024 is checked before the device is opened.
                        Integer length = number(activity.lengthInput.getText()); // wLength
                        if (length == null || length < 1 || length > 1024) {
                            msg = "wLength数据大小范围需1~1024之间且应与端点报文大小一致！";
                        } else {
                            // The spinner position indexes deviceIds, whose entry is the key into
                            // deviceMap. A device address that is no number fails the open.
                            Integer devAddr = number(activity.addressInput.getText());
                            // On failure the method returns before the shared log call at the end,
                            // so only this detailed message is logged.
                            if (devAddr == null || !activity.hidComm.open((UsbDevice) activity.deviceMap.get(activity.deviceIds.get(activity.deviceSpinner.getSelectedItemPosition())), devAddr)) {
                                activity.log("打开设备失败！", "请检查设备或权限是否正常后再试\n");
                                return;
                            } else {
                                int option = activity.optionSpinner.getSelectedItemPosition();
                                // Only option 3 needs setCH9326 with the speedInput value. If that
                                // fails, or the value is no number, the device is closed again, so
                                // it is never left open without a reader thread.
                                Integer speed = number(activity.speedInput.getText());
                                // && binds tighter than ||, so any option other than 3 starts the
                                // thread without reading speed at all.
                                if (option != 3 || speed != null && activity.hidComm.setCH9326(speed)) {
                                    // running is set before the thread starts, so the loop's first
                                    // check passes.
                                    activity.running = true;
                                    // wLength becomes the read buffer size, and the option
                                    // position becomes the read mode.
                                    activity.workerThread = new Thread(new HidReadLoop(activity, length, option));
                                    activity.workerThread.start();
                                    msg = "启动设备通信完成！";
                                } else {
                                    activity.hidComm.close();
                                    msg = activity.optionSpinner.getSelectedItem().toString() + " 配置串口透传失败！";
                                }
                            }
                        }
                    }
                    activity.log(msg, "");
                }
                break;
            }
            case 3:
                // closeDevBtn
                {
                    activity.stopWorker();
                    activity.log("关闭设备通信完成！", "");
                }
                break;
            default:
                // sendUsbDataBtn
                {
                    msg = "";
                    // Sending needs only an open device, not a running reader thread.
                    if (!activity.hidComm.isOpen()) {
                        msg = "请启动设备通信后操作！";
                    } else {
                        byte[] data = Convert.hexStrToBytes(Convert.trimHex(String.valueOf(activity.dataInput.getText())));
                        if (data == null) {
                            msg = "发送数据格式错误请正确输入！";
                        } else {
                            Integer length = number(activity.lengthInput.getText()); // wLength
                            if (length == null || length < 1 || length > 1024) {
                                msg = "wLength数据大小范围需1~1024之间且应与端点报文大小一致！";
                            } else {
                                int option = activity.optionSpinner.getSelectedItemPosition();
                                // Feature reports are padded with zeros or cut to exactly wLength
                                // bytes. For example, 3 data bytes with wLength 8 send 8 bytes
                                // with the last 5 zero, and 10 bytes with wLength 8 send the first
                                // 8.
                                if (option == 1) {
                                    byte[] buff = new byte[length];
                                    System.arraycopy(data, 0, buff, 0, Math.min(data.length, length));
                                    data = buff;
                                }
                                int sent;
                                // Options 0, 2 and 3 all use write, and any other position gives
                                // -99, which is logged as a send error.
                                switch (option) {
                                    case 0: sent = activity.hidComm.write(data, data.length); break;
                                    case 1: sent = activity.hidComm.sendFeatureReport(data, data.length); break;
                                    case 2: sent = activity.hidComm.write(data, data.length); break;
                                    case 3: sent = activity.hidComm.write(data, data.length); break;
                                    default: sent = -99; break;
                                }
                                if (sent < 0) {
                                    msg = "发送错误" + sent;
                                } else if (sent != data.length) {
                                    msg = "发送" + sent + "字节成功,失败" + (data.length - sent) + "字节";
                                } else {
                                    msg = "发送" + sent + "字节成功";
                                }
                            }
                        }
                    }
                    activity.log(msg, "");
                }
                break;
        }
    }

    /** The field's number, or null when it holds none. */
    private static Integer number(CharSequence text) {
        // Integer.valueOf throws NumberFormatException for empty text, spaces or values beyond int
        // range, and a null CharSequence becomes the text "null", which also fails.
        try {
            return Integer.valueOf(String.valueOf(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
