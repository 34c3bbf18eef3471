/*
 * Groups incoming volumes into 60-second windows and keeps the highest value above the threshold
 * in each one. Each time a window closes with such a value, a "time,volume" line is added and the
 * whole list is encrypted and rewritten to the log file. Call startLogging with an external Unix
 * time, then updateVolume repeatedly, then stopLogging. Timestamps are that start time plus
 * seconds elapsed on the device clock.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.bralerex.pokemonsleep.commonutility.UniversalCryptor;

public class VolumeLogger {
    /**
     * -1 means no qualifying volume has been seen in the current window.
     */
    private double cachedMaxVolume = -1.0;
    private static final int SAVE_UNIT_SECS = 60;
    private ArrayList<String> volumeLogs = new ArrayList<>();
    private long startUnixTime = 0;
    private long innerLogStartedTime = 0; // 0 means never start, same unit with unix time
    private long checkoutTime = 0; // 0 means never start, same unit with unix time
    private boolean logging = false;

    private AutoMicRecorderState getState() {
        return AutoMicRecorder.getState();
    }

    private AutoMicRecorderSettings getSettings() {
        return getState().getSettings();
    }

    public long getStartUnixTime() {
        return startUnixTime;
    }

    /**
     * Maps the device clock onto the supplied start time: starting at 1000, 90 seconds later gives
     * 1090.
     */
    public long getCurrentTime() {
        long elapsed = getCurrentTimeSeconds() - innerLogStartedTime;
        return startUnixTime + elapsed;
    }

    public void startLogging(long timeInUnix) {
        volumeLogs.clear();
        resetCachedVolume();
        startUnixTime = timeInUnix;
        logging = true;
        // Both the window start and the elapsed-time origin begin now.
        checkoutTime = innerLogStartedTime = getCurrentTimeSeconds();
    }

    public void stopLogging() {
        logging = false;
    }

    public void updateVolume(double volume) {
        if (!logging) {
            return;
        }

        long now = getCurrentTimeSeconds();
        AutoMicRecorderSettings settings = getSettings();

        // Windows close only when an update arrives. Starting at T, an update at T+130 gives a new
        // checkout of T+120 and an entry at elapsed 120, even though the cached peak spans two
        // windows.
        if (now - checkoutTime >= SAVE_UNIT_SECS) {
            long diff = now - checkoutTime;
            long newCheckoutTime = now - (diff % SAVE_UNIT_SECS);
            long elapsed = newCheckoutTime - innerLogStartedTime;
            // Strictly greater: with threshold 30, a window whose only volume was 30 saves
            // nothing.
            if (cachedMaxVolume > settings.logVolumeThreshold) {
                saveCachedVolume(elapsed);
            } else {
                Log.d("VOLUME", "NOT save volume because volume under threshold, elapsed:" + elapsed + ", " + cachedMaxVolume);
            }

            // The reset happens before the current volume is considered, so that sample counts
            // toward the new window.
            resetCachedVolume();
            checkoutTime = newCheckoutTime;
        }

        if (volume < settings.logVolumeThreshold) {
            return;
        }

        if (volume > cachedMaxVolume) {
            cachedMaxVolume = volume;
        }
    }

    private long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    private void resetCachedVolume() {
        cachedMaxVolume = -1.0;
    }

    /**
     * The volume is truncated, so 42.9 is written as 42; the full list is rewritten on every save.
     */
    private void saveCachedVolume(long elapsed) {
        if (cachedMaxVolume < 0) {
            return;
        }

        long time = startUnixTime + elapsed;
        String str = String.format("%d,%d", time, (int)cachedMaxVolume);
        Log.d("VOLUME", "Save volume because volume over threshold, elapsed:" + elapsed + "/ time:" + time + "," + (int)cachedMaxVolume);

        volumeLogs.add(str);
        saveLog(TextUtils.join("\n", volumeLogs));
    }

    /**
     * Overwrites the file with the encrypted whole content; failures are only logged, and the line
     * stays in the list for the next save.
     */
    private void saveLog(String content) {
        AutoMicRecorderSettings settings = getSettings();
        try {
            // Get the file path
            File file = new File(settings.logFilePath);

            // Open the file output stream in write mode; it is closed on every path.
            try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                byte[] encryptedContent = UniversalCryptor.Encrypt(content.getBytes(), settings.cryptoIv, settings.cryptoKey);

                // Write the string to the file
                outputStream.write(encryptedContent);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("VOLUME", "Cannot open file stream at " + getSettings().logFilePath + ", Error:" + e.toString());
        } catch (IOException e) {
            Log.e("VOLUME", "File write failed: " + e.toString());
        }
    }
}
