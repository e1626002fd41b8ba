package ua.net.talmezo.android.apps.mybarcodescaner;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Opens the prebuilt "barcodes" database that ships with the app as an asset.
 */
public class MyDatabase extends SQLiteAssetHelper {


    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "barcodes";

    public MyDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    public Cursor getCountryByCode(String code){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from codes,countries where codes.code = ? and countries.country_id = codes.country_id", new String[]{code});
        // Returns null when nothing matches, after closing the empty cursor. Otherwise the cursor is
        // already on its first row, and the caller closes it.
        if (!c.moveToFirst()) {
            c.close();
            c = null;
        }
        return c;
    }

    public Cursor getAllCountries(){
        // Returns one row per country, with its lowest and highest code as min and max, ordered by
        // code.
        return getReadableDatabase().rawQuery("select *, min(code) as min, max(code) as max from countries, codes where countries.country_id = codes.country_id group by codes.country_id order by code ASC", null);
    }


}
