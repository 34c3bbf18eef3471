/*
 * Static bridge between a Unity scene and native code for a sleep-music feature, with all state
 * held in static fields shared across calls. Unity hands over a sound file either whole through
 * Load or in chunks through SetSoundFileLength, PartialLoad and FinishPartialLoad, which checks
 * length and an MD5 hash before saving it as a cache temp file. Each load step reports back to the
 * Unity "SoundManager" object with UnitySendMessage. SetupSleepMusic must run before the other
 * calls, because they read the application context from mActivity. StartSleepMusic tells Unity to
 * play, polls once a second until the duration has passed, and listens for a local broadcast that
 * cancels early; Stop, Cancel and TeardownSleepMusic undo this and delete cached files.
 */
package jp.bralerex.pokemonsleep.sleepmusic;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class SleepMusic {

    private static final String TAG = "SleepMusic";
    private static final String UnitySoundManagerObjectName = "SoundManager";
    private static final String UnitySetupSleepMusicMethod = "SetupSleepMusic";
    private static final String UnityPlaySleepMusicMethod = "PlaySleepMusic";
    private static final String UnityStopSleepMusicMethod = "StopSleepMusic";
    private static final String UnityChangeVolumeSleepMusicMethod = "ChangeVolumeSleepMusic";
    private static final String TempSoundFilePrefix = "sleepmusic";
    private static final String TempSoundFileExt = ".mp3";
    /**
     * Duration in seconds, compared against elapsed wall-clock seconds since m_StartTime.
     */
    private static int m_StopDuration;
    private static long m_StartTime;
    private static int m_LeftSec;
    /**
     * True from setup or any chunk arrival until a load finishes.
     */
    private static boolean m_NowLoading = true;
    /**
     * Guards Play and Stop so repeated calls send only one message to Unity each.
     */
    private static boolean m_IsPlaying = false;
    /**
     * The no-argument Handler binds to the looper of the thread that initialises this class, so
     * the polling runnable runs there.
     */
    private static Handler mHandler = new Handler();
    private static Runnable mMusicStopRunnable = null;
    private static Activity mActivity = null;
    /**
     * Fade level starting at 1, only ever lowered by fadeOutStep; ChangeVolume sends volumes to
     * Unity instead.
     */
    private static float m_Volume = 1.0f;
    private static File m_TempMP3;
    /**
     * Set by Load and LoadFromPath, cleared by teardown; the fade clears the teardown flag only
     * while this is false.
     */
    private static boolean  mIsActive = false;
    /**
     * Readable by Unity through IsTeardownPhase; cleared when Stop finds nothing playing or when
     * the fade ends while inactive.
     */
    private static boolean  mIsTeardownPhase = false;

    //外部からのプログレス用
    private static int mSoundFileLength = 0;
    private static byte[] mSoundFileBinary;
    private static String mSoundFileHash;
    private static int mPartialByteSize;



    Logger logger = Logger.getLogger(TAG);

    /**
     * Starts a new chunked load: stores the expected total length and hash checked in
     * FinishPartialLoad and the largest chunk PartialLoad accepts, and drops earlier chunks.
     */
    public static void SetSoundFileLength(int byteArrayLength, String hash,int partialByteSize) {
        SleepMusic.mSoundFileLength = byteArrayLength;
        mSoundFileBinary = null;
        mSoundFileHash = hash;
        mPartialByteSize = partialByteSize;
    }

    public static boolean NowLoading() {
        return m_NowLoading;
    }

    public static boolean SetupSleepMusic(Activity activity) {
        m_NowLoading = true;
        mActivity = activity;
        return true;
    }

    /**
     * The phase and inactive flags are set before Stop, so either Stop clears the phase at once,
     * when nothing is playing, or the fade timer clears it when the volume reaches zero.
     */
    public static void TeardownSleepMusic(){
        mIsTeardownPhase = true;
        if(m_TempMP3 != null){
            m_TempMP3.delete();
            m_TempMP3 = null;
        }
        mIsActive = false;
        //止めたりの処理
        Stop();
        RemoveAllRunnables();
        UnregistgerReceiver();
    }

    /**
     * Example: with duration 1800, the poll that runs 1800 seconds after start calls Stop and
     * posts nothing further.
     */
    public static void StartSleepMusic(int duration) {
        m_StopDuration = duration;
        m_StartTime = System.currentTimeMillis() / 1000;
        Context appContext = mActivity.getApplicationContext();
        //一周するまでの計算秒数
        m_LeftSec = duration;
        Play();

        mMusicStopRunnable = new Runnable() {
            public void run() {
                long now_time = System.currentTimeMillis() / 1000;
                long elapsedSec = now_time - m_StartTime;
                // Computed before the check, so on the final poll it can be zero or negative.
                m_LeftSec = (int) (m_StopDuration - elapsedSec);
                if (elapsedSec >= m_StopDuration) {
                    Stop();
                    mHandler.removeCallbacks(mMusicStopRunnable);
                } else {
                    mHandler.postDelayed(mMusicStopRunnable, 1 * 1000);
                }
            }
        };
        mHandler.post(mMusicStopRunnable);

        //停止イベント受け取りリスナー設定
        IntentFilter filter = new IntentFilter();
        filter.addAction(STOP_ACTION);
        // Registered on every start; Stop, Cancel and teardown unregister it.
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter);

    }

    public static void Play() {

        if(m_IsPlaying){
            return;
        }
        UnityPlayer.UnitySendMessage(UnitySoundManagerObjectName, UnityPlaySleepMusicMethod, "");
        m_IsPlaying = true;
    }

    /**
     * StartFadeOut must be called while m_IsPlaying is still true, because it returns early
     * otherwise and clears the flag itself.
     */
    public static void Stop() {
        if(!m_IsPlaying){
            mIsTeardownPhase = false;
            return;
        }
        StartFadeOut();
        UnityPlayer.UnitySendMessage(UnitySoundManagerObjectName, UnityStopSleepMusicMethod, "");
        m_IsPlaying = false;
        UnregistgerReceiver();
    }
    private static void StartFadeOut(){

        if(!m_IsPlaying){
            return;
        }
        m_IsPlaying = false;
        // A tenth of the current level is removed every 100 ms, so from 1.0 the level reaches
        // about zero after ten ticks, roughly one second. Timer(true) runs this on a daemon
        // thread, not the handler thread.
        final float deltaVolume = m_Volume / 10;
        final Timer fade = new Timer(true);
        fade.schedule(new TimerTask() {
            @Override
            public void run() {
                fadeOutStep(deltaVolume);
                // If Play sets the flag again mid-fade, the timer stops and leaves the level
                // partly lowered.
                if (m_IsPlaying) {
                    fade.cancel();
                    fade.purge();
                }
                else {
                    if(m_Volume <= 0)
                    {
                        fade.cancel();
                        fade.purge();
                        if(!mIsActive){
                            mIsTeardownPhase = false;
                        }
                    }
                }
            }
        }, 100, 100);
    }

    private static void fadeOutStep(float deltaVolume) {
        m_Volume -= deltaVolume;
    }

    public static boolean IsPlaying(){
        return  m_IsPlaying;
    }
    public static boolean IsTeardownPhase(){
        return  mIsTeardownPhase;
    }

    /**
     * StopTest broadcasts this same string, which makes the receiver call Cancel.
     */
    public static String STOP_ACTION = "jp.bralerex.pokemonsleep.sleep.start";

    public static void Cancel() {
        RemoveAllRunnables();
        Stop();
        UnregistgerReceiver();

    }

    /**
     * Also deletes the cached sound files through RefreshCaches before unregistering.
     */
    private static void UnregistgerReceiver() {
        Context appContext = mActivity.getApplicationContext();
        RefreshCaches();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    private static void RemoveAllRunnables() {
        if (mMusicStopRunnable != null) {
            mHandler.removeCallbacks(mMusicStopRunnable);
        }
        mMusicStopRunnable = null;
    }


    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(STOP_ACTION)) {
                Cancel();
            }
        }
    };

    /**
     * Null chunks and chunks larger than mPartialByteSize are dropped without notice, yet still
     * mark loading. Each accepted chunk copies the whole buffer; three 1024-byte chunks give 3072
     * bytes.
     */
    public static void PartialLoad(byte[] partialBinary){
        m_NowLoading = true;
        if(partialBinary == null){
            return;
        }
        if(partialBinary.length>mPartialByteSize){
            return;
        }
        if(mSoundFileBinary == null)
        {
            mSoundFileBinary = new byte[0];
        }
        byte [] currentBytes = mSoundFileBinary;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try{
            output.write( currentBytes );
            output.write( partialBinary );
            mSoundFileBinary = output.toByteArray();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public static boolean FinishPartialLoad(int loopPointMinSec){
        try{
            boolean result = true;
            boolean isEqualLength = ( mSoundFileBinary.length == mSoundFileLength);

            // The digest is Base64-encoded with Base64.DEFAULT, which ends in a line terminator,
            // so the expected hash must be in that same form.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(mSoundFileBinary);
            String md5hsh = new String(Base64.encode(messageDigest, Base64.DEFAULT));
            boolean isEqualHash = (mSoundFileHash.equals(md5hsh));

            // Runs only when the length and hash agree, so corrupt data never replaces the cached
            // file.
            boolean fromBytesResult = isEqualLength && isEqualHash && Load(mSoundFileBinary, loopPointMinSec);

            if(fromBytesResult){
                m_NowLoading = false;
            }

            // Sent again after Load's own notice, and sent alone when the checks failed.
            UnityPlayer.UnitySendMessage(UnitySoundManagerObjectName, UnitySetupSleepMusicMethod, "");

            result =  isEqualLength && isEqualHash && fromBytesResult;

            return result;

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Deletes cache-directory files starting with "sleepmusic" and ending ".mp3", including the
     * one Load created. The ".wav" copies made by LoopMediaPlayer do not match.
     */
    private static void RefreshCaches()
    {
        try {

            File[] tempMp3s = mActivity.getApplicationContext().getCacheDir()
                    .listFiles(
                            new FileFilter() {
                                public boolean accept(File file) {
                                    if (file.getName().startsWith(TempSoundFilePrefix) && file.getName().endsWith(TempSoundFileExt)) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            }
            );
            if(tempMp3s != null){
                for (File tempMp3 : tempMp3s) {
                    tempMp3.delete();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //Unity上でサウンドファイル読み込み用
    public static boolean Load(byte [] bytes,int loopPointMinSec){

        m_NowLoading = true;
        Context unityMainContext = mActivity.getApplicationContext();
        boolean result = true;
        try {
            // Removes earlier copies so only the newest temp file remains.
            RefreshCaches();
            // create temp file that will hold byte array
            File tempMp3 = File.createTempFile(TempSoundFilePrefix, TempSoundFileExt, unityMainContext.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(bytes);
            fos.close();
            m_TempMP3 = tempMp3;
            // Opening and closing the stream checks that the written file can be read; a failure
            // there lands in the catch as well.
            FileInputStream f = new FileInputStream(m_TempMP3);
            f.close();
            mIsActive = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        // Cleared and reported to Unity even when writing failed; the return value carries the
        // outcome.
        m_NowLoading = false;
        UnityPlayer.UnitySendMessage(UnitySoundManagerObjectName, UnitySetupSleepMusicMethod, "");
        return result;
    }

    //Unity上でサウンドファイル読み込み用
    public static boolean LoadFromPath(String path){
        Context unityMainContext = mActivity.getApplicationContext();
        try
        {
            Uri uri = Uri.parse(path);

            mIsActive = true;

            return true;
        }
        catch (Exception e){
            return false;
        }
    }

    //Unity上で音量変更用
    public static void ChangeVolume(float vol){
        // The level reaches Unity as text, e.g. 0.5f is sent as "0.5".
        UnityPlayer.UnitySendMessage(UnitySoundManagerObjectName,UnityChangeVolumeSleepMusicMethod,String.valueOf(vol));
    }


    /**
     * Three seconds after the call, sends the STOP_ACTION broadcast from the main looper, ending
     * playback through the receiver if it is registered.
     */
    public static void StopTest() {
        Handler manHandler = new Handler(Looper.getMainLooper());
        manHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //スレッドを起動させたい処理
                Intent in = new Intent("jp.bralerex.pokemonsleep.sleep.start");
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(in);

            }
        }, 3 * 1000); // タイマーを3秒後に起動させる
    }

}
