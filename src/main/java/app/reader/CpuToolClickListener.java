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
        final CpuToolActivity self = this.activity;
        switch (action) {
            case 0:
                // clearLog
                self.logView.setText("");
                break;
            case 1:
                // setSerialBtn
                {
                    final CpuToolActivity cpuActivity = self;
                    // The spinner position is cut to a byte before widening to short, so positions
                    // above 127 wrap negative, e.g. 130 becomes -126. A false result means the
                    // reader does not support this setting.
                    boolean rF = cpuActivity.rfReader.serialCfg((short) (byte) cpuActivity.portSpinner.getSelectedItemPosition(), String.valueOf(cpuActivity.dataInput.getText()));
                    StringBuilder sb = new StringBuilder();
                    String msg = rF ? " 配置串口完成" : " 不支持配置串口";
                    sb.append(cpuActivity.portSpinner.getSelectedItem().toString()).append(msg);
                    cpuActivity.log(sb.toString(), "");
                }
                break;
            case 2:
                // rfStartDevice
                {
                    final CpuToolActivity cpuActivity = self;
                    String str;
                    String str2 = "";
                    boolean b = false;
                    // The no-argument start() returning true means polling is already running; the
                    // click then only prompts for a card and builds no new reader list.
                    if (cpuActivity.loopCard.start()) {
                        cpuActivity.log("读卡器工作中,请刷卡！", "");
                        return;
                    }
                    int s = cpuActivity.portSpinner.getSelectedItemPosition();
                    ArrayList<IRfReader> arrayList = new ArrayList<>();
                    // The serial reader joins the list only if it accepts the type. Positions 0
                    // and 7 also add the NFC reader after it, and the list can end up empty.
                    if (cpuActivity.rfReader.setDevType((short) (byte) s)) {
                        arrayList.add(cpuActivity.rfReader);
                    }
                    if (s == 0 || s == 7) {
                        arrayList.add(cpuActivity.nfcReader);
                    }
                    b = cpuActivity.loopCard.start(false, arrayList, new CpuToolCallback(cpuActivity, 0));
                    if (b) {
                        // The firmware version is read only when the active reader is the serial
                        // RfReader.
                        if (cpuActivity.loopCard.getRfReader() instanceof RfReader) {
                            StringBuilder append = new StringBuilder().append("固件版本:");
                            RfReader rfReader = cpuActivity.rfReader;
                            str = "打开RF读卡器设备完成";
                            str2 = append.append(rfReader.getVer()).append("\n").toString();
                        } else if (cpuActivity.loopCard.getRfReader() instanceof NfcReader) {
                            str = "打开NFC读卡器监听完成";
                        } else {
                            str = "未知读卡器启动完成";
                        }
                    } else {
                        str = "打开读卡器设备失败！";
                        str2 = "请检查读卡器设备或权限是否正常后再试\n";
                    }
                    cpuActivity.log(str, str2);
                }
                break;
            case 3:
                // rfStopDevice
                {
                    final CpuToolActivity cpuActivity = self;
                    // cardActive is cleared so a later APDU send asks for a fresh reset instead of
                    // reporting an interrupted session.
                    cpuActivity.loopCard.stop();
                    cpuActivity.cardActive = false;
                    // This is the same string resource that CpuStatusUpdater sets for action 0.
                    cpuActivity.toggleButton.setText(cpuActivity.getString(R.string.cpu_session_activate));
                    cpuActivity.log("关闭读卡器设备完成", "");
                }
                break;
            case 4:
                // activeReader
                {
                    final CpuToolActivity cpuActivity = self;
                    // A false result means no device was opened. Callback action 1 toggles the COS
                    // session.
                    if (!cpuActivity.loopCard.activeReader(new CpuToolCallback(cpuActivity, 1))) {
                        cpuActivity.log("请先打开读卡器设备后操作！", "");
                    }
                }
                break;
            default:
                // sendApdu
                {
                    final CpuToolActivity cpuActivity = self;
                    // Callback action 2 parses the input box and sends it as an APDU.
                    if (!cpuActivity.loopCard.activeReader(new CpuToolCallback(cpuActivity, 2))) {
                        cpuActivity.log("请先打开读卡器设备后操作！", "");
                    }
                }
                break;
        }
    }
}
