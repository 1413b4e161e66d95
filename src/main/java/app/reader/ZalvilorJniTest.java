/*
 * Runs a one-pass test of the native reader library on its own thread, writing each call's result
 * to the log under the tag Zalvilor_Demo. run() goes through the serial port, then USB bulk,
 * interrupt and control transfers, then HID reports, and finally an RfReader session; one UsbUtils
 * and one 1024-byte buffer are shared across these blocks. The RfReader then backs the NFC toggle
 * and the card tests, where dumpCpuCard and dumpM1Card each run twice, once on the reader directly
 * and once through a ReaderAdapter. The static nfcReader outlives instances, so its open state
 * carries over from one run to the next.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni.comm.HidComm;
import com.Zalvilor.jni.comm.SerialPort;
import com.Zalvilor.jni.comm.UsbComm;
import com.Zalvilor.jni.rf.CosErr;
import com.Zalvilor.jni.rf.CpuCard;
import com.Zalvilor.jni.rf.M1Card;
import com.Zalvilor.jni.rf.NfcReader;
import com.Zalvilor.jni.rf.RfReader;
import com.Zalvilor.jni.utils.Convert;
import com.Zalvilor.jni.utils.UsbUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Jni接口测试程序 */
public final class ZalvilorJniTest extends Thread {
    /** Nfc被动读卡器 */
    public static NfcReader nfcReader = null;
    /** 上下文 */
    public final Context context;
    /** 激活对话框 */
    public final Activity activity;

    /**
     * 构造时设置应用程序上下文
     * @param activity 应用程序当前界面激活对话框
     */
    public ZalvilorJniTest(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        // nfcReader is static and is created only while still null, so every later instance reuses
        // the reader built from the first instance's application context.
        if (null == nfcReader) {
            nfcReader = new NfcReader(this.context);
        }
    }

    /**
     * 处理CPU卡数据测试
     * @param cpuCard CPU卡处理对象
     */
    public static void dumpCpuCard(CpuCard cpuCard) {
        // reset fills the two-byte cardType, which is logged both as hex and through
        // RfReader.typeStr. The result of reset is only logged, so the following calls still run
        // when it fails.
        byte[] cardType = new byte[2];
        final boolean resetRet = cpuCard.reset(false, cardType);
        Log.d("Zalvilor_Demo", "CpuCard reset "+resetRet);
        final String cardTypeHexStr = Convert.bytesToHexStr(cardType);
        final String cardTypeStr = RfReader.typeStr(cardType);
        Log.d("Zalvilor_Demo", "CpuCard type= " + cardTypeHexStr + " typeStr=" + cardTypeStr);
        Log.d("Zalvilor_Demo", "CpuCard cardNo=" + cpuCard.cardNo() + " cosCode=" + cpuCard.cosCode() + " cosVer=" + cpuCard.cosVer() + " atsBuf=" + Convert.bytesToHexStr(cpuCard.atsBuf()));
        Log.d("Zalvilor_Demo", "CpuCard atsStr=" + cpuCard.atsStr());

        // A fixed command is sent as raw bytes; CosErr.cosDataSW extracts the status word from the
        // response, and getStr turns it into readable text.
        final byte[] cmdBuf = Convert.hexStrToBytes("00A404000E315041592E5359532E4444463031");
        final byte[] res = cpuCard.send(cmdBuf);
        Log.d("Zalvilor_Demo", "CpuCard send resp"+ Convert.bytesToHexStr(res));
        final int sw = CosErr.cosDataSW(res);
        Log.d("Zalvilor_Demo", "CosErr SW="+ CosErr.getStr(sw));

        final boolean haltRet = cpuCard.halt();
        Log.d("Zalvilor_Demo", "CpuCard halt="+ haltRet);
    }

    /**
     * 处理M1卡数据测试
     * @param m1Card M1卡处理对象引用
     */
    public static void dumpM1Card(M1Card m1Card) {
        // Same pattern as the CPU card, except that reset also fills a one-byte SAK, which is
        // logged alongside the type and card number.
        byte[] cardType = new byte[2];
        byte[] cardSak = new byte[1];
        final boolean resetRet = m1Card.reset(false, cardType, cardSak);
        Log.d("Zalvilor_Demo", "M1Card reset "+resetRet);
        Log.d("Zalvilor_Demo", "M1Card cardNo="+m1Card.cardNo()+" type="+Convert.bytesToHexStr(cardType)+" sak="+Convert.bytesToHexStr(cardSak)+" typeStr="+RfReader.typeStr(cardType));

        // readBuf holds one whole sector read in a single call, 4 blocks of 16 bytes, while
        // readBlock receives one block at a time for logging.
        byte[] readBuf = new byte[64];
        byte[] readBlock = new byte[16];
        m1Card.protect(true, true);
        // Sectors 0 to 15 are each read and written with M1_KEY_DEFAULT; the byte counter stops at
        // 16, well inside the byte range.
        for (byte sector=0; sector < 16; sector++) {
            // Clearing the buffer keeps bytes from the previous sector out of this sector's log
            // and write.
            Arrays.fill(readBuf, (byte) 0);

            int len = m1Card.read(true, sector, M1Card.M1_KEY_DEFAULT, readBuf, (byte) 0, (byte)0, false, true);
            Log.d("Zalvilor_Demo", "M1Card 扇区"+sector+" 读取"+M1Card.errStr(len));
            // A positive len counts as a successful read. Block n is copied from offset n*16, so
            // block 2 covers bytes 32 to 47.
            if (len > 0) {
                for (byte block = 0; block < 4; block++) {
                    System.arraycopy(readBuf, block * 16, readBlock, 0, 16);
                    Log.d("Zalvilor_Demo", "M1Card 扇区" + sector + " 块" + block + "=" + Convert.bytesToHexStr(readBlock));
                }
            }

            // 写卡
            readBuf[16]= '1';
            len = m1Card.write(true, sector, M1Card.M1_KEY_DEFAULT, readBuf, (byte) 0, (byte)4, false);
            Log.d("Zalvilor_Demo", "M1Card 扇区"+sector+" 写入"+M1Card.errStr(len));
        }
        final boolean haltRet = m1Card.halt();
        Log.d("Zalvilor_Demo", "M1Card halt="+haltRet);
    }

    @Override
    public void run() {
        // The same UsbUtils serves the UsbComm and HidComm device lookups, the hasReader checks
        // and the RfReader; it is created with a null second argument.
        UsbUtils usbUtils = new UsbUtils(this.context, null);
        Log.d("Zalvilor_Demo", "Zalvilor_jni 接口测试开始");
        Log.d("Zalvilor_Demo", "Zalvilor version " + Zalvilor.version());
        Log.d("Zalvilor_Demo", "Zalvilor build " + Zalvilor.build());
        // 各通讯对象测试共用的数据缓冲
        final byte[] tstBuf = new byte[1024];

        {
            Log.d("Zalvilor_Demo", "SerialPort 对象测试");
            // enumPorts yields JSON array text or null. Each entry must carry addr, desc and devId
            // strings; a missing key throws JSONException, which ends the listing and is printed.
            final String enumRet = SerialPort.enumPorts();
            Log.d("Zalvilor_Demo", "SerialPort enumPorts="+enumRet);
            if (null != enumRet) {
                try {
                    final JSONArray array = new JSONArray(enumRet);
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject obj = array.getJSONObject(i);
                        Log.d("Zalvilor_Demo", "idx=" + i + ",addr=" + obj.getString("addr") + ",desc=" + obj.getString("desc")
                                + ",devId=" + obj.getString("devId"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The address, 115200 baud and timeout are set through setters before open. Each
            // result is logged rather than checked, so the later calls run even if open fails.
            final SerialPort serialPort = new SerialPort(0, 200);
            Log.d("Zalvilor_Demo", "SerialPort setAddr "+serialPort.setAddr("/dev/ttyS3"));
            Log.d("Zalvilor_Demo", "SerialPort getAddr "+serialPort.getAddr());
            Log.d("Zalvilor_Demo", "SerialPort setBaudrate "+serialPort.setBaudrate(115200));
            Log.d("Zalvilor_Demo", "SerialPort getBaudrate "+serialPort.getBaudrate());
            Log.d("Zalvilor_Demo", "SerialPort setTimeout "+serialPort.setTimeout(200, (byte)1));
            Log.d("Zalvilor_Demo", "SerialPort open "+serialPort.open());
            Log.d("Zalvilor_Demo", "SerialPort isOpen "+serialPort.isOpen());
            Log.d("Zalvilor_Demo", "SerialPort purgeRead "+serialPort.purgeRead());
            Log.d("Zalvilor_Demo", "SerialPort purgeWrite "+serialPort.purgeWrite());
            Log.d("Zalvilor_Demo", "SerialPort purge "+serialPort.purge());
            Log.d("Zalvilor_Demo", "SerialPort available "+serialPort.available());
            int len = serialPort.read(tstBuf);
            Log.d("Zalvilor_Demo", "SerialPort read "+len+" data "+Convert.bytesToHexStr(tstBuf, len));
            // write sends all 1024 bytes of tstBuf, whatever the read above left in it.
            len = serialPort.write(tstBuf, tstBuf.length);
            Log.d("Zalvilor_Demo", "SerialPort write "+len);
            // close precedes free, the same order used for UsbComm and HidComm below.
            serialPort.close();
            Log.d("Zalvilor_Demo", "SerialPort free "+serialPort.free());
        }

        {
            Log.d("Zalvilor_Demo", "UsbComm 对象测试");
            final UsbComm usbComm = new UsbComm(this.context);
            // open takes whatever usbUtils.find returns for the two ids, plus a 0. The setCH340,
            // setUSBSerialControllerD, setFT232Uart and setCH9329Cfg calls that follow each use
            // 2400 baud and are all tried in turn.
            Log.d("Zalvilor_Demo", "UsbComm open "+usbComm.open(usbUtils.find(0x1A86, 0x7523), 0));
            Log.d("Zalvilor_Demo", "UsbComm isOpen "+usbComm.isOpen());
            Log.d("Zalvilor_Demo", "UsbComm setCH340 "+usbComm.setCH340(2400, (byte) 10));
            Log.d("Zalvilor_Demo", "UsbComm setUSBSerialControllerD "+usbComm.setUSBSerialControllerD(2400, (byte) 10));
            Log.d("Zalvilor_Demo", "UsbComm setFT232Uart "+usbComm.setFT232Uart(2400, (byte) 10, (byte)2));
            Log.d("Zalvilor_Demo", "UsbComm setCH9329Cfg "+usbComm.setCH9329Cfg(0x1A86, 0xE129, (short) 3, (short) 2, 2400, (short) 0, (byte) 10));
            Log.d("Zalvilor_Demo", "UsbComm setConfig "+usbComm.setConfig(0));
            Log.d("Zalvilor_Demo", "UsbComm getConfig "+usbComm.getConfig());
            Log.d("Zalvilor_Demo", "UsbComm releaseInterface "+usbComm.releaseInterface(0));
            Log.d("Zalvilor_Demo", "UsbComm claimInterface "+usbComm.claimInterface(0));
            Log.d("Zalvilor_Demo", "UsbComm setInterfaceAlternate "+usbComm.setInterfaceAlternate(0, 0));
            // The receive uses address 0x82, the IN direction of endpoint 2 in the USB address
            // format, for up to 1024 bytes within 5000 ms. Only a positive length is echoed out
            // through address 2 with a 200 ms limit; for example, 8 bytes read means exactly those
            // 8 bytes are sent back.
            int len = usbComm.bulkTransfer((byte) 0x82, tstBuf, tstBuf.length, 5 * 1000);
            Log.d("Zalvilor_Demo", "UsbComm bulkTransfer recv "+len+" data "+Convert.bytesToHexStr(tstBuf, len));
            if (len > 0) {
                len = usbComm.bulkTransfer((byte) 2, tstBuf, len, 200);
                Log.d("Zalvilor_Demo", "UsbComm bulkTransfer send "+len);
            }
            // The interrupt transfer repeats the same receive-then-echo pattern, overwriting
            // tstBuf.
            len = usbComm.interruptTransfer((byte) 0x82, tstBuf, tstBuf.length, 5 * 1000);
            Log.d("Zalvilor_Demo", "UsbComm interruptTransfer recv "+len+" data "+Convert.bytesToHexStr(tstBuf, len));
            if (len > 0) {
                len = usbComm.interruptTransfer((byte) 2, tstBuf, len, 200);
                Log.d("Zalvilor_Demo", "UsbComm interruptTransfer send "+len);
            }
            len = usbComm.controlTransfer((byte) 0, (byte) 0, (byte) 0, (short) 0, null, 200);
            Log.d("Zalvilor_Demo", "UsbComm controlTransfer "+len);
            Log.d("Zalvilor_Demo", "UsbComm clearHalt "+usbComm.clearHalt((byte) 2));
            Log.d("Zalvilor_Demo", "UsbComm resetDevice "+usbComm.resetDevice());
            usbComm.close();
            Log.d("Zalvilor_Demo", "UsbComm free "+usbComm.free());
        }

        {
            Log.d("Zalvilor_Demo", "HidComm 对象测试");
            final HidComm hidComm = new HidComm(this.context);
            Log.d("Zalvilor_Demo", "HidComm open "+hidComm.open(usbUtils.find(0x1A86, 0xE010), 0));
            Log.d("Zalvilor_Demo", "HidComm isOpen "+hidComm.isOpen());
            Log.d("Zalvilor_Demo", "HidComm setCH9326 "+hidComm.setCH9326(2400));
            // read waits up to 2000 ms, and a positive count is echoed back with write.
            int len = hidComm.read(tstBuf,2 * 1000);
            Log.d("Zalvilor_Demo", "HidComm read "+len+" data "+Convert.bytesToHexStr(tstBuf, len));
            if (len > 0) {
                len = hidComm.write(tstBuf,len);
                Log.d("Zalvilor_Demo", "HidComm write "+len);
            }
            // len carries over from the read or write above, so the feature report sends that many
            // bytes of tstBuf. The two get calls then refill the same buffer, each with a 2000 ms
            // limit.
            len = hidComm.sendFeatureReport(tstBuf,len);
            Log.d("Zalvilor_Demo", "HidComm sendFeatureReport "+len);
            len = hidComm.getFeatureReport(tstBuf,2 * 1000);
            Log.d("Zalvilor_Demo", "HidComm getFeatureReport "+len+" data "+Convert.bytesToHexStr(tstBuf, len));
            len = hidComm.getInputReport(tstBuf,2 * 1000);
            Log.d("Zalvilor_Demo", "HidComm getInputReport "+len+" data "+Convert.bytesToHexStr(tstBuf, len));
            hidComm.close();
            Log.d("Zalvilor_Demo", "HidComm free "+hidComm.free());
        }

        {
            Log.d("Zalvilor_Demo", "RfReader 对象测试");
            // hasReader is checked for four specific device types before the reader is built with
            // DevType_AUTO and ISO 14443 type A.
            Log.d("Zalvilor_Demo", "UsbUtils hasReader DevType_HC_HID "+usbUtils.hasReader(RfReader.DevType_HC_HID));
            Log.d("Zalvilor_Demo", "UsbUtils hasReader DevType_YZ_CH9326 "+usbUtils.hasReader(RfReader.DevType_YZ_CH9326));
            Log.d("Zalvilor_Demo", "UsbUtils hasReader DevType_MU_HID "+usbUtils.hasReader(RfReader.DevType_MU_HID));
            Log.d("Zalvilor_Demo", "UsbUtils hasReader DevType_CU_CH340 "+usbUtils.hasReader(RfReader.DevType_CU_CH340));
            final RfReader reader = new RfReader(usbUtils, RfReader.DevType_AUTO, RfReader.RfType_ISO14443A);
            // serialCfg registers a serial path for each of the two serial device types before
            // open is called.
            Log.d("Zalvilor_Demo", "RfReader DevType_YZ_SERIAL serialCfg "+reader.serialCfg(RfReader.DevType_YZ_SERIAL,"/dev/ttyS3"));
            Log.d("Zalvilor_Demo", "RfReader DevType_CU_SERIAL serialCfg "+reader.serialCfg(RfReader.DevType_CU_SERIAL,"/dev/ttyUSB10"));
            Log.d("Zalvilor_Demo", "RfReader getDevType "+reader.getDevType());
            Log.d("Zalvilor_Demo", "RfReader setRfType "+reader.setDevType(RfReader.DevType_AUTO));
            Log.d("Zalvilor_Demo", "RfReader getRfType "+reader.getRfType());
            Log.d("Zalvilor_Demo", "RfReader open "+reader.open());
            Log.d("Zalvilor_Demo", "RfReader setRfType "+reader.setRfType(RfReader.RfType_ISO14443A));
            reader.close();
            Log.d("Zalvilor_Demo", "RfReader ping "+reader.ping(true));
            Log.d("Zalvilor_Demo", "RfReader getVer "+reader.getVer());
            Log.d("Zalvilor_Demo", "RfReader led "+reader.led((byte)1, (byte) 1));
            Log.d("Zalvilor_Demo", "RfReader beep "+reader.beep((short)15));
            Log.d("Zalvilor_Demo", "RfReader rfReset "+reader.rfReset());
            // reqCard fills a 4-byte UID and a 2-byte type. rfSelect then takes that UID and fills
            // the one-byte SAK, and rfHalt closes the exchange.
            byte[] uidBuf = new byte[4];
            byte[] typeBuf = new byte[2];
            boolean ret = reader.reqCard(false, uidBuf, typeBuf);
            Log.d("Zalvilor_Demo", "RfReader reqCard "+ret);
            Log.d("Zalvilor_Demo", "RfReader cardNo="+Convert.getCardNoStr(uidBuf)+" type="+Convert.bytesToHexStr(typeBuf)+" typeStr="+RfReader.typeStr(typeBuf));
            byte[] cardSak = new byte[1];
            ret = reader.rfSelect(uidBuf, cardSak);
            Log.d("Zalvilor_Demo", "RfReader rfSelect "+ret);
            Log.d("Zalvilor_Demo", "RfReader sak="+Convert.bytesToHexStr(cardSak));
            Log.d("Zalvilor_Demo", "RfReader rfHalt "+reader.rfHalt());

            {
                String showNfcStr;

                // Each run toggles NFC. When the reader is closed, an NfcTagListener is bound to
                // the activity and the reader is opened, with bind failure and open failure
                // reported separately; when it is already open, it is closed. Because nfcReader is
                // static, one run opens it and the next closes it.
                if (!nfcReader.hasOpen()) {
                    NfcTagListener nfcTagListener = new NfcTagListener(2, this);
                    if (!nfcReader.bind(this.activity, nfcTagListener)) {
                        showNfcStr = "绑定NFC被动回调异常失败！";
                    } else {
                        if (nfcReader.open()) {
                            showNfcStr = "开启NFC被动读卡测试完成";
                        } else {
                            showNfcStr = "NFC读卡器不可用,请检查系统NFC开关与授权后再试！";
                        }
                    }
                } else {
                    nfcReader.close();
                    showNfcStr = "停止NFC被动读卡测试完成";
                }
                Log.d("Zalvilor_Demo", showNfcStr);
            }

            {
                Log.d("Zalvilor_Demo", "CpuCard 对象内置读卡器测试");
                // The same CPU card test runs first on the reader itself and then through a
                // ReaderAdapter wrapping it, and each CpuCard is freed right after its test.
                final CpuCard cpuCard = new CpuCard(reader);
                dumpCpuCard(cpuCard);
                Log.d("Zalvilor_Demo", "CpuCard free="+cpuCard.free());
            }
            {
                Log.d("Zalvilor_Demo", "CpuCard 对象自定义读卡器测试");
                final CpuCard cpuCard = new CpuCard(new ReaderAdapter(reader, 0));
                dumpCpuCard(cpuCard);
                Log.d("Zalvilor_Demo", "CpuCard free="+cpuCard.free());
            }

            {
                Log.d("Zalvilor_Demo", "M1Card 对象静态方法测试");
                // The static helpers run before any card I/O. makeCtl builds bytes from the two
                // default keys and M1_POWER_DEFAULT, which are logged as hex; parsePowerStr
                // renders M1_POWER_DEFAULT_PRO as text, and dumpPowerStr is given a text pattern
                // together with that value.
                Log.d("Zalvilor_Demo", "M1Card makeCtl="+ Convert.bytesToHexStr(M1Card.makeCtl(M1Card.M1_KEY_DEFAULT, M1Card.M1_KEY_DEFAULT, M1Card.M1_POWER_DEFAULT)));
                Log.d("Zalvilor_Demo", "M1Card parsePowerStr="+ M1Card.parsePowerStr(M1Card.M1_POWER_DEFAULT_PRO));
                Log.d("Zalvilor_Demo", "M1Card dumpPowerStr="+M1Card.dumpPowerStr("000|000|000|001",M1Card.M1_POWER_DEFAULT_PRO));
                Log.d("Zalvilor_Demo", "M1Card power="+ Convert.bytesToHexStr(M1Card.M1_POWER_DEFAULT_PRO));
                Log.d("Zalvilor_Demo", "M1Card 对象内置读卡器测试");
                final M1Card m1Card = new M1Card(reader);
                dumpM1Card(m1Card);
                Log.d("Zalvilor_Demo", "M1Card free="+m1Card.free());
            }
            {
                Log.d("Zalvilor_Demo", "M1Card 对象自定义读卡器测试");
                // This ReaderAdapter gets 1, whereas the one for the CPU card got 0, so the two
                // adapters differ only in that argument.
                final M1Card m1Card = new M1Card(new ReaderAdapter(reader, 1));
                dumpM1Card(m1Card);
                Log.d("Zalvilor_Demo", "M1Card free="+m1Card.free());
            }

            // The reader is freed last, after every card object built on it has been freed.
            Log.d("Zalvilor_Demo", "RfReader free="+reader.free());
        }
        Log.d("Zalvilor_Demo", "Zalvilor_jni 接口测试结束");
    }
}
