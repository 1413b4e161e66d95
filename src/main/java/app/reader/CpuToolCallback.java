/*
 * Handles card-polling events for the CPU tool. On discovery it logs the card's UID, type and SAK
 * and beeps. It then either refuses the card by its SAK or returns whatever toggleCard returns. On
 * a reader callback it either toggles the COS session or sends the hex APDU typed by the user and
 * logs the response. Instances with action 0 are registered when polling starts, while actions 1
 * and 2 are passed to activeReader by the click listener.
 */
package app.reader;

import com.Zalvilor.jni.rf.CosErr;
import com.Zalvilor.jni.rf.CpuCard;
import com.Zalvilor.jni.rf.LoopReqCard;
import com.Zalvilor.jni.rf.RfReader;
import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.CpuToolActivity;

/**
 * CPU卡工具(CpuToolActivity)给 LoopReqCard 注册的回调.
 * 1、onDiscovered        -> 发现卡, log + toggleCard
 * 2、onReader case 1     -> 切换COS会话
 * 3、onReader 其余       -> 发APDU
 */
public final class CpuToolCallback implements LoopReqCard.ReaderCallback, LoopReqCard.SyncCallback {

    public final int action;                  // onReader 内分支
    public final CpuToolActivity activity;

    public CpuToolCallback(CpuToolActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public boolean onDiscovered(byte[] uid, byte[] type, byte[] sak) {
        activity.log("发现卡片:" + Convert.getCardNoStr(uid), "类型:" + RfReader.typeStr(type) + "  SAK:" + Convert.bytesToHexStr(sak) + "\n");
        activity.rfReader.beep((short)15);
        // A positive SAK with bit 0x20 clear is taken as not a CPU card. For example, SAK 0x08 is
        // refused and 0x28 passes. A zero SAK, or a negative one (bit 7 set, since byte is
        // signed), skips the check and goes to toggleCard.
        if (sak[0] > 0 && (sak[0] & 32) != 32) {
            activity.log("此卡可能不是CPU卡,无法复位激活COS会话!", "");
            return true;
        }
        return activity.toggleCard();
    }

    @Override
    public void onReader() {
        switch (action) {
            case 1:
                // activeReader
                {
                    activity.toggleCard();
                }
                break;
            default:
                // sendApdu
                {
                    CpuCard cpuCard = activity.loopCard.getCpuCard();
                    // The input is trimmed, then parsed as hex, and a null result means the text
                    // is not valid hex.
                    byte[] apdu = Convert.hexStrToBytes(Convert.trimHex(String.valueOf(activity.apduInput.getText())));
                    if (apdu == null) {
                        activity.log("发送APDU数据格式错误请正确输入！", "");
                        return;
                    }
                    // The parsed bytes are written back as space-separated hex, so the field shows
                    // exactly what is sent.
                    activity.apduInput.setText(Convert.bytesToHexStr(apdu, apdu.length, " "));
                    byte[] response = cpuCard.send(apdu);
                    // A null response is reported according to cardActive: a session that was
                    // active has broken, and otherwise none was started.
                    if (response == null) {
                        if (activity.cardActive) {
                            activity.log("发送失败,COS会话已中断", "请尝试会话终止后重新复位激活！\n");
                        } else {
                            activity.log("请复位激活COS会话后再试！", "");
                        }
                    } else {
                        // The status word is taken from the response, and the whole response is
                        // logged as hex.
                        activity.log("COS应答:" + CosErr.getStr(CosErr.cosDataSW(response)), Convert.bytesToHexStr(response, response.length, " ") + "\n");
                    }
                }
                break;
        }
    }
}
