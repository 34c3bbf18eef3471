/*
 * Holds a sleep record's metadata in plain fields and converts between Health Connect Metadata and
 * a three-line text form. ofRecord copies from Metadata, replacing null values with "" or 0.
 * toRecord rebuilds Metadata from the device type and recording method alone. The text form
 * carries packageName, deviceType and recordingMethod, which ofMoeString reads back; id,
 * clientRecordId, manufacturer and model are left out of it.
 */
package jp.bralerex.pokemonsleep.healthconnect

import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata

class SleepMetadata {
    var id: String = ""
        private set
    var packageName: String = ""
        private set
    var clientRecordId: String = ""
        private set
    var manufacturer: String = ""
        private set
    var model: String = ""
        private set
    var deviceType: Int = 0
        private set
    var recordingMethod: Int = 0
        private set

    /**
     * Only the device type and recording method reach the new Metadata; the id, package, client
     * id, manufacturer and model are not passed on. Any unrecognised recordingMethod value falls
     * through to unknownRecordingMethod.
     */
    fun toRecord(): Metadata {
        val device = Device(type = deviceType)
        return when (recordingMethod) {
            Metadata.RECORDING_METHOD_ACTIVELY_RECORDED -> Metadata.activelyRecorded(device)
            Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED -> Metadata.autoRecorded(device)
            Metadata.RECORDING_METHOD_MANUAL_ENTRY -> Metadata.manualEntry(device)
            else -> Metadata.unknownRecordingMethod(device)
        }
    }

    fun toMoeString(): String {
        // Every value is followed by a separator, so the text ends with one, e.g. "pkg\n2\n1\n".
        // SleepSession depends on this to put its stage lines straight after.
        return packageName + System.lineSeparator() + deviceType.toString() + System.lineSeparator() + recordingMethod.toString() + System.lineSeparator()
    }

    fun toDebugString(): String {
        return "id:${id},packageName:${packageName},clientRecordId:${clientRecordId},manufacturer:${manufacturer},model:${model},deviceType:${deviceType},recordingMethod:${recordingMethod}"
    }

    companion object {
        fun ofRecord(record: Metadata): SleepMetadata {
            return SleepMetadata().apply {
                id = record.id
                packageName = record.dataOrigin.packageName
                clientRecordId = record.clientRecordId ?: ""
                // A record with no device gets type 0.
                deviceType = record.device?.type ?: 0
                manufacturer = record.device?.manufacturer ?: ""
                model = record.device?.model ?: ""
                recordingMethod = record.recordingMethod
            }
        }

        fun ofMoeString(packageName: String, deviceType: String, recordingMethod: String): SleepMetadata {
            return SleepMetadata().apply {
                this.packageName = packageName
                // toInt throws NumberFormatException on non-numeric text instead of returning
                // null.
                this.deviceType = deviceType.toInt()
                this.recordingMethod = recordingMethod.toInt()
            }
        }
    }
}
