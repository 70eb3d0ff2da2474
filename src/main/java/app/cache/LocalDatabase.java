/*
 * Keeps one SQLite file with two tables: configs, for device settings, and horacerta, for a pair
 * of server and local timestamps used to estimate the server's current time. Each read method
 * opens the database, reads the first row into a JSONObject and closes the database again. Each
 * save method first calls the matching read method to learn whether a row exists and what its id
 * is, then updates that row or inserts a new one. The schema is at version 1, and onUpgrade does
 * nothing.
 */
package app.cache;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/*
 * Gerenciador da base de dados local
 */
public final class LocalDatabase extends SQLiteOpenHelper {
    /**
     * Gets the application context by calling ActivityThread.currentApplication through
     * reflection, so the helper can be built without a Context; any reflection failure is thrown
     * to the caller.
     */
    public LocalDatabase () throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        super (
            (Application) Class.forName ("android.app.ActivityThread").getMethod ("currentApplication").invoke (null, (Object[]) null), 
            "database.db", 
            null, 
            1
        );
    }

    public LocalDatabase (Context context) {
        super (context, "database.db", null, 1);
    }

    @Override 
    public final void onCreate (SQLiteDatabase db) {
        // tela holds screen data as one text value whose parts are joined by "x", which
        // getScreenSize splits into five fields.
        db.execSQL ("CREATE TABLE configs (id integer primary key,cid integer,sid integer,security_key varchar(32),tela varchar(32),sv integer)"); 
        db.execSQL ("CREATE TABLE horacerta (id integer primary key,server TIMESTAMP,local TIMESTAMP)");
    }

    @Override public final void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {}

    public final JSONObject getClockRow () {
        JSONObject values = new JSONObject ();
        SQLiteDatabase db = getReadableDatabase ();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery ("SELECT * FROM horacerta LIMIT 1", null);
            cursor.moveToFirst ();
        } catch (Exception e) {
            // The query fails if horacerta does not exist, so the table is created here; cursor
            // then stays null, and the method returns an empty object instead of null.
            db.execSQL ("CREATE TABLE horacerta (id integer primary key,server TIMESTAMP,local TIMESTAMP)");
        }

        if (cursor != null) {
            try {
                // On an empty table the cursor has no row, so these reads throw and values becomes
                // null; saveServerTime takes null to mean that no row exists.
                values.put ("id", cursor.getString (cursor.getColumnIndex ("id")));
                values.put ("server", cursor.getString (cursor.getColumnIndex ("server")));
                values.put ("local", cursor.getString (cursor.getColumnIndex ("local")));
                
                long server = cursor.getLong (cursor.getColumnIndex ("server"));
                long local = cursor.getLong (cursor.getColumnIndex ("local"));
                // The estimated server time is the server stamp plus the time that has passed
                // locally since it was saved: with server 5000, local 2000 and now 2600, the
                // result is 2600 - 2000 + 5000 = 5600.
                values.put ("horacerta", String.valueOf (System.currentTimeMillis () - local + server));
            } catch (Exception e) {
                values = null;
            }
            
            if (!cursor.isClosed ()) cursor.close ();
        }

        if (db.isOpen ()) db.close ();

        return values;
    }

    public final JSONObject getConfig () {
        JSONObject values = null;
        SQLiteDatabase db = getReadableDatabase ();
        Cursor cursor = db.rawQuery ("SELECT * FROM configs LIMIT 1", null);
        cursor.moveToFirst ();

        values = new JSONObject ();
        try {
            // With no configs row these reads throw, and the method returns null; saveConfig
            // relies on that to choose an insert over an update.
            values.put ("id", cursor.getString (cursor.getColumnIndex ("id")));
            values.put ("cid", cursor.getString (cursor.getColumnIndex ("cid")));
            values.put ("sid", cursor.getString (cursor.getColumnIndex ("sid")));
            values.put ("security_key", cursor.getString (cursor.getColumnIndex ("security_key")));
            values.put ("tela", cursor.getString (cursor.getColumnIndex ("tela")));
            values.put ("sv", cursor.getString (cursor.getColumnIndex ("sv")));
        } catch (Exception e) {
            values = null;
        }

        if (!cursor.isClosed ()) cursor.close ();

        if (db.isOpen ()) db.close ();

        return values;
    }

    public final JSONObject getScreenSize () {
        JSONObject obj = null;
        SQLiteDatabase db = getReadableDatabase ();
        Cursor cursor = db.rawQuery ("SELECT tela FROM configs LIMIT 1", null);
        cursor.moveToFirst ();

        obj = new JSONObject ();
        try {
            // A tela value such as "1080x1920x480.0x403.4x403.4" splits into w, h, d, dx and dy;
            // fewer than five parts throws and falls through to the defaults below.
            String[] measures = cursor.getString (cursor.getColumnIndex ("tela")).split ("x");
            obj.put ("w", measures[0]);
            obj.put ("h", measures[1]);
            obj.put ("d", measures[2]);
            obj.put ("dx", measures[3]);
            obj.put ("dy", measures[4]);
        } catch (Exception e) {
            // The fallback is a 1280 by 720 screen with zero density values, used when tela is
            // null, missing or malformed.
            try {
                obj.put ("w", "1280");
                obj.put ("h", "720");
                obj.put ("d", "0");
                obj.put ("dx", "0");
                obj.put ("dy", "0");
            } catch (Exception e1) {
                obj = null;
            }
        }

        if (!cursor.isClosed ()) cursor.close ();
        
        if (db.isOpen ()) db.close ();

        return obj;
    }

    public final boolean saveConfig (String sv, String cid, String sid, String security_key, String screenInfo) {
        // getConfig opens and closes its own connection, so it has to run before the writable
        // database is opened below.
        JSONObject last = getConfig ();
        SQLiteDatabase db = getWritableDatabase ();

        ContentValues values = new ContentValues ();
        values.put ("cid", cid);
        values.put ("sid", sid);
        values.put ("security_key", security_key);
        values.put ("tela", screenInfo);
        values.put ("sv", sv);

        if (last != null) {
            try {
                // Only the row whose id was read is changed; a null argument is stored as SQL
                // NULL.
                db.update ("configs", values, "id = ? ", new String[] { last.getString ("id") });
            } catch (Exception e) {
                return false;
            }
        } else {
            db.insert ("configs", null, values);
        }

        if (db.isOpen ()) db.close ();
        
        return true;
    }

    public final boolean saveServerTime (long response) {
        JSONObject last = getClockRow ();
        SQLiteDatabase db = getWritableDatabase ();

        ContentValues values = new ContentValues ();
        // response is in seconds and is stored in milliseconds, the same unit as the local stamp,
        // so getClockRow can subtract the two directly.
        values.put ("server", response * 1000);
        values.put ("local", System.currentTimeMillis ());

        if (last != null) {
            try {
                db.update ("horacerta", values, "id = ? ", new String[] {last.getString ("id")});
            } catch (Exception e) {
                return false;
            }
        } else {
            db.insert ("horacerta", null, values);
        }

        if (db.isOpen ()) db.close ();

        return true;
    }
} // LocalDatabase
