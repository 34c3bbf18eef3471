/*
 * Foreground service that watches microphone volume and records clips when the level is high after
 * sleep starts. onStartCommand posts the notification and calls startRunning, which builds a
 * MicVolumeDetector from the shared settings and starts detection. The detector then calls
 * onMicVolumeUpdated, where checkVolumeAndRecord starts a clip once the level exceeds
 * recVolumeThreshold. When a clip hits its maximum duration or the run ends, stopRecording closes
 * it, and handleRecordFinishProcess renames it after its peak level and calls
 * RecordFileManager.deleteMinimumVolumeFileIfNeeded. Recording waits for a local
 * SLEEP_START_ACTION broadcast.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class AutoMicRecorderService extends Service implements MicVolumeListener {

    private MicVolumeDetector detector;
    /**
     * Peak decibel value of the current clip; reset to 0 after each finish so the next clip starts
     * fresh.
     */
    private double maxVolumePerRecord = 0.0;
    /**
     * The path the current clip was started with; null when no clip is waiting to be finished.
     */
    private String filePathCache = null;
    /**
     * Only local broadcasts with this action reach the receiver, since it is registered through
     * LocalBroadcastManager.
     */
    public static final String SLEEP_START_ACTION = "jp.bralerex.pokemonsleep.sleep.start";

    // 睡眠開始のインテントを受け取るBroadcastReceiverを登録する
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AutoMicRecorderService", "BroadcastReceiver receive: " + intent.getAction());
            switch (intent.getAction()) {
                case SLEEP_START_ACTION:
                    // sleepStarted gates recording in checkVolumeAndRecord and is cleared again in
                    // stopRunning.
                    getState().sleepStarted = true;
                    break;
            }
        }
    };

    public AutoMicRecorderState getState() {
        return AutoMicRecorder.getState();
    }

    public AutoMicRecorderSettings getSettings() {
        return getState().getSettings();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AutoMicRecorderService", "===== onCreate()");

        // 「睡眠開始」のBroadcastを受け取るためのフィルタを作成
        IntentFilter filter = new IntentFilter();
        filter.addAction(SLEEP_START_ACTION);

        // BroadcastReceiverを登録
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so sleep-start events are received for
        // the whole life of the service.
        manager.registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults to 1 when the extra is absent; it becomes the PendingIntent request code.
        int requestCode = intent.getIntExtra("REQUEST_CODE", 1);
        Context context = getApplicationContext();
        String title = intent.getStringExtra("SERVICE_TITLE");

        // タップすると開かれるActivityの設定
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager no foreground notification is posted, but detection still
        // starts below.
        if (notificationManager != null) {
            // A fixed channel id; the title passed to StartRunning is also the channel's
            // user-visible name.
            String channelId = "default";
            NotificationChannel channel = new NotificationChannel(
                    channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentText("AutoRecContext")
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();

            // フォアグラウンドサービスとして通知を表示
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the service type is passed explicitly; the microphone type
                // allows audio capture while the app is in the background.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(1, notification);
            }
        }

        startRunning();
        // The system does not restart the service if it is killed, so a killed run stays stopped
        // until StartRunning is called again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AutoMicRecorderService", "===== onDestroy()");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(receiver);

        // Finishes any ongoing clip according to forceStopRecordingOnRunFinished, then clears the
        // alive marker, so serviceIsAlive turns false even when the system rather than StopRunning
        // destroyed the service.
        stopRunning();
        AutoMicRecorder.clearServiceReference();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }

    private boolean startRunning() {
        // The detector is built once per service instance, so settings changed later take effect
        // only in a new instance.
        if (detector == null) {
            AutoMicRecorderSettings settings = getSettings();
            detector = new MicVolumeDetector(settings.detectFrameRate);
            detector.setSplParams(
                    settings.splReferenceLevel,
                    settings.splRange,
                    settings.splOffset);
            detector.setSplRemapParams(
                    settings.splRemapInMin,
                    settings.splRemapInMax,
                    settings.splRemapOutMin,
                    settings.splRemapOutMax);
            detector.setVolumeListener(this);
        }

        // Clears the limit flag so the new run can report reaching the limit again.
        getState().notifiedLimit = false;
        getState().isRunning = true;

        // Detection runs until stopRunning; volume updates then arrive through onMicVolumeUpdated.
        return detector.startDetection();
    }

    private void stopRunning() {
        // An ongoing recording is finished and its file renamed and pruned only when
        // forceStopRecordingOnRunFinished is set. Otherwise its file is only closed, keeping what
        // was recorded.
        if (getState().isRecording) {
            stopRecording();
            if (getSettings().forceStopRecordingOnRunFinished) {
                handleRecordFinishProcess();
            }
        }

        detector.stopDetection();
        // Cleared so the next run waits for a fresh sleep-start broadcast before recording.
        getState().sleepStarted = false;
        getState().isRunning = false;
    }

    @Override
    public void onRecordingMaxDuration() {
        // The detector calls this when a clip reaches its length cap; the clip is always finalized
        // here, unlike at run end.
        stopRecording();
        handleRecordFinishProcess();
    }

    @Override
    public void onMicVolumeUpdated(double volume) {
        // Levels are read back from the detector rather than taken from the argument.
        checkVolumeAndRecord();
    }

    private void checkVolumeAndRecord() {
        AutoMicRecorderState state = getState();
        AutoMicRecorderSettings settings = getSettings();

        // 音声の大きさを取得
        state.amplitude = detector.getAmplitude();
        state.amplitudeDecibels = detector.getAmplitudeDecibels();
        double value = state.amplitudeDecibels;

        // Every update is logged, even in log-only mode and before sleep starts.
        AutoMicRecorder.volumeLogger.updateVolume(value);

        // In log-only mode, or before the sleep-start broadcast, volume is only measured and
        // logged, never recorded.
        if (!settings.logOnly && state.sleepStarted) {
            // Fires once per run: with limit 3, counter 3 and no clip in progress, Unity receives
            // "3" and notifiedLimit blocks repeats. New clips can still start afterwards.
            if (state.isRunning && !state.notifiedLimit && state.isReachedRecordCountLimit() && !state.isRecording) {
                Log.d("AutoMicRecorder", "Finish Running Internal, Reached File Count Limit");
                AutoMicRecorder.sendReachLimitEventToUnity(state.recordedCounter);
                state.notifiedLimit = true;
            }

            if (state.isRecording) {
                maxVolumePerRecord = Math.max(maxVolumePerRecord, value);
            }

            // A clip starts only when the level strictly exceeds the threshold: with threshold
            // 100, a level of 100.0 does not start one.
            if (!state.isRecording && value > settings.recVolumeThreshold) {
                // Incremented before the start attempt, so a failed start still counts toward the
                // limit.
                state.recordedCounter += 1;
                long currentTime = AutoMicRecorder.volumeLogger.getCurrentTime();
                // The file is first named after the triggering level truncated to int (63.7 gives
                // 63); handleRecordFinishProcess later renames it after the clip's peak.
                int minVolumeLevel = (int) value;
                String filePath = getFilePath(currentTime, minVolumeLevel);

                if (detector.startRecording(filePath)) {
                    getState().isRecording = true;
                    filePathCache = filePath;
                    maxVolumePerRecord = value;
                } else {
                    // On failure Unity receives error 102, the recording flag is reset and the
                    // whole service stops itself.
                    AudioHelper.sendErrorEventToUnity(AudioStudioError.START_RECORDING_FAILED);
                    detector.stopRecording();
                    getState().isRecording = false;
                    stopSelf();
                }
            }
        }
    }

    private String getFilePath(long currentTime, int minVolumeLevel) {
        // The name is "<time>_<level>", e.g. time 1234 and level 63 give "1234_63", in a subfolder
        // named after the volume logger's start time.
        String fileName = String.format("%d_%d", currentTime, minVolumeLevel);
        String directoryPath = String.valueOf(AutoMicRecorder.volumeLogger.getStartUnixTime());

        return RecordFileManager.createRecordFilePath(getSettings().recodeSaveDir, directoryPath, fileName);
    }

    public void stopRecording() {
        detector.stopRecording();
        getState().isRecording = false;

        // Sends a plain "STOP_RECORDING" broadcast through the context, not through
        // LocalBroadcastManager.
        Intent intent = new Intent();
        intent.setAction("STOP_RECORDING");
        getBaseContext().sendBroadcast(intent);
    }

    public void handleRecordFinishProcess() {
        // With a cached path and a peak at the threshold or above, the clip is renamed using the
        // time parsed back from its old path: started at 63 and peaking at 78, "T_63" becomes
        // "T_78".
        if (filePathCache != null && maxVolumePerRecord >= getSettings().recVolumeThreshold) {
            int minVolumeLevel = (int) maxVolumePerRecord;
            String fileName = getFilePath(RecordFileManager.getTimeFromFilePath(filePathCache), minVolumeLevel);
            // The paths are equal when the peak truncates to the same integer as the starting
            // level, and then no rename is needed.
            boolean renamed = !filePathCache.equals(fileName);

            File beforeFile = new File(filePathCache);
            // ファイル名の変更が成功したかどうかはここでは無視して良い
            if (renamed && beforeFile.exists()) {
                File afterFile = new File(fileName);
                beforeFile.renameTo(afterFile);
                Log.d("AutoMicRecorder", String.format("Recording stopped, and rename %s to %s", beforeFile.getAbsolutePath(), afterFile.getAbsolutePath()));
            }
        }

        // 必要なら最低値のファイルを削除する
        AutoMicRecorderSettings settings = getSettings();
        String path = String.valueOf(AutoMicRecorder.volumeLogger.getStartUnixTime());
        RecordFileManager.deleteMinimumVolumeFileIfNeeded(settings.recodeSaveDir, path, settings.recordCountLimit);

        // Reset so that a later call without a new clip neither renames nor reuses the old path.
        filePathCache = null;
        maxVolumePerRecord = 0.0;
    }
}
