/*
 * Checks the country list screen. It is reached from the main screen's countlist button and shows
 * one row per record in the countries table. Each row pairs a country name with its single prefix
 * or its prefix range, and the toolbar's home item closes the screen. The rows helper renders
 * every adapter row and maps its textView3 text to its textView4 text. A second test runs under
 * the ru qualifier and expects the Russian name followed by the English one in brackets.
 */
package ua.net.talmezo.android.apps.mybarcodescaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CountriesListTest {

    /** The title and code of each row, as the list shows them. */
    private static Map<String, String> rows(ListView list) {
        Map<String, String> rows = new HashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows that share a title collapse into one map entry, so the size check against the
            // table count also fails if two rows have the same title.
            rows.put(((TextView) row.findViewById(R.id.textView3)).getText().toString(),
                    ((TextView) row.findViewById(R.id.textView4)).getText().toString());
        }
        return rows;
    }

    @Test
    public void listsEveryCountryWithItsPrefixOrRangeAndUpCloses() {
        MainActivity main = MainActivityTest.launch();
        main.findViewById(R.id.countlist).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CountriesList.class.getName(), intent.getComponent().getClassName());
        CountriesList screen = Robolectric.buildActivity(CountriesList.class, intent).setup().get();

        Map<String, String> rows = rows(screen.listView);
        // The expected count is read from the same database the screen uses, so the test holds
        // however many countries the table stores.
        long countries = DatabaseUtils.queryNumEntries(new MyDatabase(screen).getReadableDatabase(), "countries");
        assertEquals(countries, rows.size());
        assertEquals("460 - 469", rows.get("Russia"));
        assertEquals("482", rows.get("Ukraine"));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLocaleShowsBothNames() {
        CountriesList screen = Robolectric.buildActivity(CountriesList.class).setup().get();
        assertEquals("460 - 469", rows(screen.listView).get("Россия (Russia)"));
    }
}
