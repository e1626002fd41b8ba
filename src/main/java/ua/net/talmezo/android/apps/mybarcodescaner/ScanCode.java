/*
 * Shows a full-screen ZXing camera scanner and returns the first code it decodes to the caller.
 * onCreate builds the scanner view once. onResume sets this activity as the result handler and
 * starts the camera, and onPause stops it, so the camera runs only while the screen is in front.
 * handleResult beeps unless the "settings" preferences hold no_sound, then returns RESULT_OK with
 * the text and finishes.
 */
package ua.net.talmezo.android.apps.mybarcodescaner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera scanner. A decoded code goes back to MainActivity as the extra "Text" with RESULT_OK.
 */
public class ScanCode extends Activity implements ZXingScannerView.ResultHandler {

    ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {

        // The menu's "no sound" item stores no_sound in the "settings" file.
        if (!getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("no_sound", false)) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }

        Intent data = new Intent();
        data.putExtra("Text", rawResult.getText());
        setResult(RESULT_OK, data);
        // Finishing on the first result means each launch returns at most one code, and the caller
        // reads it under the "Text" key.
        finish();
    }
}
