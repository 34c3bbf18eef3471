/*
 * Plays one audio file at a time with a MediaPlayer that is created on demand and thrown away on
 * every stop or completion. Completion also reports the end of playback to Unity.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SimpleAudioPlayer implements MediaPlayer.OnCompletionListener {
    private MediaPlayer player;

    /**
     * Media usage and music content attributes are applied before any data source is set.
     */
    private void initializePlayerIfNeeded() {
        if (player != null) {
            return;
        }

        player = new MediaPlayer();

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        player.setAudioAttributes(attrs);
        player.setOnCompletionListener(this);
    }

    public boolean playRecordedAudio(String filePath) {
        // Releasing any earlier player first ensures that a new MediaPlayer handles each file.
        stopAudio();
        initializePlayerIfNeeded();

        Log.d("SimpleAudioPlayer", "===== Play Audio File: " + filePath);
        File file = new File(filePath);
        try {
            FileInputStream fis = new FileInputStream(file);
            FileDescriptor fd = fis.getFD();

            player.setDataSource(fd);
            // The player keeps its own descriptor.
            fis.close();
            // prepare is synchronous, so the calling thread waits until the file is ready to play.
            player.prepare();
            player.start();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Safe to call repeatedly; the listener is cleared before reset and release, and nulling the
     * field makes the next play build a fresh player.
     */
    public void stopAudio() {
        if (player == null) {
            return;
        }

        if (player.isPlaying()) {
            player.stop();
        }
        player.setOnCompletionListener(null);
        player.reset();
        player.release();
        player = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is released before Unity is told that playback ended.
        stopAudio();
        AudioHelper.sendPlayerPlayEndEventToUnity();
    }
}
