package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import br.com.solronor.ConfigActivity;
import br.com.solronor.R;

/**
 * The start, under Robolectric as the host stand-in (./run, kept out of the test run): starts the
 * service stand-in on a content folder, points the app at it and launches MainActivity, then lets
 * the given seconds pass (SPEED times faster in app time). When ConfigActivity is on top and a
 * config is given, it types it and presses save. At the end it prints the top activity and, when
 * PNG names a file, writes a picture of its window there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = VideoLengthShadow.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("host.args", "stubs/content 60").trim().split("\\s+");
        double speed = Double.parseDouble(System.getProperty("host.speed", "1"));
        ShadowLog.stream = System.out;
        SignageServer server = new SignageServer(new File(args[0]), Integer.getInteger("host.port", 0));
        AndroidHost host = new AndroidHost(server.serviceUrl());
        host.launch();
        long end = System.currentTimeMillis() + Long.parseLong(args[1]) * 1000;
        while (System.currentTimeMillis() < end) {
            boolean config = host.runUntil(() -> host.top() instanceof ConfigActivity, end - System.currentTimeMillis(), speed);
            if (config && args.length >= 5) {
                Activity activity = host.top();
                ((EditText) activity.findViewById(R.id.cid)).setText(args[2]);
                ((EditText) activity.findViewById(R.id.sid)).setText(args[3]);
                ((EditText) activity.findViewById(R.id.security_key)).setText(args[4]);
                activity.findViewById(R.id.save).performClick();
                host.step(0);
            } else if (config) {
                host.runUntil(() -> false, end - System.currentTimeMillis(), speed);
            }
        }
        Activity top = host.top();
        System.out.println("Top activity: " + (top == null ? "none" : top.getClass().getSimpleName()));
        String png = System.getProperty("host.png", "");
        if (top != null && !png.isEmpty()) {
            View view = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png);
        }
        server.stop();
    }
}
