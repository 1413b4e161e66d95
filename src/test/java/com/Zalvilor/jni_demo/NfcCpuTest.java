/*
 * Runs the CPU tool over the phone's NFC with Robolectric shadows, selecting reader type 7. The
 * test enables the NFC feature, permission and adapter, then dispatches a mock tag with NfcA and
 * IsoDep extras. It expects the card number, type and SAK in the log and an active session.
 * Finally it sets the IsoDep reply and sends an APDU, expecting status 6A82.
 */
package com.Zalvilor.jni_demo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The CPU tool over the phone's own NFC reader (reader type 7), with Robolectric's NFC shadows. */
@RunWith(RobolectricTestRunner.class)
public class NfcCpuTest {
    @Test
    public void tagFoundSessionAndApdu() {
        Application app = RuntimeEnvironment.getApplication();
        // The NFC feature and permission are set before the tool opens, which is when it looks for
        // them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        CpuToolActivity cpu = Rig.open(R.id.cpuButton);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // The adapter must be enabled for the listener to start.
        shadowOf(adapter).setEnabled(true);
        ((Spinner) cpu.findViewById(R.id.typeSpinner)).setSelection(7);
        Rig.click(cpu.getWindow().getDecorView(), R.id.sendButton);
        Rig.waitFor(cpu.logView, "打开NFC读卡器监听完成");

        // The NfcA extras carry SAK 0x20 and ATQA; the IsoDep extras carry historical bytes. The
        // two bundles pair by index with the technology list below.
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x03});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("histbytes", new byte[] {(byte) 0x80, 0x31});
        // Builds the tag through the platform's hidden factory, with id 01 02 03 04.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {0x01, 0x02, 0x03, 0x04}),
                ClassParameter.from(int[].class, new int[] {1, 3}),
                ClassParameter.from(Bundle[].class, new Bundle[] {nfcA, isoDep}),
                ClassParameter.from(long.class, 1L));
        shadowOf(adapter).dispatchTagDiscovered(tag);
        // 0067305985 is the id read low byte first, 0x04030201 = 67305985, padded to ten digits.
        Rig.waitFor(cpu.logView, "发现卡片:0067305985");
        Rig.waitFor(cpu.logView, "类型:DESFIRE  SAK:20");
        // The toggle label turning to "halt" shows the session started.
        Rig.waitFor(cpu.toggleButton, "halt");

        // Reaches the tool's private IsoDep to script its replies.
        IsoDep card = ReflectionHelpers.getField(cpu.nfcReader, "cpu");
        // Every transceive now returns 6A 82, which the tool must log with its message.
        shadowOf(card).setTransceiveResponse(new byte[] {0x6A, (byte) 0x82});
        cpu.apduInput.setText("00A4040003A00000");
        Rig.click(cpu.getWindow().getDecorView(), R.id.cpuClearButton);
        Rig.waitFor(cpu.logView, "COS应答:6A82 file or application not found");
        // Stops the NFC reader.
        Rig.click(cpu.getWindow().getDecorView(), R.id.scanButton);
    }
}
