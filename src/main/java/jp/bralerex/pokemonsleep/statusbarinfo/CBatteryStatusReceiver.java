/*
 * Forwards Android battery broadcasts to Unity scripts. One shared receiver is registered on the
 * current Unity activity for battery-changed, power-connected and power-disconnected intents. On
 * each delivery it reads level and state through CStatusBarInfo and passes them as strings via
 * UnitySendMessage to the object and method pairs that are set. The pairs live in static fields,
 * so they can be set or cleared before or after listening starts.
 */
package jp.bralerex.pokemonsleep.statusbarinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

public class CBatteryStatusReceiver extends BroadcastReceiver
{
	private static CBatteryStatusReceiver s_Instance = null;
	
	/**
	 * Creates the instance on first use. Start and Stop both go through this method, so the
	 * receiver that is unregistered is the same object that was registered.
	 */
	public static CBatteryStatusReceiver Instance()
	{
		if (s_Instance == null)
		{
			s_Instance = new CBatteryStatusReceiver();
		}
		return s_Instance;
	}
	
	@Override
	public void onReceive(Context ReceiveContext, Intent ReceiveIntent)
	{	
		// Each callback fires only when both its object name and its method name are non-empty.
		// The Remove methods switch a callback off by resetting both names to "".
		if ((m_BatteryLevelChangeCallbackGameObjectName.equals("") == false) && 
			(m_BatteryLevelChangeCallbackMethodName.equals("") == false))
		{
			// The %f format always gives six decimals, so a level of 0.5 is sent as "0.500000".
			UnityPlayer.UnitySendMessage(m_BatteryLevelChangeCallbackGameObjectName, 
									     m_BatteryLevelChangeCallbackMethodName, 
									     String.format("%f", CStatusBarInfo.GetBatteryLevelNative(ReceiveContext)));
		}
		
		if ((m_BatteryStateChangeCallbackGameObjectName.equals("") == false) && 
			(m_BatteryStateChangeCallbackMethodName.equals("") == false))
		{
			UnityPlayer.UnitySendMessage(m_BatteryStateChangeCallbackGameObjectName, 
									     m_BatteryStateChangeCallbackMethodName, 
									     String.format("%d", CStatusBarInfo.GetBatteryStateNative(ReceiveContext)));
		}
	}
	
	/**
	 * A null argument would make onReceive throw when it calls equals on that field.
	 */
	public static void SetBatteryStateChangedCallbackNative(String GameObjectName, String MethodName)
	{
		m_BatteryStateChangeCallbackGameObjectName = GameObjectName;
		m_BatteryStateChangeCallbackMethodName = MethodName;
	}
	
	public static void SetBatteryLevelChangedCallbackNative(String GameObjectName, String MethodName)
	{
		m_BatteryLevelChangeCallbackGameObjectName = GameObjectName;
		m_BatteryLevelChangeCallbackMethodName = MethodName;
	}
	
	public static void RemoveBatteryStateChangedCallbackNative()
	{
		m_BatteryStateChangeCallbackGameObjectName = "";
		m_BatteryStateChangeCallbackMethodName = "";
	}
	
	public static void RemoveBatteryLevelChangedCallbackNative()
	{
		m_BatteryLevelChangeCallbackGameObjectName = "";
		m_BatteryLevelChangeCallbackMethodName = "";
	}
	
	public static void StartListeningBatteryInfoNative()
	{	
		IntentFilter BatteryChangeIntentFilter = new IntentFilter();
		
		BatteryChangeIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		BatteryChangeIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		BatteryChangeIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		
		UnityPlayer.currentActivity.registerReceiver(CBatteryStatusReceiver.Instance(), BatteryChangeIntentFilter);
	}
	
	/**
	 * Android throws if this runs while the receiver is not registered, so call it only after
	 * Start.
	 */
	public static void StopListeningBatteryInfoNative()
	{
		UnityPlayer.currentActivity.unregisterReceiver(CBatteryStatusReceiver.Instance());
	}

	/**
	 * The empty string marks a callback that is not set, which is the initial state.
	 */
	private static String m_BatteryLevelChangeCallbackGameObjectName = "";
	private static String m_BatteryLevelChangeCallbackMethodName = "";
	
	private static String m_BatteryStateChangeCallbackGameObjectName = "";
	private static String m_BatteryStateChangeCallbackMethodName = "";
}
