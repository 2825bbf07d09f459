/*
 * Stand-in for CameraX (androidx.camera.core, 1.0.0-alpha06 API): the base of the use cases. A use
 * case gets frames only while bound to a lifecycle owner that is at least started, as the camera
 * is closed while its owner is stopped.
 */
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {
    private LifecycleOwner owner;

    UseCase() {
    }

    final void bind(LifecycleOwner owner) {
        this.owner = owner;
        onBind();
    }

    final void unbind() {
        owner = null;
        onUnbind();
    }

    final boolean isActive() {
        return owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    void onBind() {
    }

    void onUnbind() {
    }
}
