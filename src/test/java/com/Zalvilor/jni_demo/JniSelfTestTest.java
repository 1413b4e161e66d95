/*
 * Starts the self-test from the main screen's netButton with the reader and HID devices plugged in
 * and a card image present. It reads the demo's log tag from Robolectric until the end line
 * appears, with a 20-second limit. It then checks that each expected result line occurs somewhere
 * in the log, including expected failures such as a refused write to sector 0.
 */
package com.Zalvilor.jni_demo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JniSelfTestTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void takeCardAway() {
        System.clearProperty(Rig.CARD);
    }

    @Test
    public void runsToItsEndWithACardOnTheReader() throws Exception {
        // Both devices must be present, since the run covers the card reader and the HID device.
        Rig.plugUsb(0x1A86, 0x7523);
        Rig.plugUsb(0x1A86, 0xE010);
        System.setProperty(Rig.CARD, Rig.cardImage(dir.getRoot(), 0x28, "1PAY.SYS.DDF01").getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.netButton).performClick();
        List<String> log = new ArrayList<>();
        // Past the deadline the test fails and prints everything logged so far.
        long end = System.currentTimeMillis() + 20000;
        while (!log.contains("Zalvilor_jni 接口测试结束")) {
            if (System.currentTimeMillis() > end) {
                fail(String.join("\n", log));
            }
            Thread.sleep(50);
            // The list is rebuilt each pass because ShadowLog returns every item for the tag, not
            // just new ones.
            log.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Zalvilor_Demo")) {
                log.add(item.msg);
            }
        }
        String all = String.join("\n", log);
        for (String line : new String[] {"UsbComm open true", "UsbComm setConfig 0", "UsbComm claimInterface -5",
                "RfReader open true", "RfReader reqCard true", "RfReader sak=28", "CpuCard reset true",
                "CpuCard cardNo=1144201745 cosCode=-16162 cosVer=258", "CosErr SW=9000 success", "HidComm open true",
                "M1Card parsePowerStr=000|000|000|011", "M1Card power=FF078069",
                "M1Card 扇区1 读取字节:64", "M1Card 扇区0 写入权限不足操作失败", "M1Card 扇区1 写入字节:44"}) {
            // A substring match is used, so extra or reordered log lines do not matter.
            assertTrue(line + " in\n" + all, all.contains(line));
        }
    }
}
