/*
 * UI tests of the M1 card tool. Before each test, a card image with SAK 08 is placed and polling
 * is started until the card is found; after each test, polling stops and the card is removed. The
 * tests cover activation and anti-collision, a block write read back by block and by sector, wrong
 * key, trailer write protection, a short key, a missing card, and halt followed by rediscovery.
 * The card number 1144201745 matches the image's UID bytes 11 22 33 44 read low byte first,
 * 0x44332211.
 */
package com.Zalvilor.jni_demo;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MfToolTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private MfToolActivity mf;
    private File card;

    @Before
    public void startReaderWithCard() throws Exception {
        Rig.plugUsb(0x1A86, 0x7523);
        card = Rig.cardImage(dir.getRoot(), 0x08, "");
        System.setProperty(Rig.CARD, card.getPath());
        mf = Rig.open(R.id.mfButton);
        // Starts the polling loop.
        click(R.id.sendButton);
        Rig.waitFor(mf.logView, "发现卡片:1144201745");
        Rig.waitFor(mf.logView, "类型:Mifare std. 1k(S50)  SAK:08");
    }

    @After
    public void stopReader() {
        click(R.id.scanButton);
        System.clearProperty(Rig.CARD);
    }

    private void click(int id) {
        Rig.click(mf.getWindow().getDecorView(), id);
    }

    @Test
    public void activateReadWriteReadBackSector() throws Exception {
        click(R.id.activeButton);
        Rig.waitFor(mf.logView, "复位激活完成:1144201745");
        // The field is emptied so the check below proves anti-collision fills it again.
        mf.cardNoInput.setText("");
        click(R.id.collisionButton);
        Rig.waitFor(mf.logView, "防冲撞完成:1144201745");
        assertEquals("1144201745", mf.cardNoInput.getText().toString());

        mf.dataInput.setText("00112233445566778899AABBCCDDEEFF");
        // Together with the sector field's current value, this must address image block 5, as the
        // file check below shows.
        mf.blockInput.setText("1");
        click(R.id.blockWriteButton);
        Rig.waitFor(mf.logView, "写入字节:16");
        mf.dataInput.setText("");
        click(R.id.readButton);
        Rig.waitFor(mf.logView, "读取字节:16");
        assertEquals("00112233445566778899AABBCCDDEEFF", mf.dataInput.getText().toString());
        // Byte (4 + 1) × 16 + 1 = 81 is the second byte of the sixth 16-byte block, and it must
        // hold 0x11, the second byte written.
        assertEquals(0x11, Files.readAllBytes(card.toPath())[(4 + 1) * 16 + 1]);

        ((Spinner) mf.findViewById(R.id.modeSpinner)).setSelection(1);
        // Sector mode reads 4 blocks, 64 bytes. The second block holds the data written, and the
        // trailer shows its access bits and key B.
        click(R.id.readButton);
        Rig.waitFor(mf.logView, "读取字节:64");
        // key A of the trailer never reads back
        assertEquals("00000000000000000000000000000000" + "00112233445566778899AABBCCDDEEFF"
                + "00000000000000000000000000000000" + "000000000000FF078069FFFFFFFFFFFF", mf.dataInput.getText().toString());
    }

    @Test
    public void wrongKeyProtectedTrailerBadKeyAndNoCard() {
        click(R.id.activeButton);
        // A key that does not match the trailer's FF key fails authentication.
        mf.keyInput.setText("A0A1A2A3A4A5");
        click(R.id.readButton);
        Rig.waitFor(mf.logView, "读取密匙认证失败");
        mf.keyInput.setText("FFFFFFFFFFFF");
        // Block 3 is the sector's trailer, and writing it is refused as protected.
        mf.blockInput.setText("3");
        mf.dataInput.setText("000000000000FF078069FFFFFFFFFFFF");
        click(R.id.blockWriteButton);
        Rig.waitFor(mf.logView, "写入控制块写入保护");
        // A 3-byte key is refused before any card access.
        mf.keyInput.setText("FFFFFF");
        click(R.id.readButton);
        Rig.waitFor(mf.logView, "密钥需为6字节Hex数据！");
        // Removing the card makes the next activation fail.
        System.clearProperty(Rig.CARD);
        click(R.id.activeButton);
        Rig.waitFor(mf.logView, "卡片复位激活失败！");
    }

    @Test
    public void clearHaltsTheCardAndPollingFindsItAgain() {
        // Halts the card. Polling must then report it again, so the discovery line appears a
        // second time.
        click(R.id.mfClearButton);
        Rig.waitFor(mf.logView, "卡片休眠完成");
        Rig.waitFor(mf.logView, "发现卡片:1144201745", 2);
    }
}
