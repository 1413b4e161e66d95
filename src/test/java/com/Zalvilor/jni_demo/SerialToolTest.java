/*
 * Runs the serial tool screen end to end against a pseudo-terminal pair made by socat, with the
 * test acting as the device on the far end. Setup starts socat, waits for both link files to
 * appear, then opens the activity through Rig. Each test clicks controls and waits for lines in
 * the log view. The first test walks through list, start, receive, send and close. The second
 * checks that the tool refuses to send before starting and reports ports that fail to open.
 */
package com.Zalvilor.jni_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialToolTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * The socat process; destroying it after each test removes the pty pair.
     */
    private Process cable;
    private File appEnd;
    private File otherEnd;
    private SerialToolActivity serial;

    /** A pty pair from socat: the app opens one end, the test plays the device at the other. */
    @Before
    public void plugCable() throws Exception {
        appEnd = new File(dir.getRoot(), "app");
        otherEnd = new File(dir.getRoot(), "device");
        cable = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appEnd, "pty,raw,echo=0,link=" + otherEnd).start();
        // Polls at most 100 times, 20 ms apart (about two seconds), for socat to create both
        // links; if they never appear the loop simply ends and later steps fail.
        for (int i = 0; i < 100 && !(appEnd.exists() && otherEnd.exists()); i++) {
            Thread.sleep(20);
        }
        serial = Rig.open(R.id.switchCpu);
    }

    @After
    public void unplug() {
        cable.destroy();
    }

    private void click(int id) {
        Rig.click(serial.getWindow().getDecorView(), id);
    }

    @Test
    public void listStartReceiveSendClose() throws IOException {
        // The canonical path follows the link to the real pty device, which is the name the port
        // list shows.
        String tty = appEnd.getCanonicalPath();
        click(R.id.startButton);
        int position = -1;
        for (int i = 0; i < serial.portAdapter.getCount(); i++) {
            // An entry matches only when the device path is followed directly by "(pty|"; if
            // several match, the last one is kept.
            if (String.valueOf(serial.portAdapter.getItem(i)).startsWith(tty + "(pty|")) {
                position = i;
            }
        }
        assertTrue("ports: " + serial.portAdapter.getCount(), position >= 0);
        ((Spinner) serial.findViewById(R.id.portSpinner)).setSelection(position);
        // Lets the spinner's selection handler run, which is what fills addressInput with the
        // chosen path.
        Rig.idle();
        assertEquals(tty, serial.addressInput.getText().toString());

        ((EditText) serial.findViewById(R.id.keyEdit)).setText("115200");
        click(R.id.writeButton);
        Rig.waitFor(serial.logView, "启动串口通信完成！");
        // Writing to the far end plays the device sending three bytes, which the log shows as
        // upper-case hex.
        try (FileOutputStream device = new FileOutputStream(otherEnd)) {
            device.write(new byte[] {0x12, 0x34, (byte) 0xAB});
        }
        Rig.waitFor(serial.logView, "收到(3字节):1234AB");

        ((EditText) serial.findViewById(R.id.timeoutEdit)).setText("0x55,0x66");
        // The far end is opened before the send click, and each read() blocks until a byte
        // arrives, so the bytes are checked in the order they were sent.
        try (FileInputStream device = new FileInputStream(otherEnd)) {
            click(R.id.clearButton);
            Rig.waitFor(serial.logView, "发送2字节成功");
            assertEquals(0x55, device.read());
            assertEquals(0x66, device.read());
        }
        click(R.id.transmitButton);
        Rig.waitFor(serial.logView, "关闭串口通信完成！");
        assertTrue(!serial.serialPort.isOpen());
    }

    @Test
    public void refusesSendBeforeStartAndAPortThatDoesNotOpen() {
        // Clicking send before the port is started must be refused.
        click(R.id.clearButton);
        Rig.waitFor(serial.logView, "请启动串口通信后操作！");
        // This path inside the temporary folder is never created, so opening it fails.
        serial.addressInput.setText(new File(dir.getRoot(), "none").getPath());
        click(R.id.writeButton);
        Rig.waitFor(serial.logView, "打开串口失败！");
        // one and a half stop bits exist only with five data bits
        serial.addressInput.setText(appEnd.getPath());
        ((Spinner) serial.findViewById(R.id.parityBitSpinner)).setSelection(2);
        click(R.id.writeButton);
        // The same failure text is already in the log from the step above, so this wait passes 2.
        Rig.waitFor(serial.logView, "打开串口失败！", 2);
    }
}
