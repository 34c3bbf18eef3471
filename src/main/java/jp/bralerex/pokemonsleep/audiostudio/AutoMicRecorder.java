/*
 * Static facade that Unity calls to configure, start and stop background auto-recording and to
 * read live volume. Settings and runtime flags live in one shared AutoMicRecorderState:
 * AutoMicRecorderService updates the flags from its detector, and this class writes settings and
 * reads flags back. Setup and the parameter setters should run before StartRunning, because the
 * service builds its detector from the settings when it starts. StartRunning launches the service
 * with an implicit intent and keeps that intent as an alive marker, which StopRunning or the
 * service's onDestroy clears.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

final public class AutoMicRecorder {

    public static String reachLimitCallbackObjectName = "";
    public static String reachLimitCallbackMethodName = "";

    /**
     * The single state instance shared with the service through getState; it is never replaced, so
     * references held elsewhere stay current.
     */
    private static AutoMicRecorderState state = new AutoMicRecorderState();
    /**
     * The intent used to start the service; non-null means a service was started and has not yet
     * been stopped or destroyed.
     */
    private static Intent autoMicRecorderService;
    public static VolumeLogger volumeLogger = new VolumeLogger();
    private static SimpleAudioPlayer player = new SimpleAudioPlayer();

    public static AutoMicRecorderState getState() {
        return state;
    }

    public static void clearServiceReference() {
        autoMicRecorderService = null;
    }

    public static boolean serviceIsAlive() {
        return autoMicRecorderService != null;
    }

    public static void sendReachLimitEventToUnity(int count) {
        // Sends the count as decimal text, e.g. 3 becomes "3"; nothing is sent until
        // SetReachLimitCallback has supplied non-empty names.
        if (reachLimitCallbackObjectName != null && !reachLimitCallbackObjectName.isEmpty() && reachLimitCallbackMethodName != null && !reachLimitCallbackMethodName.isEmpty()) {
            UnityPlayer.UnitySendMessage(reachLimitCallbackObjectName, reachLimitCallbackMethodName, String.valueOf(count));
        }
    }

    public static void Setup(String recodeSaveDir, String logFilePath, String cryptIv, String cryptKey) {
        AutoMicRecorderSettings settings = state.getSettings();
        settings.recodeSaveDir = recodeSaveDir;
        settings.logFilePath = logFilePath;
        settings.cryptoIv = cryptIv;
        settings.cryptoKey = cryptKey;
    }

    public static void SetParams(boolean isDebugMode, int detectFrameRate, float logVolumeThreshold, float recVolumeThreshold, float recordDuration, int recordCountLimit) {
        AutoMicRecorderSettings settings = state.getSettings();
        settings.logOnly = isDebugMode;
        // Clamped to 1..60, so 0 becomes 1 and 120 becomes 60, and isValid's frame-rate check
        // always passes after this call.
        settings.detectFrameRate = Math.max(1, Math.min(detectFrameRate, 60));
        settings.logVolumeThreshold = logVolumeThreshold;
        settings.recVolumeThreshold = recVolumeThreshold;
        // Raised to at least one second, so 0.5 becomes 1.0.
        settings.recordDuration = Math.max(1.0f, recordDuration);
        // Not clamped: a limit of 0 or less makes isValid fail, and StartRunning then refuses to
        // start.
        settings.recordCountLimit = recordCountLimit;
    }

    public static void SetSplParams(float splReferenceLevel, float splRange, float splOffset) {
        AutoMicRecorderSettings settings = state.getSettings();
        settings.splReferenceLevel = splReferenceLevel;
        settings.splRange = splRange;
        settings.splOffset = splOffset;
    }

    public static void SetSplRemapParams(float inputMin, float inputMax, float outputMin, float outputMax) {
        AutoMicRecorderSettings settings = state.getSettings();
        settings.splRemapInMin = inputMin;
        settings.splRemapInMax = inputMax;
        settings.splRemapOutMin = outputMin;
        settings.splRemapOutMax = outputMax;
    }

    public static void StartTicker(long updateInterval) {
        volumeLogger.startLogging(updateInterval);
    }

    public static void StopTicker() {
        volumeLogger.stopLogging();
    }

    public static boolean StartRunning(@NonNull Context context, String notificationTitle, String mainActivityName) {
        // isRunning is set by the service's own startRunning, so this rejects a start while a
        // service run is already active.
        if (state.isRunning) {
            return false;
        }

        if (!state.getSettings().isValid()) {
            Log.e("AutoMicRecorder", "startRunning failed with invalid settings.");
            return false;
        }

        // The counter restarts at zero for each run, so the count limit applies per run.
        state.resetRecords();

        // The implicit action is limited by setPackage to the package name passed in as
        // mainActivityName. REQUEST_CODE and SERVICE_TITLE are read by the service's
        // onStartCommand to build its notification.
        Intent intent = new Intent("automic.service.intent");
        intent.setPackage(mainActivityName);
        intent.putExtra("REQUEST_CODE", 1);
        intent.putExtra("SERVICE_TITLE", notificationTitle);
        context.startService(intent);

        // Returns true once the start is requested, not once detection has begun; detection starts
        // later inside the service.
        autoMicRecorderService = intent;

        return true;
    }

    public static void StopRunning(@NonNull Context context, boolean forceRun) {
        // Set before stopService, so that the service's onDestroy, through stopRunning, sees it
        // and decides whether to finalize an ongoing recording.
        getState().getSettings().forceStopRecordingOnRunFinished = forceRun;

        Intent service = autoMicRecorderService;
        // Does nothing when no service was started or when onDestroy has already cleared the
        // reference.
        if (service != null) {
            context.stopService(service);
            clearServiceReference();
        }
    }

    public static void SetReachLimitCallback(String objectName, String methodName)
    {
        reachLimitCallbackObjectName = objectName;
        reachLimitCallbackMethodName = methodName;
    }

    public static float GetAmplitude() {
        return state.amplitude;
    }

    /**
     * Cached by the service on each volume update; it is 0 until the first update.
     */
    public static double GetAmplitudeDecibels() {
        return state.amplitudeDecibels;
    }

    public static boolean IsRunning() {
        return state.isRunning;
    }

    public static boolean IsRecording() {
        return state.isRecording;
    }

    public static boolean GetSleepStarted() { return state.sleepStarted; }

    public static int GetCurrentRecordedCount() {
        return state.recordedCounter;
    }

    public static boolean PlayRecordedAudio(String path) {
        return player.playRecordedAudio(path);
    }

    public static void StopRecordedAudio() {
        player.stopAudio();
    }

}
