/*
 * Runs a single alarm, with all state held in static fields and all timing done by runnables that
 * a Handler polls about once a second. SetupAlarmPlayer must come first, since most methods read
 * the stored activity. A LoadAlarm overload prepares one looping MediaPlayer on the alarm stream,
 * from bytes copied to a cache file or from a raw resource. RegisterAlarm counts down to
 * StartRingAlarm, which rings for the ring duration and then calls StartSnoose; StartSnoose pauses
 * and, when the snooze seconds are above zero, counts down to ring again. During the first
 * countdown, a local ALARM_ACTION broadcast rings early once the seconds left fall inside the
 * smart-alarm window.
 */
package jp.bralerex.pokemonsleep.alarmplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.bralerex.pokemonsleep.BuildConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlarmPlayer {

    private static final String TAG = "AlarmPlayer";
    /**
     * Cache file written by LoadAlarm(byte[]); TeardownAlarmPlayer deletes it.
     */
    private static File m_TempMP3;
    /**
     * Null until a LoadAlarm succeeds, and again after teardown.
     */
    private static MediaPlayer m_MediaPlayer;
    /**
     * Kept across loads, so each new player starts at the last volume set through ChangeVolume.
     */
    private static float m_Volume = 1.0f;
    /**
     * True from PlayAlarm's start until StopAlarm or teardown; StopAlarm uses it to skip pausing.
     */
    private static boolean m_IsPlaying;
    /**
     * Zero or less means StartSnoose only silences the alarm and schedules no further ring.
     */
    private static int m_SnooseSec;
    private static int m_RingDuration = 10;
    private static int m_WaitSec;
    /**
     * Wall-clock start of the current phase in whole seconds, reset when each wait, ring or snooze
     * phase begins.
     */
    private static long m_StartTime;
    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * every polling runnable runs there.
     */
    private static Handler mHandler = new Handler();
    private static Runnable mAlarmPlayRunnable = null;
    private static Runnable mAlarmPauseRunnable = null;
    private static Runnable mSnooseRunnable = null;
    private static Activity mActivity  = null;
    /**
     * Refreshed on each wait poll; for example, a wait of 600 with 200 seconds passed gives 400,
     * and it can go negative once the wait is overdue.
     */
    private static int m_LeftSec;
    /**
     * The broadcast rings early only when m_LeftSec is at or below this value.
     */
    private static int m_SmartAlarmSec;

    public static String ALARM_ACTION = "jp.bralerex.pokemonsleep.alarm.play";

    /**
     * 初期化を行う。
     */
    public static boolean SetupAlarmPlayer(Activity activity) {
        // Every later method that reads mActivity depends on this call having been made.
        mActivity = activity;
        return true;
    }

    /**
     * ほかにアプリでオーディオが再生されているかを調べる。
     *
     * @return 再生されていたらtrue
     */
    public static boolean IsOtherAudioPlayingLegacy() {
        // オーディオの再生状態をアクティブなストリームの状態から取得する。
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);

        // A missing audio service is reported as nothing playing.
        if (am == null) {
            return false;
        }

        return am.isMusicActive();
    }

    /**
     * Each step checks for null, so repeated calls do nothing more.
     */
    public static void TeardownAlarmPlayer() {
        if (m_TempMP3 != null) {
            m_TempMP3.delete();
            m_TempMP3 = null;
        }
        // Releasing the player also silences it if it is ringing.
        if (m_MediaPlayer != null) {
            m_MediaPlayer.release();
            m_MediaPlayer = null;
            // Clearing the flag keeps StopAlarm from pausing the released player.
            m_IsPlaying = false;
        }
    }

    /**
     * アラームを登録する。
     *
     * @param waitSec アラームが鳴るまでの時間 (秒)
     * @param duration アラームを鳴らし続ける時間 (秒)
     */
    public static void RegisterAlarm(int waitSec, int duration) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "RegisterAlarm after " + waitSec + "sec");
        }
        m_WaitSec = waitSec;

        m_RingDuration = duration;

        // Whole seconds, so the ring fires on the first poll where the difference reaches waitSec.
        m_StartTime = System.currentTimeMillis() / 1000;

        Context context = mActivity.getApplicationContext();

        // Set before the first poll so a broadcast that arrives at once sees the full wait.
        m_LeftSec = waitSec;
        mAlarmPlayRunnable = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis() / 1000;
                long passedSec = now - m_StartTime;
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "passedSec: " + passedSec);
                }
                m_LeftSec = (int) (m_WaitSec - passedSec);

                // Elapsed time is recomputed from the clock on each poll, so late handler posts do
                // not add up; with a wait of 10, a poll at 12 seconds rings at once.
                if (passedSec >= m_WaitSec) {
                    StartRingAlarm();

                    // Drops any queued copy so the wait phase cannot ring a second time.
                    mHandler.removeCallbacks(mAlarmPlayRunnable);
                } else {
                    mHandler.postDelayed(mAlarmPlayRunnable, 1000);
                }
            }
        };
        // The first check runs right away, so a wait of 0 rings on that first poll.
        mHandler.post(mAlarmPlayRunnable);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ALARM_ACTION);

        // Listening only begins here, so early ringing is possible only after an alarm is
        // registered.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * アラームを鳴らし始める
     */
    public static void StartRingAlarm() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "StartRingAlarm");
        }
        // アラームの再生
        PlayAlarm();

        // The ring duration is counted from this moment, not from the registration.
        m_StartTime = System.currentTimeMillis() / 1000;

        mAlarmPauseRunnable = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis() / 1000;
                long passedSec = now - m_StartTime;
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "passedSec: " + passedSec);
                }
                // With the default ring duration of 10, the eleventh poll or so hands over to
                // StartSnoose.
                if (passedSec >= m_RingDuration) {
                    StartSnoose();
                    mHandler.removeCallbacks(mAlarmPauseRunnable);
                } else {
                    mHandler.postDelayed(mAlarmPauseRunnable, 1000);
                }
            }
        };
        mHandler.post(mAlarmPauseRunnable);

        Context context = mActivity.getApplicationContext();
        // Once the alarm rings, a later broadcast must not start it again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * スヌーズを開始する.
     */
    public static void StartSnoose() {
        // 今は鳴っているアラームを止める
        StopAlarm();

        // アラームを再度登録する
        if (m_SnooseSec > 0) {
            // The snooze interval is counted from the moment the alarm is silenced.
            m_StartTime = System.currentTimeMillis() / 1000;

            mSnooseRunnable = new Runnable() {
                @Override
                public void run() {
                    long now = System.currentTimeMillis() / 1000;
                    long passedSec = now - m_StartTime;
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "passedSec: " + passedSec);
                    }
                    // With a snooze of 300, the alarm rings again after about five minutes and
                    // repeats the ring-then-snooze cycle.
                    if (passedSec >= m_SnooseSec) {
                        StartRingAlarm();
                        mHandler.removeCallbacks(mSnooseRunnable);
                    } else {
                        mHandler.postDelayed(mSnooseRunnable, 1000);
                    }
                }
            };
            mHandler.post(mSnooseRunnable);
        }
    }

    /**
     * アラームを再生させる。
     */
    public static void PlayAlarm() {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "PlayAlarm");
        }
        // The flag stops a second start; without a loaded player only a log line results.
        if (!m_IsPlaying) {
            if (m_MediaPlayer != null) {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "PlayAlarm mediaPlayer start");
                }
                // The player loops, so sound continues until StopAlarm pauses it.
                m_MediaPlayer.start();
                m_IsPlaying = true;
            } else {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "PlayAlarm m_MediaPlayer is null");
                }
            }
        }
    }

    /**
     * アラームの再生を停止させる。
     * 何回も呼び出すことができる。
     */
    public static void StopAlarm() {
        // Returning early makes repeat calls harmless.
        if (!m_IsPlaying) {
            return;
        }

        // Pausing keeps the player prepared, so PlayAlarm can start it again for a snooze ring.
        m_MediaPlayer.pause();

        m_IsPlaying = false;

        Context context = mActivity.getApplicationContext();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * アラームが鳴っているかを取得する
     *
     * @return アラームが鳴っているならtrue
     */
    public static boolean IsAlarmPlaying() {
        return m_IsPlaying;
    }

    /**
     * アラームが鳴っている場合はそのアラームを止め、スヌーズ設定が行われていれば、再度アラームの登録を行う。
     */
    public static void StopAlarmAndStartSnooseIfNeed() {
        // Clearing the ring-phase poll first stops it from calling StartSnoose a second time
        // later.
        RemoveAllRunnables();

        StartSnoose();
    }

    /**
     * スマートアラーム機能用の時間 (秒) を設定する.
     *
     * @param sec 秒数
     */
    public static void SetSmartAlarmSec(int sec) {
        // Read by the broadcast receiver on each ALARM_ACTION.
        m_SmartAlarmSec = sec;
    }

    /**
     * スヌーズ秒数を設定する.
     *
     * @param sec 秒数
     */
    public static void SetSnooseSec(int sec) {
        // Read when StartSnoose runs, so a change affects the next snooze only.
        m_SnooseSec = sec;
    }

    /**
     * アラームを解除する. アラームの再生中にこのメソッドを呼ぶと、アラームを停止させる.
     */
    public static void CancelAlarm() {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, "CancelAlarm");
        }
        RemoveAllRunnables();
        StopAlarm();

        Context context = mActivity.getApplicationContext();
        // Also covers a cancel during the wait phase, when StopAlarm returns before unregistering.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private static void RemoveAllRunnables() {
        if (mAlarmPauseRunnable != null) {
            mHandler.removeCallbacks(mAlarmPauseRunnable);
        }

        if (mSnooseRunnable != null) {
            mHandler.removeCallbacks(mSnooseRunnable);
        }

        if (mAlarmPlayRunnable != null) {
            mHandler.removeCallbacks(mAlarmPlayRunnable);
        }

        // Nulling the fields lets later calls skip removal for phases that never started.
        mAlarmPauseRunnable = null;
        mSnooseRunnable = null;
        mAlarmPlayRunnable = null;
    }

    /**
     * アラームの音量を変更させる
     *
     * @param volume 0から1.0の間の値を指定する。大きい値であるほど、音量が大きくなる。
     */
    public static void ChangeVolume(float volume) {
        // Without a player the value is dropped, and m_Volume keeps its old value.
        if (m_MediaPlayer == null) {
            return;
        }

        m_Volume = volume;

        m_MediaPlayer.setVolume(m_Volume, m_Volume);
    }

    /**
     * アラームを読み込む
     *
     * @param mp3Bytes MP3 のバイナリ
     * @return アラームをロードできた場合はtrue
     */
    public static boolean LoadAlarm(byte[] mp3Bytes) {
        boolean result = false;

        File outputTempFile;

        Context context = mActivity.getApplicationContext();
        // The earlier alarm's player and cache file go first.
        TeardownAlarmPlayer();

        try {
            // The file name gets a random middle part, and it lives in the app cache directory.
            outputTempFile = File.createTempFile("alarm", ".mp3", context.getCacheDir());
            m_TempMP3 = outputTempFile;
            try (FileOutputStream os = new FileOutputStream(outputTempFile)) {
                os.write(mp3Bytes);
            }

            // The player reads through this file descriptor instead of a path.
            FileInputStream fis = new FileInputStream(outputTempFile);

            m_MediaPlayer = new MediaPlayer();
            m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            m_MediaPlayer.setDataSource(fis.getFD());
            // The player keeps its own descriptor.
            fis.close();
            m_MediaPlayer.setLooping(true);
            m_MediaPlayer.setVolume(m_Volume, m_Volume);
            // Prepares synchronously and blocks until the data is ready.
            m_MediaPlayer.prepare();

            result = true;

            if (BuildConfig.DEBUG) {
                Log.d(TAG, "LoadAlarm succeed.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No half-loaded player or file is kept.
            TeardownAlarmPlayer();

            if (BuildConfig.DEBUG) {
                Log.d(TAG, "LoadAlarm failed." + e.toString());
            }
        }

        return result;
    }

    /**
     * アラームを読み込む。
     *
     * @param alarmName アラームの音源の raw リソース名
     * @return アラームをロードできた場合はtrue, できなかった場合はfalseを返す。
     */
    public static boolean LoadAlarm(String alarmName) {
        Context context = mActivity.getApplicationContext();
        // getIdentifier returns 0 when no raw resource has that name, and that id still goes
        // through LoadAlarm(int).
        int resId = context.getResources().getIdentifier(alarmName, "raw", context.getPackageName());

        return LoadAlarm(resId);
    }

    /**
     * アラームを読み込む
     *
     * @param resId アラームの音源バイナリのリソースID
     * @return アラームをロードできた場合はtrue, できなかった場合はfalseを返す。
     */
    public static boolean LoadAlarm(int resId) {
        Context context = mActivity.getApplicationContext();
        TeardownAlarmPlayer();

        try {
            String uriStr = "android.resource://" + context.getPackageName() + "/" + resId;
            Uri uri = Uri.parse(uriStr);

            m_MediaPlayer = new MediaPlayer();
            m_MediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            m_MediaPlayer.setDataSource(context, uri);
            m_MediaPlayer.setLooping(true);
            m_MediaPlayer.setVolume(m_Volume, m_Volume);
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "Exception:" + e.getMessage());
            }
            // An unprepared player is not kept, so PlayAlarm cannot start it.
            TeardownAlarmPlayer();
            return false;
        }

        // Prepare runs in its own step so every failure path ends in one teardown.
        try {
            m_MediaPlayer.prepare();
            return true;
        } catch (IOException e) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "IOException:" + e.getMessage());
            }
        } catch (Exception e) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "OtherException:" + e.getMessage());
            }
        }

        // Reached only after a failed prepare, so a player is kept only when it is fully prepared.
        TeardownAlarmPlayer();
        return false;
    }

    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BuildConfig.DEBUG) {
                Log.d(TAG, "BroadcastReceiver receive: " + intent.getAction());
            }

            if (intent.getAction().equals(ALARM_ACTION)) {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Action is ALARM_ACTION: m_LeftSec: " + m_LeftSec + ", m_SmartAlarmSec: " + m_SmartAlarmSec);
                }
                // With a window of 1800, a broadcast at 1200 seconds left rings now; at 3600 left
                // it is ignored and the countdown goes on.
                if (m_LeftSec <= m_SmartAlarmSec) {
                    StartRingAlarm();

                    // Stops the wait poll so it cannot call StartRingAlarm again.
                    mHandler.removeCallbacks(mAlarmPlayRunnable);

                    LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).unregisterReceiver(receiver);
                }
            }
        }
    };
}
