package jp.bralerex.pokemonsleep.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.util.Arrays;

import jp.bralerex.pokemonsleep.UnityMessages;
import jp.bralerex.pokemonsleep.sleepmusic.SleepMusic;
import jp.bralerex.pokemonsleep.statusbarinfo.CBatteryStatusReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Unity, the host, is not here, so this does its part. Under Robolectric it starts an
 * activity, calls plug-in entry points as the game's scripts would, and prints what reached Unity.
 * It is an example, not a test: it asserts nothing and is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        CBatteryStatusReceiver.SetBatteryLevelChangedCallbackNative("StatusBar", "OnBatteryLevelChanged");
        CBatteryStatusReceiver.SetBatteryStateChangedCallbackNative("StatusBar", "OnBatteryStateChanged");
        CBatteryStatusReceiver.StartListeningBatteryInfoNative();
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        CBatteryStatusReceiver.StopListeningBatteryInfoNative();

        byte[] sound = new byte[3000];
        Arrays.fill(sound, (byte) 7);
        String hash = new String(Base64.encode(MessageDigest.getInstance("MD5").digest(sound), Base64.DEFAULT));
        SleepMusic.SetupSleepMusic(activity);
        SleepMusic.SetSoundFileLength(sound.length, hash, 1024);
        for (int offset = 0; offset < sound.length; offset += 1024) {
            SleepMusic.PartialLoad(Arrays.copyOfRange(sound, offset, Math.min(sound.length, offset + 1024)));
        }
        boolean loaded = SleepMusic.FinishPartialLoad(0);

        System.out.println("What reached Unity:");
        for (String message : UnityMessages.all()) {
            System.out.println("  " + message);
        }
        System.out.println("FinishPartialLoad: " + loaded);
    }
}
