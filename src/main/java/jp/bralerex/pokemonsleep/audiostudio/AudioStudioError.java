/*
 * Integer error codes sent to Unity through AudioHelper.sendErrorEventToUnity. @ErrorType lets
 * lint restrict annotated ints to these constants, and the class is abstract so it only holds
 * constants.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

abstract public class AudioStudioError {

    @IntDef({NO_ERROR, GET_VOLUME_FAILED, START_RECORDING_FAILED, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {}
    public static final int NO_ERROR = 0;
    public static final int GET_VOLUME_FAILED = 101;
    public static final int START_RECORDING_FAILED = 102;
    public static final int UNKNOWN = 999;
}
