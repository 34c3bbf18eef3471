/*
 * Robolectric tests of the night-time features: the accelerometer sleep analyzer with its
 * foreground service and AES-encrypted logs, the alarm and smart alarm, chunked loading and timed
 * playback of sleep music, the looping player, and the recorder service. Time is simulated by
 * idling the main looper, and for the analyzer also by moving its private clock start back through
 * reflection. Sensor events are injected through the shadow SensorManager. The last test checks
 * that the analyzer's local broadcasts stop the music, flag the recorder and ring a smart alarm.
 */
package jp.bralerex.pokemonsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.bralerex.pokemonsleep.alarmplayer.AlarmPlayer;
import jp.bralerex.pokemonsleep.audiostudio.AutoMicRecorder;
import jp.bralerex.pokemonsleep.audiostudio.AutoMicRecorderService;
import jp.bralerex.pokemonsleep.commonutility.UniversalCryptor;
import jp.bralerex.pokemonsleep.sleepanalyzer.SleepAnalyzer;
import jp.bralerex.pokemonsleep.sleepanalyzer.SleepAnalyzerService;
import jp.bralerex.pokemonsleep.sleepmusic.LoopMediaPlayer;
import jp.bralerex.pokemonsleep.sleepmusic.SleepMusic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NightTest {
    /**
     * Sixteen ASCII characters each, giving the 16-byte IV that AES-CBC needs and a 128-bit AES
     * key; the tests decrypt the written files with them.
     */
    private static final String IV = "fedcba9876543210";
    private static final String KEY = "0123456789abcdef";
    /**
     * Night start in Unix seconds; log lines are stamped START, START + 60 and so on.
     */
    private static final long START = 1_700_000_000L;
    private static final String SLEEP_START = "jp.bralerex.pokemonsleep.sleep.start";
    /**
     * Static, so event timestamps keep rising across tests; each sample adds 100 ms in
     * nanoseconds.
     */
    private static long sensorTimestamp = 1;

    private Application app;
    private Activity activity;
    private Sensor accelerometer;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        DataSource noRawResource = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/0"));
        // Every data source gets 1000 ms of duration and no preparation delay, except the
        // raw-resource URI with id 0, which gets no media info and so fails to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(noRawResource) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records every MediaPlayer created, so tests can inspect the newest with
        // players.get(players.size() - 1).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        // A receiver must be registered before its broadcast, and delivery happens when the main
        // looper runs, which is why tests idle it before checking.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    private String decrypt(String name) throws Exception {
        // Reads the whole file and decrypts it with the same IV and key the analyzer was set up
        // with.
        return new String(UniversalCryptor.Decrypt(Files.readAllBytes(file(name).toPath()), IV, KEY));
    }

    /** SetupFromUnity and StartLoggingAcc as Unity calls them, then the service run as Android would. */
    private ServiceController<SleepAnalyzerService> startAnalyzer(long end) {
        // The notification texts are set before the service starts; the test later reads the first
        // one back as the foreground notification title.
        SleepAnalyzer.SetBackgroundNotifText("Sleeping", "Measuring", "Sleep");
        SleepAnalyzer.SetupFromUnity(activity, file("acc.log").getPath(), file("info").getPath(), file("start").getPath(), START, IV, KEY, end);
        SleepAnalyzer.StartLoggingAcc();
        // Robolectric records the start request instead of running it, and buildService then runs
        // onCreate and onStartCommand with that intent as the system would.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SleepAnalyzerService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return Robolectric.buildService(SleepAnalyzerService.class, intent).create().startCommand(0, 1);
    }

    /** The device clock moves on: the analyzer measures time from its own start on that clock. */
    private static void clockForward(long seconds) throws Exception {
        Field clock = SleepAnalyzer.class.getDeclaredField("m_startTimeByDeviceClock");
        clock.setAccessible(true);
        // Moving the start back by n seconds makes the analyzer see n more seconds elapsed without
        // waiting; getDeclaredField throws if the private field's name changes.
        clock.setLong(SleepAnalyzer.getInstance(), clock.getLong(SleepAnalyzer.getInstance()) - seconds);
    }

    private void sample(float acceleration) {
        sensorTimestamp += 100_000_000L;
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(sensorTimestamp).setValues(new float[] {acceleration, 0, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Samples a quiet stretch of three minutes, which the analysis reads as falling asleep. */
    private void fallAsleep() throws Exception {
        // Samples at elapsed 0, 0, 60, 120 and 180 seconds; the night test expects quiet epochs at
        // START and START + 60, then state 0 at START + 120.
        sample(0);
        sample(0);
        for (int minute = 1; minute <= 3; minute++) {
            clockForward(60);
            sample(0);
        }
    }

    /** Three movements in a minute, then the next minute's sample closes it. */
    private void move() throws Exception {
        // All three fall in the epoch at elapsed 180, which is logged with 3 movements once the
        // sample 60 s later closes it.
        sample(2);
        sample(2);
        sample(2);
        clockForward(60);
        sample(0);
    }

    @Test
    public void nativeAnalysisCountsMovementsPerEpochAndFallsAsleepAfterQuietEpochs() {
        // Epochs are 60 s long from the time given to Setup; the state starts at 1 and no log line
        // is pending.
        SleepAnalyzer.Setup(1000);
        assertEquals(1, SleepAnalyzer.GetCurrentState());
        assertFalse(SleepAnalyzer.HasCurrentLogs());
        // Three samples in the epoch at 1000; the expected log counts 2 movements for it.
        SleepAnalyzer.SampleAcc(1010, 0.3f, 0.4f, 0f);
        SleepAnalyzer.SampleAcc(1020, 1f, 0f, 0f);
        SleepAnalyzer.SampleAcc(1030, 0f, 0f, -1f);
        assertFalse(SleepAnalyzer.HasCurrentLogs());

        // A sample at 1200 closes the epochs starting at 1000, 1060 and 1120, while the one at
        // 1180 is still open; GetCurrentLogs then hands over these lines and clears them.
        SleepAnalyzer.SampleAcc(1200, 0f, 0f, 0f);
        assertEquals("1000,2,1\n1060,0,1\n1120,0,1\n", SleepAnalyzer.GetCurrentLogs());
        assertFalse(SleepAnalyzer.HasCurrentLogs());
        assertEquals(0, SleepAnalyzer.GetActivityRate());
        assertEquals(1, SleepAnalyzer.GetCurrentState());

        // Flush(1250) closes every epoch starting before 1250, including 1240, which is still
        // running; after the quiet epochs 1060 and 1120, the test expects state 0 from 1180 on.
        SleepAnalyzer.Flush(1250);
        assertEquals(0, SleepAnalyzer.GetCurrentState());
        assertEquals("1180,0,0\n1240,0,0\n", SleepAnalyzer.GetCurrentLogs());
        SleepAnalyzer.Flush(1360);
        assertEquals("1300,0,0\n", SleepAnalyzer.GetCurrentLogs());

        // A new Setup starts over at state 1 with no pending lines.
        SleepAnalyzer.Setup(2000);
        assertEquals(1, SleepAnalyzer.GetCurrentState());
        assertFalse(SleepAnalyzer.HasCurrentLogs());
    }

    @Test
    public void sleepAnalyzerLogsTheNightEncryptedAndBroadcastsSleepStartAndMovement() throws Exception {
        List<Intent> sleepStarts = received(SLEEP_START);
        List<Intent> alarms = received(AlarmPlayer.ALARM_ACTION);
        // The end time lies eight hours ahead, so this test never reaches it.
        ServiceController<SleepAnalyzerService> service = startAnalyzer(START + 8 * 3600);
        assertEquals("Sleeping", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));

        fallAsleep();
        // Exactly one sleep-start broadcast follows the quiet stretch, and the checks below show
        // the movement and the stop add none.
        assertEquals(1, sleepStarts.size());
        assertTrue(alarms.isEmpty());
        move();
        assertFalse(alarms.isEmpty());

        // Elapsed time is 240 s after fallAsleep and move; stopping at START + 330 flushes the
        // epochs up to START + 300, stops the service and unregisters the sensor listener.
        SleepAnalyzer.StopLogging(START + 330);
        assertEquals(SleepAnalyzerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).hasListener(SleepAnalyzer.getInstance()));
        assertEquals(1, sleepStarts.size());
        // Six 60 s epochs from START: quiet, quiet, state 0, the 3 movements at START + 180, then
        // two quiet epochs back in state 1.
        assertEquals(String.format("%d,0,1\n%d,0,1\n%d,0,0\n%d,3,1\n%d,0,1\n%d,0,1\n", START, START + 60, START + 120, START + 180, START + 240, START + 300),
                decrypt("acc.log"));
        assertEquals(String.valueOf(START), decrypt("start"));
        // The start file holds START and the info file START + 240, both encrypted.
        assertEquals(String.valueOf(START + 240), decrypt("info"));
    }

    @Test
    public void aSampleAtTheEndTimeStopsLoggingAndSaves() throws Exception {
        // End time is 120 s after START; the third sample, at elapsed 120, reaches it and stops
        // analysis without StopLogging.
        startAnalyzer(START + 120);
        sample(0);
        sample(0);
        clockForward(120);
        sample(0);
        assertFalse(SleepAnalyzer.getInstance().IsAnalyzing);
        assertEquals(String.format("%d,0,1\n%d,0,1\n%d,0,0\n", START, START + 60, START + 120), decrypt("acc.log"));

        List<Intent> alarms = received(AlarmPlayer.ALARM_ACTION);
        // PlayAlarm sends one ALARM_ACTION broadcast, delivered when the looper is idled.
        SleepAnalyzer.PlayAlarm();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.size());
    }

    @Test
    public void alarmRingsAfterTheWaitThenSnoozesAndRingsAgainUntilCancelled() {
        AlarmPlayer.SetupAlarmPlayer(activity);
        // Byte data loads into a MediaPlayer; the failed load that follows must release both that
        // player and its own.
        assertTrue(AlarmPlayer.LoadAlarm(new byte[] {1, 2, 3}));
        MediaPlayer earlier = players.get(players.size() - 1);
        assertFalse(AlarmPlayer.LoadAlarm("no_such_sound"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(earlier).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertTrue(AlarmPlayer.LoadAlarm(new byte[] {1, 2, 3}));
        MediaPlayer player = players.get(players.size() - 1);
        AlarmPlayer.SetSnooseSec(5);
        // Rings after 10 s for 3 s, then snoozes 5 s: playing at 10 s, stopped at 13 s, playing
        // again at 18 s.
        AlarmPlayer.RegisterAlarm(10, 3);

        idleFor(9);
        assertFalse(AlarmPlayer.IsAlarmPlaying());
        idleFor(1);
        assertTrue(AlarmPlayer.IsAlarmPlaying());
        assertTrue(shadowOf(player).isReallyPlaying());
        AlarmPlayer.ChangeVolume(0.5f);
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
        idleFor(3);
        assertFalse(AlarmPlayer.IsAlarmPlaying());
        idleFor(5);
        assertTrue(AlarmPlayer.IsAlarmPlaying());

        // Stopping by hand also starts a snooze that rings again 5 s later, until CancelAlarm ends
        // the cycle.
        AlarmPlayer.StopAlarmAndStartSnooseIfNeed();
        assertFalse(AlarmPlayer.IsAlarmPlaying());
        idleFor(5);
        assertTrue(AlarmPlayer.IsAlarmPlaying());
        AlarmPlayer.CancelAlarm();
        idleFor(60);
        assertFalse(AlarmPlayer.IsAlarmPlaying());

        assertFalse(AlarmPlayer.IsOtherAudioPlayingLegacy());
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        assertTrue(AlarmPlayer.IsOtherAudioPlayingLegacy());

        AlarmPlayer.TeardownAlarmPlayer();
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("alarm")).length);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void smartAlarmRingsAtOnceOnlyWithinItsWindow() {
        AlarmPlayer.SetupAlarmPlayer(activity);
        AlarmPlayer.LoadAlarm(new byte[] {1, 2, 3});
        AlarmPlayer.SetSnooseSec(0);
        AlarmPlayer.SetSmartAlarmSec(1800);
        // With an 1800 s window before an alarm at 3600 s, a movement broadcast rings at once only
        // from 1800 s on: at 1 s it is ignored, and at 1902 s the alarm plays.
        AlarmPlayer.RegisterAlarm(3600, 60);
        idleFor(1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AlarmPlayer.ALARM_ACTION));
        idleFor(1);
        assertFalse(AlarmPlayer.IsAlarmPlaying());

        idleFor(1900);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AlarmPlayer.ALARM_ACTION));
        idleFor(0);
        assertTrue(AlarmPlayer.IsAlarmPlaying());
        AlarmPlayer.CancelAlarm();
    }

    private boolean loadInChunks(byte[] sound, String hash, int partialSize) {
        // The expected length, Base64 MD5 hash and chunk size are set first; the data then goes in
        // 1024-byte chunks, the last of 3000 bytes being 952.
        SleepMusic.SetSoundFileLength(sound.length, hash, partialSize);
        for (int offset = 0; offset < sound.length; offset += 1024) {
            SleepMusic.PartialLoad(Arrays.copyOfRange(sound, offset, Math.min(sound.length, offset + 1024)));
        }
        return SleepMusic.FinishPartialLoad(0);
    }

    @Test
    public void sleepMusicLoadsInChunksOnlyWithTheRightLengthAndHash() throws Exception {
        byte[] sound = new byte[3000];
        Arrays.fill(sound, (byte) 7);
        // Base64.DEFAULT ends the text with a newline, and the trimmed hash below is rejected, so
        // the hash must match exactly.
        String hash = new String(Base64.encode(MessageDigest.getInstance("MD5").digest(sound), Base64.DEFAULT));
        SleepMusic.SetupSleepMusic(activity);

        assertTrue(loadInChunks(sound, hash, 1024));
        assertFalse(SleepMusic.NowLoading());
        File[] cached = app.getCacheDir().listFiles((dir, name) -> name.startsWith("sleepmusic") && name.endsWith(".mp3"));
        assertEquals(1, cached.length);
        assertTrue(Arrays.equals(sound, Files.readAllBytes(cached[0].toPath())));
        assertTrue(UnityMessages.all().contains("SoundManager.SetupSleepMusic()"));

        assertFalse(loadInChunks(sound, hash.trim(), 1024));
        // A declared chunk size of 1000 does not match the 1024-byte chunks sent, and the load
        // fails.
        assertFalse(loadInChunks(sound, hash, 1000));
        byte[] corrupt = sound.clone();
        corrupt[100] = 8;
        assertFalse(loadInChunks(corrupt, hash, 1024));
        // Failed loads leave the earlier cached file untouched.
        assertTrue(Arrays.equals(sound, Files.readAllBytes(cached[0].toPath())));
        assertTrue(SleepMusic.LoadFromPath("/sdcard/music.mp3"));
    }

    @Test
    public void sleepMusicStopsAfterItsDurationOrWhenSleepStarts() {
        SleepMusic.SetupSleepMusic(activity);
        // Plays for 600 s: still playing at 599 s, stopped at 600 s, with each step reported as a
        // SoundManager message.
        SleepMusic.StartSleepMusic(600);
        SleepMusic.ChangeVolume(0.3f);
        idleFor(599);
        assertTrue(SleepMusic.IsPlaying());
        idleFor(1);
        assertFalse(SleepMusic.IsPlaying());
        assertEquals(List.of("SoundManager.PlaySleepMusic()", "SoundManager.ChangeVolumeSleepMusic(0.3)",
                "SoundManager.StopSleepMusic()"), UnityMessages.all());

        SleepMusic.StartSleepMusic(600);
        // STOP_ACTION stops the music, and 5 messages after another 600 s show that the duration
        // timer adds no second stop.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SleepMusic.STOP_ACTION));
        idleFor(0);
        assertFalse(SleepMusic.IsPlaying());
        idleFor(600);
        assertEquals(5, UnityMessages.all().size());

        SleepMusic.StartSleepMusic(600);
        SleepMusic.StopTest();
        idleFor(3);
        assertFalse(SleepMusic.IsPlaying());

        SleepMusic.StartSleepMusic(600);
        SleepMusic.Cancel();
        assertFalse(SleepMusic.IsPlaying());
        SleepMusic.TeardownSleepMusic();
        idleFor(600);
        // 9 messages: the last two runs add a start and a stop each, and nothing fires after
        // TeardownSleepMusic.
        assertEquals(9, UnityMessages.all().size());
    }

    @Test
    public void loopMediaPlayerHandsOverToThePreparedNextPlayerAtTheLoopStart() throws Exception {
        // Creating the loop prepares two players, the current one and the next.
        LoopMediaPlayer loop = LoopMediaPlayer.create(new byte[] {1, 2, 3}, app, 500);
        assertEquals(2, players.size());
        loop.play();
        assertTrue(shadowOf(players.get(0)).isReallyPlaying());

        // At completion the finished player is released, the next one continues from the 500 ms
        // loop start, and a third player is prepared as the new next, all backed by one cached
        // .wav file.
        shadowOf(players.get(0)).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(500, shadowOf(players.get(1)).getCurrentPositionRaw());
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(players.get(2)).getState());
        assertEquals(1, app.getCacheDir().list((dir, name) -> name.endsWith(".wav")).length);

        loop.setVolume(0.25f);
        assertEquals(0.25f, shadowOf(players.get(1)).getLeftVolume(), 0f);
        assertEquals(0.25f, shadowOf(players.get(2)).getLeftVolume(), 0f);
        loop.pause();
        loop.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".wav")).length);
    }

    @Test
    public void theAnalyzersBroadcastsReachTheRecorderTheMusicAndTheSmartAlarm() throws Exception {
        AutoMicRecorder.Setup(file("rec").getPath(), file("volume.log").getPath(), IV, KEY);
        assertTrue(AutoMicRecorder.StartRunning(app, "Recording", app.getPackageName()));
        ServiceController<AutoMicRecorderService> recorder =
                Robolectric.buildService(AutoMicRecorderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        SleepMusic.SetupSleepMusic(activity);
        SleepMusic.StartSleepMusic(3600);
        AlarmPlayer.SetupAlarmPlayer(activity);
        AlarmPlayer.LoadAlarm(new byte[] {1, 2, 3});
        AlarmPlayer.SetSmartAlarmSec(1800);
        // The 1800 s smart window is wider than the 1200 s wait, so movements after the night
        // starts already fall inside it.
        AlarmPlayer.RegisterAlarm(1200, 60);
        startAnalyzer(START + 8 * 3600);

        fallAsleep();
        // The sleep-start broadcast sent during fallAsleep reaches the recorder and stops the
        // sleep music.
        assertTrue(AutoMicRecorder.GetSleepStarted());
        assertFalse(SleepMusic.IsPlaying());
        assertTrue(UnityMessages.all().contains("SoundManager.StopSleepMusic()"));
        assertFalse(AlarmPlayer.IsAlarmPlaying());
        move();
        assertTrue(AlarmPlayer.IsAlarmPlaying());

        SleepAnalyzer.StopLogging(START + 300);
        AlarmPlayer.CancelAlarm();
        AutoMicRecorder.StopRunning(app, false);
        recorder.destroy();
    }
}
