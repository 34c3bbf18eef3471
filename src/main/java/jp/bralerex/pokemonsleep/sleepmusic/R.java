package jp.bralerex.pokemonsleep.sleepmusic;

public final class R {
    private R(){}
}
