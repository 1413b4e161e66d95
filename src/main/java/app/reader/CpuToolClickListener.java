/*
 * Handles the CPU tool's buttons by action. The actions clear the log, configure a serial port,
 * start or stop card polling through loopCard, or ask loopCard to activate the reader. Activation
 * passes a CpuToolCallback that either toggles the COS session or sends an APDU. The type spinner
 * position serves as the serial type, the device type and the test for adding the NFC reader.
 * Stopping also clears cardActive and restores the activate text, so the next session starts from
 * the activate state.
 */
package app.reader;

import android.view.View;

import com.Zalvilor.jni.rf.IRfReader;
import com.Zalvilor.jni.rf.NfcReader;
import com.Zalvilor.jni.rf.RfReader;
import com.Zalvilor.jni_demo.CpuToolActivity;
import com.Zalvilor.jni_demo.R;

import java.util.ArrayList;

/**
 * CPU卡工具(CpuToolActivity)各按钮的点击逻辑, action 区分分支(0..5):
 *   case 0 —— clear      : 清空日志区
 *   case 1 —— setSerial  : rfReader.serialCfg(串口类型, 输入内容) 配置串口
 *   case 2 —— startDevice: 按当前类型构建读卡器列表(0/7 时加入 NFC 读卡器)
 *                          再 LoopReqCard.start() 启动识卡轮询
 *   case 3 —— stopDevice : LoopReqCard.stop() 停轮询 + 置 cardActive=false + 切按钮文案
 *   case 4 —— activeReader: 激活读卡器后切换 COS 会话
 *   default —— sendApdu  : 激活读卡器后发送 APDU
 */
public final class CpuToolClickListener implements View.OnClickListener {

    public final int action;                  // case 0..5
    public final CpuToolActivity activity;

    public CpuToolClickListener(CpuToolActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // clearLog
                activity.logView.setText("");
                break;
            case 1:
                // setSerialBtn
                {
                    // The spinner position is cast through byte to the short that serialCfg takes.
                    boolean configured = activity.rfReader.serialCfg((short) (byte) activity.typeSpinner.getSelectedItemPosition(), String.valueOf(activity.serialCfgInput.getText()));
                    activity.log(activity.typeSpinner.getSelectedItem().toString() + (configured ? " 配置串口完成" : " 不支持配置串口"), "");
                }
                break;
            case 2:
                // rfStartDevice
                {
                    String message;
                    String detail = "";
                    // The no-argument start() is tried first. When it returns true, the log asks
                    // for a card and the reader list is not rebuilt.
                    if (activity.loopCard.start()) {
                        activity.log("读卡器工作中,请刷卡！", "");
                        return;
                    }
                    int devType = activity.typeSpinner.getSelectedItemPosition();
                    ArrayList<IRfReader> readers = new ArrayList<>();
                    // The RF reader joins the list only if it accepts this device type, and
                    // positions 0 and 7 also add the NFC reader. For example, position 7 with
                    // setDevType false gives a list holding only the NFC reader, and position 3
                    // with setDevType false gives an empty list.
                    if (activity.rfReader.setDevType((short) (byte) devType)) {
                        readers.add(activity.rfReader);
                    }
                    if (devType == 0 || devType == 7) {
                        readers.add(activity.nfcReader);
                    }
                    // Polling is started with a callback of action 0, whose onDiscovered handles
                    // each card found.
                    if (activity.loopCard.start(false, readers, new CpuToolCallback(activity, 0))) {
                        // The message depends on which reader loopCard reports, and only the RF
                        // reader has a firmware version logged.
                        if (activity.loopCard.getRfReader() instanceof RfReader) {
                            message = "打开RF读卡器设备完成";
                            detail = "固件版本:" + activity.rfReader.getVer() + "\n";
                        } else if (activity.loopCard.getRfReader() instanceof NfcReader) {
                            message = "打开NFC读卡器监听完成";
                        } else {
                            message = "未知读卡器启动完成";
                        }
                    } else {
                        message = "打开读卡器设备失败！";
                        detail = "请检查读卡器设备或权限是否正常后再试\n";
                    }
                    activity.log(message, detail);
                }
                break;
            case 3:
                // rfStopDevice
                {
                    activity.loopCard.stop();
                    // Clearing cardActive means a later failed APDU is reported as no session
                    // rather than a broken one.
                    activity.cardActive = false;
                    activity.toggleButton.setText(activity.getString(R.string.cpu_session_activate));
                    activity.log("关闭读卡器设备完成", "");
                }
                break;
            case 4:
                // activeReader
                {
                    // A false result is reported as the device not being open, and callback action
                    // 1 toggles the COS session.
                    if (!activity.loopCard.activeReader(new CpuToolCallback(activity, 1))) {
                        activity.log("请先打开读卡器设备后操作！", "");
                    }
                }
                break;
            default:
                // sendApdu
                {
                    // Callback action 2 takes the sendApdu branch of onReader.
                    if (!activity.loopCard.activeReader(new CpuToolCallback(activity, 2))) {
                        activity.log("请先打开读卡器设备后操作！", "");
                    }
                }
                break;
        }
    }
}
