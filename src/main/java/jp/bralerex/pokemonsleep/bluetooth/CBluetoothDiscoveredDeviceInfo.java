package jp.bralerex.pokemonsleep.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Pairs an identifier string with its device so the device can be looked up with
 * CompareIdentifier.
 */
public class CBluetoothDiscoveredDeviceInfo {
	//[Data Model]
	/**Discovered Peripheral Identifier.*/
	private String m_Identifier;
	/**Discovered Peripheral*/
	private BluetoothDevice m_Device;

	//[Opeartion]
	/**Return true if it is same as unique identifier.*/
	public boolean CompareIdentifier(String _src) {
		// Exact, case-sensitive match. A null argument or a null stored identifier throws
		// NullPointerException.
		return m_Identifier.compareTo(_src) == 0;
	}

	/**Return Discovered Device.*/
	public BluetoothDevice GetDevice() {
		return m_Device;
	}

	//[Constructor]
	/**Default Constructor.*/
	public CBluetoothDiscoveredDeviceInfo(String _identifierString, BluetoothDevice _device) {
		m_Identifier = _identifierString;
		m_Device = _device;
	}
}
