/*
 * Asks Health Connect for the PERMISSIONS set and reports the outcome to a named callback through
 * SendMessage. onCreate reads the callback names and the read and write status already known to
 * the caller from the intent extras, then launches the request. The launcher's callback raises the
 * flags for the permissions granted, sends them as "read,write" booleans with ResultCode.Success
 * and closes the activity. The launcher is created as a field initializer because
 * registerForActivityResult must be called before the activity is started.
 */
package jp.bralerex.pokemonsleep.healthconnect

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.PermissionController
import jp.bralerex.pokemonsleep.healthconnect.HealthConnectController.Companion.PERMISSIONS
import jp.bralerex.pokemonsleep.healthconnect.HealthConnectController.Companion.READ_PERMISSION
import jp.bralerex.pokemonsleep.healthconnect.HealthConnectController.Companion.ResultCode
import jp.bralerex.pokemonsleep.healthconnect.HealthConnectController.Companion.SendMessage
import jp.bralerex.pokemonsleep.healthconnect.HealthConnectController.Companion.WRITE_PERMISSION

class RequestPermissionActivity : ComponentActivity() {
    private var readPermissionStatus : Boolean = false
    private var writePermissionStatus : Boolean = false
    private var callbackGameObjectName = ""
    private var callbackFuncName = ""

    private val requestPermissionActivityContract: ActivityResultContract<Set<String>, Set<String>> = PermissionController.createRequestPermissionResultContract()

    /**
     * Flags only ever go from false to true, so a permission reported as held in the extras stays
     * true even if it is absent from the granted set. The result is always ResultCode.Success,
     * even when nothing was granted, e.g. "false,false".
     */
    private val requestPermissions: ActivityResultLauncher<Set<String>> = registerForActivityResult(requestPermissionActivityContract) { granted ->
        if (granted.contains(READ_PERMISSION)) {
            readPermissionStatus = true
        }
        if (granted.contains(WRITE_PERMISSION)) {
            writePermissionStatus = true
        }
        SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Success, "${readPermissionStatus},${writePermissionStatus}")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing extras become empty strings rather than null.
        callbackGameObjectName = intent.getStringExtra("callbackGameObjectName") ?: ""
        callbackFuncName = intent.getStringExtra("callbackFuncName") ?: ""
        readPermissionStatus = intent.getBooleanExtra("readPermission", false)
        writePermissionStatus = intent.getBooleanExtra("writePermission", false)

        // Runs after the extras are read, because the result callback uses the callback names and
        // flags.
        requestPermissions.launch(PERMISSIONS)
    }
}
