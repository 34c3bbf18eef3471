/*
 * Checks the Health Connect bridge that answers Unity by message, running on the JVM under
 * Robolectric with fake Health Connect clients. Each test calls the controller's static entry
 * points. It then compares, in order, the "object.method(code:payload)" lines gathered by
 * UnityMessages against what it expects. The sleep test reads sessions into encrypted per-night
 * files and writes them back into another client, checking that the data survives unchanged. setUp
 * must run first, because the controller reaches the activity through UnityPlayer.currentActivity.
 */
package jp.bralerex.pokemonsleep.healthconnect

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import com.unity3d.player.UnityPlayer
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import jp.bralerex.pokemonsleep.UnityMessages
import jp.bralerex.pokemonsleep.commonutility.UniversalCryptor
import jp.bralerex.pokemonsleep.healthconnect.HealthConnectController.Companion.ResultCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    /**
     * The same iv and key go to the controller and to UniversalCryptor, so the test can decrypt
     * the files the controller writes.
     */
    private val iv = "fedcba9876543210"
    private val key = "0123456789abcdef"
    private val origin = "com.sleep.tracker"
    /**
     * Start times are in epoch seconds, and night2 begins exactly one day (86_400 s) after night1.
     */
    private val night1 = 1_700_000_000L
    private val night2 = night1 + 86_400
    private lateinit var activity: Activity
    private lateinit var dir: File

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Intents from the entry points start on this activity, so shadowOf(activity) can see
        // them.
        UnityPlayer.currentActivity = activity
        // The controller writes its session files here, and the test reads them back from the same
        // place.
        dir = RuntimeEnvironment.getApplication().filesDir
    }

    /**
     * Runs the tasks queued on the main looper, so work the permission activity posts finishes
     * before the assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each night lasts 8 hours (28_800 s): 2 hours of light sleep, then 6 hours of deep sleep.
     * With staged = false the night has no stages at all.
     */
    private fun night(start: Long, offset: ZoneOffset, metadata: Metadata, staged: Boolean = true) = SleepSessionRecord(
        startTime = Instant.ofEpochSecond(start), startZoneOffset = offset,
        endTime = Instant.ofEpochSecond(start + 28_800), endZoneOffset = offset,
        stages = if (!staged) emptyList() else listOf(
            SleepSessionRecord.Stage(Instant.ofEpochSecond(start), Instant.ofEpochSecond(start + 7_200), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(Instant.ofEpochSecond(start + 7_200), Instant.ofEpochSecond(start + 28_800), SleepSessionRecord.STAGE_TYPE_DEEP)),
        metadata = metadata)

    /**
     * readRecords is a suspend call, so it runs in runBlocking, and a filter after EPOCH returns
     * every session.
     */
    private fun sessions(client: HealthConnectClient) = runBlocking {
        client.readRecords(ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records
    }

    @Test
    fun entryPointsAnswerTheSdkStatusAndAnErrorWhenTheClientCannotBeCreated() {
        HealthConnectController.GetSdkStatus("HC", "OnStatus")
        HealthConnectController.CheckPermission("HC", "OnCheck")
        HealthConnectController.RequestPermission("HC", "OnRequest")
        HealthConnectController.RevokePermission("HC", "OnRevoke")
        HealthConnectController.Read("HC", "OnRead", dir.path, "sleep_X.dat", "X", iv, key, "0", "1", origin)
        HealthConnectController.Write("HC", "OnWrite", dir.path, "sleep_X.dat", "X", iv, key, "0")
        assertEquals(listOf("HC.OnStatus(1:${HealthConnectClient.SDK_UNAVAILABLE})", "HC.OnCheck(2:false,false)",
            "HC.OnRequest(2:false,false)", "HC.OnRevoke(2:)", "HC.OnRead(2:)", "HC.OnWrite(2:)"), UnityMessages.all())

        // Opening the settings needs no client, only the current activity.
        HealthConnectController.StartHealthConnectSettingsIntent()
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun permissionsAreCheckedAndRequestedThroughTheActivity() = runBlocking {
        // The argument false makes the controller start with no permissions granted, so only the
        // grant below takes effect.
        val permissions = FakePermissionController(false)
        val client = FakeHealthConnectClient(origin, permissionController = permissions)
        permissions.grantPermission(HealthConnectController.READ_PERMISSION)
        // The payload is "read,write": read is granted and write is not, so this answers
        // "1:true,false".
        HealthConnectController.CheckPermissionGranted(client, "HC", "OnCheck")
        // Because not every permission is granted, this reports the current state and also starts
        // RequestPermissionActivity.
        HealthConnectController.RequestPermissionsIfNotGranted(client, "HC", "OnRequest")

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(RequestPermissionActivity::class.java.name, started.component!!.className)
        // The activity is built from the intent that was started, so it gets the same extras.
        val controller = Robolectric.buildActivity(RequestPermissionActivity::class.java, started).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(HealthConnectController.PERMISSIONS, request.requestedPermissions.toSet())
        // Denying every permission must still make the activity finish once the looper is idle.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
        assertTrue(controller.get().isFinishing)

        // With both permissions granted, this second request only answers "1:true,true" and starts
        // nothing.
        permissions.grantPermission(HealthConnectController.WRITE_PERMISSION)
        HealthConnectController.RequestPermissionsIfNotGranted(client, "HC", "OnRequest")

        // Both methods throw, so the controller's answers show how it turns a service failure into
        // prefix 2 instead of letting the exception escape.
        val failing = FakeHealthConnectClient(origin, permissionController = object : PermissionController {
            override suspend fun getGrantedPermissions(): Set<String> = throw IllegalStateException("service gone")
            override suspend fun revokeAllPermissions() = throw IllegalStateException("service gone")
        })
        HealthConnectController.CheckPermissionGranted(failing, "HC", "OnCheck")
        HealthConnectController.RequestPermissionsIfNotGranted(failing, "HC", "OnRequest")
        assertEquals(listOf("HC.OnCheck(1:true,false)", "HC.OnRequest(1:true,false)", "HC.OnRequest(1:true,true)",
            "HC.OnCheck(2:false,false)", "HC.OnRequest(2:false,false)"), UnityMessages.all())
    }

    @Test
    fun sleepSessionsGoThroughEncryptedFilesAndBackUnchanged() = runBlocking {
        // The records take their origin from this package name, which readSleepRecords gets as its
        // last argument.
        val source = FakeHealthConnectClient(origin)
        // The third night starts at night1 + 11 days, after the read range ends at night2 + 86_400
        // = night1 + 2 days, so it is never read.
        source.insertRecords(listOf(
            night(night1, ZoneOffset.ofHours(9), Metadata.autoRecorded(Device(type = Device.TYPE_PHONE))),
            night(night2, ZoneOffset.ofHours(-5), Metadata.activelyRecorded(Device(type = Device.TYPE_WATCH)), staged = false),
            night(night2 + 10 * 86_400, ZoneOffset.UTC, Metadata.manualEntry())))

        // "X" in the file name is replaced by each session's start second, for example
        // sleep_1700000000.dat. The result is the comma-joined list of start seconds.
        val read = HealthConnectController.readSleepRecords(source, dir.path, "sleep_X.dat", "X", iv, key,
            (night1 - 3_600).toString(), (night2 + 86_400).toString(), origin)
        // The order is the service's (newest first on a device); the fake keeps its own.
        assertEquals(ResultCode.Success, read.first)
        assertEquals(setOf("$night1", "$night2"), read.second.split(",").toSet())
        val text = String(UniversalCryptor.Decrypt(File(dir, "sleep_$night1.dat").readBytes(), iv, key))
        // Lines are: start, start offset in seconds (UTC+9 gives 32400), end, end offset, origin,
        // device type, recording method, then one "start,end,type" line per stage.
        assertEquals(listOf("$night1", "32400", "${night1 + 28_800}", "32400", origin, "${Device.TYPE_PHONE}",
            "${Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED}", "$night1,${night1 + 7_200},${SleepSessionRecord.STAGE_TYPE_LIGHT}",
            "${night1 + 7_200},${night1 + 28_800},${SleepSessionRecord.STAGE_TYPE_DEEP}"), text.split(System.lineSeparator()))

        // A different package stands for another app that receives the written sessions.
        val target = FakeHealthConnectClient("other.app")
        assertEquals(Pair(ResultCode.Success, "$night2,$night1"),
            HealthConnectController.writeSleepRecords(target, dir.path, "sleep_X.dat", "X", iv, key, "$night2,$night1"))
        val copied = sessions(target).sortedBy { it.startTime }
        // take(2) drops the third night, which was never read or written.
        val original = sessions(source).sortedBy { it.startTime }.take(2)
        assertEquals(original.map { listOf(it.startTime, it.startZoneOffset, it.endTime, it.endZoneOffset, it.stages,
                it.metadata.device?.type, it.metadata.recordingMethod) },
            copied.map { listOf(it.startTime, it.startZoneOffset, it.endTime, it.endZoneOffset, it.stages,
                it.metadata.device?.type, it.metadata.recordingMethod) })

        // night1's file now decrypts to text that is not a session. night2's file is still valid
        // and comes first in the list, yet nothing is inserted and the result is Error with an
        // empty list.
        File(dir, "sleep_$night1.dat").writeBytes(UniversalCryptor.Encrypt("not a session".toByteArray(), iv, key))
        val empty = FakeHealthConnectClient("other.app")
        assertEquals(Pair(ResultCode.Error, ""),
            HealthConnectController.writeSleepRecords(empty, dir.path, "sleep_X.dat", "X", iv, key, "$night2,$night1"))
        assertEquals(0, sessions(empty).size)
    }

    @Test
    fun installViaStoreAnswersWhetherTheInstallerIsApproved() {
        // Robolectric records who installed each package, so the controller can look up the
        // installer without a real store.
        val packageManager = shadowOf(activity.packageManager)
        packageManager.setInstallSourceInfo("com.sleep.tracker", "com.android.vending", "com.android.vending")
        packageManager.setInstallSourceInfo("com.other.tracker", "com.sideload", "com.sideload")
        val approved = arrayOf("com.android.vending", "com.amazon.venezia")
        // Only the package installed by an installer in the approved list answers true.
        HealthConnectController.InstallViaStore("HC", "OnStore", "com.sleep.tracker", approved)
        HealthConnectController.InstallViaStore("HC", "OnStore", "com.other.tracker", approved)
        assertEquals(listOf("HC.OnStore(1:true)", "HC.OnStore(1:false)"), UnityMessages.all())
    }
}
