/*
 * Drives the app from the command line under Robolectric by keeping a stack of activity
 * controllers whose top is the screen in view. Each step acts on that top screen, then the main
 * looper is idled so posted work runs before the next step. A click that starts an explicit
 * activity pushes a newly built screen, and back tears down the top one. At the end it prints the
 * top screen's class and a depth-first listing of its views that carry app resource ids.
 */
package com.Zalvilor.jni_demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric: opens the main screen and carries out the steps of the
 * system property app.do, as a person would, printing the screen after them. Steps, separated by
 * ';': click ID, set ID TEXT, pick ID POSITION, usb VID PID (hex; plugs a device in), card PATH
 * (puts a card image on the reader; card alone takes it away), wait MS, back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The top is the visible screen; click pushes onto it and back pops from it.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws InterruptedException {
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        // With no property the string splits to a single empty step, whose empty first word falls
        // to the default case and does nothing.
        for (String step : System.getProperty("app.do", "").split(";")) {
            // The limit of 3 keeps spaces inside the last word, so "set keyEdit hello world" sets
            // the text to "hello world".
            String[] words = step.trim().split(" ", 3);
            Activity screen = screens.peek().get();
            switch (words[0]) {
                case "click":
                    view(screen, words[1]).performClick();
                    // Takes the activity the click started, if there was one, so it can be built
                    // and shown as the next screen.
                    Intent next = shadowOf(screen).getNextStartedActivity();
                    // An intent without a component names no class to build, so the current screen
                    // stays on top.
                    if (next != null && next.getComponent() != null) {
                        screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
                    }
                    break;
                case "set":
                    ((TextView) view(screen, words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "pick":
                    ((Spinner) view(screen, words[1])).setSelection(Integer.parseInt(words[2]));
                    break;
                case "usb":
                    // The ids are read as hex: "usb 1A86 7523" passes 6790 and 29987.
                    Rig.plugUsb(Integer.parseInt(words[1], 16), Integer.parseInt(words[2], 16));
                    break;
                case "card":
                    if (words.length > 1) {
                        System.setProperty(Rig.CARD, words[1]);
                    } else {
                        System.clearProperty(Rig.CARD);
                    }
                    break;
                case "wait":
                    // Keeps idling the looper every 20 ms until the time is up, so that work
                    // posted from other threads reaches the UI during the wait.
                    long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                    while (System.currentTimeMillis() < end) {
                        Rig.idle();
                        Thread.sleep(20);
                    }
                    break;
                case "back":
                    // Runs the top screen through pause, stop and destroy, which leaves the screen
                    // below it on top.
                    screens.pop().pause().stop().destroy();
                    break;
                // Unknown step words are ignored.
                default:
                    break;
            }
            Rig.idle();
        }
        System.out.println("== " + screens.peek().get().getClass().getSimpleName());
        print(screens.peek().get().getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component's class name is loaded by reflection so Robolectric can build that
            // activity with the same intent.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure.
            throw new AssertionError(e);
        }
    }

    private static View view(Activity screen, String name) {
        // Resolves a resource entry name such as startButton to its id at run time, so steps can
        // name views as plain text.
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    private static void print(View view) {
        // App resource ids carry 0x7f in their top byte, so 0x7f0a0012 >>> 24 is 0x7f and the view
        // is printed; views without an id, or with a framework id, are skipped but still searched
        // for children.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            // Text views print their text, spinners their selected item, and other views nothing.
            String text = view instanceof TextView ? ((TextView) view).getText().toString()
                    : view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem()) : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + " ["
                    + view.getClass().getSimpleName() + "] " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
