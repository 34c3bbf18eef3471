/*
 * Collects linear-acceleration samples for a sleep session, hands them to native analysis code
 * loaded from the sleepanalyzer library, and keeps its text logs, the session start time and the
 * last analyzed time in encrypted files. Unity calls SetupFromUnity first, which stores paths,
 * keys and times, clears old files and sets up the native side. SetBackgroundNotifText must come
 * before StartLoggingAcc, because the foreground service reads that text and then registers this
 * singleton as sensor listener. Each accepted sensor event drives sampling, log saving, broadcasts
 * and the automatic stop at the end time.
 */
package jp.bralerex.pokemonsleep.sleepanalyzer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jp.bralerex.pokemonsleep.commonutility.UniversalCryptor;

public class SleepAnalyzer implements SensorEventListener {

    // acc logging
    private static String TAG = "SleepAnalyzer";
    /**
     * Obtained in Setup, so every sensor call needs Setup to have run first.
     */
    private SensorManager m_SensorManager = null;
    /**
     * Axis values of the last accepted event only; skipped events never reach these fields.
     */
    private float m_AccX = 0;
    private float m_AccY = 0;
    private float m_AccZ = 0;
    /**
     * Sensor timestamp in nanoseconds of the last accepted event; 0 means no event has been seen
     * yet.
     */
    private long m_PrevTime = 0;

    // sleep analye
    private static SleepAnalyzer m_Instance = null;
    // ファイルパス
    private String m_SaveFilePath = "";
    private String m_InfoFilePath = "";
    private String m_StartTimeFilePath = "";
    /**
     * Kept for broadcasts, starting and stopping the service, and for the notification tap target
     * in the service.
     */
    private Activity mActivity = null;

    // 開始時刻
    private long m_StartTimeFromUnity = 0;  // 計測開始時刻
    /**
     * Compared against the derived local time, so it uses the same seconds scale as the start
     * time.
     */
    private long m_EndTimeFromUnity = 0;    // 計測終了時刻

    /**
     * All three streams are reopened on each write and closed right after it.
     */
    private FileOutputStream m_FileOutputStream;
    private FileOutputStream m_InfoFileOutputStream;
    private FileOutputStream m_StartTimeFileOutputStream;
    private String m_cryptoIv = "";
    /**
     * Passed unchanged with the IV to every UniversalCryptor call, so logs written in one session
     * decrypt only with the same pair.
     */
    private String m_cryptoKey = "";

    // デバッグ用カウンター
    private long m_lastTimestamp = 0;
    private int m_samplingCounter = 0;
    /**
     * Local time of the last write of the info file; reset to 0 by initSleepAnalyzerState, so the
     * first accepted sample writes it whenever its local time is at least 60.
     */
    private long m_lastSleepAnalyzedTime = 0;

    // 計測デバイスの時間を使う
    private long m_startTimeByDeviceClock = 0;

    // 寝始めフラグ
    private boolean m_sleepStarted = false;
    /**
     * Makes saveLog write the start-time file only once per setup, after the first log has been
     * stored.
     */
    private boolean m_startTimeSaved = false;

    private SleepAnalyzer() {
    }

    static {
        // Runs when the class loads, before any native method below can be called; a missing
        // library fails class loading.
        System.loadLibrary("sleepanalyzer");
    }

    public static SleepAnalyzer getInstance() {

        // Created lazily, so the static entry points and the sensor callbacks all share this one
        // instance's state.
        if (m_Instance == null) {
            m_Instance = new SleepAnalyzer();
        }

        return m_Instance;
    }

    public static void SetupFromUnity(
            Activity activity, String saveFilePath,
            String infoFilePath, String startTimeFilePath,
            long startTime, String cryptoIv, String cryptoKey,
            long endTime) {
        SleepAnalyzer.getInstance().Setup(activity, saveFilePath,
                infoFilePath, startTimeFilePath, startTime,
                cryptoIv, cryptoKey, endTime);
    }

    public static Activity getmActivity() {
        // Reads the instance directly, so it needs getInstance or SetupFromUnity to have run;
        // before that m_Instance is null.
        return m_Instance.mActivity;
    }

    // セットアップ
    public void Setup(
            Activity activity, String saveFilePath,
            String infoFilePath, String startTimeFilePath,
            long startTime, String cryptoIv, String cryptoKey,
            long endTime) {
        // アクティビティをセットアップ
        this.mActivity = activity;

        // センサーを取得
        m_SensorManager =
                (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

        // ファイルパス
        m_SaveFilePath = saveFilePath;
        m_InfoFilePath = infoFilePath;
        m_StartTimeFilePath = startTimeFilePath;
        m_cryptoIv = cryptoIv;
        m_cryptoKey = cryptoKey;
        m_StartTimeFromUnity = startTime;
        // The end time is checked against the local time of every accepted sample to stop the
        // session.
        m_EndTimeFromUnity = endTime;

        //　初期化
        initSleepAnalyzerState();

        // ファイル掃除
        File textfile = new File(m_SaveFilePath);
        if (textfile.exists()) {
            // The log file is removed, so saveLog starts from empty text; the info file is kept
            // and only replaced at its next write.
            textfile.delete();
        }

        File startTimeFile = new File(m_StartTimeFilePath);
        if (startTimeFile.exists()) {
            // Removing the old start-time file keeps a stale time from a previous session from
            // being read with the new logs.
            startTimeFile.delete();
        }

        //検出ロジック開始
        Setup((int) m_StartTimeFromUnity);
    }

    public SensorManager getSensorManager() {
        // Null until Setup has run.
        return m_SensorManager;
    }

    // Start log.
    public static void StartLoggingAccInner() {
        // get sensor
        Sensor sensor = SleepAnalyzer.getInstance().
                getSensorManager().getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        // start logging
        SleepAnalyzer.getInstance().getSensorManager().registerListener(
                SleepAnalyzer.getInstance(),
                sensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    // Start acc service.
    public static void StartLoggingAcc() {
        // Set before the service starts, so StopLogging works even if it is called before the
        // first sensor event.
        SleepAnalyzer.m_Instance.IsAnalyzing = true;

        Context context = m_Instance.mActivity.getApplicationContext();
        Intent intent = new Intent(context, SleepAnalyzerService.class);
        // The service's onStartCommand registers the sensor listener through StartLoggingAccInner,
        // so sampling starts there and not here.
        m_Instance.mActivity.startForegroundService(intent);
    }

    // Stop logging.
    public static void StopLoggingInner(long stopTime) {
        // センサー止める
        getInstance().getSensorManager().unregisterListener(getInstance());

        // まず無加速を飛ばしてFlush
        Flush((int) stopTime);

        // ログある場合は保存しておく
        if (HasCurrentLogs()) {
            // Logs still held by the native side after the flush are appended to the file so they
            // are not lost when logging stops.
            String logStringData = GetCurrentLogs();
            getInstance().saveLog(logStringData);
        }
    }

    /**
     * Lets StopLogging act once per session: both Unity and the end-time check in onSensorChanged
     * can call it.
     */
    public boolean IsAnalyzing = false;

    // Stop acc service.
    public static void StopLogging(long endtime) {
        // 解析中でなければ何もしない
        if (!m_Instance.IsAnalyzing) {
            return;
        }

        m_Instance.IsAnalyzing = false;

        Context context = m_Instance.mActivity.getApplicationContext();
        Intent intent = new Intent(context, SleepAnalyzerService.class);
        // Stopping the service comes before the listener is removed and the native side flushed in
        // StopLoggingInner.
        m_Instance.mActivity.stopService(intent);

        // センサー止める
        StopLoggingInner(endtime);
    }

    // 通知テキスト設定
    public static void SetBackgroundNotifText(String title, String msg, String channelName) {
        SleepAnalyzerService.BackgroundNotificationTitle = title;
        SleepAnalyzerService.BackgroundNotificationMessage = msg;
        // Read by the service when it starts, so changes after StartLoggingAcc take effect only at
        // the next start.
        SleepAnalyzerService.ChannelName = channelName;
    }

    public static void PlayAlarm() {
        // Sends the same local broadcast as the movement check in onSensorChanged.
        getInstance().sendAlarmBroadcast();
    }

    // センサーから受け取る
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // 加速度センサー
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            // The first event only sets the time base, so it is never sampled.
            if (m_PrevTime == 0) {
                m_PrevTime = sensorEvent.timestamp;
                return;
            }

            // 80ms
            if (sensorEvent.timestamp - m_PrevTime > 80000000) {
                // Events less than or equal to 80 ms after the last accepted one are dropped; e.g.
                // with m_PrevTime at 1,000,000,000 ns an event at 1,050,000,000 is skipped and one
                // at 1,090,000,000 is taken and becomes the new base.
                m_PrevTime = sensorEvent.timestamp;
                m_AccX = sensorEvent.values[0];
                m_AccY = sensorEvent.values[1];
                m_AccZ = sensorEvent.values[2];

                //
                // 今の時間（秒） - 計測開始時刻
                // これで経過時間（秒）が得られる
                long elapsedSecond = getCurrentTimeSeconds() - m_startTimeByDeviceClock;
                // ローカル時間を算出
                long localTime = m_StartTimeFromUnity + elapsedSecond;

                // 加速度データをサンプリング
                SampleAcc((int) localTime, m_AccX, m_AccY, m_AccZ);

                // 睡眠ログを取る
                if (HasCurrentLogs()) {
                    // ログを取得して、ファイルに保存します。
                    String logStringData = GetCurrentLogs();
                    // Each accepted sample may add native log text, which saveLog appends to the
                    // encrypted log file.
                    saveLog(logStringData);
                }

                // 1分経過で解析時刻を保存
                if (localTime - m_lastSleepAnalyzedTime >= 60) {
                    saveLastAnalyzedTime(localTime);
                    // Local time is derived from wall-clock seconds since setup: start 1000, setup
                    // at device second 5000, now 5125 gives elapsed 125 and local time 1125; with
                    // a last save at 1060, 1125 - 1060 = 65 is at least 60, so it is written.
                    m_lastSleepAnalyzedTime = localTime;
                }

                // 寝始めログ
                sendSleepStartBroadcastIfNeeded();

                // 動きログ
                if (GetActivityRate() > 1) {
                    // アラームをブロードキャスト
                    sendAlarmBroadcast();
                }

                // 計測終了
                if (localTime >= m_EndTimeFromUnity) {
                    // Passing the local time makes the native flush use the same time scale as the
                    // samples.
                    StopLogging(localTime);
                }
            }
        }

        // Only events of another sensor type reach this with m_PrevTime still 0, since the first
        // linear-acceleration event returns above.
        if (m_PrevTime == 0) {
            m_PrevTime = sensorEvent.timestamp;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Counts calls within one wall-clock second: three calls in second 100 give 1, 2, 3, and a
     * call in second 101 resets the counter to 0.
     */
    private void DebugCheckSamplingRate() {
        long tmpTimestamp = System.currentTimeMillis() / 1000;

        if (m_lastTimestamp == 0) {
            m_lastTimestamp = tmpTimestamp;
        }

        // if same time (adding)
        if (m_lastTimestamp == tmpTimestamp) {
            m_samplingCounter += 1;
        } else {
            m_samplingCounter = 0;
            m_lastTimestamp = tmpTimestamp;
        }
    }

    // 寝始め検出用var初期化
    public void initSleepAnalyzerState() {
        m_sleepStarted = false;
        m_startTimeSaved = false;
        m_lastSleepAnalyzedTime = 0;
        // The device-clock base for local time is taken here, so elapsed seconds count from setup,
        // not from the first sensor event.
        m_startTimeByDeviceClock = getCurrentTimeSeconds();
    }

    // 現在の時刻を取得
    private long getCurrentTimeSeconds() {
        return (System.currentTimeMillis() / 1000);
    }

    private void saveLog(String inF) {
        String previousLogData = "";

        // 既存ログを読み込み
        File tempFile = new File(m_SaveFilePath);
        if (tempFile.exists()) {
            // The whole file is read, decrypted and rewritten with the new text appended, so each
            // save costs time in proportion to the full log.
            int fileSize = (int) tempFile.length();
            byte[] readBin = new byte[fileSize];

            BufferedInputStream inputStream;
            try {
                inputStream =
                        new BufferedInputStream(new FileInputStream(tempFile));

                //getting data by bytes
                inputStream.read(readBin, 0, fileSize);

                //close
                inputStream.close();

                //解密
                byte[] decodeBytes = UniversalCryptor.Decrypt(
                        readBin, m_cryptoIv, m_cryptoKey);

                // If the read or decryption throws an IOException, previousLogData stays empty and
                // the rewritten file holds only the new text.
                previousLogData = new String(decodeBytes, StandardCharsets.UTF_8);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e1) {

            }
        }

        String outF = previousLogData + inF;

        try {
            // Opened with append false: the file is replaced by the full re-encrypted text, not
            // extended.
            m_FileOutputStream = new FileOutputStream(tempFile, false);

            // 加密
            byte[] cryptedBytes = UniversalCryptor.Encrypt(outF.getBytes(), m_cryptoIv, m_cryptoKey);
            m_FileOutputStream.write(cryptedBytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {

        }

        try {
            m_FileOutputStream.close();
        } catch (IOException e1) {

        }

        // 開始時刻が未保存の場合
        if (!m_startTimeSaved) {
            // The start time is written only after a log has been saved, so a start-time file
            // exists only for sessions that have produced logs.
            saveStartTime();
            m_startTimeSaved = true;
        }
    }

    // ファイルに計測開始時刻を保存
    private void saveStartTime() {
        try {
            // 暗号化
            byte[] cryptedBytes = UniversalCryptor.Encrypt(
                    String.valueOf(m_StartTimeFromUnity).getBytes(),
                    m_cryptoIv, m_cryptoKey);
            //ファイル掃除
            File startTimeFile = new File(m_StartTimeFilePath);
            if (startTimeFile.exists()) {
                // The file holds the encrypted decimal text of the start time, e.g. the bytes of
                // "1000" for a start of 1000.
                startTimeFile.delete();
            }
            // ファイル書き込み
            m_StartTimeFileOutputStream = new FileOutputStream(startTimeFile, false);
            m_StartTimeFileOutputStream.write(cryptedBytes);
        } catch (IOException e1) {
            // nop.
        } finally {
            try {
                m_StartTimeFileOutputStream.close();
            } catch (IOException e1) {
                // nop.
            }
        }
    }

    // ファイルに前回解析経過時間用ファイルを保存
    private void saveLastAnalyzedTime(long inF) {
        try {
            // おなじく暗号化
            byte[] cryptedBytes = UniversalCryptor.Encrypt(String.valueOf(inF).getBytes(), m_cryptoIv, m_cryptoKey);
            //ファイル掃除
            File infoFile = new File(m_InfoFilePath);
            if (infoFile.exists()) {
                // The info file holds only the latest analyzed local time as encrypted decimal
                // text, replaced at each write.
                infoFile.delete();
            }
            // ファイル書き込み
            m_InfoFileOutputStream = new FileOutputStream(infoFile, false);
            m_InfoFileOutputStream.write(cryptedBytes);
        } catch (IOException e1) {
            // nop.
        } finally {
            try {
                m_InfoFileOutputStream.close();
            } catch (IOException e1) {
                // nop.
            }
        }
    }

    // アラームのブロードキャスト送信
    private void sendAlarmBroadcast() {
        Intent intent = new Intent("jp.bralerex.pokemonsleep.alarm.play");
        // A local broadcast reaches only receivers registered in this app process.
        LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
    }

    // SleepStart通知のブロードキャスト送信
    private void sendSleepStartBroadcastIfNeeded() {
        // すでにSleep通知済みなら送信しない。
        if (m_sleepStarted) {
            return;
        }

        // 状態が0の時点で送信してフラグを立てる
        if (GetCurrentState() == 0) {
            // 睡眠開始時刻のブロードキャスト
            Intent intent = new Intent("jp.bralerex.pokemonsleep.sleep.start");
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);

            // The flag stays set until initSleepAnalyzerState runs, so the sleep-start broadcast
            // goes out once per setup, at the first sample where the native state is 0.
            m_sleepStarted = true;
        }
    }

    //
    // 以下JNIでやり取りする
    //

    // native funcs ---------------------------------------------------------
    // セットアップ（初期化）
    public static native void Setup(int timeHash);

    // データーをlocalTimeでサンプリング
    public static native void SampleAcc(int localTime, float accX, float accY, float accZ);

    // Flush
    public static native void Flush(int timeHash);

    // 体が動いたか
    public static native int GetActivityRate();

    // 睡眠状態取得
    public static native int GetCurrentState();

    // ログ取得
    public static native String GetCurrentLogs();

    // ログ有無
    public static native boolean HasCurrentLogs();

    //
    // 調査用デバッグ関数
    //

    public void WriteDataDebug() {
        String tmp = "testtest" + "\n";

        // Goes through saveLog, so it also writes the start-time file if that has not been written
        // yet.
        saveLog(tmp);
    }

    public void ReadDataDebug() {
        File tempFile = new File(m_SaveFilePath);
        int fileSize = (int) tempFile.length();
        byte[] readBin = new byte[fileSize];

        BufferedInputStream inputStream;
        try {
            inputStream =
                    new BufferedInputStream(new FileInputStream(tempFile));

            //getting data by bytes
            inputStream.read(readBin, 0, fileSize);

            //close
            inputStream.close();

            //decrypt
            byte[] decodeBytes = UniversalCryptor.Decrypt(
                    readBin, m_cryptoIv, m_cryptoKey);

            // The decrypted text is only held in a local variable; read errors print a stack
            // trace.
            String data = new String(decodeBytes, StandardCharsets.UTF_8);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
