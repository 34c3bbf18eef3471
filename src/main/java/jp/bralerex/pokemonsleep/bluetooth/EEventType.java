package jp.bralerex.pokemonsleep.bluetooth;

/** Type of an event read by Unity through CBluetooth.PopEvent; its val leads the event text. */
public enum EEventType {
	DeviceDiscovered(0),
	NotifyCharacteristicChanged(1);

	public final int val;

	EEventType(int _val) {
		val = _val;
	}
}
