package jp.bralerex.pokemonsleep.haptic;

import android.app.Activity;

public class CHaptic
{
    /**
     * Sends a clock-tick haptic pulse through the activity's root view. 4 is the value of
     * HapticFeedbackConstants.CLOCK_TICK.
     */
    public static void ClockTick(Activity currentActivity) {
        final int CLOCK_TICK = 4;
        currentActivity.findViewById(android.R.id.content).getRootView().performHapticFeedback(CLOCK_TICK);
    }
}
