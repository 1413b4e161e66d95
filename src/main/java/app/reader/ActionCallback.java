/*
 * Runs one card operation for the M1 card tool, chosen by the action code fixed at construction,
 * as a callback from the LoopReqCard polling loop. onDiscovered logs the found card's number, type
 * and SAK, beeps the reader and returns true. onReader takes the loop's current M1Card and does
 * one of four things: reset and activate (1), anti-collision (3), halt (2), or, for any other
 * code, a block or sector transfer. In that transfer, code 0 reads and every other code writes.
 * Inputs come from the activity's fields, and results go back to its log and inputs.
 */
package app.reader;

import com.Zalvilor.jni.rf.LoopReqCard;
import com.Zalvilor.jni.rf.M1Card;
import com.Zalvilor.jni.rf.RfReader;
import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni_demo.MfToolActivity;

/**
 * M1卡工具(MfToolActivity)给 LoopReqCard 注册的回调.
 * onDiscovered -> 发现卡, log + 蜂鸣
 * onReader: case 0 读取, 1 复位激活, 2 休眠清除, 3 防冲撞, 4 写入
 */
public final class ActionCallback implements LoopReqCard.ReaderCallback, LoopReqCard.SyncCallback {

    /**
     * Picks the branch in onReader. Codes other than 1, 2 and 3 reach the read/write branch, where
     * only 0 reads.
     */
    public final int action;
    /**
     * The tool screen whose reader, loop, input fields and log this callback uses.
     */
    public final MfToolActivity activity;

    public ActionCallback(MfToolActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public boolean onDiscovered(byte[] uid, byte[] type, byte[] sak) {
        activity.log("发现卡片:" + Convert.getCardNoStr(uid), "类型:" + RfReader.typeStr(type) + "  SAK:" + Convert.bytesToHexStr(sak) + "\n");
        activity.rfReader.beep((short) 15);
        return true;
    }

    @Override
    public void onReader() {
        // Fetched on each call, so it is the card of the poll that triggered this callback.
        M1Card m1Card = activity.loopCard.getM1Card();
        switch (action) {
            case 1:
            case 3: {
                // Activate forces the reset; anti-collision only selects a card that is not halted.
                byte[] type = new byte[2];
                byte[] sak = new byte[1];
                // reset fills type (2 bytes) and sak (1 byte) as outputs; its first argument is
                // true only for action 1. On failure nothing else changes, including the card
                // number field.
                if (!m1Card.reset(action == 1, type, sak)) {
                    activity.log("卡片复位激活失败！", "");
                    return;
                }
                String cardNo = Convert.getCardNoStr(m1Card.cardNo());
                activity.cardNoInput.setText(cardNo);
                activity.log((action == 1 ? "复位激活完成:" : "防冲撞完成:") + cardNo,
                        "类型:" + RfReader.typeStr(type) + "  SAK:" + Convert.bytesToHexStr(sak) + "\n");
            } break;
            case 2: {
                // The halted card drops out, and polling reports it again once it answers.
                m1Card.halt();
                activity.loopCard.activeLoop();
                activity.log("卡片休眠完成,请重新寻卡", "");
            } break;
            default: {
                // Spinner position 1 means whole-sector mode; any other position means a single
                // block.
                boolean sectorMode = activity.modeSpinner.getSelectedItemPosition() == 1;
                short block;
                byte[] key;
                byte[] data;
                try {
                    int sector = Integer.parseInt(String.valueOf(activity.sectorInput.getText()));
                    // In sector mode the sector number is used as is, and the block field is never
                    // parsed. In block mode, sector 1 with block 1 gives 1 × M1_SECTOR_BLOCK_NUM +
                    // 1.
                    block = (short) (sectorMode ? sector
                            : sector * M1Card.M1_SECTOR_BLOCK_NUM + Integer.parseInt(String.valueOf(activity.blockInput.getText())));
                    key = Convert.hexStrToBytes(Convert.trimHex(String.valueOf(activity.keyInput.getText())));
                    // A read gets a zeroed buffer of one block, or of M1_SECTOR_BLOCK_NUM blocks
                    // in sector mode, so the data field is not parsed. A write sends the decoded
                    // hex at whatever length it has.
                    data = action == 0 ? new byte[(sectorMode ? M1Card.M1_SECTOR_BLOCK_NUM : 1) * M1Card.M1_BLOCK_SIZE]
                            : Convert.hexStrToBytes(Convert.trimHex(String.valueOf(activity.dataInput.getText())));
                } catch (NumberFormatException e) {
                    // Reached when the sector or block text is not an integer; this returns before
                    // any card access.
                    activity.log("输入数据格式错误请正确输入！", "");
                    return;
                }
                // The key must decode to exactly M1_SECTOR_PWD_SIZE bytes. A null from bad hex is
                // refused here too.
                if (key == null || key.length != M1Card.M1_SECTOR_PWD_SIZE) {
                    activity.log("密钥需为6字节Hex数据！", "");
                    return;
                }
                // Only a write can get here with null, since a read always allocates its buffer.
                if (data == null) {
                    activity.log("写入数据格式错误请正确输入！", "");
                    return;
                }
                int ret;
                if (action == 0) {
                    ret = m1Card.read(sectorMode, block, key, data, (byte) 0, (byte) 0, false, false);
                    // ret > 0 is the byte count; only then is the data field replaced, with the
                    // first ret bytes as hex.
                    if (ret > 0) {
                        activity.dataInput.setText(Convert.bytesToHexStr(data, ret));
                    }
                } else {
                    ret = m1Card.write(sectorMode, block, key, data, (byte) 0, (byte) 0, false);
                }
                // On success a write also logs the bytes it sent, because data holds the input.
                activity.log((action == 0 ? "读取" : "写入") + M1Card.errStr(ret), ret > 0 ? Convert.bytesToHexStr(data, ret) + "\n" : "");
            } break;
        }
    }
}
