/*
 * Runs IsoCos commands against a card image with SAK 0x20 and an application name. The card sits
 * on a reader reached through a USB device plugged into the test rig, and is reached through a
 * reset CpuCard. The test checks the status words for selects by name and by file id, the FCI hex,
 * and a refused verify. After halt, every command returns SW_FFFF.
 */
package com.Zalvilor.jni.rf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni_demo.Rig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IsoCos's ISO 7816 commands, through a CpuCard on the built-in reader. */
@RunWith(RobolectricTestRunner.class)
public class IsoCosTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void takeCardAway() {
        System.clearProperty(Rig.CARD);
    }

    @Test
    public void selectsByNameAndFileAndReportsStatus() throws Exception {
        // The library must initialise before any reader is created.
        assertTrue(Zalvilor.init());
        Rig.plugUsb(0x1A86, 0x7523);
        // The card is given by a system property; it is cleared after each test so no later test
        // sees this card.
        System.setProperty(Rig.CARD, Rig.cardImage(dir.getRoot(), 0x20, "1PAY.SYS.DDF01").getPath());
        RfReader reader = new RfReader(RuntimeEnvironment.getApplication(), RfReader.DevType_AUTO, RfReader.RfType_ISO14443A);
        assertTrue(reader.open());
        CpuCard card = new CpuCard(reader);
        assertTrue(card.reset(false, new byte[2]));
        IsoCos cos = new IsoCos(card);
        assertEquals(CosErr.SW_9000, cos.select("1PAY.SYS.DDF01".getBytes()));
        // A name the card lacks gives SW_6A82.
        assertEquals(CosErr.SW_6A82, cos.select("2PAY.SYS.DDF01".getBytes()));
        assertEquals("6F10840E315041592E5359532E4444463031", cos.selectFCI("1PAY.SYS.DDF01".getBytes()));
        assertEquals(CosErr.SW_9000, cos.select(0x0001));
        // selectFCI returns null when the file yields no FCI.
        assertNull(cos.selectFCI(0x0010));
        assertEquals("6D00 instruction code not supported", CosErr.getStr(cos.verify(1, "123456")));
        card.halt();
        // Once the card is halted, commands report SW_FFFF instead of a card status.
        assertEquals(CosErr.SW_FFFF, cos.select(0x3F00));
        // Released in the reverse order of creation: cos, card, then reader.
        cos.free();
        card.free();
        reader.free();
    }
}
