/*
 * Starts LoopReqCard polling on one reader with a card image in place, and has the discovery
 * callback call stop itself. The test then waits up to five seconds for hasStart to turn false.
 * Afterwards getRfReader must be null, and the test frees the reader it made.
 */
package com.Zalvilor.jni.rf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Zalvilor.jni.Zalvilor;
import com.Zalvilor.jni_demo.Rig;

import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LoopReqCard's polling thread, on the built-in reader. */
@RunWith(RobolectricTestRunner.class)
public class LoopReqCardTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void takeCardAway() {
        System.clearProperty(Rig.CARD);
    }

    @Test
    public void stopInsideACallbackEndsTheLoop() throws Exception {
        assertTrue(Zalvilor.init());
        Rig.plugUsb(0x1A86, 0x7523);
        System.setProperty(Rig.CARD, Rig.cardImage(dir.getRoot(), 0x08, "").getPath());
        LoopReqCard loop = new LoopReqCard(10);
        RfReader reader = new RfReader(RuntimeEnvironment.getApplication(), RfReader.DevType_AUTO, RfReader.RfType_ISO14443A);
        // stop is called from inside the callback, so the loop must be able to end while it is
        // running it.
        assertTrue(loop.start(false, Collections.singletonList(reader), (uid, atqa, sak) -> {
            loop.stop();
            return true;
        }));
        // A five-second deadline makes a loop that never stops fail the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 5000;
        while (loop.hasStart() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(loop.hasStart());
        // Stopping clears the loop's reader reference.
        assertNull(loop.getRfReader());
        reader.free();
    }
}
