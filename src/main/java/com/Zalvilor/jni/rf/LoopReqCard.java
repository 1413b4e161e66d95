/*
 * Polls a single IRfReader on a background thread and reports each newly seen card to a
 * ReaderCallback. start(flagPause, list, callback) opens the first reader that accepts, creates
 * shared M1Card and CpuCard objects over it and launches cardLoop. pause, start() and activeLoop
 * steer the loop through volatile flags, and stop ends it and releases everything. One
 * ReentrantLock guards the reader: the loop touches the card only while holding it, and callbacks
 * run with it held. getM1Card, getCpuCard and the flag setters use hasCallback to tell whether the
 * calling thread already owns the lock.
 */
package com.Zalvilor.jni.rf;

import com.Zalvilor.jni.utils.Convert;

import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 1.适用单个reader
 * 2.支持一个线程正在循环读卡；
 * 3.主线程管理循环动作。
 */
public class LoopReqCard {
    private static final String TAG = "RfReader_jni";
    private final long millis;
    private final ReentrantLock lock;
    private IRfReader reader;
    private M1Card mf;
    private CpuCard cpu;
    private boolean idle;
    private Thread loopThread;
    private volatile boolean flagPause;
    /**
     * Set from reader.hasPasvMode() after a handled pass. While it is true the loop skips polling
     * until activeLoop clears it.
     */
    private volatile boolean flagPasv;
    /**
     * Last reported UID, as a little-endian uint32 of the 4 uid bytes. 0 means none, so any card
     * counts as new.
     */
    private long oldUID;
    private volatile boolean flagStopLoop;
    private ReaderCallback callback;

    /**
     * @param millis 卡检查间隔
     */
    public LoopReqCard(long millis) {
        lock = new ReentrantLock();
        reader = null;
        this.millis = millis;
        mf = null;
        cpu = null;
        flagStopLoop = true;
        loopThread = null;
        flagPause = flagPasv = false;
        oldUID = 0;
        setIdle(false);

        callback = null;
    }

    /**
     * 设置寻卡时的idle参数，默认false
     */
    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * 初始化并启动循环线程
     * @param flagPause 是否暂停自动寻卡
     * @param readerList 候选读卡器，使用第一个成功打开的
     * @param callback 响应回调
     * @return true 表示初始化成功
     */
    public boolean start(boolean flagPause, List<IRfReader> readerList, ReaderCallback callback) {
        lock.lock();
        try {
            // A second call while the thread is alive returns true and keeps the old reader and
            // callback.
            if (hasStart()) {
                return true;
            }
            this.callback = callback;
            this.flagPause = flagPause;
            reader = null;
            // Readers are tried in list order. If none opens, reader stays null and
            // startLoopThread returns false without starting a thread.
            for (IRfReader iRfReader: readerList) {
                if (iRfReader.open()) {
                    reader = iRfReader;
                    break;
                }
            }
            return startLoopThread();
        } finally {
            lock.unlock();
        }
    }

    /**
     * <pre>
     * 同步访问安全操作
     * 了解：线程间同步
     * </pre>
     * @param callback 包含安全操作
     * @return callback是否成功执行
     */
    public boolean activeReader(SyncCallback callback) {
        lock.lock();
        try {
            if (!hasStart()) {
                return false;
            }

            // Runs on the caller's thread with the lock held, so the loop cannot touch the reader
            // meanwhile. Inside it, getM1Card and getCpuCard return their objects.
            callback.onReader();
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * 恢复自动寻卡
     * @return 线程是否在运行
     */
    public boolean start() {
        // Inside a callback this thread already owns the lock, so the flag is set directly.
        // Otherwise taking the lock waits for any pass or callback in progress to finish first.
        if (hasCallback()) {
            flagPause = false;
        } else {
            lock.lock();
            flagPause = false;
            lock.unlock();
        }
        return hasStart();
    }

    /**
     * 暂停自动选卡
     */
    public void pause() {
        // Same lock rule as start(): set directly inside a callback, otherwise after any running
        // pass ends.
        if (hasCallback()) {
            flagPause = true;
        } else {
            lock.lock();
            flagPause = true;
            lock.unlock();
        }
    }
    /**
     * 清除上次卡号与被动状态，恢复选卡
     */
    public void activeLoop() {
        if (hasCallback()) {
            // Clearing oldUID lets the card already on the reader be reported again. Clearing
            // flagPasv lets a passive-mode reader be polled again.
            oldUID = 0;
            flagPasv = false;
        } else {
            lock.lock();
            oldUID = 0;
            flagPasv = false;
            lock.unlock();
        }
    }

    /**
     * 停止循环线程并释放资源
     */
    public void stop() {
        // Holding the lock makes the loop's tryLock fail, so it only sleeps and rechecks
        // flagStopLoop. This waits in steps of millis until the thread ends, then frees both card
        // objects and closes the reader. Called on the loop thread itself (inside a callback), it
        // does not wait: the loop ends once the callback returns.
        lock.lock();
        try {
            while (hasStart()) {
                flagStopLoop = true;
                if (Thread.currentThread() == loopThread) {
                    break;
                }
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mf != null) {
                mf.free();
            }
            mf = null;
            if (cpu != null) {
                cpu.free();
            }
            cpu = null;
            if (reader != null) {
                reader.close();
            }
            reader = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 循环线程入口
     */
    public static void runCardLoop(LoopReqCard self) {
        self.cardLoop();
    }

    /**
     * 线程执行循环体
     */
    private void cardLoop() {
        // Only 4 uid bytes are kept; longer UIDs are cut to their first 4 bytes. The reader is
        // kept here, as stop() inside a callback clears the field before this loop ends.
        final IRfReader reader = this.reader;
        byte[] uid = new byte[4];
        byte[] atqa = new byte[2];
        byte[] sak = new byte[1];
        long newUID = 0L;
        while (!flagStopLoop) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 暂停、被动模式或锁被占用时跳过
            if (flagPause || flagPasv) {
                continue;
            }
            // tryLock rather than lock, so that while stop, activeReader or a setter holds the
            // lock this pass is skipped instead of blocking.
            if (!lock.tryLock()) {
                continue;
            }
            try {
                reader.active();
                boolean isTagSeen = reader.reqCard(idle, uid, atqa);
                reader.led(isTagSeen);
                if (isTagSeen) {
                    isTagSeen = reader.rfSelect(uid, sak);
                }
                if (isTagSeen) {
                    if (!reader.hasPasvMode()) {
                        // Example: uid bytes 01 02 03 04 give 0x04030201. For a passive-mode
                        // reader newUID is not refreshed here.
                        newUID = Convert.bytesToUint32(uid, ByteOrder.LITTLE_ENDIAN);
                        if (oldUID == newUID) {
                            // 避免重复触发
                            continue;
                        }
                    }
                    // A false return leaves oldUID unchanged, so the same card is offered again on
                    // the next pass.
                    if (!callback.onDiscovered(uid, atqa, sak)) {
                        continue;
                    }
                    oldUID = newUID;
                } else {
                    // No card: forgetting the UID means the next card is reported, even the same
                    // one put back. cancel drops the reader's tag state.
                    oldUID = 0L;
                    reader.cancel();
                    newUID = 0;
                }
                // Reached after a handled card and after an empty pass alike. A passive reader
                // such as NfcReader therefore stops polling after one locked pass until activeLoop
                // runs.
                flagPasv = reader.hasPasvMode();
            } finally {
                lock.unlock();
            }
        }
        reader.led(false);
    }

    /**
     * 创建线程，并启动
     * @return 无读卡器返回false
     */
    private boolean startLoopThread() {
        if (reader == null) {
            return false;
        }
        // flagStopLoop must be cleared before the thread starts, or cardLoop would exit at once.
        // activeLoop runs here with the lock held by start, so it sets its fields directly.
        flagStopLoop = false;
        activeLoop();
        loopThread = new Thread(() -> runCardLoop(this));
        // Card objects are built before the thread runs and are reused if they already exist.
        // Their constructors throw AssertionError when native init fails, which leaves the thread
        // unstarted.
        if (mf == null) {
            mf = new M1Card(reader);
        }
        if (cpu == null) {
            cpu = new CpuCard(reader);
        }
        // 开启监控线程循环
        loopThread.start();
        return true;
    }

    /**
     * @return 线程运行且未暂停时返回true
     */
    public boolean hasLoop() {
        boolean hasLoop = false;
        if (this.hasStart()) {
            hasLoop = (!flagPause);
        }
        return hasLoop;
    }

    /**
     * 正在启动，或者已经启动并执行；
     * @return true表示正在工作。
     */
    public boolean hasStart() {
        // This only checks whether the thread is alive. It is false before the first start and
        // once cardLoop has returned, even if stop has not yet freed resources.
        boolean hasStart = false;
        if (loopThread != null) {
            hasStart = loopThread.isAlive();
        }
        return hasStart;
    }
    
    /**
     * @param callback rfReader回调
     * @return 线程未启动返回false
     */
    public boolean setCallback(ReaderCallback callback) {
        if (!hasStart()) {
            return false;
        }
        if (hasCallback()) {
            this.callback = callback;
        } else {
            lock.lock();
            this.callback = callback;
            lock.unlock();
        }
        return true;
    }

    /**
     * 当前线程是否持有锁（如处于回调中）
     */
    public boolean hasCallback() {
        // True inside onDiscovered and SyncCallback.onReader, since both run on a thread that
        // holds the lock.
        return lock.isHeldByCurrentThread();
    }

    public IRfReader getRfReader() {
        return reader;
    }

    public M1Card getM1Card() {
        // Only a thread holding the lock gets the object; any other thread receives null, so it
        // cannot drive the card while the loop might.
        if (hasCallback()) {
            return mf;
        }
        return null;
    }

    public CpuCard getCpuCard() {
        if (hasCallback()) {
            return cpu;
        }
        return null;
    }

    /**
     * 发现卡时的回调，在持有锁的循环线程中执行
     */
    public interface ReaderCallback {
        /**
         * @param uid uid
         * @param atqa atqa
         * @param sak sak
         * @return 已处理返回true，否则继续寻卡
         */
        boolean onDiscovered(byte[] uid, byte[] atqa, byte[] sak);
    }

    public interface SyncCallback {
        void onReader();
    }
}
