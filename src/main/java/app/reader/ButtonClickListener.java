/*
 * Handles a click on a tool-screen button according to the fixed action code given at
 * construction. All the state it uses belongs to MfToolActivity: the log view, the device type
 * spinner, the serial config input, rfReader, nfcReader and loopCard. Action 2 opens the card loop
 * and action 3 stops it. The card actions, 4 to 7 and any other value, only do work once action 2
 * has started the loop; otherwise they log a prompt.
 */
package app.reader;

import android.view.View;

import com.Zalvilor.jni.rf.IRfReader;
import com.Zalvilor.jni.rf.NfcReader;
import com.Zalvilor.jni.rf.RfReader;
import com.Zalvilor.jni_demo.MfToolActivity;

import java.util.ArrayList;

/** 界面按钮按下事件 */
public final class ButtonClickListener implements View.OnClickListener {
    /** 按键服务类型 */
    public final int action;
    /** 所属界面 */
    public final MfToolActivity activity;

    public ButtonClickListener(MfToolActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        switch (action) {
            case 0: {
                activity.logView.setText("");
            } break;
            case 1: {
                // The spinner position is narrowed to byte and then widened to short, so the
                // position itself serves as the device type code passed to serialCfg.
                short devType = (short) (byte) activity.typeSpinner.getSelectedItemPosition();
                final String serialCfg = String.valueOf(activity.serialCfgInput.getText());
                boolean ret = activity.rfReader.serialCfg(devType,serialCfg);
                activity.log(activity.typeSpinner.getSelectedItem().toString() + (ret?" 配置串口完成":" 不支持配置串口"), "");
            } break;
            case 2: {
                String detail = "";
                String message;
                // A no-argument start returning true means the loop is already running, so no
                // reader is reopened and only the prompt to tap a card is logged.
                if (activity.loopCard.start()) {
                    message = "读卡器工作中,请刷卡！";
                } else {
                    int devType = activity.typeSpinner.getSelectedItemPosition();
                    // 按所选设备类型组装候选读卡器列表
                    ArrayList<IRfReader> readers = new ArrayList<>();
                    // rfReader joins the candidates only if it accepts the chosen type, and
                    // positions 0 and 7 also add nfcReader; a type that rfReader rejects and that
                    // is neither 0 nor 7 leaves the list empty.
                    if (activity.rfReader.setDevType((short) (byte) devType)) {
                        readers.add(activity.rfReader);
                    }
                    if (devType == 0 || devType == 7) {
                        readers.add(activity.nfcReader);
                    }
                    ActionCallback callback = new ActionCallback(activity, 5);
                    if (activity.loopCard.start(false, readers, callback)) {
                        // After a successful start, the loop's active reader picks the message. An
                        // RfReader logs its firmware version and returns early, skipping the
                        // shared log call below.
                        if (activity.loopCard.getRfReader() instanceof RfReader) {
                            activity.log("打开RF读卡器设备完成", "固件版本:" + activity.rfReader.getVer() + "\n");
                            return;
                        }
                        message = activity.loopCard.getRfReader() instanceof NfcReader
                                ? "打开NFC读卡器监听完成"
                                : "未知读卡器启动完成";
                    } else {
                        message = "打开读卡器设备失败！";
                        detail = "请检查读卡器设备或权限是否正常后再试\n";
                    }
                }
                activity.log(message, detail);
            } break;
            case 3: {
                activity.loopCard.stop();
                activity.log("关闭读卡器设备完成","");
            } break;
            case 4: {
                // Cases 4 to 7 and the default differ only in the code given to ActionCallback: 4
                // uses 1, 5 uses 3, 6 uses 4, 7 uses 0 and any other action uses 2. When
                // activeReader returns false, no reader is open.
                ActionCallback callback = new ActionCallback(activity, 1);
                if (!activity.loopCard.activeReader(callback)) {
                    activity.log("请先打开读卡器设备后操作！","");
                }
            } break;
            case 5: {
                ActionCallback callback = new ActionCallback(activity, 3);
                if (!activity.loopCard.activeReader(callback)) {
                    activity.log("请先打开读卡器设备后操作！","");
                }
            } break;
            case 6: {
                ActionCallback callback = new ActionCallback(activity, 4);
                if (!activity.loopCard.activeReader(callback)) {
                    activity.log("请先打开读卡器设备后操作！","");
                }
            } break;
            case 7: {
                ActionCallback callback = new ActionCallback(activity, 0);
                if (!activity.loopCard.activeReader(callback)) {
                    activity.log("请先打开读卡器设备后操作！","");
                }
            } break;
            default: {
                ActionCallback callback = new ActionCallback(activity, 2);
                if (!activity.loopCard.activeReader(callback)) {
                    activity.log("请先打开读卡器设备后操作！","");
                }
            } break;
        }
    }
}
