package jp.bralerex.pokemonsleep.statusbarinfo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery status from the sticky ACTION_BATTERY_CHANGED broadcast that Android keeps.
 */
public class CStatusBarInfo
{
	private static Intent GetBatteryStatus(Context context)
	{
		return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	/** The battery level as a fraction from 0 to 1, or -1 when it is unknown. */
	public static float GetBatteryLevelNative(Context context)
	{
		Intent status = GetBatteryStatus(context);
		int level = status == null ? -1 : status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = status == null ? -1 : status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0)
		{
			return -1.0f;
		}
		return level / (float) scale;
	}

	/** The charging status, one of BatteryManager.BATTERY_STATUS_*. */
	public static int GetBatteryStateNative(Context context)
	{
		Intent status = GetBatteryStatus(context);
		return status == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
				: status.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
	}
}
