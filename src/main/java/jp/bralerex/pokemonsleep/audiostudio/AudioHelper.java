/*
 * Bridges microphone permission handling, a saved permission status and audio duration lookup to
 * Unity. Unity registers a GameObject name and method for each event. Each send method forwards
 * through UnityPlayer.UnitySendMessage only when both names are non-empty. The permission status
 * is an int in a private SharedPreferences file that defaults to UNDETERMINED.
 * RequestMicPermission opens PermissionRequestActivity, while
 * requestMicPermissionWithActivityCombat shows the system dialog directly with request code
 * PERMISSION_RECORD_AUDIO.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public final class AudioHelper {

    /**
     * Request code passed to requestPermissions, so a result handler can match the answer it
     * receives to this request.
     */
    public static final int PERMISSION_RECORD_AUDIO = 1;
    /**
     * Unity target names are static and shared by all callers; each pair stays empty until its
     * Set...Callback call, and a null or empty name suppresses that event.
     */
    private static String micPermissionCallbackObjectName = "";
    private static String micPermissionCallbackMethodName = "";
    private static String playerPlayEndCallbackObjectName = "";
    private static String playerPlayEndCallbackMethodName = "";
    private static String errorCallbackObjectName = "";
    private static String errorCallbackMethodName = "";

    private static final String SHARED_PREFS_FILE = "PREFS_AUDIO_STUDIO";
    private static final String SHARED_PREFS_MIC_PERMISSION = "MIC_PERMISSION";

    public static void requestMicPermissionWithActivityCombat(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.RECORD_AUDIO}, PERMISSION_RECORD_AUDIO);
    }

    public static void setMicPermissionStatus(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PREFS_MIC_PERMISSION, value);
        editor.apply();
    }

    public static int getMicPermissionStatus(Context context) {
        // Returns UNDETERMINED (0) when no status was ever stored, which NeedRequestMicPermission
        // relies on.
        return context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE).getInt(SHARED_PREFS_MIC_PERMISSION, AudioStudioPermissionStatus.UNDETERMINED);
    }

    public static void sendMicPermissionEventToUnity(boolean isGranted) {
        if (micPermissionCallbackObjectName != null && !micPermissionCallbackObjectName.isEmpty() && micPermissionCallbackMethodName != null && !micPermissionCallbackMethodName.isEmpty()) {
            // UnitySendMessage carries only a string, so the result is sent as "1" for granted and
            // "0" for denied.
            UnityPlayer.UnitySendMessage(micPermissionCallbackObjectName, micPermissionCallbackMethodName, isGranted ? "1" : "0");
        }
    }

    public static void sendErrorEventToUnity(int error) {
        if (errorCallbackObjectName != null && !errorCallbackObjectName.isEmpty() &&
                errorCallbackMethodName != null && !errorCallbackMethodName.isEmpty())
        {
            // The code travels as decimal text, e.g. START_RECORDING_FAILED arrives as "102".
            UnityPlayer.UnitySendMessage(errorCallbackObjectName, errorCallbackMethodName, Integer.toString(error));
        }
    }

    public static void sendPlayerPlayEndEventToUnity() {
        if (playerPlayEndCallbackObjectName != null && !playerPlayEndCallbackObjectName.isEmpty() && playerPlayEndCallbackMethodName != null && !playerPlayEndCallbackMethodName.isEmpty()) {
            // Sends an empty payload, because the event itself is the signal.
            UnityPlayer.UnitySendMessage(playerPlayEndCallbackObjectName, playerPlayEndCallbackMethodName, "");
        }
    }

    public static boolean HasMicPermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean NeedRequestMicPermission(Context context) {
        // Once any status (GRANTED or DENIED) has been stored, this stays false even without the
        // runtime permission: a stored DENIED (2) with the permission missing gives false.
        return getMicPermissionStatus(context) == AudioStudioPermissionStatus.UNDETERMINED && !HasMicPermission(context);
    }

    public static void RequestMicPermission(Activity activity) {
        Intent intent = new Intent(activity, jp.bralerex.pokemonsleep.audiostudio.PermissionRequestActivity.class);
        activity.startActivity(intent);
    }

    public static void SetRequestMicrophonePermissionCallback(String objectName, String methodName) {
        micPermissionCallbackObjectName = objectName;
        micPermissionCallbackMethodName = methodName;
    }

    public static void SetPlayerPlayEndCallback(String objectName, String methodName) {
        playerPlayEndCallbackObjectName = objectName;
        playerPlayEndCallbackMethodName = methodName;
    }

    public static void SetErrorCallback(String objectName, String methodName)
    {
        errorCallbackObjectName = objectName;
        errorCallbackMethodName = methodName;
    }

    /**
     * Returns the duration in whole seconds, or 0 when the metadata is missing or not numeric.
     */
    public static int GetAudioFileDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filePath);
        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            retriever.release();
        } catch (IOException e) {
            // The duration is already read; only the release failed.
        }
        // extractMetadata returns null when the file has no duration entry.
        if (time == null) {
            return 0;
        }

        // The metadata duration is in milliseconds and the division is integer, so "3500" gives
        // 3500 / 1000 = 3.
        try {
            // ミリ秒で返すため1000で除算する
            return (int) Long.parseLong(time) / 1000;
        } catch (NumberFormatException e) {
            // A non-numeric duration string yields 0 instead of throwing.
            return 0;
        }
    }
}
