/*
 * One stage of a sleep session, holding start and end times in epoch seconds plus a stage type
 * code. It converts to and from SleepSessionRecord.Stage and to a "start,end,type" text line.
 * ofMoeString returns null for empty text or a wrong field count, and SleepSession relies on that
 * to reject a whole session.
 */
package jp.bralerex.pokemonsleep.healthconnect

import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Instant

class SleepStage {
    var startUnixTime: Long = 0
        private set
    var endUnixTime: Long = 0
        private set
    var type: Int = 0
        private set

    fun toRecord(): SleepSessionRecord.Stage {
        return SleepSessionRecord.Stage(startTime = Instant.ofEpochSecond(startUnixTime), endTime = Instant.ofEpochSecond(endUnixTime), stage = type)
    }

    fun toMoeString(): String {
        // E.g. start 100, end 200 and type 4 give "100,200,4".
        return startUnixTime.toString() + "," + endUnixTime + "," + type
    }

    companion object {
        fun ofRecord(record: SleepSessionRecord.Stage): SleepStage {
            val stage = SleepStage()
            // Any sub-second part of the stage times is dropped.
            stage.startUnixTime = record.startTime.epochSecond
            stage.endUnixTime = record.endTime.epochSecond
            stage.type = record.stage
            return stage
        }

        fun ofMoeString(moeString: String): SleepStage? {
            if (moeString.isEmpty()) {
                return null
            }

            val splitValue = moeString.split(",")
            // Inputs such as "1,2" or "1,2,3,4" are rejected.
            if (splitValue.size != 3) {
                return null
            }

            val stage = SleepStage()
            // Non-numeric fields throw NumberFormatException rather than returning null.
            stage.startUnixTime = splitValue[0].toLong()
            stage.endUnixTime = splitValue[1].toLong()
            stage.type = splitValue[2].toInt()
            return stage
        }
    }
}
