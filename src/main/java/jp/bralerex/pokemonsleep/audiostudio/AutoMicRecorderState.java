/*
 * Runtime flags and the latest volume readings, shared by the Unity-facing AutoMicRecorder and the
 * service; the state owns the one settings instance both use.
 */
package jp.bralerex.pokemonsleep.audiostudio;

final public class AutoMicRecorderState {
    public float amplitude = 0.0f;
    public double amplitudeDecibels = 0.0;
    public boolean isRunning = false;
    public boolean isRecording = false;
    /**
     * Clips started in the current run, counted even when a start fails; resetRecords zeroes it on
     * each StartRunning.
     */
    public int recordedCounter = 0;
    public boolean notifiedLimit = false;

    // 睡眠開始のBroadcastを受け取ってからtrue
    public boolean sleepStarted = false;

    private AutoMicRecorderSettings settings = new AutoMicRecorderSettings();

    public AutoMicRecorderState() {
    }

    public AutoMicRecorderSettings getSettings() {
        return settings;
    }

    public boolean isReachedRecordCountLimit() {
        // True once the counter meets the limit, e.g. 3 of 3.
        return recordedCounter >= settings.recordCountLimit;
    }

    public void resetRecords() {
        recordedCounter = 0;
    }

}
