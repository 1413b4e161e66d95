/*
 * Discovers initializer classes listed in a metadata bundle and runs each one, its dependencies
 * first, keeping the object each one creates. A single shared instance holds the application
 * context, the set of discovered classes and a map from class to created result.
 * initializeComponents fills the discovered set and then calls initialize for each class. All
 * those calls share one in-progress set, so a class reached again before it finishes is reported
 * as a cycle. A class whose result is already in the map is not created again.
 */
package app.startup;

import tracing.TraceSupport;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.Zalvilor.jni_demo.R;

import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AppInitializer {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    public static volatile AppInitializer instance;

    public static final Object lock = new Object();

    public final Context context;

    /**
     * Never cleared, so a later initializeComponents call runs initialize again for earlier
     * classes, which then return their stored results.
     */
    public final HashSet discovered;

    /**
     * Maps each initializer class to what its create returned; an entry is added only after create
     * succeeds.
     */
    public final HashMap initialized;

    public AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    /**
     * Only the first call's context is used; later calls ignore their argument.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    /**
     * A null bundle does nothing. A listed class that cannot be loaded is rethrown wrapped in StartupException.
     */
    public final void initializeComponents(Bundle bundle) {
        Class cls;
        String marker = this.context.getString(R.string.app_startup_marker);
        if (bundle != null) {
            try {
                // Classes currently being initialized; shared by every initialize call of this
                // pass.
                HashSet hashSet = new HashSet();
                Iterator it = bundle.keySet().iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    // Keys whose value equals the marker string name initializer classes.
                    if (marker.equals(bundle.getString(str, null)) && Initializer.class.isAssignableFrom((cls = Class.forName(str)))) {
                        this.discovered.add(cls);
                    }
                }
                // Runs only after every key is scanned, so a missing class aborts before any
                // create is called.
                Iterator discoveredIterator = this.discovered.iterator();
                while (discoveredIterator.hasNext()) {
                    initialize((Class) discoveredIterator.next(), hashSet);
                }
                return;
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public final Object initialize(Class cls, HashSet hashSet) {
        boolean traceEnabled = TraceSupport.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(cls.getSimpleName());
            }
            // A class still being initialized further up the call chain means a dependency cycle.
            if (hashSet.contains(cls)) {
                throw new IllegalStateException("Cannot initialize ".concat(cls.getName()).concat(". Cycle detected."));
            }
            HashMap hashMap = this.initialized;
            Object result;
            if (!hashMap.containsKey(cls)) {
                // Marked before its dependencies run and unmarked only after its own create
                // succeeds. For A depending on B and B on A, initialize(A) marks A, initialize(B)
                // marks B, then finds A still marked and throws.
                hashSet.add(cls);
                try {
                    // Needs a no-argument constructor. Any failure here, in create, or a cycle
                    // reported by a nested call is wrapped in StartupException.
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(null).newInstance(null);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator it = dependencies.iterator();
                        while (it.hasNext()) {
                            Class dependency = (Class) it.next();
                            // Dependencies already in the map are skipped instead of being created
                            // again.
                            if (!hashMap.containsKey(dependency)) {
                                initialize(dependency, hashSet);
                            }
                        }
                    }
                    result = initializer.create(this.context);
                    hashSet.remove(cls);
                    // Stored only on success; after an exception nothing is cached for this class.
                    hashMap.put(cls, result);
                } catch (Throwable t) {
                    throw new StartupException(t);
                }
            } else {
                result = hashMap.get(cls);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
