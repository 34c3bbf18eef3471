package jp.bralerex.pokemonsleep.savescreenshot;

public final class R {
    private R() {}
}
