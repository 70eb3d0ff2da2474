package app.cache;

import util.ErrorReporter;

import android.content.Context;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/*
Utilidades de data e hora baseadas no horario do servidor salvo na base de dados local
*/
public final class ServerClock {
    // [BEGIN] Fields:
    public LocalDatabase database;

    static {
        // Handler() needs a Looper on the current thread, so this class must first be loaded on
        // such a thread or its initialisation fails.
        new Handler ();
    }

    /**
     * These are static, so every instance shares the last loaded pair. Both stay 0 until a valid
     * pair is read.
     */
    public static long serverBase = 0;
    public static long localBase = 0;
    // [END] Fields
    // [BEGIN] ServerClock
    public ServerClock (Context context) {
        // Any failure, including a missing clock row, is reported and leaves the bases unchanged.
        try {
            // [BEGIN] Instanczindo um gerenciado local da base de dados     
            database = new LocalDatabase (context);
            // [END] Instanczindo um gerenciado local da base de dados
            // [BEGIN] Carregando o ultimo estado
            loadFromDatabase ();
            // [END] Carregando o ultimo estado
        } catch (Exception e) {
            ErrorReporter.report (e, new StringBuilder ("ERROR DB HoraCerta: n\u00e3o conectado: "));
        }
    }
    // [END] ServerClock
    // [BEGIN] loadFromDatabase
    public final void loadFromDatabase () throws JSONException {
        // The stored values are strings, and getLong parses them.
        JSONObject values = database.getClockRow ();
        // [BEGIN] Validando o campo ["local"]
        localBase = !values.isNull ("local") && values.getLong ("local") > 0 ? values.getLong ("local") : 0;
        // [END] Validando o campo ["local"]
        // [BEGIN] Validando o campo ["server"]
        serverBase = !values.isNull ("server") && values.getLong ("server") > 0 ? values.getLong ("server") : 0;
        // [END] Validando o campo ["server"]
        // [BEGIN] Censurando os valores negativos ou nulos
        serverBase = (localBase == 0 || serverBase == 0) ? 0 : serverBase;
        // serverBase was already cleared above if either value was 0, so after this both are
        // positive or both are 0.
        localBase = (localBase == 0 || serverBase == 0) ? 0 : localBase;
        // [END] Censurando os valores negativos ou nulos
    }
    // [END] loadFromDatabase
    // [BEGIN] formatDate
    public final String formatDate (String format, Long timestamp) {
        // [BEGIN] Validando o [timestamp]
        if (timestamp == null) {
            // A null timestamp means now by the server clock. Without a server time it becomes 0,
            // and only "data" still returns a value.
            String now = currentTime ();
            timestamp = now == null ? 0L : Long.valueOf (now);
        }
        else if (timestamp <= 0) return null;
        // [END] Validando o [timestamp]
        // [BEGIN] Retornando os valores base
        if (format.equalsIgnoreCase ("data")) return serverBase + ":" + localBase;
        // [END] Retornando os valores base
        if (timestamp <= 0) return null;

        try {
            // Calendar uses the device's default time zone.
            Calendar calendar = Calendar.getInstance ();
            calendar.setTimeInMillis (timestamp);

            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
            if (format.equalsIgnoreCase ("week")) return String.valueOf (calendar.get (Calendar.DAY_OF_WEEK));
            else if (format.equalsIgnoreCase ("date")) return new SimpleDateFormat ("yyyy-MM-dd") .format (calendar.getTime ());
            else if (format.equalsIgnoreCase ("time")) return new SimpleDateFormat ("HH:mm:ss") .format (calendar.getTime ());
            else if (format.equalsIgnoreCase ("datetime")) return new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss") .format (calendar.getTime ());
            else if (format.equalsIgnoreCase ("format")) {
                // "format" gives a Portuguese long date, "dd de <month name> de yyyy". M runs 1 to
                // 12, so subtracting 1 indexes months.
                String[] months = {"janeiro", "fevereiro", "mar\u00e7o", "abril", "maio", "junho", "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"};
                Integer month = Integer.parseInt (new SimpleDateFormat ("M") .format (calendar.getTime ())) - 1;
                return new SimpleDateFormat ("dd") .format (calendar.getTime ()) + " de " + months[month] + " de " + new SimpleDateFormat ("yyyy") .format (calendar.getTime ());
            }
        } catch (Exception e) {
            ErrorReporter.report (e, new StringBuilder ("ERROR HoraCerta: "));
        }

        // Unknown formats return null.
        return null;
    }
    // [END] formatDate
    // [BEGIN] currentTime
    public final String currentTime () {
        // Adds the device time since saving to the saved server time. With localBase 10000,
        // serverBase 70000 and now 10500, the result is 70500. Returns null while serverBase is 0.
        return ServerClock.serverBase <= 0 ? null : String.valueOf (System.currentTimeMillis () - ServerClock.localBase + ServerClock.serverBase);
    }
    // [END] currentTime
} // ServerClock
