/*
 * Writes a fixed debug log line from a static method.
 */
package jp.co.norvaren.original.plugin;

import android.util.Log;

public class OriginalPluginTest {
    public static void PrintLog() throws Exception {
        Log.d("OriginalPluginTest", "This is Native Log (Android Java).");
    }
}
