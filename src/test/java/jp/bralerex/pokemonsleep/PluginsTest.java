/*
 * Drives several small plug-ins through their Unity-facing static entry points under Robolectric.
 * It checks each one's Android-side effect: battery broadcasts turned into Unity messages, a view
 * binding inflated into a parent, a haptic tick on the window's decor view, a proximity wake lock,
 * and log lines. Each test starts from a fresh activity that setUp publishes as
 * UnityPlayer.currentActivity. Messages sent to Unity are read back through UnityMessages, which
 * collects the log lines tagged "Unity".
 */
package jp.bralerex.pokemonsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import jp.bralerex.pokemonsleep.audiostudio.databinding.ActivityPermissionRequestBinding;
import jp.bralerex.pokemonsleep.haptic.CHaptic;
import jp.bralerex.pokemonsleep.proximitysensor.CProximitySensor;
import jp.bralerex.pokemonsleep.statusbarinfo.CBatteryStatusReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Published here before any plug-in call, as the Unity player would, so entry points that
        // take no activity argument have one to use.
        UnityPlayer.currentActivity = activity;
    }

    private void sendBattery(int level, int status) {
        // A sticky broadcast stays available to receivers registered later; a scale of 100 makes
        // the level a plain percentage.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // Delivery is posted to the main looper; without idling, the receiver would not run before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryLevelAndStateReachUnityUntilListeningStops() {
        // Callbacks are named by target object and method, so Unity messages are checked as
        // "Object.Method(argument)".
        CBatteryStatusReceiver.SetBatteryLevelChangedCallbackNative("StatusBar", "OnLevel");
        CBatteryStatusReceiver.SetBatteryStateChangedCallbackNative("StatusBar", "OnState");
        CBatteryStatusReceiver.StartListeningBatteryInfoNative();
        sendBattery(42, BatteryManager.BATTERY_STATUS_CHARGING);
        // Level 42 of scale 100 gives 0.42, printed with six decimals as 0.420000; the charging
        // status arrives as its BatteryManager value, 2.
        assertEquals(List.of("StatusBar.OnLevel(0.420000)", "StatusBar.OnState(2)"), UnityMessages.all());

        CBatteryStatusReceiver.StopListeningBatteryInfoNative();
        // Once listening stops, a new broadcast must add nothing, so the count stays at the two
        // earlier messages.
        sendBattery(41, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(2, UnityMessages.all().size());
    }

    @Test
    public void permissionRequestBindingInflatesItsFrameLayoutIntoTheParent() {
        FrameLayout parent = new FrameLayout(activity);
        ActivityPermissionRequestBinding binding =
                ActivityPermissionRequestBinding.inflate(LayoutInflater.from(activity), parent, true);
        // Inflating with attachToParent true is why the root's parent is this FrameLayout.
        assertSame(parent, binding.getRoot().getParent());
    }

    @Test
    public void clockTickPerformsTheHapticOnTheRootView() {
        CHaptic.ClockTick(activity);
        assertEquals(HapticFeedbackConstants.CLOCK_TICK,
                shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void proximitySensorHoldsTheWakeLockOnlyWhileEnabledAndNotPaused() {
        CProximitySensor.SetupProximitySensor();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        // With no pause in effect, enabling acquires the lock at once.
        CProximitySensor.SetProximitySensorEnable(1);
        assertTrue(lock.isHeld());
        CProximitySensor.OnPauseProximitySensor(1);
        assertFalse(lock.isHeld());
        CProximitySensor.OnPauseProximitySensor(0);
        assertTrue(lock.isHeld());
        CProximitySensor.OnPauseProximitySensor(1);
        // Disabling while paused and then resuming must leave the lock released, so resume
        // reacquires only for an enabled sensor.
        CProximitySensor.SetProximitySensorEnable(0);
        CProximitySensor.OnPauseProximitySensor(0);
        assertFalse(lock.isHeld());
        // Re-enabling just before teardown checks that teardown both releases the lock and reports
        // the sensor disabled.
        CProximitySensor.SetProximitySensorEnable(1);

        CProximitySensor.TeardownProximitySensor();
        assertFalse(lock.isHeld());
        assertEquals(0, CProximitySensor.IsProximitySensorEnable());
    }

    @Test
    public void bothPrintLogVariantsLogTheirLine() throws Exception {
        jp.co.norvaren.original.plugin.OriginalPluginTest.PrintLog();
        new jp.co.norvaren.plugin.OriginalPluginTest().PrintLog();
        // ShadowLog keeps entries in order, so index 0 is the static variant's line and index 1
        // the instance variant's.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OriginalPluginTest");
        assertEquals("This is Native Log (Android Java).", logs.get(0).msg);
        assertEquals("PrintLog Test", logs.get(1).msg);
    }
}
