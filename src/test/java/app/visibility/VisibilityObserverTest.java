/*
 * Sends lifecycle events with a null owner to VisibilityObserver. The shared VisibilityState flag
 * must be set after ON_START and stay set through ON_RESUME. After ON_STOP and ON_DESTROY it must
 * be cleared.
 */
package app.visibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;

public class VisibilityObserverTest {
    @Test
    public void visibleBetweenStartAndStop() {
        VisibilityState state = new VisibilityState();
        VisibilityObserver observer = new VisibilityObserver(state);
        // The owner is null, so the observer must act on the event alone.
        observer.onStateChanged(null, Lifecycle.Event.ON_START);
        observer.onStateChanged(null, Lifecycle.Event.ON_RESUME);
        assertTrue(state.visible);
        observer.onStateChanged(null, Lifecycle.Event.ON_STOP);
        observer.onStateChanged(null, Lifecycle.Event.ON_DESTROY);
        assertFalse(state.visible);
    }
}
