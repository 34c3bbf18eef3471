package jp.bralerex.pokemonsleep.audiostudio;

import android.Manifest;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class PermissionRequestActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    // 1 records a grant and 2 a denial.
                    AudioHelper.setMicPermissionStatus(getApplicationContext(), 1);
                } else {
                    AudioHelper.setMicPermissionStatus(getApplicationContext(), 2);
                }

                AudioHelper.sendMicPermissionEventToUnity(isGranted);
                // This activity only hosts the prompt and closes once the result arrives.
                finish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }

}
