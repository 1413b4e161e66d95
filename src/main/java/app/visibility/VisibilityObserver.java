package app.visibility;

import androidx.lifecycle.l_2;
import androidx.lifecycle.p_2;
import androidx.lifecycle.r_2;

/**
 * Lifecycle observer that copies start and stop onto the shared visibility flag.
 */
public final class VisibilityObserver implements p_2 {

    public final VisibilityState visibilityState;

    public VisibilityObserver(VisibilityState visibilityState) {
        this.visibilityState = visibilityState;
    }

    // Marks the state visible between ON_START and ON_STOP; other events are ignored.
    @Override
    public final void b(r_2 owner, l_2 event) {
        boolean visible;
        VisibilityState visibilityState = this.visibilityState;
        if (event == l_2.ON_START) {
            visible = true;
        } else if (event != l_2.ON_STOP) {
            return;
        } else {
            visible = false;
        }
        // Only ON_START and ON_STOP reach here, so the flag keeps its last value through every
        // other event.
        visibilityState.visible = visible;
    }
}
