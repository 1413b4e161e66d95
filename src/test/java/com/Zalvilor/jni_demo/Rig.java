package com.Zalvilor.jni_demo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What the tests plug in, as a person would: USB devices, card images; and waiting on the log. */
public final class Rig {
    public static final String CARD = "zalvilor.card";

    private Rig() {}

    /** Adds a device to Robolectric's UsbManager, with permission granted. */
    public static UsbDevice plugUsb(int vid, int pid) {
        Object builder = ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(Rig.class.getClassLoader(), "android.hardware.usb.UsbDevice$Builder"),
                ClassParameter.from(String.class, String.format("/dev/bus/usb/%04x/%04x", vid, pid)),
                ClassParameter.from(int.class, vid), ClassParameter.from(int.class, pid),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "device"),
                ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                ClassParameter.from(String.class, "1"), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
        IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(Rig.class.getClassLoader(),
                new Class<?>[] {IUsbSerialReader.class}, (proxy, method, args) -> null);
        UsbDevice device = ReflectionHelpers.callInstanceMethod(builder, "build",
                ClassParameter.from(IUsbSerialReader.class, serial));
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * Writes a MIFARE Classic 1K image: UID 11 22 33 44 with its BCC, the SAK, ATQA 04 00 and
     * manufacturer bytes C0 DE 01 02 ..; block 1 holds the application name; every trailer has
     * key A and key B FF.., access bits FF 07 80.
     */
    public static File cardImage(File dir, int sak, String name) throws IOException {
        byte[] image = new byte[1024];
        byte[] block0 = {0x11, 0x22, 0x33, 0x44, 0x44, (byte) sak, 0x04, 0x00,
                (byte) 0xC0, (byte) 0xDE, 0x01, 0x02, 0x05, 0x06, 0x07, 0x08};
        System.arraycopy(block0, 0, image, 0, 16);
        System.arraycopy(name.getBytes(), 0, image, 16, name.length());
        for (int trailer = 48; trailer < 1024; trailer += 64) {
            Arrays.fill(image, trailer, trailer + 16, (byte) 0xFF);
            image[trailer + 7] = 0x07;
            image[trailer + 8] = (byte) 0x80;
            image[trailer + 9] = 0x69;
        }
        File file = new File(dir, "card.bin");
        Files.write(file.toPath(), image);
        return file;
    }

    /** Opens a tool as a person does: its button on the main screen. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            Class<T> tool = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(tool, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running what workers post to the main thread, until the view shows the text. */
    static void waitFor(TextView view, String text) {
        waitFor(view, text, 1);
    }

    /** The same, until the text shows that many times. */
    static void waitFor(TextView view, String text, int times) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (view.getText().toString().split(Pattern.quote(text), -1).length > times) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no \"" + text + "\" in:\n" + view.getText());
    }
}
