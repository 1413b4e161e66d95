/*
 * Receives tags from Android NFC reader mode and routes them by action. For the CPU and M1 tools
 * the tag is handed to that activity's NFC reader, and its card loop is told to run. Any other
 * action runs a one-off test on the static ZalvilorJniTest reader. The test wraps it first in an
 * M1Card and then in a CpuCard, dumps each and logs the result of free(). For actions 0 and 1 the
 * activity field is cast to the tool type the action names, so the two must match or the cast
 * throws ClassCastException.
 */
package app.reader;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

import com.Zalvilor.jni.rf.CpuCard;
import com.Zalvilor.jni.rf.M1Card;
import com.Zalvilor.jni_demo.CpuToolActivity;
import com.Zalvilor.jni_demo.MfToolActivity;

/**
 * NFC Tag 发现回调.
 * case 0 —— CpuToolActivity: setNewTag + loopCard.activeLoop
 * case 1 —— MfToolActivity : 同上
 * 其余   —— ZalvilorJniTest  : 建 M1Card/CpuCard 并 dump 验证
 */
public final class NfcTagListener implements NfcAdapter.ReaderCallback {

    public final int action;                  // case 0(Cpu) / 1(Mf) / 2(JniTest)
    public final Object activity;

    public NfcTagListener(int action, Object activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        switch (action) {
            case 0: {
                final CpuToolActivity self = (CpuToolActivity) activity;
                // The new tag is stored in the reader before the loop is triggered.
                self.nfcReader.setNewTag(tag);
                self.loopCard.activeLoop();
            } break;
            case 1: {
                final MfToolActivity self = (MfToolActivity) activity;
                self.nfcReader.setNewTag(tag);
                self.loopCard.activeLoop();
            } break;
            default: {
                // This branch ignores activity and uses the static reader on ZalvilorJniTest.
                ZalvilorJniTest.nfcReader.setNewTag(tag);
                // The reader is activated before any card object is built on it.
                ZalvilorJniTest.nfcReader.active();
                Log.d("Zalvilor_Demo", "M1Card 对象系统NFC读卡器测试");
                // Both card objects use the same reader and tag, and the M1 card is dumped and
                // freed before the CpuCard is created.
                M1Card m1Card = new M1Card(ZalvilorJniTest.nfcReader);
                ZalvilorJniTest.dumpM1Card(m1Card);
                Log.d("Zalvilor_Demo", "M1Card free=" + m1Card.free());
                Log.d("Zalvilor_Demo", "CpuCard 对象系统NFC读卡器测试");
                CpuCard cpuCard = new CpuCard(ZalvilorJniTest.nfcReader);
                ZalvilorJniTest.dumpCpuCard(cpuCard);
                Log.d("Zalvilor_Demo", "CpuCard free=" + cpuCard.free());
            } break;
        }
    }
}
