/*
 * Runs the scan flow from end to end. The main screen's scan button starts ScanCode for a result
 * with request code 1. A synthetic camera frame holding an EAN-13 code is fed to the scanner view,
 * and the returned "Text" extra is passed back to MainActivity, which splits it into prefix,
 * manufacturer, product and check digit. Other tests cover a cancelled scan, an unknown prefix,
 * the beep that depends on no_sound, and the web search button. The camera feature must be enabled
 * before launch, or the scan button is hidden.
 */
package ua.net.talmezo.android.apps.mybarcodescaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;
import java.util.Locale;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    /** Opens ScanCode from the main screen's scan button. */
    private static IntentForResult pressScan(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanCode.class.getName(), started.intent.getComponent().getClassName());
        // The same intent is later passed back to receiveResult, so MainActivity handles the
        // result as the answer to this request.
        assertEquals(1, started.requestCode);
        return started;
    }

    /** Shows the back camera an EAN-13 frame of the given code, as the device's preview would. */
    private static ScanCode scan(Intent intent, String code) throws Exception {
        // Registers a back camera as camera 0, mounted at 90 degrees, so the scanner treats its
        // landscape preview as turned to portrait.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ScanCode activity = Robolectric.buildActivity(ScanCode.class, intent).setup().get();
        ZXingScannerView view = activity.scannerView;
        // mPreview appears only once the camera has been opened and work posted to the main thread
        // has run. The loop polls up to 500 times with a 10 ms sleep, about 5 seconds in all, and
        // idles the looper on each pass.
        for (int i = 0; i < 500 && ReflectionHelpers.getField(view, "mPreview") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's surface holder makes no surface, so the preview is started by hand.
        ((CameraPreview) ReflectionHelpers.getField(view, "mPreview")).showCameraPreview();

        // The 320x240 preview is turned to portrait, 240x320, before the framing rect is cut.
        Rect rect = view.getFramingRectInPreview(240, 320);
        // Encoding at the rect's own size makes the bars fill exactly the region the scanner
        // decodes.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, rect.width(), rect.height());
        // A 320x240 YUV 4:2:0 frame holds 76800 luminance bytes plus half as many chroma bytes,
        // 115200 in all. Filling every byte with 255 makes the image white, and only luminance
        // bytes are set to black.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                if (bars.get(x, y)) {
                    // Maps the portrait point (rect.left + x, rect.top + y) back into the
                    // landscape buffer: portrait column c becomes landscape row 239 - c, and
                    // portrait row r becomes landscape column r. For example, with rect.left 10,
                    // rect.top 20 and x = y = 0, the byte written is at row 229, column 20, index
                    // 229 * 320 + 20 = 73300.
                    frame[(239 - rect.left - x) * 320 + rect.top + y] = 0;
                }
            }
        }
        // Delivers the frame as if the camera had produced it; idling the looper afterwards lets
        // the decoded result reach handleResult.
        shadowOf((Camera) ReflectionHelpers.getField(view, "mCamera")).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MainActivity launchWithCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return MainActivityTest.launch();
    }

    @Test
    public void scannedCodeIsSplitOnTheMainScreen() throws Exception {
        MainActivity main = launchWithCamera();
        IntentForResult started = pressScan(main);
        // 4601234567893 is a valid EAN-13 code: the digits in odd positions sum to 24 and those in
        // even positions to 31, so 24 + 3 * 31 = 117, and the check digit is 10 - 7 = 3.
        ScanCode scanner = scan(started.intent, "4601234567893");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("4601234567893", result.getStringExtra("Text"));

        // The scanner's result is handed to MainActivity by hand, together with the original
        // request intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        TextView title = (TextView) main.findViewById(R.id.CountryTitle);
        assertEquals("4601234567893", ((TextView) main.findViewById(R.id.textFullCode)).getText().toString());
        int[] parts = {R.id.countrycode_title, R.id.manufacturer_title, R.id.product_title, R.id.checkcode_title};
        // The 13 digits split into 3 for the prefix, 4 for the manufacturer, 5 for the product and
        // 1 check digit: 460, 1234, 56789 and 3.
        String[] expected = {"460", "1234", "56789", "3"};
        for (int i = 0; i < parts.length; i++) {
            assertEquals(expected[i], ((TextView) main.findViewById(parts[i])).getText().toString());
        }
        assertEquals("Russia", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertTrue(main.findViewById(R.id.scrollView2).isShown());

        // The country name follows the locale in force when the result arrives, so delivering it
        // again under ru shows Россия. The old default is restored so that later tests keep it.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ru"));
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
            assertEquals("Россия", title.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void unknownPrefixShowsToastAndCancelKeepsDashes() {
        MainActivity main = launchWithCamera();
        IntentForResult started = pressScan(main);
        TextView title = (TextView) main.findViewById(R.id.CountryTitle);
        ScanCode scanner = Robolectric.buildActivity(ScanCode.class, started.intent).setup().get();
        // A back press finishes ScanCode without setResult, so MainActivity gets RESULT_CANCELED
        // with no intent and the title keeps its dashes.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("------", title.getText().toString());

        // Prefix 200 is not in the table, so MainActivity shows the no_code text as a toast and as
        // a red title.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("Text", "2001234567899"));
        assertEquals(main.getString(R.string.no_code), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.no_code), title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
    }

    @Test
    public void beepsUnlessNoSound() throws Exception {
        // An empty intent is enough, because ScanCode reads nothing from its starting intent. The
        // recorded tones add up over the test, so a count that stays at 1 after the second scan
        // shows that no_sound silenced the beep while the result was still RESULT_OK.
        scan(new Intent(), "4601234567893");
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("no_sound", true).commit();
        assertEquals(Activity.RESULT_OK, shadowOf(scan(new Intent(), "4601234567893")).getResultCode());
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void findButtonSearchesTheWebForTheCode() {
        MainActivity main = launchWithCamera();
        IntentForResult started = pressScan(main);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("Text", "4601234567893"));
        // The find button starts a VIEW intent whose URL ends with a search query for the full
        // scanned code.
        main.findViewById(R.id.btn_findProd).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertTrue(search.getData().toString().endsWith("search?q=4601234567893"));
    }
}
