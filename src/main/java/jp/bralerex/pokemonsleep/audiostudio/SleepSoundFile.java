/*
 * Writes mono 16-bit PCM to a WAV file in three steps. createFile truncates the path and writes a
 * 44-byte header whose sizes count no data yet. addBigEndianData appends each batch as
 * little-endian bytes and adds their length to dataSize. close seeks back to offset 0 and rewrites
 * the header with the final sizes. After a failed createFile, or after close, file is null and the
 * other calls do nothing.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A WAV file of mono 16-bit PCM at the given sample rate. The header is written by createFile
 * with empty sizes, the samples are appended as WAV requires (little-endian), and close writes
 * the final sizes into the header.
 */
public class SleepSoundFile {
    /**
     * 12 bytes of RIFF header, 24 of fmt chunk and 8 of data chunk header, so samples start at
     * offset 44.
     */
    private static final int HEADER_SIZE = 44;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;

    private final String path;
    private final int sampleRate;
    private RandomAccessFile file;
    private int dataSize = 0;

    public SleepSoundFile(String path, int sampleRate) {
        this.path = path;
        this.sampleRate = sampleRate;
    }

    /** Returns false when the file cannot be created. */
    public boolean createFile() {
        try {
            file = new RandomAccessFile(path, "rw");
            // Truncates an existing file, so an earlier, longer recording leaves no trailing
            // bytes.
            file.setLength(0);
            file.write(header());
            return true;
        } catch (IOException e) {
            Log.e("SleepSoundFile", "createFile failed: " + e);
            file = null;
            return false;
        }
    }

    public void addBigEndianData(short[] samples) {
        if (file == null) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        try {
            file.write(buffer.array());
            dataSize += buffer.capacity();
        } catch (IOException e) {
            Log.e("SleepSoundFile", "write failed: " + e);
        }
    }

    public void close() {
        if (file == null) {
            return;
        }
        try {
            file.seek(0);
            file.write(header());
            file.close();
        } catch (IOException e) {
            Log.e("SleepSoundFile", "close failed: " + e);
        }
        file = null;
    }

    private byte[] header() {
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts every byte after its own 8: 36 header bytes plus the data, so 2000
        // data bytes give 2036.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort(CHANNELS);
        header.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort(BITS_PER_SAMPLE);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
