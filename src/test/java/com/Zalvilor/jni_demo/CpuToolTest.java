/*
 * UI tests of the CPU card tool, opened from the main screen with a USB reader and a card image
 * with SAK 0x28. The first test opens the reader and waits for card discovery and session
 * activation. It then sends APDUs and checks logged status replies, ends the session, checks that
 * APDUs are then refused, and closes the reader. The second test covers having no open reader and
 * a serial reader type that fails to open.
 */
package com.Zalvilor.jni_demo;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuToolTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private CpuToolActivity cpu;

    @Before
    public void openTool() throws Exception {
        Rig.plugUsb(0x1A86, 0x7523);
        System.setProperty(Rig.CARD, Rig.cardImage(dir.getRoot(), 0x28, "1PAY.SYS.DDF01").getPath());
        cpu = Rig.open(R.id.cpuButton);
    }

    @After
    public void takeCardAway() {
        System.clearProperty(Rig.CARD);
    }

    private void click(int id) {
        Rig.click(cpu.getWindow().getDecorView(), id);
    }

    @Test
    public void cardFoundSessionApduToggleStop() {
        // This click produces the reader-open and card discovery log lines.
        click(R.id.sendButton);
        Rig.waitFor(cpu.logView, "打开RF读卡器设备完成");
        Rig.waitFor(cpu.logView, "发现卡片:1144201745");
        Rig.waitFor(cpu.logView, "0D788070 02C0DE0102".replace(" ", ""));
        // A toggle label of "halt" means a session is active.
        assertEquals("halt", cpu.toggleButton.getText().toString());

        cpu.apduInput.setText("00A404000E315041592E5359532E4444463031");
        // This button sends the APDU text and logs the status word with its message.
        click(R.id.cpuClearButton);
        Rig.waitFor(cpu.logView, "COS应答:9000 success");
        cpu.apduInput.setText("00A404000341424300");
        click(R.id.cpuClearButton);
        Rig.waitFor(cpu.logView, "COS应答:6A82 file or application not found");
        cpu.apduInput.setText("00CA000000");
        click(R.id.cpuClearButton);
        // An unsupported instruction logs the message, then the two raw status bytes.
        Rig.waitFor(cpu.logView, "6D00 instruction code not supported\n6D 00");
        // An empty APDU is refused with the format error before anything is sent.
        cpu.apduInput.setText("");
        click(R.id.cpuClearButton);
        Rig.waitFor(cpu.logView, "发送APDU数据格式错误请正确输入！");

        // Ends the session; the label flips to "activate".
        click(R.id.toggleButton);
        Rig.waitFor(cpu.logView, "COS会话主动终止完成");
        assertEquals("activate", cpu.toggleButton.getText().toString());
        // With no session, even a valid APDU is refused with a request to reactivate.
        cpu.apduInput.setText("0084000008");
        click(R.id.cpuClearButton);
        Rig.waitFor(cpu.logView, "请复位激活COS会话后再试！");
        // Closes the reader.
        click(R.id.scanButton);
        Rig.waitFor(cpu.logView, "关闭读卡器设备完成");
    }

    @Test
    public void noReaderNoSession() {
        // The toggle is refused while no reader is open.
        click(R.id.toggleButton);
        Rig.waitFor(cpu.logView, "请先打开读卡器设备后操作！");
        // a serial reader type with no tty named
        ((android.widget.Spinner) cpu.findViewById(R.id.typeSpinner)).setSelection(5);
        click(R.id.sendButton);
        Rig.waitFor(cpu.logView, "打开读卡器设备失败！");
    }
}
