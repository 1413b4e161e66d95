/*
 * Checks AppInitializer against initializers named in a metadata bundle. Each is created once,
 * after its dependencies, whatever order the bundle lists them in, and results are kept in the
 * initialized map. A dependency cycle ends in a StartupException whose innermost message reports
 * the cycle, and no result is stored.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.Zalvilor.jni_demo.R;

import androidx.startup.StartupException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Records create calls in order; static because AppInitializer gets only class names. The test
     * that reads it clears it first.
     */
    static final List<String> created = new ArrayList<>();

    /**
     * Has no dependencies; records "Base" and returns "base".
     */
    public static class Base implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add("Base");
            return "base";
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    /**
     * Depends on Base, so Base must be created first even when listed after Top.
     */
    public static class Top implements Initializer<String> {
        @Override
        public String create(Context context) {
            created.add("Top");
            return "top";
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Base.class);
        }
    }

    /**
     * Depends on Pong, while Pong depends back on Ping, making a two-class cycle.
     */
    public static class Ping implements Initializer<Object> {
        @Override
        public Object create(Context context) {
            return this;
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Pong.class);
        }
    }

    /**
     * Inherits create and overrides only dependencies.
     */
    public static class Pong extends Ping {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Ping.class);
        }
    }

    /**
     * Maps each class name to the app_startup_marker string. It also adds one key whose value is
     * not the marker, which must be skipped rather than loaded as a class.
     */
    private static Bundle metadata(Class<?>... initializers) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        bundle.putString("not.an.initializer", "something else");
        for (Class<?> cls : initializers) {
            bundle.putString(cls.getName(), context.getString(R.string.app_startup_marker));
        }
        return bundle;
    }

    @Test
    public void createsEachOnceDependenciesFirst() {
        created.clear();
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        // Top is listed before Base, yet the expected order below is Base then Top.
        initializer.initializeComponents(metadata(Top.class, Base.class));
        assertEquals(List.of("Base", "Top"), created);
        assertEquals("top", initializer.initialized.get(Top.class));
        // Top is already in initialized, so a second run adds nothing and the list stays at 2.
        initializer.initializeComponents(metadata(Top.class));
        assertEquals(2, created.size());
    }

    @Test
    public void reportsACycle() {
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        try {
            initializer.initializeComponents(metadata(Ping.class));
            fail();
        } catch (StartupException e) {
            // Walks to the innermost cause, since the cycle message may arrive wrapped.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().endsWith("Cycle detected."));
        }
        // A failed run leaves no partial results behind.
        assertTrue(initializer.initialized.isEmpty());
    }
}
