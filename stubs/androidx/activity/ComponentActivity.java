/*
 * Stand-in for androidx.activity's ComponentActivity, which no registry reachable here serves. It
 * keeps only what this app calls: an OnBackPressedDispatcher that receives the back presses and falls
 * back to the Activity's own handling when no enabled callback takes them.
 */
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {

    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(super::onBackPressed);

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
