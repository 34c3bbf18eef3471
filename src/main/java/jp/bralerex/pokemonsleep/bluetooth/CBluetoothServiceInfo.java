package jp.bralerex.pokemonsleep.bluetooth;

import java.util.UUID;

public class CBluetoothServiceInfo {
	//[Data Model]
	/**Company ID.*/
	private int m_CompanyID = 0;
	/**Service UUID.*/
	private UUID m_ServiceUUID = null;
	/**Characteristic UUID.*/
	private UUID[] m_CharacteristicUUIDs = null;

	//[Opeartion]
	/**Return Service UUID.*/ 
	public UUID GetServiceUUID() {
		return m_ServiceUUID;
	}
	/**Return characteristic UUIDs.*/
	public UUID[] GetCharacteristicUUIDs() {
		// Returns the internal array itself.
		return m_CharacteristicUUIDs;
	}
	/**Return characteristic UUID.*/
	public UUID GetCharacteristicUUID(int _intIndex) {
		// Throws ArrayIndexOutOfBoundsException outside 0 to length-1.
		return m_CharacteristicUUIDs[_intIndex];
	}

	//[Constructor]
	/**Default Constructor.*/
	public CBluetoothServiceInfo(String _in_strServiceUUID, String[] _in_strCharacteristicUUIDs) {
		// UUID.fromString throws IllegalArgumentException on a malformed string, so one bad entry
		// fails the whole constructor.
		m_ServiceUUID = UUID.fromString(_in_strServiceUUID);

		// Characteristic UUIDs keep the order of the input array.
		m_CharacteristicUUIDs = new UUID[_in_strCharacteristicUUIDs.length];
		for(int index=0; index<_in_strCharacteristicUUIDs.length; index++) {
			m_CharacteristicUUIDs[index] = UUID.fromString(_in_strCharacteristicUUIDs[index]);
		}
	}
}
