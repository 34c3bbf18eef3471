/*
 * Exercises the audio plug-in under Robolectric: microphone permission through a helper activity,
 * the auto-recording service, the encrypted per-minute volume log, playback and duration lookup.
 * setUp routes every AudioRecord read to the static level and gives every media file a one-second
 * duration. A test therefore scripts a night by setting the sound level and advancing the main
 * looper's clock. startService starts the service the way Unity and Android would, and frameAfter
 * feeds one microphone frame into its detector. tearDown stops the ticker and, while a service is
 * still held, stops and destroys it.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.bralerex.pokemonsleep.UnityMessages;
import jp.bralerex.pokemonsleep.commonutility.UniversalCryptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioStudioTest {
    private static final String IV = "fedcba9876543210";
    private static final String KEY = "0123456789abcdef";
    private static final int QUIET = 100;    // about 42 dB with the default SPL parameters
    private static final int LOUD = 3000;    // about 72 dB
    private static final int LOUDER = 10000; // about 82 dB
    private static final int LOUDEST = 32767; // about 93 dB
    /**
     * Shared with the AudioRecord source installed in setUp; frameAfter writes it just before a
     * frame is delivered.
     */
    private static short level;

    private Application app;
    private File dir;
    private ServiceController<AutoMicRecorderService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Every sample in the requested range gets the current level, and returning size
                // reports a complete read.
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
        // Every data source plays for 1000 ms with no preparation delay, so idling two seconds
        // reaches the end of any file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        AutoMicRecorder.StopTicker();
        if (service != null) {
            // StopRunning comes before destroy, so the service sees the stop before it is torn
            // down.
            AutoMicRecorder.StopRunning(app, false);
            service.destroy();
        }
    }

    /** StartRunning as Unity calls it, then the service that the manifest resolves, run as Android would. */
    private void startService(String saveDir, boolean logOnly) {
        // The volume log path is always in the files directory, apart from the save directory
        // under test.
        AutoMicRecorder.Setup(saveDir, new File(dir, "volume.log").getPath(), IV, KEY);
        AutoMicRecorder.SetParams(logOnly, 30, 50f, 70f, 2f, 2);
        assertTrue(AutoMicRecorder.StartRunning(app, "Recording", app.getPackageName()));
        // The started intent must resolve through the manifest to AutoMicRecorderService; the
        // service is then built from that same intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AutoMicRecorderService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        service = Robolectric.buildService(AutoMicRecorderService.class, intent).create().startCommand(0, 1);
    }

    /** One period of the microphone: the detector reads a frame of samples at this level. */
    private void frameAfter(int seconds, int sampleLevel) throws Exception {
        // The clock moves before the level changes, so the frame is stamped with the later time: a
        // ticker started at 1000 plus idleFor one second gives tick 1001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        level = (short) sampleLevel;
        // The service's detector and the detector's AudioRecord are private, so both are reached
        // by reflection.
        Field detector = AutoMicRecorderService.class.getDeclaredField("detector");
        detector.setAccessible(true);
        Field audioRecord = MicVolumeDetector.class.getDeclaredField("audioRecord");
        audioRecord.setAccessible(true);
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        // Posting the framework's native event with a weak reference to that record makes it call
        // its listener on the main looper; the read inside then fills the frame with the level set
        // above, and the final idle runs the handling.
        post.invoke(null, new WeakReference<>(audioRecord.get(detector.get(service.get()))), 3, 0, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ByteBuffer readWav(File file) throws Exception {
        // WAV headers are little-endian, so getInt and getShort read the fields at their standard
        // offsets.
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void micPermissionAnswerIsStoredAndSentToUnity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AudioHelper.NeedRequestMicPermission(activity));
        AudioHelper.SetRequestMicrophonePermissionCallback("Mic", "OnPermission");

        AudioHelper.RequestMicPermission(activity);
        answerPermissionRequest(shadowOf(activity).getNextStartedActivity(), PackageManager.PERMISSION_DENIED);
        assertEquals(AudioStudioPermissionStatus.DENIED, AudioHelper.getMicPermissionStatus(app));
        assertFalse(AudioHelper.HasMicPermission(app));
        // Once a denial is stored, NeedRequestMicPermission reports false and the app does not ask
        // again by itself.
        assertFalse(AudioHelper.NeedRequestMicPermission(app));

        AudioHelper.RequestMicPermission(activity);
        answerPermissionRequest(shadowOf(activity).getNextStartedActivity(), PackageManager.PERMISSION_GRANTED);
        assertEquals(AudioStudioPermissionStatus.GRANTED, AudioHelper.getMicPermissionStatus(app));
        assertTrue(AudioHelper.HasMicPermission(app));
        // Unity receives 0 for the denial and 1 for the grant, in that order.
        assertEquals(List.of("Mic.OnPermission(0)", "Mic.OnPermission(1)"), UnityMessages.all());
    }

    private void answerPermissionRequest(Intent started, int result) {
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PermissionRequestActivity> controller =
                Robolectric.buildActivity(PermissionRequestActivity.class, started).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is recorded for the app before the result callback runs, so the helper can
            // see it when it checks.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
        // The helper activity finishes itself once it has the answer.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void recordsLoudFramesAfterSleepStartsAndKeepsTheLoudestFiles() throws Exception {
        File saveDir = new File(dir, "rec");
        AutoMicRecorder.SetReachLimitCallback("Rec", "OnReachLimit");
        startService(saveDir.getPath(), false);
        // Ticker start 1000 names the session folder "1000"; files are named by tick and rounded
        // dB, such as "1001_82.wav".
        AutoMicRecorder.StartTicker(1000);
        File folder = new File(saveDir, "1000");

        frameAfter(0, LOUD);
        assertTrue(AutoMicRecorder.IsRunning());
        assertFalse(AutoMicRecorder.IsRecording());
        assertEquals(LOUD, AutoMicRecorder.GetAmplitude(), 0f);
        // Before sleep starts, the loud frame is measured, 72.3 dB for amplitude 3000, but nothing
        // records.
        assertEquals(72.3, AutoMicRecorder.GetAmplitudeDecibels(), 0.1);

        // Sleep start arrives as a local broadcast; only after it do loud frames start recordings.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AutoMicRecorderService.SLEEP_START_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AutoMicRecorder.GetSleepStarted());

        frameAfter(1, LOUDER);
        assertTrue(AutoMicRecorder.IsRecording());
        // The file exists as soon as the 82 dB frame at tick 1001 starts the recording.
        assertTrue(new File(folder, "1001_82.wav").exists());
        frameAfter(1, LOUD);
        frameAfter(1, LOUD);
        // Two quieter frames later the recording has ended, and the file holds two frames.
        assertFalse(AutoMicRecorder.IsRecording());
        File first = new File(folder, "1001_82.wav");
        ByteBuffer wav = readWav(first);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // Each frame is 1470 16-bit samples, 1/30 s at 44100 Hz; two frames give 2 × 1470 × 2 =
        // 5880 data bytes, and the RIFF size at offset 4 adds the 36 header bytes after it.
        assertEquals(36 + 2 * 1470 * 2, wav.getInt(4));
        assertEquals(44100, wav.getInt(24));
        assertEquals(2 * 1470 * 2, wav.getInt(40));
        // Samples start at offset 44: the first belongs to the 82 dB frame, and the second frame
        // begins 2940 bytes later.
        assertEquals(LOUDER, wav.getShort(44));
        assertEquals(LOUD, wav.getShort(44 + 1470 * 2));

        frameAfter(1, LOUD);
        frameAfter(1, LOUD);
        frameAfter(1, LOUD);
        frameAfter(1, QUIET);
        // By the quiet frame at tick 1007, Unity has been told once that the limit of 2 was
        // reached.
        assertEquals(List.of("Rec.OnReachLimit(2)"), UnityMessages.all());
        for (int i = 0; i < 3; i++) {
            frameAfter(1, LOUDEST);
        }
        // Three loudest frames from tick 1008 give a second file, and the folder holds only these
        // two.
        assertEquals(List.of("1001_82.wav", "1008_93.wav"), sorted(folder.list()));

        frameAfter(1, LOUDEST);
        assertTrue(AutoMicRecorder.IsRecording());
        // A fourth recording starts at tick 1011 while two files already exist.
        assertEquals(4, AutoMicRecorder.GetCurrentRecordedCount());
        AutoMicRecorder.StopRunning(app, true);
        assertEquals("automic.service.intent", shadowOf(app).getNextStoppedService().getAction());
        service.destroy();
        // Cleared so tearDown does not stop and destroy the service a second time.
        service = null;
        assertFalse(AutoMicRecorder.IsRunning());
        assertFalse(AutoMicRecorder.IsRecording());
        assertFalse(AutoMicRecorder.GetSleepStarted());
        // After stopping, the two 93 dB files remain and the 82 dB file is gone.
        assertEquals(List.of("1008_93.wav", "1011_93.wav"), sorted(folder.list()));
        // The last recording stopped after one frame: 1470 × 2 data bytes.
        assertEquals(1470 * 2, readWav(new File(folder, "1011_93.wav")).getInt(40));
        // Stopping sends no further limit message.
        assertEquals(List.of("Rec.OnReachLimit(2)"), UnityMessages.all());
    }

    private static List<String> sorted(String[] names) {
        // File.list gives no order, so names are sorted before comparing.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void aRecordingThatCannotStartSendsTheErrorAndStopsTheService() throws Exception {
        File blocker = new File(dir, "not-a-directory");
        // A regular file at the save path means the recording folder cannot be made there.
        Files.write(blocker.toPath(), new byte[] {1});
        AudioHelper.SetErrorCallback("Rec", "OnError");
        startService(blocker.getPath(), false);
        AutoMicRecorder.StartTicker(1000);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AutoMicRecorderService.SLEEP_START_ACTION));

        frameAfter(1, LOUD);
        assertFalse(AutoMicRecorder.IsRecording());
        // On that failure the service stops itself and Unity gets START_RECORDING_FAILED once.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(List.of("Rec.OnError(" + AudioStudioError.START_RECORDING_FAILED + ")"), UnityMessages.all());
    }

    @Test
    public void volumeLogKeepsEachMinutesPeakAboveTheThresholdEncrypted() throws Exception {
        // In log-only mode frames are logged but nothing is recorded, so no "rec" folder appears.
        startService(new File(dir, "rec").getPath(), true);
        AutoMicRecorder.StartTicker(5000);
        frameAfter(0, LOUD);
        // The log gets one "tick,dB" line per minute whose peak passed the threshold. The minute
        // from 5000 peaks at 72 dB and is written at 5060, and the next peaks at 82 dB and is
        // written at 5120. The quiet minutes add nothing.
        frameAfter(30, QUIET);
        frameAfter(30, LOUDER);
        frameAfter(60, QUIET);
        frameAfter(60, QUIET);
        frameAfter(30, LOUDEST);
        // Stopping the ticker ends logging, so the 93 dB frames at 5210 and 5270 never reach the
        // log.
        AutoMicRecorder.StopTicker();
        frameAfter(60, LOUDEST);
        frameAfter(60, QUIET);

        File logFile = new File(dir, "volume.log");
        assertEquals("5060,72\n5120,82", new String(UniversalCryptor.Decrypt(Files.readAllBytes(logFile.toPath()), IV, KEY)));
        assertFalse(new File(dir, "rec").exists());

        // A restarted ticker starts a fresh log: after decrypting, only the new minute's line is
        // there.
        AutoMicRecorder.StartTicker(6000);
        frameAfter(60, LOUD);
        frameAfter(60, QUIET);
        assertEquals("6120,72", new String(UniversalCryptor.Decrypt(Files.readAllBytes(logFile.toPath()), IV, KEY)));
    }

    @Test
    public void playsARecordedFileUntilItEndsOrIsStopped() throws Exception {
        File recording = new File(dir, "1001_72.wav");
        Files.write(recording.toPath(), new byte[64]);
        AudioHelper.SetPlayerPlayEndCallback("Player", "OnPlayEnd");

        // A missing file returns false without starting playback.
        assertFalse(AutoMicRecorder.PlayRecordedAudio(new File(dir, "missing.wav").getPath()));
        assertTrue(AutoMicRecorder.PlayRecordedAudio(recording.getPath()));
        // Stopping before the one-second track ends sends no end callback.
        AutoMicRecorder.StopRecordedAudio();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), UnityMessages.all());

        assertTrue(AutoMicRecorder.PlayRecordedAudio(recording.getPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("Player.OnPlayEnd()"), UnityMessages.all());
    }

    @Test
    public void audioFileDurationIsInWholeSeconds() {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/night.wav", MediaMetadataRetriever.METADATA_KEY_DURATION, "5300");
        // 5300 ms becomes 5: the duration is truncated to whole seconds.
        assertEquals(5, AudioHelper.GetAudioFileDuration("/sdcard/night.wav"));
    }
}
