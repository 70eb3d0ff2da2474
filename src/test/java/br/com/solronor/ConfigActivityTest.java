/*
 * Drives ConfigActivity under Robolectric by typing three values and pressing save, then checks
 * what LocalDatabase holds and which activity is started next. Both tests go through fill, which
 * builds a fresh activity each time.
 */
package br.com.solronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cache.LocalDatabase;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Runs the activity through its whole setup first, since the fields exist only once the layout
     * is set. The tests read the results right after the click with no looper idling, so the save
     * is expected to finish within performClick.
     */
    public ConfigActivity fill(String cid, String sid, String key) {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.cid)).setText(cid);
        ((EditText) activity.findViewById(R.id.sid)).setText(sid);
        ((EditText) activity.findViewById(R.id.security_key)).setText(key);
        activity.findViewById(R.id.save).performClick();
        return activity;
    }

    @Test
    public void savesTheConfigWithTheScreenAndStartsAgain() throws Exception {
        ConfigActivity activity = fill("12", "34", "secret");
        JSONObject config = new LocalDatabase(activity).getConfig();
        assertEquals("12", config.getString("cid"));
        assertEquals("34", config.getString("sid"));
        assertEquals("secret", config.getString("security_key"));
        // Besides the three typed fields, the saved config carries sv set to 1 and a tela value of
        // five parts split by x. Only the count of parts is checked, not their values.
        assertEquals("1", config.getString("sv"));
        assertEquals(5, config.getString("tela").split("x").length);
        // A successful save hands over to MainActivity and finishes the config screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEmptyFieldSavesNothing() {
        // Only sid is blank, so one empty field is enough to refuse the whole save. The message
        // view shows config_empty, nothing is stored and no activity is started.
        ConfigActivity activity = fill("12", "", "secret");
        assertEquals(activity.getString(R.string.config_empty), ((TextView) activity.findViewById(R.id.message)).getText().toString());
        assertNull(new LocalDatabase(activity).getConfig());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
