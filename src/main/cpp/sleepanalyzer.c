/*
 * Native sleep analysis behind jp.bralerex.pokemonsleep.sleepanalyzer.SleepAnalyzer.
 *
 * Samples fall into epochs of EPOCH_SECONDS counted from the Setup time. A sample whose
 * acceleration magnitude is over MOVEMENT_THRESHOLD counts as one movement of its epoch. Closing
 * an epoch appends "epochStart,movements,state\n" to the pending logs, makes its movement count
 * the activity rate, and updates the state: asleep after QUIET_EPOCHS_TO_SLEEP quiet epochs in a
 * row, awake as soon as an epoch moves.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EPOCH_SECONDS 60
#define MOVEMENT_THRESHOLD 0.5f
#define QUIET_EPOCHS_TO_SLEEP 3
#define STATE_ASLEEP 0
#define STATE_AWAKE 1

static long s_start_time;
static long s_epoch;          /* index of the open epoch */
static int s_movements;       /* movements of the open epoch */
static int s_activity_rate;   /* movements of the last closed epoch */
static int s_quiet_epochs;
static int s_state = STATE_AWAKE;
static char *s_logs;
static size_t s_logs_length;

static void append_log(const char *line)
{
    size_t length = strlen(line);
    char *logs = realloc(s_logs, s_logs_length + length + 1);
    if (logs == NULL) {
        return;
    }
    memcpy(logs + s_logs_length, line, length + 1);
    s_logs = logs;
    s_logs_length += length;
}

static void close_epoch(void)
{
    char line[64];
    s_activity_rate = s_movements;
    if (s_movements > 0) {
        s_quiet_epochs = 0;
        s_state = STATE_AWAKE;
    } else if (++s_quiet_epochs >= QUIET_EPOCHS_TO_SLEEP) {
        s_state = STATE_ASLEEP;
    }
    snprintf(line, sizeof line, "%ld,%d,%d\n", s_start_time + s_epoch * EPOCH_SECONDS, s_movements, s_state);
    append_log(line);
    s_epoch++;
    s_movements = 0;
}

/* Closes every epoch before the one that holds time. */
static void close_epochs_before(long time)
{
    long epoch = (time - s_start_time) / EPOCH_SECONDS;
    while (s_epoch < epoch) {
        close_epoch();
    }
}

JNIEXPORT void JNICALL Java_jp_bralerex_pokemonsleep_sleepanalyzer_SleepAnalyzer_Setup(JNIEnv *env, jclass clazz, jint timeHash)
{
    free(s_logs);
    s_logs = NULL;
    s_logs_length = 0;
    s_start_time = timeHash;
    s_epoch = 0;
    s_movements = 0;
    s_activity_rate = 0;
    s_quiet_epochs = 0;
    s_state = STATE_AWAKE;
}

JNIEXPORT void JNICALL Java_jp_bralerex_pokemonsleep_sleepanalyzer_SleepAnalyzer_SampleAcc(JNIEnv *env, jclass clazz, jint localTime, jfloat accX, jfloat accY, jfloat accZ)
{
    if (localTime < s_start_time) {
        return;
    }
    close_epochs_before(localTime);
    if (sqrtf(accX * accX + accY * accY + accZ * accZ) > MOVEMENT_THRESHOLD) {
        s_movements++;
    }
}

/* Closes the open epoch, then every later epoch that began before timeHash. */
JNIEXPORT void JNICALL Java_jp_bralerex_pokemonsleep_sleepanalyzer_SleepAnalyzer_Flush(JNIEnv *env, jclass clazz, jint timeHash)
{
    close_epoch();
    while (s_start_time + s_epoch * EPOCH_SECONDS < timeHash) {
        close_epoch();
    }
}

JNIEXPORT jint JNICALL Java_jp_bralerex_pokemonsleep_sleepanalyzer_SleepAnalyzer_GetActivityRate(JNIEnv *env, jclass clazz)
{
    return s_activity_rate;
}

JNIEXPORT jint JNICALL Java_jp_bralerex_pokemonsleep_sleepanalyzer_SleepAnalyzer_GetCurrentState(JNIEnv *env, jclass clazz)
{
    return s_state;
}

JNIEXPORT jstring JNICALL Java_jp_bralerex_pokemonsleep_sleepanalyzer_SleepAnalyzer_GetCurrentLogs(JNIEnv *env, jclass clazz)
{
    jstring logs = (*env)->NewStringUTF(env, s_logs != NULL ? s_logs : "");
    free(s_logs);
    s_logs = NULL;
    s_logs_length = 0;
    return logs;
}

JNIEXPORT jboolean JNICALL Java_jp_bralerex_pokemonsleep_sleepanalyzer_SleepAnalyzer_HasCurrentLogs(JNIEnv *env, jclass clazz)
{
    return s_logs_length > 0 ? JNI_TRUE : JNI_FALSE;
}
