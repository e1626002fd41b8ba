/*
 * Drives MainActivity through the same launcher intent a device uses. The tests check the
 * first-run dialog, the country lookup for a typed prefix, the toolbar menu and the rate prompt.
 * Launches within one test share the application's "settings" preferences, so first_run or
 * no_sound written by one launch is seen by the next. The other test classes also use launch as
 * their entry point, and it fails at once if the manifest's launcher activity is not MainActivity.
 */
package ua.net.talmezo.android.apps.mybarcodescaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the same Application that launch uses, so preference and package-manager changes
     * made through it reach the activities started here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does. */
    static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * True only when the dialog is open and its custom view is a TextView holding the
     * about_barcode text; a dialog with a plain message or another view does not count.
     */
    private static boolean showsAboutBarcode(AlertDialog dialog) {
        View view = shadowOf(dialog).getView();
        return dialog.isShowing() && view instanceof TextView
                && ((TextView) view).getText().toString().equals(dialog.getContext().getString(R.string.about_barcode));
    }

    @Test
    public void firstLaunchShowsAboutBarcodeOnceAndScanButtonNeedsCamera() {
        MainActivity first = launch();
        assertTrue(showsAboutBarcode(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("first_run", true));
        // With no camera feature declared, the scan button stays GONE while the country list
        // button is still shown.
        assertEquals(View.GONE, first.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.countlist).getVisibility());

        // Clearing the recorded dialogs makes the null check below prove that the second launch
        // showed none, because first_run is now false.
        ShadowAlertDialog.reset();
        // Enabling the camera feature before the second launch is what makes the scan button
        // visible.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity second = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, second.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void typedPrefixShowsCountryOrNoCode() {
        MainActivity activity = launch();
        EditText field = (EditText) activity.findViewById(R.id.ccodeEdit);
        TextView title = (TextView) activity.findViewById(R.id.CountryTitle);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field is focused and the keyboard opened first, so the test can see that a found
        // prefix closes the keyboard.
        shadowOf(activity).setCurrentFocus(field);
        keyboard.showSoftInput(field, 0);

        field.setText("460");
        assertEquals("Россия", title.getText().toString());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // A two-digit input and an unassigned three-digit prefix both give the no_code text in
        // red.
        for (String typed : new String[] {"46", "999"}) {
            field.setText(typed);
            assertEquals(activity.getString(R.string.no_code), title.getText().toString());
            assertEquals(Color.RED, title.getCurrentTextColor());
        }
    }

    @Test
    public void menuFlipsNoSoundAndOpensDialogs() {
        MainActivity activity = launch();
        // Runs pending main-thread work first, so the toolbar's menu items exist when they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Each press toggles both the check mark and the stored no_sound flag, so two presses
        // bring both back to false. The opposite defaults in the two reads make each assertion
        // fail if the key was never written.
        menu.performIdentifierAction(R.id.action_no_sound, 0);
        assertTrue(menu.findItem(R.id.action_no_sound).isChecked());
        assertTrue(settings.getBoolean("no_sound", false));
        menu.performIdentifierAction(R.id.action_no_sound, 0);
        assertFalse(menu.findItem(R.id.action_no_sound).isChecked());
        assertFalse(settings.getBoolean("no_sound", true));

        ShadowAlertDialog.reset();
        menu.performIdentifierAction(R.id.action_aboutbarcode, 0);
        assertTrue(showsAboutBarcode(ShadowAlertDialog.getLatestAlertDialog()));

        menu.performIdentifierAction(R.id.action_about, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.about_text), shadowOf(info).getMessage().toString());
        // The about dialog's neutral button starts a VIEW intent with a market: URI. The looper is
        // idled so that the started activity is recorded before it is read.
        info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void ratePromptAfterTwoDaysAndThreeLaunches() {
        // AppRate keeps the first context it is given; each test's app needs its own.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        String title = app.getString(hotchemi.android.rate.R.string.rate_dialog_title);
        try {
            // On each of the first three launches the latest dialog must not be the rate prompt.
            for (int i = 0; i < 3; i++) {
                launch();
                assertFalse(title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
            SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
            // 2 * 86400000 ms is two days, and the extra 1000 ms puts the install date one second
            // past that. The fourth launch then meets both the age and the launch-count
            // conditions, so the rate prompt is the latest dialog.
            rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L - 1000).commit();
            launch();
            assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            // The singleton is cleared again, so the next test binds AppRate to its own
            // application.
            ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        }
    }
}
