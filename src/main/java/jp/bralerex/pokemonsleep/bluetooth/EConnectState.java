package jp.bralerex.pokemonsleep.bluetooth;

/** Connection state reported to Unity by its val. */
public enum EConnectState {
	Disconnected(0),
	Connecting(1),
	Connected(2),
	Disconnecting(3);

	public final int val;

	EConnectState(int _val) {
		val = _val;
	}
}
