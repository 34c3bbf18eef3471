package jp.bralerex.pokemonsleep.bluetooth;

/** Bluetooth availability reported to Unity by its val. */
public enum EBluetoothState {
	Invalid(0),
	Available(1),
	NotAvailable(2),
	NotSupported(3),
	NotAuthorized(4),
	NotEnableLocationMode(5),
	FatalError(6);

	public final int val;

	EBluetoothState(int _val) {
		val = _val;
	}
}
