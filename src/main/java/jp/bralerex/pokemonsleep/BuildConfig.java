package jp.bralerex.pokemonsleep;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.bralerex.pokemonsleep";
  public static final String BUILD_TYPE = "releaseUnsigned";
  public static final int VERSION_CODE = 1402;
  public static final String VERSION_NAME = "2.7.0";
}
