/*
 * Checks that ViewBuilder turns a JSON template of numbered parts into views inside a
 * RelativeLayout, filled from an item's fields. Each test writes the template to the modules
 * folder as tpl_m.json. Any image goes to the data folder under the name MediaUtils.cacheFileName
 * gives its URL. The test then calls buildViews and inspects the container. The failure tests
 * expect a false result to leave the container as it was.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap.compress write real PNG data, so the cached images carry their
 * real sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewBuilderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    public Activity activity;
    public RelativeLayout container;

    @Before
    public void cache() {
        Cache.dataDir = tmp.getRoot() + "/";
        Cache.modulesDir = Cache.dataDir + "modules/";
        Cache.songsDir = Cache.dataDir + "songs/";
        assertTrue(new File(Cache.modulesDir).mkdirs());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
    }

    public boolean build(String template, String item) throws Exception {
        Files.write(new File(Cache.modulesDir, "tpl_m.json").toPath(), template.getBytes());
        // The name "m" picks the tpl_m.json written just above.
        return new ViewBuilder(activity, container).buildViews("m", new JSONObject(item));
    }

    public void image(String url, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(Cache.dataDir + MediaUtils.cacheFileName(url))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void textTakesItsDataColoursGravitySizeLinesBackgroundAndStyle() throws Exception {
        // The Java literal becomes the JSON text One\\nTwo, which parses to a backslash followed
        // by n. The view is expected to show a real line break there.
        assertTrue(build("{\"0\": {\"view\": \"TextView\", \"data\": \"a\", \"color\": \"#ff0000\", \"gravity\": \"bottom_right\","
                + " \"size\": 30, \"line\": 2, \"background\": \"#0000ff\", \"style\": \"bold_underline\"}}", "{\"a\": \"One\\\\nTwo\"}"));
        TextView text = (TextView) container.getChildAt(0);
        assertEquals("One\nTwo", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // "bottom_right" maps to BOTTOM | RIGHT.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, text.getGravity());
        assertEquals(30f, text.getTextSize(), 0.01f);
        assertEquals(2, text.getMaxLines());
        assertEquals(Color.BLUE, ((ColorDrawable) text.getBackground()).getColor());
        // "bold_underline" sets both the underline paint flag and the bold typeface.
        assertTrue((text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());

        // With html style and lists of data and colors, each piece gets the color at its own
        // index: a green span, then a blue one.
        assertTrue(build("{\"0\": {\"view\": \"TextView\", \"data\": [\"a\", \"b\"], \"color\": [\"#00ff00\", \"#0000ff\"], \"style\": \"html\", \"text\": \"x\"}}", "{\"a\": \"One\", \"b\": \"Two\"}"));
        Spanned html = (Spanned) ((TextView) container.getChildAt(0)).getText();
        ForegroundColorSpan[] colours = html.getSpans(0, html.length(), ForegroundColorSpan.class);
        assertEquals(Color.GREEN, colours[0].getForegroundColor());
        assertEquals(Color.BLUE, colours[1].getForegroundColor());

        // Without html in the style, the colour tags still render instead of showing as text.
        assertTrue(build("{\"0\": {\"view\": \"TextView\", \"data\": [\"a\", \"b\"], \"color\": \"#00ff00\"}}", "{\"a\": \"One\", \"b\": \"Two\"}"));
        // The two pieces end up on separate lines.
        assertEquals("One\nTwo", ((TextView) container.getChildAt(0)).getText().toString().trim());
    }

    @Test
    public void requiredTextThatIsEmptyFailsTheItem() throws Exception {
        // The text "null" counts as empty, so a required part that holds it fails the whole item.
        assertFalse(build("{\"0\": {\"view\": \"TextView\", \"data\": \"title\", \"required\": \"1\"}}", "{\"title\": \"null\"}"));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void anUnknownPartOrAMissingImageFailsAndLeavesTheScreenAsItWas() throws Exception {
        container.addView(new View(activity));
        // One unknown view type fails the build, even after a valid part.
        assertFalse(build("{\"0\": {\"view\": \"TextView\", \"text\": \"x\"}, \"1\": {\"view\": \"Chart\"}}", "{}"));
        // An image URL with no cached file also fails the build.
        assertFalse(build("{\"0\": {\"view\": \"ImageView\", \"data\": \"url\"}}", "{\"url\": \"http://media.test/none.png\"}"));
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void aLongImageIsCroppedAndOthersStretch() throws Exception {
        // The 900x100 image is 9:1, far wider than the 16:9 box of 1280x720, and is expected to be
        // center-cropped. The 400x300 image at 4:3 is expected to stretch to fill the box.
        image("http://media.test/wide.png", 900, 100);
        image("http://media.test/photo.png", 400, 300);
        String template = "{\"0\": {\"view\": \"ImageView\", \"data\": \"url\", \"w\": 1280, \"h\": 720}}";
        assertTrue(build(template, "{\"url\": \"http://media.test/wide.png\"}"));
        assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) container.getChildAt(0)).getScaleType());
        assertTrue(build(template, "{\"url\": \"http://media.test/photo.png\"}"));
        assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) container.getChildAt(0)).getScaleType());
    }
}
