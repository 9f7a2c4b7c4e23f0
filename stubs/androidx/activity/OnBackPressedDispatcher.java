/*
 * Stand-in for androidx.activity's OnBackPressedDispatcher (see ComponentActivity): the most recently
 * added enabled callback handles a back press; with none, the fallback runs.
 */
package androidx.activity;

import java.util.ArrayDeque;
import java.util.Deque;

public final class OnBackPressedDispatcher {

    private final Runnable fallbackOnBackPressed;
    private final Deque<OnBackPressedCallback> callbacks = new ArrayDeque<>();

    public OnBackPressedDispatcher(Runnable fallbackOnBackPressed) {
        this.fallbackOnBackPressed = fallbackOnBackPressed;
    }

    /** The callback stays for the owner's whole life: the stand-in does not follow its lifecycle. */
    public void addCallback(ComponentActivity owner, OnBackPressedCallback callback) {
        callbacks.addFirst(callback);
    }

    public void onBackPressed() {
        for (OnBackPressedCallback callback : callbacks) {
            if (callback.isEnabled()) {
                callback.handleOnBackPressed();
                return;
            }
        }
        fallbackOnBackPressed.run();
    }
}
