/*
 * Puts an RfReader behind the CPU-card and M1-card reader interfaces, so code written against
 * those interfaces drives the RF reader while each call is logged. Every method passes its
 * arguments straight through and returns the reader's result unchanged. reqCard and rfHalt are the
 * only methods whose log tag depends on mode, and each of the other methods logs under a fixed CPU
 * or M1 tag.
 */
package app.reader;

import android.util.Log;

import com.Zalvilor.jni.rf.ICpuCardReader;
import com.Zalvilor.jni.rf.IM1CardReader;
import com.Zalvilor.jni.rf.RfReader;
import com.Zalvilor.jni.utils.Convert;

// 实现 ICpuCardReader/IM1CardReader, 把调用转发给 RfReader 并打日志;
// mode 决定 reqCard/rfHalt 用 CPU 还是 M1 的日志标签.
public final class ReaderAdapter implements ICpuCardReader, IM1CardReader {

    /**
     * Mode 0 logs the mode-dependent calls under the CPU tag, and any other value uses the M1 tag.
     */
    private static final int MODE_CPU = 0;

    public final int mode;
    public final RfReader reader;

    public ReaderAdapter(RfReader reader, int mode) {
        this.reader = reader;
        this.mode = mode;
    }

    @Override
    public boolean reqCard(boolean idle, byte[] uid, byte[] atqa) {
        // Both branches make the same reader call and differ only in the log tag.
        switch (mode) {
            case MODE_CPU:
                Log.d("Zalvilor_CpuImpl", "reqCard");
                return reader.reqCard(idle, uid, atqa);
            default:
                Log.d("Zalvilor_M1Impl", "reqCard");
                return reader.reqCard(idle, uid, atqa);
        }
    }

    @Override
    public boolean rfHalt() {
        // As in reqCard, mode changes only the tag, not the call.
        switch (mode) {
            case MODE_CPU:
                Log.d("Zalvilor_CpuImpl", "rfHalt");
                return reader.rfHalt();
            default:
                Log.d("Zalvilor_M1Impl", "rfHalt");
                return reader.rfHalt();
        }
    }

    @Override
    public boolean cpuHalt() {
        Log.d("Zalvilor_CpuImpl", "cpuHalt");
        return reader.cpuHalt();
    }

    @Override
    public boolean rfSelect(byte[] uid, byte[] sak) {
        Log.d("Zalvilor_M1Impl", "rfSelect");
        return reader.rfSelect(uid, sak);
    }

    @Override
    public int cpuReset(byte[] uid, byte[] atr) {
        Log.d("Zalvilor_CpuImpl", "cpuReset");
        return reader.cpuReset(uid, atr);
    }

    @Override
    public byte[] cpuSend(byte[] apdu) {
        // cpuSend is the only method that logs data, showing both the APDU and the response as
        // hex.
        Log.d("Zalvilor_CpuImpl", "cpuSend:" + Convert.bytesToHexStr(apdu));
        byte[] resp = reader.cpuSend(apdu);
        Log.d("Zalvilor_CpuImpl", "resp:" + Convert.bytesToHexStr(resp));
        return resp;
    }

    @Override
    public boolean m1Auth(short sector, byte[] key, boolean keyB) {
        Log.d("Zalvilor_M1Impl", "m1Auth");
        // Only the call name is logged here, not the sector, key or key type.
        return reader.m1Auth(sector, key, keyB);
    }

    @Override
    public boolean m1Read(short blockNo, byte[] data) {
        Log.d("Zalvilor_M1Impl", "m1Read");
        return reader.m1Read(blockNo, data);
    }

    @Override
    public boolean m1Write(short blockNo, byte[] data) {
        Log.d("Zalvilor_M1Impl", "m1Write");
        return reader.m1Write(blockNo, data);
    }
}
