/*
 * Callbacks from the detector: the peak of each frame, and notice that recording reached its
 * maximum duration.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import java.util.EventListener;

public interface MicVolumeListener extends EventListener {
    void onMicVolumeUpdated(double volume);
    void onRecordingMaxDuration();
}
