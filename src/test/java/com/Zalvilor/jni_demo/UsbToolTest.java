/*
 * Runs the USB tool screen against a device plugged in through Rig with vendor 1A86 and product
 * 7523, and checks each mode by the log lines it writes. Setup plugs in the device before opening
 * the tool so that the device list can include it. The tests cover bulk loopback with reset and
 * halt clearing, a mode that reads back on its own in-endpoint, a header that encodes length, a
 * control write followed by a read, and input the tool refuses.
 */
package com.Zalvilor.jni_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbToolTest {
    private UsbToolActivity usb;
    private EditText log;

    @Before
    public void openTool() {
        // Plugged in before the tool opens so the first listing already contains it.
        Rig.plugUsb(0x1A86, 0x7523);
        usb = Rig.open(R.id.usbButton);
        log = usb.logView;
    }

    private void set(int id, String text) {
        ((EditText) usb.findViewById(id)).setText(text);
    }

    private void click(int id) {
        Rig.click(usb.getWindow().getDecorView(), id);
    }

    @Test
    public void bulkLoopbackResetClearHaltAndClose() {
        click(R.id.startButton);
        // Entries use lower-case hex vendor:product followed by the parenthesised description.
        assertEquals("1a86:7523(device|maker)", usb.deviceAdapter.getItem(0));
        click(R.id.writeButton);
        Rig.waitFor(log, "启动设备通信完成！");
        set(R.id.timeoutEdit, "01 02 0A FF");
        click(R.id.clearButton);
        Rig.waitFor(log, "发送4字节成功");
        Rig.waitFor(log, "收到(4字节):01020AFF");
        // This view is clicked as a control, and it leads to the log line for clearing the
        // endpoint halt.
        click(R.id.clrCmdEdit);
        Rig.waitFor(log, "清除端点Halt完成！");
        click(R.id.sendAnyButton);
        Rig.waitFor(log, "重启设备完成！");
        click(R.id.writeButton);
        click(R.id.transmitButton);
        Rig.waitFor(log, "关闭设备通信完成！");
        assertTrue(!usb.usbComm.isOpen());
    }

    @Test
    public void bridgeReadsBackOnItsOwnInEndpoint() {
        ((Spinner) usb.findViewById(R.id.usbModeSpinner)).setSelection(4);
        // Idling lets the mode selection fill cmdEdit, which this mode sets to 3.
        Rig.idle();
        assertEquals("3", ((EditText) usb.findViewById(R.id.cmdEdit)).getText().toString());
        click(R.id.writeButton);
        Rig.waitFor(log, "启动设备通信完成！");
        set(R.id.timeoutEdit, "0102");
        click(R.id.clearButton);
        Rig.waitFor(log, "收到(2字节):0102");
        click(R.id.transmitButton);
    }

    @Test
    public void ch9329HeaderCarriesLengthsPast127() {
        ((Spinner) usb.findViewById(R.id.usbModeSpinner)).setSelection(6);
        Rig.idle();
        set(R.id.lengthEdit, "200");
        click(R.id.writeButton);
        Rig.waitFor(log, "启动设备通信完成！");
        set(R.id.lengthEdit, "200");
        set(R.id.timeoutEdit, "01".repeat(128));
        click(R.id.clearButton);
        Rig.waitFor(log, "发送201字节成功");
        // The reply starts with 0x80, which is 128, the payload length, followed by the 128
        // payload bytes; 128 is the first length that does not fit in seven bits.
        Rig.waitFor(log, "收到(129字节):80" + "01".repeat(128));
        click(R.id.transmitButton);
    }

    @Test
    public void controlTransferLogsItsResponse() {
        ((Spinner) usb.findViewById(R.id.usbModeSpinner)).setSelection(2);
        click(R.id.writeButton);
        Rig.waitFor(log, "启动设备通信完成！");
        set(R.id.usbSectorEdit, "40");
        set(R.id.lengthEdit, "4");
        set(R.id.timeoutEdit, "CAFE");
        click(R.id.clearButton);
        set(R.id.usbSectorEdit, "C0");
        set(R.id.timeoutEdit, "");
        click(R.id.clearButton);
        // The read asks for four bytes and gets CAFE followed by two zero bytes.
        Rig.waitFor(log, "响应(4字节):CAFE0000");
        click(R.id.transmitButton);
    }

    @Test
    public void refusesWhatCannotBeSent() {
        // Sending before starting is refused.
        click(R.id.clearButton);
        Rig.waitFor(log, "请启动设备通信后操作！");
        set(R.id.cmdEdit, "16");
        click(R.id.writeButton);
        Rig.waitFor(log, "端点地址范围必须在0~15之间！");
        set(R.id.cmdEdit, "1");
        set(R.id.lengthEdit, "2048");
        click(R.id.writeButton);
        Rig.waitFor(log, "wLength数据大小范围需0~1024之间");
        set(R.id.lengthEdit, "");
        click(R.id.writeButton);
        Rig.waitFor(log, "wLength数据大小范围需0~1024之间", 2);
        set(R.id.lengthEdit, "64");
        click(R.id.writeButton);
        set(R.id.timeoutEdit, " ");
        click(R.id.clearButton);
        Rig.waitFor(log, "发送数据格式错误请正确输入！");
        click(R.id.transmitButton);
    }
}
