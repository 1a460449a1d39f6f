/*
 * START COMMAND (not a test; surefire's default includes skip this name): runs the app as a person
 * would see it start, on this machine. Robolectric's host (com.garririx.client.TestApp) starts the
 * replacement Server and points the app at it; this opens the launcher SplashActivity, waits for
 * its answer from the server and writes what the screen shows to <build dir>/start.png.
 * With -Dstart.user=<name> -Dstart.password=<password> it first signs that user up on the server
 * and stores the login as the app does after signing in, so the splash goes on to HomeActivity.
 *
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs.server;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.SplashActivity;
import com.garririx.client.data.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        String user = System.getProperty("start.user");
        if (user != null) {
            String password = System.getProperty("start.password", "secret-" + user);
            Map<String, Object> form = new HashMap<>();
            form.put("email", user + "@example.com");
            form.put("username", user);
            form.put("password", password);
            System.out.println("Sign-up on the server: " + TestHost.server().signUp(form));
            Login.storeLoginData(user, password);
        }
        System.out.println("Replacement server: " + TestHost.server().apiUrl());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestHost.waitFor("the server's answer", () -> shadowOf(splash).peekNextStartedActivity() != null
                || splash.findViewById(R.id.ll_login_options).getVisibility() == View.VISIBLE);
        Activity shown = splash;
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            shown = Robolectric.buildActivity(loadActivity(next), next).setup().get();
            // the next screen's own requests to the server
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                sleep();
            }
        }

        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("build.dir", "target"), "start.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + shown.getClass().getSimpleName() + " written to " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadActivity(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
