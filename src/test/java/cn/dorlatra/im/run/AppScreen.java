package cn.dorlatra.im.run;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dorlatra.im.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import standin.SignIn;
import standin.TestSupport;

/**
 * "Starts the app": starts the server stand-in, signs in user u1001 for the app id -Dapp.id
 * (default demo), launches MainActivity under Robolectric, lets it run, prints the visible texts
 * and writes a PNG of the screen. Not a surefire test (the name does not end in Test); run through
 * {@link RunApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreen {

    @Test
    public void launch() throws Exception {
        TestSupport.setUp();
        SignIn.signIn(System.getProperty("app.id", "demo"), "u1001", "Alice");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long until = System.currentTimeMillis() + Long.getLong("app.runMillis", 5000);
        while (System.currentTimeMillis() < until) {   // let background work post back to the UI
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the UI clock moves with real time
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = controller.get().getWindow().getDecorView();
        System.out.println("=== visible texts ===");
        for (String text : ViewTexts.visibleTexts(decor)) {
            System.out.println(text);
        }

        String path = System.getProperty("app.screenshot", "target/screenshot.png");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " + file + " ===");
        controller.pause().stop().destroy();
    }
}
