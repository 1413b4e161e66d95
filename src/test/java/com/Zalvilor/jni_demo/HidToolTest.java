/*
 * UI tests of the HID tool with device 0x1A86:0xE010 plugged in. They cover opening the device,
 * sending hex and receiving it back, and a feature report padded to the wLength field. They also
 * check that option 3's serial pass-through setup validates its speed field, and that empty
 * numeric fields are refused.
 */
package com.Zalvilor.jni_demo;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HidToolTest {
    private HidToolActivity hid;

    @Before
    public void openTool() {
        // Each test plugs the device before the tool opens.
        Rig.plugUsb(0x1A86, 0xE010);
        hid = Rig.open(R.id.hidButton);
    }

    private void click(int id) {
        Rig.click(hid.getWindow().getDecorView(), id);
    }

    @Test
    public void writeReadBackAndClose() {
        // Opens device communication with the default field values.
        click(R.id.writeButton);
        Rig.waitFor(hid.logView, "启动设备通信完成！");
        ((EditText) hid.findViewById(R.id.timeoutEdit)).setText("A1B2C3");
        // The text in timeoutEdit is what gets sent: A1B2C3 is 3 bytes, and the same 3 bytes come
        // back.
        click(R.id.clearButton);
        Rig.waitFor(hid.logView, "发送3字节成功");
        Rig.waitFor(hid.logView, "收到(3字节):A1B2C3");
        // Closes communication; afterwards hidComm must report closed.
        click(R.id.transmitButton);
        Rig.waitFor(hid.logView, "关闭设备通信完成！");
        assertFalse(hid.hidComm.isOpen());
    }

    @Test
    public void featureReportIsPaddedToWLengthAndReadBack() {
        ((Spinner) hid.findViewById(R.id.optionSpinner)).setSelection(1);
        ((EditText) hid.findViewById(R.id.lengthEdit)).setText("4");
        // Option 1 with a length of 4 opens the device in the mode tested here.
        click(R.id.writeButton);
        ((EditText) hid.findViewById(R.id.timeoutEdit)).setText("0102");
        // The 2 bytes 0102 are sent as 4, padded with zeros, and read back as 01020000.
        click(R.id.clearButton);
        Rig.waitFor(hid.logView, "发送4字节成功");
        Rig.waitFor(hid.logView, "收到(4字节):01020000");
        click(R.id.transmitButton);
    }

    @Test
    public void ch9326SpeedIsChecked() {
        ((Spinner) hid.findViewById(R.id.optionSpinner)).setSelection(3);
        ((EditText) hid.findViewById(R.id.keyEdit)).setText("12345");
        // With option 3, a speed of 12345 makes the setup fail and the device stays closed, while
        // 9600 is accepted below.
        click(R.id.writeButton);
        Rig.waitFor(hid.logView, "CH9326 配置串口透传失败！");
        assertFalse(hid.hidComm.isOpen());
        ((EditText) hid.findViewById(R.id.keyEdit)).setText("9600");
        click(R.id.writeButton);
        Rig.waitFor(hid.logView, "启动设备通信完成！");
        click(R.id.transmitButton);
    }

    @Test
    public void fieldsWithoutANumberAreRefused() {
        // The message shown whenever the wLength field is out of 1..1024, including empty.
        String range = "wLength数据大小范围需1~1024之间";
        ((EditText) hid.findViewById(R.id.lengthEdit)).setText("");
        // An empty length is refused at open time.
        click(R.id.writeButton);
        Rig.waitFor(hid.logView, range);
        ((EditText) hid.findViewById(R.id.lengthEdit)).setText("64");
        ((EditText) hid.findViewById(R.id.actionEdit)).setText("");
        // An empty action field makes the open itself fail.
        click(R.id.writeButton);
        Rig.waitFor(hid.logView, "打开设备失败！");
        ((EditText) hid.findViewById(R.id.actionEdit)).setText("0");
        ((Spinner) hid.findViewById(R.id.optionSpinner)).setSelection(3);
        ((EditText) hid.findViewById(R.id.keyEdit)).setText("");
        // With option 3, an empty speed fails the setup like a bad one.
        click(R.id.writeButton);
        Rig.waitFor(hid.logView, "CH9326 配置串口透传失败！");
        assertFalse(hid.hidComm.isOpen());
        ((Spinner) hid.findViewById(R.id.optionSpinner)).setSelection(0);
        // Option 0 needs no speed, so the open succeeds.
        click(R.id.writeButton);
        Rig.waitFor(hid.logView, "启动设备通信完成！");
        ((EditText) hid.findViewById(R.id.lengthEdit)).setText("");
        click(R.id.clearButton);
        // The count is 2 because the first range message is still in the log; an empty length is
        // refused at send time too.
        Rig.waitFor(hid.logView, range, 2);
        // Closes communication.
        click(R.id.transmitButton);
    }
}
