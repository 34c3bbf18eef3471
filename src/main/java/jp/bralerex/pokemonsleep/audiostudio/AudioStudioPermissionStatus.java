/*
 * Integer permission states stored by AudioHelper. UNDETERMINED is 0 and is also the value read
 * back when nothing was saved.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

abstract public class AudioStudioPermissionStatus {
    @IntDef({UNDETERMINED, GRANTED, DENIED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatusType {}
    public static final int UNDETERMINED = 0;
    public static final int GRANTED = 1;
    public static final int DENIED = 2;
}
