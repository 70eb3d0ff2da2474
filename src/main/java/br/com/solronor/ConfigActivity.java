/*
 * Reads the three fields of the config layout and refuses to save while any is blank. It stores
 * them with the app's version code and screen info in LocalDatabase, then replaces itself with
 * MainActivity. Blank input or an error keeps the user on this screen with a message.
 */
package br.com.solronor;

import util.ErrorReporter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import app.cache.FullscreenActivity;
import app.cache.LocalDatabase;
import app.cache.MediaUtils;

/**
 * The configuration screen: client id, screen id and security key, stored once, then the app
 * starts again from MainActivity.
 */
public class ConfigActivity extends FullscreenActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config);
        findViewById(R.id.save).setOnClickListener(v -> save());
    }

    public final void save() {
        String cid = ((EditText) findViewById(R.id.cid)).getText().toString().trim();
        String sid = ((EditText) findViewById(R.id.sid)).getText().toString().trim();
        String key = ((EditText) findViewById(R.id.security_key)).getText().toString().trim();
        TextView message = findViewById(R.id.message);
        // Values are trimmed first, so input of only spaces counts as blank.
        if (cid.isEmpty() || sid.isEmpty() || key.isEmpty()) {
            message.setText(R.string.config_empty);
            return;
        }
        try {
            String sv = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            // Any exception from the version lookup or the save is logged and shown, and
            // MainActivity is not started.
            new LocalDatabase(this).saveConfig(sv, cid, sid, key, MediaUtils.getScreenInfo(this));
        } catch (Exception e) {
            ErrorReporter.report(e, new StringBuilder("ERROR saveConfig: "));
            message.setText(R.string.config_error);
            return;
        }
        startActivity(new Intent(getBaseContext(), MainActivity.class));
        // Zero animations make the switch instant, and finish takes this screen off the back
        // stack.
        overridePendingTransition(0, 0);
        finish();
    }
}
