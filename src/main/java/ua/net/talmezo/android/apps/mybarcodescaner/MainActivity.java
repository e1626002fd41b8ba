/*
 * Main screen: it takes a barcode, either from the scanner activity or as a typed 3-character
 * prefix, and shows which country that prefix belongs to. onCreate wires up the views, the info
 * dialogs, the scan and country-list buttons and a text watcher on the prefix field, then opens
 * MyDatabase. A scan comes back through onActivityResult with request code 1. There the code is
 * split into its parts and its first three characters are looked up, and writing those characters
 * into the prefix field also fires the text watcher. The country title turns green on a match and
 * red otherwise.
 */
package ua.net.talmezo.android.apps.mybarcodescaner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Built once in onCreate and reused each time the About menu item is chosen.
     */
    AlertDialog.Builder ainfo;
    TextView CountryTitle;
    TextView textFullCode;
    Button btn_findProd;
    EditText ccodeEdit;
    /**
     * Shared by the first-run flag and the no_sound toggle, and every write through it is
     * committed at once.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences sharedPreferences;
    TextView tv;
    Map<String, String> CountriesList;
    MyDatabase mydb;
    ScrollView scrollView2;
    LinearLayout ScanedInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        FloatingActionButton countlist = (FloatingActionButton) findViewById(R.id.countlist);

        sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefsEditor = sharedPreferences.edit();

        btn_findProd = (Button) findViewById(R.id.btn_findProd);

        ScanedInfo = (LinearLayout) findViewById(R.id.ScanedInfo);

        scrollView2 = (ScrollView) findViewById(R.id.scrollView2);

        tv = (TextView) findViewById(R.id.textView2);
        CountryTitle = (TextView) findViewById(R.id.CountryTitle);
        textFullCode = (TextView) findViewById(R.id.textFullCode);
        ccodeEdit = (EditText) findViewById(R.id.ccodeEdit);

        ainfo = new AlertDialog.Builder(this);
        ainfo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The neutral button opens the app's store page through a market: URI.
        ainfo.setNeutralButton("Оценить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.example.scanner"));
                startActivity(intent);
            }
        });
        ainfo.setTitle("Info");
        ainfo.setMessage(getResources().getString(R.string.about_text));


        // The flag defaults to true, so the barcode explainer appears only on the first launch.
        // commit writes the false value synchronously, before onCreate goes on.
        if (sharedPreferences.getBoolean("first_run", true)) {

            aboutBarCode();
            prefsEditor.putBoolean("first_run", false);
            prefsEditor.commit();

        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Puts a placeholder in the title so a stale country is not shown while the
                // scanner is open.
                CountryTitle.setText("------");

                Intent i = new Intent(MainActivity.this, ScanCode.class);
                // Request code 1 is the code onActivityResult checks for.
                startActivityForResult(i, 1);
            }
        });

        countlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, CountriesList.class);
                startActivity(i);
            }
        });


        // The scan button is made visible only when the device reports a camera; otherwise it
        // keeps the visibility the layout gives it.
        if (ifCamera()) {
            fab.setVisibility(View.VISIBLE);
        }

        ccodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every edit hides the decoded-parts panel; onActivityResult shows it again after
                // a scan.
                scrollView2.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Only text of exactly 3 characters is looked up. Shorter or longer text marks the
                // title red and shows the no-code message.
                if (s.length() == 3) {
                    // getCountryByCode returns null when nothing matches, or else a cursor already
                    // on its first row. That is why getString can be read straight away, and why
                    // this code has to close the cursor.
                    Cursor c = mydb.getCountryByCode(s.toString());

                    if (c != null) {
                        // This path always shows the Russian name, whatever the locale; after a
                        // scan, onActivityResult replaces it with the name chosen for the locale.
                        int cname = c.getColumnIndex("country_name_ru");
                        CountryTitle.setText(c.getString(cname));
                        c.close();
                        CountryOK();
                        hideKeyboard();
                    } else {
                        CountryFail();
                        CountryTitle.setText(getString(R.string.no_code));
                    }

                } else {
                    CountryFail();
                    CountryTitle.setText(getString(R.string.no_code));
                }



            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // mydb is first read by the text watcher and by onActivityResult, and both of them run
        // only after onCreate has returned.
        mydb = new MyDatabase(this);


        // AppRate tracks install age and launch count; with these settings the rate prompt is
        // offered after 2 days installed and 3 launches, and again 2 days after a remind-later.
        AppRate.with(this)
                .setInstallDays(2)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_no_sound) {
            // Sets the stored no_sound flag to the opposite of the item's current check state and
            // keeps the check mark in step with it.
            if (item.isChecked()) {
                prefsEditor.putBoolean("no_sound", false);
                item.setChecked(false);
            } else {
                prefsEditor.putBoolean("no_sound", true);
                item.setChecked(true);
            }
            prefsEditor.commit();
        } else if (id == R.id.action_aboutbarcode) {
            aboutBarCode();
        } else if (id == R.id.action_about) {
            ainfo.show();
        } else {
            // Ids not handled here go to the superclass; each handled id falls through to the
            // return true below.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        TextView countrycode_title = (TextView) findViewById(R.id.countrycode_title);
        TextView manufacturer_title = (TextView) findViewById(R.id.manufacturer_title);
        TextView product_title = (TextView) findViewById(R.id.product_title);
        TextView checkcode_title = (TextView) findViewById(R.id.checkcode_title);

        Log.d("myLogs", "requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Only a successful return from the scanner with request code 1 is handled, so a cancelled
        // scan leaves the screen as it was.
        if (resultCode == RESULT_OK && requestCode == 1) {
            textFullCode.setText(data.getStringExtra("Text"));
            // Setting the prefix field fires the text watcher, which looks up the prefix and shows
            // the Russian name. The lookup below then replaces that title, so this line has to
            // stay before it.
            ccodeEdit.setText(data.getStringExtra("Text").substring(0, 3));
            // The code is split into 3, 4 and 5 characters plus the rest. For 4820000123456 that
            // gives country 482, manufacturer 0000, product 12345 and check digit 6. The slices
            // expect text at least 12 characters long.
            countrycode_title.setText(data.getStringExtra("Text").substring(0, 3));
            manufacturer_title.setText(data.getStringExtra("Text").substring(3, 7));
            product_title.setText(data.getStringExtra("Text").substring(7, 12));
            checkcode_title.setText(data.getStringExtra("Text").substring(12));

            // Copied into a final local so the click listener can capture it; each scan replaces
            // the listener with one for the new code.
            final String fullcode = data.getStringExtra("Text");

            btn_findProd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens a web search in the browser for the full scanned code.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=" + fullcode));
                    startActivity(browserIntent);
                }
            });

            // Same lookup contract as in the text watcher: null for no match, or a cursor already
            // on its first row.
            Cursor c = mydb.getCountryByCode(data.getStringExtra("Text").substring(0, 3));

            if (c!=null) {

                int cname = c.getColumnIndex("country_name_en");

                // ru, uk and be locales read the Russian name column. All others read the English
                // one.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru") || Locale.getDefault().getLanguage().equalsIgnoreCase("uk") || Locale.getDefault().getLanguage().equalsIgnoreCase("be") ){
                    cname = c.getColumnIndex("country_name_ru");
                }

                CountryTitle.setText(c.getString(cname));
                c.close();

                CountryOK();

            } else {


                CountryFail();

                // A missing country is reported both as a toast and as the red title text.
                Toast.makeText(getApplicationContext(), getString(R.string.no_code), Toast.LENGTH_LONG).show();

                CountryTitle.setText(getString(R.string.no_code));

            }

            // Shows the decoded-parts panel again, which the text watcher hid when the prefix
            // field was set above.
            scrollView2.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds a new dialog from the about_bar_code layout on every call; it is used on first launch
     * and from the menu.
     */
    public void aboutBarCode(){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        View dialoglayout = getLayoutInflater().inflate(R.layout.about_bar_code, null);
        ad.setView(dialoglayout);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        ad.show();
    }

    /**
     * Hides the soft keyboard once a valid prefix has been found. Nothing happens when no view has
     * focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Green marks a prefix that was found; CountryFail's red marks one that is missing or
     * incomplete.
     */
    public void CountryOK(){
        CountryTitle.setTextColor(Color.GREEN);
    }

    public void CountryFail(){
        CountryTitle.setTextColor(Color.RED);
    }

    /**
     * Asks the package manager for FEATURE_CAMERA, which the platform uses for a back-facing
     * camera.
     */
    public boolean ifCamera(){
        return getApplicationContext().getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

}
