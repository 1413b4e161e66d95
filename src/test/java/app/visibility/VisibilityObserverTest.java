package app.visibility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.l_2;

import org.junit.Test;

public class VisibilityObserverTest {
    @Test
    public void visibleBetweenStartAndStop() {
        VisibilityState state = new VisibilityState();
        VisibilityObserver observer = new VisibilityObserver(state);
        observer.b(null, l_2.ON_START);
        observer.b(null, l_2.ON_RESUME);
        assertTrue(state.visible);
        observer.b(null, l_2.ON_STOP);
        observer.b(null, l_2.ON_DESTROY);
        assertFalse(state.visible);
    }
}
