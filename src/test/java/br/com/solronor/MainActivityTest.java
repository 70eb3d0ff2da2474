/*
 * Runs MainActivity directly, without AppTestBase, to check its start decisions. Without a config
 * it opens ConfigActivity, and it shows a cached loading image. A pls_error intent counts down
 * before going on, and the boot broadcast opens it. nextStarted polls because the next activity is
 * started only after work done off the main thread.
 */
package br.com.solronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import app.cache.Cache;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Test
    public void withoutStoredConfigOpensConfigActivity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.imageView1));
        assertEquals(ConfigActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The finished screen no longer hears the service.
        controller.destroy();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Compared by reference with every receiver still registered, so the test fails if
            // statusReceiver outlives destroy.
            assertTrue(wrapper.broadcastReceiver != activity.statusReceiver);
        }
    }

    /**
     * Play services answer the provider install from a background task.
     */
    public static Intent nextStarted(MainActivity activity) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds of real time. Each round
        // idles the main looper so posted callbacks run. Returns null if nothing was started in
        // that time.
        Intent next = null;
        for (int i = 0; i < 250 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void showsTheCachedLoadingImage() throws Exception {
        // The cache lives in SignageApp under public external storage. The loading image's name
        // carries a millisecond timestamp after loading_, which Cache.getDateLoading is expected
        // to read back.
        File modules = new File(Environment.getExternalStoragePublicDirectory("SignageApp"), "modules");
        assertTrue(modules.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(modules, "loading_1700000000000.png"))) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView1)).getDrawable());
        assertEquals(Long.valueOf(1700000000000L), Cache.getDateLoading());
    }

    @Test
    public void anErrorFromThePlayerCountsFiveMinutesDownFirst() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cmd", "pls_error");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Ten seconds into the countdown the status text already names the retry and nothing has
        // been started. Five more minutes of looper time end the countdown, and ConfigActivity
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView status = activity.findViewById(R.id.textView1);
        assertTrue(status.getText().toString().startsWith("Playlist Vazia!\nTentaremos novamente em 2"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(ConfigActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void bootOpensMainActivityInANewTask() {
        // The boot broadcast goes to the whole application. Because an activity started from a
        // receiver has no task of its own, Android requires FLAG_ACTIVITY_NEW_TASK on the intent,
        // which the test checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
