/*
 * Mirrors a Health Connect SleepSessionRecord using epoch-second times, nullable zone offsets, a
 * stage list and metadata, and converts it to and from both the record and a line-based text form.
 * Stages and metadata are converted through SleepStage and SleepMetadata. toMoeString writes four
 * time lines, then the metadata's three lines, then one line per stage. ofMoeString parses that
 * layout back and returns null for empty or short input or for any rejected stage line.
 */
package jp.bralerex.pokemonsleep.healthconnect

import androidx.health.connect.client.records.SleepSessionRecord
import java.time.Instant
import java.time.ZoneOffset

class SleepSession {
    var startUnixTime: Long = 0
        private set
    var startTimeZoneOffset: ZoneOffset? = null
        private set
    var endUnixTime: Long = 0
        private set
    var endTimeZoneOffset: ZoneOffset? = null
        private set
    var title: String? = null
        private set
    var notes: String? = null
        private set
    /**
     * A val list filled in place by ofRecord and ofMoeString.
     */
    val stages: MutableList<SleepStage> = mutableListOf()
    var metadata: SleepMetadata = SleepMetadata()
        private set

    fun toRecord(): SleepSessionRecord {
        return SleepSessionRecord(
            startTime = Instant.ofEpochSecond(startUnixTime),
            startZoneOffset = startTimeZoneOffset,
            endTime = Instant.ofEpochSecond(endUnixTime),
            endZoneOffset = endTimeZoneOffset,
            title = title,
            notes = notes,
            stages = stages.map(SleepStage::toRecord),
            metadata = metadata.toRecord()
        )
    }

    fun toMoeString(): String {
        // A null offset is written as the text "null", which ofMoeString's toInt cannot parse.
        // E.g. start 100 with offset +09:00 gives "100\n32400\n...". Stages are joined with no
        // trailing separator, and they follow directly after the metadata's own final separator.
        return startUnixTime.toString() + System.lineSeparator() + startTimeZoneOffset?.totalSeconds + System.lineSeparator() +  endUnixTime + System.lineSeparator() + endTimeZoneOffset?.totalSeconds + System.lineSeparator() + metadata.toMoeString() + stages.map(SleepStage::toMoeString).joinToString(System.lineSeparator())
    }

    fun toDebugString(): String {
        // Stages are shown in their text form "start,end,type".
        return "startUnixTime:${startUnixTime},startTimeZoneOffset:${startTimeZoneOffset},endUnixTime:${endUnixTime},endTimeZoneOffset:${endTimeZoneOffset},title:${title},notes:${notes}" + System.lineSeparator() + metadata.toDebugString() + System.lineSeparator() + stages.map(SleepStage::toMoeString).joinToString(System.lineSeparator())
    }

    companion object {
        fun ofRecord(record: SleepSessionRecord): SleepSession {
            val session = SleepSession()
            // epochSecond drops the sub-second part of the record's times.
            session.startUnixTime = record.startTime.epochSecond
            session.startTimeZoneOffset = record.startZoneOffset
            session.endUnixTime = record.endTime.epochSecond
            session.endTimeZoneOffset = record.endZoneOffset
            session.title = record.title
            session.notes = record.notes
            session.metadata = SleepMetadata.ofRecord(record.metadata)
            // Stages are kept in the record's order.
            record.stages.forEach { session.stages.add(SleepStage.ofRecord(it)) }
            return session
        }

        fun ofMoeString(moeString: String): SleepSession? {
            if (moeString.isEmpty()) {
                return null
            }

            // Lines 0-3 hold times and offsets, lines 4-6 the metadata, the rest one stage each
            val splitValue = moeString.split(System.lineSeparator())
            // Fewer than 7 lines means the metadata is incomplete.
            if (splitValue.size < 7) {
                return null
            }

            val session = SleepSession()
            // Malformed numbers throw NumberFormatException here instead of returning null.
            // ZoneOffset.ofTotalSeconds also throws for offsets beyond ±18 hours.
            session.startUnixTime = splitValue[0].toLong()
            session.startTimeZoneOffset = ZoneOffset.ofTotalSeconds(splitValue[1].toInt())
            session.endUnixTime = splitValue[2].toLong()
            session.endTimeZoneOffset = ZoneOffset.ofTotalSeconds(splitValue[3].toInt())
            session.metadata = SleepMetadata.ofMoeString(splitValue[4], splitValue[5], splitValue[6])

            // Takes every line after index 6, e.g. 9 lines give 2 stage lines. A session without
            // stages ends with the metadata's separator, and the empty piece after it is dropped.
            val stagesTmp = splitValue.takeLast(splitValue.size - 7).dropLastWhile { it.isEmpty() }
            stagesTmp.forEach {
                val stage = SleepStage.ofMoeString(it) ?: return@forEach
                session.stages.add(stage)
            }
            // One unparseable stage line, including an empty one between stages, rejects the whole
            // session rather than keeping a partial one.
            if (stagesTmp.size != session.stages.size) {
                return null
            }

            return session
        }
    }
}
