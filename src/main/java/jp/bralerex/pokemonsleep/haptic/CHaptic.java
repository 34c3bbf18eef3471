package jp.bralerex.pokemonsleep.haptic;

import android.app.Activity;
import android.view.HapticFeedbackConstants;

public class CHaptic
{
    /**
     * Sends a clock-tick haptic pulse through the activity's root view.
     */
    public static void ClockTick(Activity currentActivity) {
        currentActivity.findViewById(android.R.id.content).getRootView().performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }
}
