/*
 * Reads mono 16-bit microphone audio at 44100 Hz in fixed-size frames. For each frame it computes
 * a peak amplitude and a remapped decibel value, passes the peak to the listener, and, while
 * recording, appends the frame to a sound file until the configured duration has elapsed. The
 * constructor sets up the recorder and the per-frame callback, startDetection starts capture, and
 * startRecording and stopRecording open and close the file. stopDetection releases the recorder,
 * so capture is meant to happen only once per instance. The fields written by the callback are
 * read back through the getters.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class MicVolumeDetector {
    private AudioRecord audioRecord;
    private final int samplingRate;
    private boolean initialized = false;
    private boolean detecting = false;
    private short[] audioData;
    private MicVolumeListener volumeListener;
    private int bufSize;
    private boolean recording = false;
    private SleepSoundFile sleepSoundFile;
    private float amplitude = 0.0f;
    private double amplitudeDecibels = 0.0f;
    private short[] shortData;
    /**
     * Read once at construction, so later settings changes do not apply to this instance; it is
     * compared against whole seconds.
     */
    private float recordDuration = AutoMicRecorder.getState().getSettings().recordDuration;
    private long startTime = 0;
    /**
     * Used only by calcAmplitudeDecibels; setSplParams replaces these defaults.
     */
    private float splReferenceLevel = 5.0f;
    private float splRange = 90.0f;
    private float splOffset = 25.0f;

    /**
     * Decibels are clamped to the "In" range and mapped linearly onto the "Out" range; the
     * defaults leave values unchanged.
     */
    private float splRemapInMin = 0.0f;
    private float splRemapInMax = 100.0f;
    private float splRemapOutMin = 0.0f;
    private float splRemapOutMax = 100.0f;

    private static final int MIN_FRAME_RATE = 1;
    private static final int MAX_FRAME_RATE = 90;
    private static final int AUDIO_SAMPLE_FREQ = 44100;

    public void setSplParams(float splReferenceLevel, float splRange, float splOffset) {
        this.splReferenceLevel = splReferenceLevel;
        this.splRange = splRange;
        this.splOffset = splOffset;
    }

    public void setSplRemapParams(float splRemapInMin, float splRemapInMax, float splRemapOutMin, float splRemapOutMax) {
        this.splRemapInMin = splRemapInMin;
        this.splRemapInMax = splRemapInMax;
        this.splRemapOutMin = splRemapOutMin;
        this.splRemapOutMax = splRemapOutMax;
    }

    /**
     * Any exception during setup is only logged and leaves initialized false, so startDetection
     * then returns false.
     */
    public MicVolumeDetector(int frameRate) {
        samplingRate = AUDIO_SAMPLE_FREQ;

        try {
            initializeAudioRecord(frameRate);
        } catch (Exception e) {
            Log.e("My Audio Record Error!", e.getMessage());
        }
    }

    void initializeAudioRecord(int frameRate) {
        // Clamping to 1..90 keeps the division below from reaching zero; frameRate 30 gives 1470
        // samples per frame and a buffer of 29400, raised to the platform minimum if that is
        // larger.
        frameRate = Math.min(frameRate, MAX_FRAME_RATE);
        frameRate = Math.max(frameRate, MIN_FRAME_RATE);
        int frameBufferSizeInShort = AUDIO_SAMPLE_FREQ / frameRate;
        int bufSize = frameBufferSizeInShort * 20;

        int minBufSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        bufSize = Math.max(bufSize, minBufSize);

        try {
            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_FREQ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        } catch (SecurityException e) {
            Log.e("My Audio Record Error!", e.getMessage());
        }

        audioData = new short[frameBufferSizeInShort];
        // One notification per frame's worth of samples, so each callback reads exactly one frame
        // into audioData.
        audioRecord.setPositionNotificationPeriod(frameBufferSizeInShort);

        audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioRecord recorder) {

            }

            @Override
            public void onPeriodicNotification(AudioRecord recorder) {
                recorder.read(audioData, 0, frameBufferSizeInShort);

                amplitude = calcAmplitude(audioData);
                amplitudeDecibels = calcAmplitudeDecibels(calcAmplitudeRMS(audioData));

                if (volumeListener == null) {
                    return;
                }

                // The listener gets the raw peak (0..32768), not the decibel value.
                volumeListener.onMicVolumeUpdated(getAmplitude());
                if (!recording || sleepSoundFile == null) {
                    return;
                }

                // A startTime of 0 means the timer is not running; the first recorded frame starts
                // it, and the reset below lets it start again on the next frame.
                if (startTime == 0) {
                    startTime = System.currentTimeMillis() / 1000;
                }

                long now = System.currentTimeMillis() / 1000;
                // Whole-second timing: with recordDuration 10, frames are stored while the
                // difference is 0 through 9.
                if (now - startTime < recordDuration) {
                    sleepSoundFile.addBigEndianData(audioData);
                } else {
                    Log.d("MicVolumeDetector", "==== Stop Recording by max duration: " + (now - startTime));

                    startTime = 0;
                    volumeListener.onRecordingMaxDuration();
                }
            }
        });

        initialized = true;
    }

    public void setVolumeListener(MicVolumeListener listener) {
        volumeListener = listener;
    }

    /**
     * Returns the largest absolute sample; -32768 is widened to int first, so the peak can reach
     * 32768.
     */
    private float calcAmplitude(short[] data) {
        int amplitude = 0;
        for (short s : data) {
            if (Math.abs(s) > amplitude) {
                amplitude = Math.abs(s);
            }
        }

        return amplitude;
    }

    /**
     * Normalises each sample to -1..1 and returns the root mean square in 0..1; a frame here holds
     * at least 490 samples (44100/90), so the division never sees zero.
     */
    private double calcAmplitudeRMS(short[] data) {
        double sum = 0.0;
        for (short s : data) {
            double d = s / 32768.0;
            sum += d * d;
        }

        double amplitude = sum / data.length;
        return Math.sqrt(amplitude);
    }

    /**
     * Worked with the defaults: RMS 0.1 gives -20 dBFS, then -5, then 5·10^-0.25 ≈ 2.81, then
     * 20·log10(90·2.81) + 25 ≈ 73.06. Silence gives negative infinity, which the clamp lifts to
     * splRemapOutMin.
     */
    private double calcAmplitudeDecibels(double amplitude) {
        double dBFS = 20 * Math.log10(amplitude);
        double dbSpl = 15.0f + dBFS;
        double linearSPL = splReferenceLevel * Math.pow(10, dbSpl / 20);
        double scaledSPL = 20 * Math.log10((splRange * linearSPL)) + splOffset;
        return clampAndRemapDecibel(scaledSPL);
    }

    private double clampAndRemapDecibel(double decibel) {
        // splRemapInMin must differ from splRemapInMax. With In 0..100 and Out 0..1, an input of
        // 73.06 becomes 0.7306, and 120 clamps to 1.
        double clamped = Math.min(Math.max(decibel, splRemapInMin), splRemapInMax);
        return (clamped - splRemapInMin) * ((splRemapOutMax - splRemapOutMin) / (splRemapInMax - splRemapInMin)) + splRemapOutMin;
    }

    public float getAmplitude() {
        return amplitude;
    }

    public double getAmplitudeDecibels() {
        return amplitudeDecibels;
    }

    public boolean startDetection() {
        if (!initialized) {
            return false;
        }

        audioRecord.startRecording();
        detecting = true;
        return true;
    }

    public void stopDetection() {
        if (!initialized) {
            return;
        }

        audioRecord.stop();
        // The service stops detection only when it is destroyed, so the recorder is released too.
        audioRecord.release();
        detecting = false;
    }

    public boolean startRecording(String path) {
        Log.d("MicVolumeDetector", "==== Start Recording");
        // Each call replaces the current file object; recording becomes true only if the file was
        // created.
        sleepSoundFile = new SleepSoundFile(path, AUDIO_SAMPLE_FREQ);
        recording = sleepSoundFile.createFile();
        return recording;
    }

    public void stopRecording() {
        Log.d("MicVolumeDetector", "==== Stop Recording");
        // Requires a prior startRecording, since sleepSoundFile is dereferenced here.
        sleepSoundFile.close();
        sleepSoundFile = null;
        recording = false;
    }

    public boolean isDetecting() {
        return audioRecord != null && detecting;
    }
}
