/*
 * Runs as a foreground service whose notification text and channel name come from the static
 * fields that SleepAnalyzer.SetBackgroundNotifText sets, then starts sensor logging through
 * SleepAnalyzer. It is started by SleepAnalyzer.StartLoggingAcc and stopped by StopLogging, and it
 * cannot be bound.
 */
package jp.bralerex.pokemonsleep.sleepanalyzer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public class SleepAnalyzerService extends Service {
    private static String ChannelId = "jp.bralerex.sleep.analyzerservice";
    /**
     * Notification id used by startForeground; it must not be 0.
     */
    private static int ForegroundId = 1;
    private static String TAG = "SleepAnalyzerService";
    public static String BackgroundNotificationTitle = "";
    public static String BackgroundNotificationMessage = "";
    public static String ChannelName = "";

    public SleepAnalyzerService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created on every start command with the name current at that moment.
        String channelName = ChannelName;

        // 通知チャンネルを作成
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                new NotificationChannel(ChannelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

        // Without a NotificationManager no foreground notification is shown, but logging is still
        // started below.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);

            // 通知をタップした時起動するActivityのインテントを作成
            Intent notificationIntent = new Intent(this, SleepAnalyzer.getmActivity().getClass());
            int requestCode = 0;
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            // 通知を作る
            Notification notification = new Notification.Builder(getApplicationContext(), ChannelId)
                    .setContentTitle(BackgroundNotificationTitle)
                    .setContentText(BackgroundNotificationMessage)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setContentIntent(pendingIntent)
                    .build();

            // API 34以上ではサービス種別を指定する
            if (Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT) {
                // フォアグランドサービス開始
                startForeground(ForegroundId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } else {
                // フォアグランドサービス開始
                startForeground(ForegroundId, notification);
            }
        }

        // Each start command registers the listener again.
        SleepAnalyzer.StartLoggingAccInner();

        // The system does not recreate the service after killing it; only a new start call does.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
