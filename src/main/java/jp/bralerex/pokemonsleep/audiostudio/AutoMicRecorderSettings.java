/*
 * Mutable settings shared through AutoMicRecorderState. Unity fills them through the
 * AutoMicRecorder setters, and the service reads them when it builds its detector and decides when
 * to record. The defaults apply until overwritten.
 */
package jp.bralerex.pokemonsleep.audiostudio;

public class AutoMicRecorderSettings {
    public String recodeSaveDir = "";
    public String logFilePath = "";
    public String cryptoIv = "";
    public String cryptoKey = "";

    public float logVolumeThreshold = 100.0f;
    /**
     * The decibel level, as returned by the detector's getAmplitudeDecibels, that must be exceeded
     * to start a clip.
     */
    public float recVolumeThreshold = 100.0f;
    public int recordCountLimit = 3;
    public float recordDuration = 5.0f;
    public int detectFrameRate = 30;
    public boolean logOnly = false;
    public boolean forceStopRecordingOnRunFinished = false;

    // SPL値の計算のためのパラメータ
    public float splReferenceLevel = 5.0f;
    public float splRange = 90.0f;
    public float splOffset = 25.0f;

    // SPL値からのリマップのパラメータ
    public float splRemapInMin = 0.0f;
    public float splRemapInMax = 100.0f;
    public float splRemapOutMin = 0.0f;
    public float splRemapOutMax = 100.0f;

    public AutoMicRecorderSettings() {
    }

    public boolean isValid() {
        // An empty recodeSaveDir or a recordCountLimit of 0 makes this false, and StartRunning
        // then returns false.
        return !(recodeSaveDir.isEmpty() || recordCountLimit <= 0 || recordDuration <= 0.0 || detectFrameRate <= 0);
    }
}
