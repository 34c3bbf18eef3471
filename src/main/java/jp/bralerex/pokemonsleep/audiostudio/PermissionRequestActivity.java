/*
 * Shows the system microphone permission prompt as soon as it is created, then stores the outcome
 * through AudioHelper, reports it to Unity, and finishes, so it lives only for a single prompt.
 */
package jp.bralerex.pokemonsleep.audiostudio;

import android.Manifest;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class PermissionRequestActivity extends AppCompatActivity {

    /**
     * Registered as a field initialiser because activity result launchers must be registered
     * before the activity reaches the started state.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    AudioHelper.setMicPermissionStatus(getApplicationContext(), AudioStudioPermissionStatus.GRANTED);
                } else {
                    AudioHelper.setMicPermissionStatus(getApplicationContext(), AudioStudioPermissionStatus.DENIED);
                }

                // Sent for both outcomes, after the status is stored.
                AudioHelper.sendMicPermissionEventToUnity(isGranted);
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }

}
