/*
 * Writes a fixed debug log line from an instance method.
 */
package jp.co.norvaren.plugin;

import android.util.Log;

public class OriginalPluginTest {
    public void PrintLog() throws Exception {
        Log.d("OriginalPluginTest", "PrintLog Test");
    }
}
