/*
 * Clicks each of the five main-screen buttons in turn and checks which tool activity it starts,
 * using the button's label as the failure message.
 */
package com.Zalvilor.jni_demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void eachButtonOpensItsTool() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ids and tools are paired by index, so switchCpu must open SerialToolActivity.
        int[] ids = {R.id.switchCpu, R.id.usbButton, R.id.cpuButton, R.id.mfButton, R.id.hidButton};
        Class<?>[] tools = {SerialToolActivity.class, UsbToolActivity.class, CpuToolActivity.class,
                MfToolActivity.class, HidToolActivity.class};
        for (int i = 0; i < ids.length; i++) {
            Button button = main.findViewById(ids[i]);
            button.performClick();
            // Each call takes the intent off the queue, so each pass sees only its own click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(button.getText().toString(), tools[i].getName(), started.getComponent().getClassName());
        }
    }
}
