package jp.bralerex.pokemonsleep.pshttprequest;

public final class R {
    private R() {
    }
}
