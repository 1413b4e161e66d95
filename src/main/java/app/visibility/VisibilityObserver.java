/*
 * Tracks whether a lifecycle owner is started by writing a visible flag on a shared
 * VisibilityState whenever it receives lifecycle events.
 */
package app.visibility;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class VisibilityObserver implements LifecycleEventObserver {

    public final VisibilityState visibilityState;

    public VisibilityObserver(VisibilityState visibilityState) {
        this.visibilityState = visibilityState;
    }

    // Marks the state visible between ON_START and ON_STOP; other events are ignored.
    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        boolean visible;
        VisibilityState visibilityState = this.visibilityState;
        if (event == Lifecycle.Event.ON_START) {
            visible = true;
        } else if (event != Lifecycle.Event.ON_STOP) {
            return;
        } else {
            visible = false;
        }
        // Until the first ON_START or ON_STOP arrives, the flag keeps whatever value
        // VisibilityState starts with.
        visibilityState.visible = visible;
    }
}
