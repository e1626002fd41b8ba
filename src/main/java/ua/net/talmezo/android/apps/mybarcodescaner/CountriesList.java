/*
 * Shows every country in the bundled database with its range of barcode prefixes in a scrollable
 * list. On creation it opens MyDatabase, and initList reads the grouped country rows once, copies
 * each one into a JSONObject and closes the cursor, so the list keeps no database cursor open. An
 * anonymous ArrayAdapter formats each object when its row is drawn, giving a localised title and
 * either a single prefix or a "min - max" range. The Up arrow in the action bar closes the screen.
 */
package ua.net.talmezo.android.apps.mybarcodescaner;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CountriesList extends ActionBarActivity {

    ListView listView;
    ArrayAdapter<JSONObject> aa;
    MyDatabase mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries_list);

        // Shows the Up arrow; its clicks reach onOptionsItemSelected with the id
        // android.R.id.home.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listView);

        // The helper must exist before initList runs, because initList queries it straight away.
        mydb = new MyDatabase(this);

        initList();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so this screen adds no menu items of
        // its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        // Up closes this activity and returns to whichever screen started it.
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initList() {

        List<JSONObject> items = new ArrayList<JSONObject>();

        // One row per country: the query groups the code rows by country and adds that country's
        // lowest and highest code as the min and max columns.
        Cursor c = mydb.getAllCountries();

        // An empty result skips the loop, and the list stays empty.
        if (c.moveToFirst()) {

            do {

                int country_name_ru = c.getColumnIndex("country_name_ru");
                int country_name_en = c.getColumnIndex("country_name_en");
                int country_code = c.getColumnIndex("code");
                int min = c.getColumnIndex("min");
                int max = c.getColumnIndex("max");

                try {

                    // Each row is copied into plain strings so the cursor can be closed before the
                    // adapter reads any data.
                    JSONObject jsob = new JSONObject();
                    jsob.put("country_name_ru", c.getString(country_name_ru));
                    jsob.put("country_name_en", c.getString(country_name_en));
                    jsob.put("country_code", c.getString(country_code));
                    jsob.put("min", c.getString(min));
                    jsob.put("max", c.getString(max));
                    items.add(jsob);
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            } while (c.moveToNext());
        }
        c.close();

        // The adapter passes listcodes_item only to its superclass; getView below inflates and
        // fills every row itself.
        ArrayAdapter<JSONObject> aa = new ArrayAdapter<JSONObject>(getApplicationContext(), R.layout.listcodes_item, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses a recycled row when the list offers one, and inflates a new one only when
                // it does not.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.listcodes_item, null);
                }

                JSONObject objitem = getItem(position);

                TextView listitem_title = (TextView) convertView.findViewById(R.id.textView3);
                TextView listitem_code = (TextView) convertView.findViewById(R.id.textView4);


                try {
                    listitem_title.setText(objitem.getString("country_name_en"));

                    // For ru, uk and be locales the title is the Russian name with the English
                    // name in parentheses. Any other locale shows the English name only.
                    if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru") || Locale.getDefault().getLanguage().equalsIgnoreCase("uk") || Locale.getDefault().getLanguage().equalsIgnoreCase("be") ) {
                        listitem_title.setText(objitem.getString("country_name_ru") + " (" + objitem.getString("country_name_en") + ")");
                    }

                    // The code cell shows the lowest code and adds the highest only when it is
                    // numerically greater. For example, min "460" and max "469" give "460 - 469",
                    // while a country with the single code "482" shows just "482".
                    String cou_code = objitem.getString("min");

                    if (Integer.parseInt(objitem.getString("max")) > Integer.parseInt(objitem.getString("min"))) {
                        cou_code += " - " + objitem.getString("max");
                    }

                    listitem_code.setText(cou_code);



                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return convertView;
            }
        };

        listView.setAdapter(aa);
    }

}
