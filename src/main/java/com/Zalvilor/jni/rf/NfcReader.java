/*
 * Implements IRfReader over Android's NfcAdapter reader mode, for NFC-A tags only. bind supplies
 * the Activity and NfcAdapter.ReaderCallback, and open enables reader mode. setNewTag stores a tag
 * delivered to that callback, and active turns it into the NfcA, MifareClassic and IsoDep handles
 * used by reqCard, rfSelect, the m1 methods and the cpu methods. Because hasPasvMode is always
 * true, a polling caller waits for a new tag instead of polling. cancel drops the per-tag handles,
 * and close also turns reader mode off.
 */
package com.Zalvilor.jni.rf;

import compat.PermissionHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;

public class NfcReader implements IRfReader {
    private static final String TAG = "RfReader_jni";
    private NfcAdapter nfc;
    /**
     * The currently activated tag. nfcA, mf and cpu are its technology handles; each is null when
     * the tag lacks that technology, or after cancel.
     */
    private Tag tag;
    private NfcA nfcA;
    private IsoDep cpu;
    private MifareClassic mf;
    /**
     * 待激活的新tag
     */
    private Tag newTag;
    /**
     * The last isIdle value given to reqCard. When it is true, rfHalt and cpuHalt also drop their
     * handle.
     */
    private boolean idle;
    private Activity activity;
    private boolean flagStart;
    private NfcAdapter.ReaderCallback callback;

    public NfcReader(NfcAdapter nfc) {
        init(nfc);
    }

    public NfcReader(Context context) {
        // getDefaultAdapter returns null on devices without NFC, and open then returns false.
        init(NfcAdapter.getDefaultAdapter(context));
    }

    private void init(NfcAdapter nfc) {
        this.nfc = nfc;
        tag = null;
        newTag = null;
        mf = null;
        cpu = null;
        idle = false;
        activity = null;
        callback = null;
        flagStart = false;
    }

    public boolean bind(Activity activity, NfcAdapter.ReaderCallback callback) {
        if (activity == null || callback == null) {
            return false;
        }
        // Refused while open, so the activity and callback stay the ones reader mode was enabled
        // with.
        if (hasOpen()) {
            return false;
        }
        this.activity = activity;
        this.callback = callback;
        return true;
    }

    @Override
    public synchronized boolean open() {
        if (activity == null || callback == null) {
            return false;
        }
        if (hasOpen()) {
            return true;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        // A missing NFC permission triggers a request and returns false; the caller must call open
        // again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = { Manifest.permission.NFC };
            if (activity.checkSelfPermission(permissions[0]) !=
                    PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermissions(activity, permissions);
                return false;
            }
        }
        if (nfc == null) {
            return false;
        }
        if (!nfc.isEnabled()) {
            return false;
        }
        try {
            // Only NFC-A tags are delivered. An UnsupportedOperationException leaves flagStart
            // false.
            nfc.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A, null);
            flagStart = true;
        } catch (UnsupportedOperationException e) {
            flagStart = false;
            e.printStackTrace();
        }
        return flagStart;
    }

    /**
     * 这是同步函数
     */
    @Override
    public synchronized void close() {
        // The pending tag is cleared first, so a later active() cannot restore handles for a tag
        // seen before closing.
        setNewTag(null);
        cancel();
        idle = false;
        flagStart = false;
        if (nfc != null && activity != null) {
            try {
                // Reader mode is left alone for a destroyed activity, but flagStart is cleared
                // anyway.
                if (!activity.isDestroyed()) {
                    nfc.disableReaderMode(activity);
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean resume(Activity activity) {
        if (activity == null || !hasOpen()) {
            return false;
        }
        // For the same activity reader mode is already on. Otherwise reader mode is enabled for
        // the new activity, and the previous activity's reader mode is left as is.
        if (this.activity.equals(activity)) {
            return true;
        }
        try {
            nfc.enableReaderMode(activity, callback, NfcAdapter.FLAG_READER_NFC_A, null);
            this.activity = activity;
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean hasOpen() {
        return flagStart;
    }

    @Override
    public boolean hasPasvMode() {
        // Always passive: tags arrive by callback, so LoopReqCard stops polling after a pass until
        // activeLoop runs.
        return true;
    }

    @Override
    public boolean led(boolean isOn) {
        // There is no LED or buzzer; false tells callers the feature is unsupported.
        return false;
    }

    @Override
    public boolean beep(short duration) {
        return false;
    }

    @Override
    public void active() {
        if (newTag == null) {
            return;
        }
        // Handles are rebuilt only for a tag that differs from the current one, so repeated
        // active() calls keep open connections. A null newTag leaves everything as is.
        if (!newTag.equals(tag)) {
            tag = newTag;
            nfcA = NfcA.get(tag);
            mf = MifareClassic.get(tag);
            cpu = IsoDep.get(tag);
        }
    }

    public void setNewTag(Tag newTag) {
        /* 由onTagDiscovered保存 */
        this.newTag = newTag;
    }

    @Override
    public void cancel() {
        tag = null;
        nfcA = null;
        mf = null;
        cpu = null;
    }

    /**
     * 在回调函数后执行
     * @return 有tag返回true
     */
    @Override
    public boolean reqCard(boolean isIdle, byte[] uid, byte[] atqa) {
        if (tag == null) {
            return false;
        }
        // No radio request is made; the UID comes from the activated tag. Copies are cut to the
        // buffer size, so a 7-byte UID put into LoopReqCard's 4-byte buffer keeps bytes 0 to 3.
        byte[] uidBuf = tag.getId();
        if (uid != null && uidBuf != null) {
            System.arraycopy(uidBuf, 0, uid, 0,
                    Math.min(uidBuf.length, uid.length));
        }
        if (atqa != null && nfcA != null) {
            byte[] atqaBuf = nfcA.getAtqa();
            if (atqaBuf != null) {
                System.arraycopy(atqaBuf, 0, atqa, 0,
                        Math.min(atqaBuf.length, atqa.length));
            }
        }


        idle = isIdle;
        return true;
    }

    @Override
    public boolean rfHalt() {
        if (mf == null) {
            return false;
        }
        try {
            if (mf.isConnected()) {
                mf.close();
            }
            // With idle set, the handle is also dropped. It stays null until cancel, or a
            // different tag, lets active rebuild it.
            if (idle) {
                mf = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 输出sak并连接标签：有mifare时保持连接，否则仅试连nfcA
     */
    @Override
    public boolean rfSelect(byte[] uid, byte[] atsOrSak) {
        if (nfcA == null) {
            return false;
        }
        if (atsOrSak != null) {
            // getSak returns a short and only its low byte is kept. The buffer needs at least 1
            // byte.
            atsOrSak[0] = (byte)(nfcA.getSak());
        }
        try {
            if (mf != null) {
                // Sets a 200 ms transceive timeout and reuses an existing connection.
                mf.setTimeout(200);
                if (!mf.isConnected()) {
                    mf.connect();
                }
            } else {
                // Without MifareClassic the tag is only checked for reachability by a connect
                // followed by a close. An IOException means the tag is gone.
                if (nfcA.isConnected()) {
                    nfcA.close();
                }
                nfcA.connect();
                nfcA.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * @param block m1扇区地址
     * @param key 密钥
     * @param isKeyB false KeyA
     * @return 认证成功返回true，失败则断开连接
     */
    @Override
    public boolean m1Auth(short block, byte[] key, boolean isKeyB) {
        if (mf == null) {
            return false;
        }
        if (!mf.isConnected()) {
            return false;
        }
        boolean isAuth = false;
        try {
            if (isKeyB) {
                // MifareClassic authenticates by sector index, so block is passed on as a sector
                // number.
                isAuth = mf.authenticateSectorWithKeyB(block, key);
            } else {
                isAuth = mf.authenticateSectorWithKeyA(block, key);
            }
            // A failed check closes the connection, so later m1 calls return false until rfSelect
            // connects again. An IOException returns false but keeps the connection.
            if (!isAuth) {
                mf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isAuth;
    }

    @Override
    public boolean m1Read(short block, byte[] buf) {
        if (mf == null) {
            return false;
        }
        if (!mf.isConnected()) {
            return false;
        }
        try {
            // buf must hold at least 16 bytes. Any other block length counts as failure.
            byte[] blockBuf = mf.readBlock(block);
            if (blockBuf.length != M1Card.M1_BLOCK_SIZE) {
                return false;
            }
            System.arraycopy(blockBuf, 0, buf, 0, blockBuf.length);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean m1Write(short block, byte[] buf) {
        if (mf == null) {
            return false;
        }
        if (!mf.isConnected()) {
            return false;
        }
        try {
            byte[] blockBuf;
            /* 写入后回读确认 */
            mf.writeBlock(block, buf);
            int times = 2;
            // Up to two read-backs, 200 ms apart. It returns true as soon as one read returns 16
            // bytes, whatever those bytes are; two failed reads return false.
            for (int i = 0; i < times; i++) {
                blockBuf = mf.readBlock(block);
                if (blockBuf != null && blockBuf.length == M1Card.M1_BLOCK_SIZE) {
                    return true;
                }
                if (i < times - 1) {
                    Thread.sleep(200);
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    public boolean cpuHalt() {
        if (cpu == null) {
            return false;
        }
        try {
            if (cpu.isConnected()) {
                cpu.close();
            }
            // Same rule as rfHalt: with idle set, the IsoDep handle stays null until cancel or a
            // different tag lets active rebuild it.
            if (idle) {
                cpu = null;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int cpuReset(byte[] uid, byte[] atr) {
        if (tag == null) {
            // -1 means no tag, no IsoDep handle or a failed connect. The uid is still copied when
            // only IsoDep is missing.
            return -1;
        }
        byte[] uidBuf = tag.getId();
        if (uid != null && uidBuf != null) {
            System.arraycopy(uidBuf, 0, uid, 0,
                    Math.min(uidBuf.length, uid.length));
        }

        if (cpu == null) {
            return -1;
        }
        try {
            // Android allows only one technology of a tag to be connected at a time, so
            // MifareClassic is closed before IsoDep connects.
            if (mf != null && mf.isConnected()) {
                mf.close();
            }

            cpu.setTimeout(200);
            if (!cpu.isConnected()) {
                cpu.connect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        int len = 0;
        byte[] histBuf = cpu.getHistoricalBytes();
        // Returns 0 when atr is null or the tag has no historical bytes.
        if (atr != null && histBuf != null && histBuf.length > 0) {
            Arrays.fill(atr, (byte)0);
            len = Math.min(histBuf.length, atr.length);
            // Fewer than 16 historical bytes go in at offset 5 and add 5 to the count. For
            // example, 10 bytes land in atr[5..14], len becomes 15, and that value also goes into
            // atr[0], since the fill left it 0. Longer runs start at offset 0 and keep their own
            // first byte unless it is 0.
            if (histBuf.length < 0x10) {
                System.arraycopy(histBuf, 0,
                        atr, 5, len);
                len += 5;
            } else {
                System.arraycopy(histBuf, 0,
                        atr, 0, len);
            }
            if (atr[0] == 0) {
                atr[0] = (byte) len;
            }
        }
        return len;
    }

    @Override
    public byte[] cpuSend(byte[] apdu) {
        if (cpu == null) {
            return null;
        }
        try {
            // Needs the connection made by cpuReset. If the card is not connected, or on an
            // IOException, the result is null.
            if (cpu.isConnected()) {
                return cpu.transceive(apdu);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

}
