/*
 * Bridges a Unity game to Android Health Connect for sleep sessions: each static entry point is
 * called by name from Unity and answers asynchronously through SendMessage to a named game object
 * and method, not through a return value. Permission checks, requests and revocation query the
 * client's permission controller, and a request that finds a permission missing hands off to
 * RequestPermissionActivity. Read pulls sleep sessions from Health Connect, encrypts each into its
 * own file and reports their start times, while Write takes such a list of start times, decrypts
 * the matching files and inserts them as records. Both build file paths the same way, so the list
 * Read reports can be passed straight back to Write.
 */
package jp.bralerex.pokemonsleep.healthconnect

import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.unity3d.player.UnityPlayer
import java.io.File
import java.time.Instant
import jp.bralerex.pokemonsleep.commonutility.UniversalCryptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class HealthConnectController {
    companion object {
        /**
         * The receiver sees only the ordinal, so Unknown is 0, Success 1 and Error 2; adding or
         * reordering entries changes the numbers Unity must expect.
         */
        enum class ResultCode {
            Unknown, // 未定義
            Success, // 成功
            Error // エラー
        }

        val READ_PERMISSION: String = HealthPermission.getReadPermission(SleepSessionRecord::class)
        val WRITE_PERMISSION: String = HealthPermission.getWritePermission(SleepSessionRecord::class)
        /**
         * Used with containsAll to decide whether a permission request needs to show any UI.
         */
        val PERMISSIONS = setOf(READ_PERMISSION, WRITE_PERMISSION)

        @JvmStatic
        fun GetSdkStatus(callbackGameObjectName: String, callbackFuncName: String) {
            val context = UnityPlayer.currentActivity.applicationContext
            val status = HealthConnectClient.getSdkStatus(context)
            SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Success, status.toString())
        }

        @JvmStatic
        fun CheckPermission(callbackGameObjectName: String, callbackFuncName: String) {
            try {
                val context = UnityPlayer.currentActivity.applicationContext
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
                // The call returns at once; the answer arrives later on the main thread, carried
                // by a fresh Job that is not tied to any lifecycle.
                coroutineScope.launch { CheckPermissionGranted(healthConnectClient, callbackGameObjectName, callbackFuncName) }
            } catch (_: Exception) {
                // Only failures before the launch land here, such as getting the activity or
                // creating the client.
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "false,false")
            }
        }

        suspend fun CheckPermissionGranted(healthConnectClient: HealthConnectClient, callbackGameObjectName: String, callbackFuncName: String) {
            // The caller's catch does not reach into the coroutine, so a failed query is answered
            // here.
            try {
                val granted: Set<String> = healthConnectClient.permissionController.getGrantedPermissions()
                val read = granted.contains(READ_PERMISSION).toString()
                val write = granted.contains(WRITE_PERMISSION).toString()
                // The reply is two booleans, read then write, e.g. "1:true,false" when only read
                // is granted.
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Success, "$read,$write")
            } catch (_: Exception) {
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "false,false")
            }
        }

        @JvmStatic
        fun RequestPermission(callbackGameObjectName: String, callbackFuncName: String) {
            try {
                val context = UnityPlayer.currentActivity.applicationContext
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
                coroutineScope.launch { RequestPermissionsIfNotGranted(healthConnectClient, callbackGameObjectName, callbackFuncName) }
            } catch (_: Exception) {
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "false,false")
            }
        }

        suspend fun RequestPermissionsIfNotGranted(healthConnectClient: HealthConnectClient, callbackGameObjectName: String, callbackFuncName: String) {
            // As in CheckPermissionGranted, a failed query or activity start is answered here.
            try {
                val granted = healthConnectClient.permissionController.getGrantedPermissions()
                // With both granted, no UI is shown and the reply matches CheckPermissionGranted,
                // which here is always "true,true".
                if (granted.containsAll(PERMISSIONS)) {
                    val read = granted.contains(READ_PERMISSION).toString()
                    val write = granted.contains(WRITE_PERMISSION).toString()
                    SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Success, "$read,$write")
                } else {
                    // In this branch nothing is sent from here; the callback names and the current
                    // grant state travel to the activity as extras.
                    val intent = Intent(UnityPlayer.currentActivity, RequestPermissionActivity::class.java)
                    intent.putExtra("callbackGameObjectName", callbackGameObjectName)
                    intent.putExtra("callbackFuncName", callbackFuncName)
                    intent.putExtra("readPermission", granted.contains(READ_PERMISSION))
                    intent.putExtra("writePermission", granted.contains(WRITE_PERMISSION))
                    UnityPlayer.currentActivity.startActivity(intent)
                }
            } catch (_: Exception) {
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "false,false")
            }
        }

        @JvmStatic
        fun RevokePermission(callbackGameObjectName: String, callbackFuncName: String) {
            try {
                val context = UnityPlayer.currentActivity.applicationContext
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
                coroutineScope.launch {
                    // The outer catch does not reach into the coroutine.
                    try {
                        healthConnectClient.permissionController.revokeAllPermissions()
                        // Success and failure both carry an empty parameter, so only the code
                        // tells them apart.
                        SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Success, "")
                    } catch (_: Exception) {
                        SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "")
                    }
                }
            } catch (_: Exception) {
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "")
            }
        }

        @JvmStatic
        fun StartHealthConnectSettingsIntent() {
            // Opens the system settings screen and sends no callback; a failed start throws
            // straight back to the caller.
            val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            UnityPlayer.currentActivity.startActivity(intent)
        }

        @JvmStatic
        fun Read(callbackGameObjectName: String, callbackFuncName: String, directoryPath: String, baseFileName: String, variablePart: String, iv: String, key: String, startTime: String, endTime: String, originPackageNames: String) {
            try {
                val healthConnectClient = HealthConnectClient.getOrCreate(UnityPlayer.currentActivity.applicationContext)
                val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
                coroutineScope.launch {
                    val result = readSleepRecords(healthConnectClient, directoryPath, baseFileName, variablePart, iv, key, startTime, endTime, originPackageNames)
                    // Nothing in this launch catches errors of its own, so readSleepRecords must
                    // turn every failure into a result pair.
                    SendMessage(callbackGameObjectName, callbackFuncName, result.first, result.second)
                }
            } catch (_: Exception) {
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "")
            }
        }

        suspend fun readSleepRecords(healthConnectClient: HealthConnectClient, directoryPath: String, baseFileName: String, variablePart: String, iv: String, key: String, startTime: String, endTime: String, originPackageNames: String): Pair<ResultCode, String> {
            return try {
                val originPackageNameSet = mutableSetOf<DataOrigin>()
                // Each comma-separated package name becomes an origin filter, so only sessions
                // written by those apps are read.
                originPackageNames.split(",").forEach { originPackageNameSet.add(DataOrigin(it)) }
                // Start and end arrive as decimal epoch seconds; a non-numeric value throws
                // NumberFormatException and yields Error.
                val startInstant = Instant.ofEpochSecond(startTime.toLong(), 0L)
                val endInstant = Instant.ofEpochSecond(endTime.toLong(), 0L)
                val timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
                // Newest sessions come first because ascendingOrder is false; the shown code reads
                // the records of this single response.
                val fetchAllRequest = ReadRecordsRequest<SleepSessionRecord>(timeRangeFilter = timeRangeFilter, dataOriginFilter = originPackageNameSet, recordType = SleepSessionRecord::class, ascendingOrder = false)
                val response = healthConnectClient.readRecords(fetchAllRequest)
                val sleeps = mutableListOf<SleepSession>()
                for (record: SleepSessionRecord in response.records) {
                    sleeps.add(SleepSession.ofRecord(record))
                }
                val sleepFileNameSet = mutableSetOf<String>()
                for (sleep: SleepSession in sleeps) {
                    val moeString = sleep.toMoeString()
                    val plainBytes = moeString.toByteArray()
                    val cipherBytes = UniversalCryptor.Encrypt(plainBytes, iv, key)
                    // The file name is the base name with the variable part replaced by the start
                    // time, e.g. base "sleep_X.dat", part "X" and start 1700000000 give
                    // "dir/sleep_1700000000.dat"; two sessions with the same start time write the
                    // same file, and the later one wins.
                    val filePath = "$directoryPath/${baseFileName.replace(variablePart, sleep.startUnixTime.toString())}"
                    val file = File(filePath)
                    // A null from Encrypt makes the !! throw, which the catch turns into Error;
                    // files already written by earlier iterations stay on disk.
                    file.writeBytes(cipherBytes!!)
                    // A set, so a repeated start time is reported once even though its file was
                    // written twice.
                    sleepFileNameSet.add(sleep.startUnixTime.toString())
                }
                // The success parameter is the start times joined by commas, the same form Write
                // accepts.
                Pair(ResultCode.Success, sleepFileNameSet.joinToString(","))
            } catch (_: Exception) {
                Pair(ResultCode.Error, "")
            }
        }

        @JvmStatic
        fun Write(callbackGameObjectName: String, callbackFuncName: String, directoryPath: String, baseFileName: String, variablePart: String, iv: String, key: String, startTimes: String) {
            try {
                val healthConnectClient = HealthConnectClient.getOrCreate(UnityPlayer.currentActivity.applicationContext)
                val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
                coroutineScope.launch {
                    val result = writeSleepRecords(healthConnectClient, directoryPath, baseFileName, variablePart, iv, key, startTimes)
                    SendMessage(callbackGameObjectName, callbackFuncName, result.first, result.second)
                }
            } catch (_: Exception) {
                SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Error, "")
            }
        }

        suspend fun writeSleepRecords(healthConnectClient: HealthConnectClient, directoryPath: String, baseFileName: String, variablePart: String, iv: String, key: String, startTimes: String): Pair<ResultCode, String> {
            return try {
                val sleeps = mutableListOf<SleepSession>()
                // Each start time picks its file by the same naming rule Read used; a missing file
                // or failed decryption throws and yields Error.
                startTimes.split(",").forEach {
                    val filePath = "$directoryPath/${baseFileName.replace(variablePart, it)}"
                    val cipherBytes = File(filePath).readBytes()
                    val plainBytes = UniversalCryptor.Decrypt(cipherBytes, iv, key)
                    // Decoded as UTF-8, matching toByteArray's default charset on the encrypting
                    // side in readSleepRecords.
                    val moeString = String(plainBytes, Charsets.UTF_8)
                    val sleep = SleepSession.ofMoeString(moeString)
                    if(sleep == null) {
                        // forEach is inline, so this return leaves writeSleepRecords entirely,
                        // before anything has been inserted.
                        return Pair(ResultCode.Error, "")
                    }
                    sleeps.add(sleep)
                }

                val records: List<SleepSessionRecord> = sleeps.map(SleepSession::toRecord)
                val response = healthConnectClient.insertRecords(records)
                // Success requires one returned record id for each session sent; any shortfall is
                // reported as Error.
                if(response.recordIdsList.size != sleeps.size) {
                    return Pair(ResultCode.Error, "")
                }
                // Echoes the input list unchanged rather than the new record ids.
                Pair(ResultCode.Success, startTimes)
            } catch (_: Exception) {
                Pair(ResultCode.Error, "")
            }
        }


        /**
         * Reports whether the named package was installed by one of the approved installer
         * packages; the code is always Success and the answer is "true" or "false".
         */
        @JvmStatic
        fun InstallViaStore(callbackGameObjectName: String, callbackFuncName: String, packageName: String, approveInstallers: Array<String>) {
            val pm = UnityPlayer.currentActivity.applicationContext.packageManager
            var installerPackageName = ""
            try {
                // getInstallSourceInfo needs API level 30 (R); older versions fall back to
                // getInstallerPackageName.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val info = pm.getInstallSourceInfo(packageName)
                    installerPackageName = info.installingPackageName ?: ""
                } else {
                    installerPackageName = pm.getInstallerPackageName(packageName) ?: ""
                }
            } catch (_: Exception) {}
            SendMessage(callbackGameObjectName, callbackFuncName, ResultCode.Success, approveInstallers.contains(installerPackageName).toString())
        }

        fun SendMessage(callbackGameObjectName: String, callbackFuncName: String, code: ResultCode, parameter: String) {
            // Every reply uses the form "ordinal:parameter", e.g. Error with an empty parameter
            // becomes "2:".
            UnityPlayer.UnitySendMessage(callbackGameObjectName, callbackFuncName, "${code.ordinal}:${parameter}")
        }
    }
}
