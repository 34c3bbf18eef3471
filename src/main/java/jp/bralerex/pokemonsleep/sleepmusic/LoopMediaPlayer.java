/*
 * Loops one in-memory audio clip by chaining two Android MediaPlayer instances, each reading its
 * own temp copy of the bytes from the cache directory through getFD. The current player has the
 * next one registered with setNextMediaPlayer. On completion, the listener releases the finished
 * player, promotes the next one, seeks it to the loop start and builds a fresh next player. Volume
 * is kept in mCurrentVolume, so each newly built next player starts at the last level set.
 */
package jp.bralerex.pokemonsleep.sleepmusic;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LoopMediaPlayer
{
    public static final String TAG = "LoopMediaPlayer";
    private MediaPlayer mCurrentPlayer;
    private MediaPlayer mNextPlayer;
    private AudioAttributes audioAttributes = null;
    private File m_TempMP3 = null;
    private FileInputStream m_TempStream = null;
    private byte[] mBytes;
    private Context mContext;
    /**
     * Passed to MediaPlayer.seekTo, which takes milliseconds.
     */
    private int mLoopStartMinSec = 0;
    private float mCurrentVolume = 1.0f;

    /**
     * SettingData must run first, since the attributes, bytes and context it stores are read here
     * and in createNextMediaPlayer. That method also needs mCurrentPlayer to exist before it can
     * chain to it.
     */
    private LoopMediaPlayer(byte[] bytes,Context context,int loopStartMinSec) throws IOException
    {
        SettingData(bytes,context,loopStartMinSec);
        mCurrentPlayer = new MediaPlayer();
        mCurrentPlayer.setAudioAttributes(audioAttributes);
        mCurrentPlayer.setDataSource(getFD(mBytes,mContext));
        mCurrentPlayer.prepare();
        createNextMediaPlayer();
    }


    public static LoopMediaPlayer create(byte[] bytes, Context context, int loopStartMinSec)throws IOException
    {
        return new LoopMediaPlayer(bytes, context, loopStartMinSec);
    }

    private void SettingData(byte[] bytes,Context context,int loopStartMinSec) throws IOException {
        mBytes = bytes;
        mContext = context;
        mLoopStartMinSec = loopStartMinSec;
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /**
     * Returns the descriptor of a fresh temp copy of the bytes, so each player prepared from it
     * gets a separate copy.
     */
    private FileDescriptor getFD(byte[] bytes,Context context) throws IOException
    {
        // The previous copy was already handed to its player, which holds its own descriptor.
        closeTempFile();
        File tempMp3 = File.createTempFile("sleepmusic", ".wav", context.getCacheDir());
        FileOutputStream fos = new FileOutputStream(tempMp3);
        fos.write(bytes);
        fos.close();
        m_TempMP3 = tempMp3;

        // The stream stays open until the next copy or release, since closing it now would
        // invalidate the returned descriptor.
        FileInputStream fis = new FileInputStream(m_TempMP3);
        m_TempStream = fis;
        return fis.getFD();
    }

    private void closeTempFile() throws IOException
    {
        if (m_TempStream != null) {
            m_TempStream.close();
            m_TempMP3.delete();
        }
    }

    public void play()
    {
        mCurrentPlayer.start();
    }

    public void pause()
    {
        mCurrentPlayer.pause();
    }

    public void release()
    {
        mCurrentPlayer.release();
        mNextPlayer.release();
        try {
            closeTempFile();
        } catch (IOException e) {
            Log.e(TAG,e.getMessage());
        }
    }
    /**
     * Both players get the level so the one promoted next keeps it, and it is stored for players
     * built later.
     */
    public void  setVolume(float vol)
    {
        Log.e(TAG,String.valueOf(vol));
        mCurrentPlayer.setVolume(vol, vol);
        mNextPlayer.setVolume(vol, vol);
        mCurrentVolume = vol;
    }

    private void createNextMediaPlayer() throws IOException{
        mNextPlayer = new MediaPlayer();
        mNextPlayer.setAudioAttributes(audioAttributes);
        mNextPlayer.setDataSource(getFD(mBytes,mContext));
        mNextPlayer.prepare();
        mNextPlayer.setVolume(mCurrentVolume, mCurrentVolume);
        // Lets the platform start mNextPlayer as soon as the current one ends, without waiting for
        // the listener.
        mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
        // Registered again on each promoted player, since the listener is bound to the player it
        // was set on.
        mCurrentPlayer.setOnCompletionListener(onCompletionListener);
    }
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mCurrentPlayer.release();
            try {
                mCurrentPlayer = mNextPlayer;
                // The promoted player has already started from the beginning, so this jumps it to
                // the loop point. With 5000, the lead-in plays once and later passes resume five
                // seconds in.
                mCurrentPlayer.seekTo(mLoopStartMinSec);
                createNextMediaPlayer();
            } catch (IOException e) {
                Log.e(TAG,e.getMessage());
            }
        }
    };
}
