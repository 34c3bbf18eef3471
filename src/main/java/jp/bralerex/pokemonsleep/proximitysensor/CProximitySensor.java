package jp.bralerex.pokemonsleep.proximitysensor;

import android.content.Context;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

/**
 * 近接センサ制御ライブラリ。
 */
public class CProximitySensor
{
    private static PowerManager.WakeLock s_ProximitySensorWakeLock;
    private static boolean s_IsProximitySensorEnable;
    private static final String WAKE_LOCK_TAG = "ps:ProximitySensorLib";

    /**
     * 初期化処理。
     */
    public static void SetupProximitySensor() {
        PowerManager powerManager =
             (PowerManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // This lock turns the screen off while the proximity sensor reports something near. It has
        // no effect until it is acquired.
        s_ProximitySensorWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, WAKE_LOCK_TAG);
        // Not reference counted: pause, resume, enable and disable each set the lock held or not,
        // so a disable while paused or an enable before resume leaves it right.
        s_ProximitySensorWakeLock.setReferenceCounted(false);
        s_IsProximitySensorEnable = false;
    }

    /**
     * 終了処理。
     */
    public static void TeardownProximitySensor() {
        // Release the lock before dropping the reference, so it is not left held with nothing able
        // to release it.
        if (s_IsProximitySensorEnable) {
            SetProximitySensorEnable(0);
        }
        s_ProximitySensorWakeLock = null;
        s_IsProximitySensorEnable = false;
    }

    /**
     * OnPause 時の処理。
     *
     * @param i_IsPause  0 なら復帰、それ以外なら Pause。
     */
    public static void OnPauseProximitySensor(int i_IsPause) {
        // Only the lock is toggled here, and the enable flag stays true, so resuming re-acquires
        // the lock.
        if (s_IsProximitySensorEnable) {
            if (i_IsPause != 0) {
                s_ProximitySensorWakeLock.release();
            } else {
                s_ProximitySensorWakeLock.acquire();
            }
        }
    }

    /**
     * 近接センサの ON/OFF を制御する関数。
     *
     * @param i_IsEnable 0 なら OFF、それ以外なら ON。
     */
    public static void SetProximitySensorEnable(int i_IsEnable) {
        // 値が変わっていなければ返る
        if ((0 == i_IsEnable && !s_IsProximitySensorEnable)
         || (0 != i_IsEnable && s_IsProximitySensorEnable)) {
            return;
        }

        // The flag changes only together with acquire or release.
        if (0 != i_IsEnable) {
            s_ProximitySensorWakeLock.acquire();
            s_IsProximitySensorEnable = true;
        } else {
            s_ProximitySensorWakeLock.release();
            s_IsProximitySensorEnable = false;
        }
    }

    /**
     * 近接センサの ON/OFF 状態を取得する関数。
     *
     * @return 近接センサの状態。0が off、それ以外が ON。
     */
    public static int IsProximitySensorEnable() {
        return s_IsProximitySensorEnable ? 1 : 0;
    }
}
