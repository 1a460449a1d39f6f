/*
 * Shared helpers for the app's tests. server starts one server on first use and points Networking
 * at it; api and photo talk to that server directly, as a user, to set up data without going
 * through screens. signIn and signedInUser create accounts whose password follows one rule, which
 * api's Basic authentication repeats. waitFor and idleFor drive Robolectric's main looper while
 * real background threads run, and awaitBackgroundThreads, which TestApp also calls after each
 * test, reads every thread's stack to tell when those threads are done.
 */
package com.garririx.client;

import android.os.Looper;

import com.garririx.client.activities.SplashActivity;
import com.garririx.client.data.Login;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the replacement server, started once per Robolectric sandbox on a free port
 * of this machine, with Networking's address setting pointed at it; and a wait for the app's
 * background network threads.
 */
public final class TestHost {
    /**
     * Static, so one instance lives for the whole sandbox; null until server first runs.
     */
    private static Server server;

    private TestHost() {
    }

    /**
     * synchronized, so two callers cannot start two servers.
     */
    public static synchronized Server server() {
        if (server == null) {
            try {
                server = Server.startOnFreePort();
            } catch (IOException e) {
                // A checked failure to start is rethrown unchecked, so static initializers such as
                // TestApp's can call this.
                throw new IllegalStateException(e);
            }
            // The property is set before server returns, so a class that reads it afterwards gets
            // this server's API address.
            System.setProperty(Networking.PROPERTY_URL_BASE, server.apiUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 1500 rounds with a 10 ms sleep give roughly 15 s, plus the time the looper work takes.
        for (int i = 0; i < 1500; i++) {
            // idle runs every task due on the main looper now, which is where the network threads'
            // replies arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends, which then fails the test like
                // a timeout.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the main looper's clock that far once the app's network threads have ended, so the
     * replies they hand to the main looper are there to run, with what those post for later.
     */
    public static void idleFor(Duration time) {
        // Waiting first matters: otherwise the clock could move past before the replies were even
        // posted.
        awaitBackgroundThreads();
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Waits (up to ~20 s) until no thread other than the caller runs the app's code, e.g. the
     * network threads a test started; twice in a row, for a thread one of them woke. A thread
     * waiting without a time limit (ProfileFragment's download manager waits for replies the main
     * looper hands it) does not count. What they hand to the main looper is not run.
     */
    static void awaitBackgroundThreads() {
        // settled counts consecutive checks with no app thread running, and two in a row end the
        // wait; 2000 rounds of 10 ms cap it at about 20 s, after which it returns without failing.
        for (int i = 0, settled = 0; i < 2000 && settled < 2; i++) {
            settled = appThreadRunning() ? 0 : settled + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // TIMED_WAITING threads still count as running; only an untimed wait, a dead thread or
            // the caller is skipped.
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() == Thread.State.WAITING
                    || !thread.getKey().isAlive()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                // A single frame from the app's package anywhere on the stack marks the thread as
                // the app's, even while it is running library code.
                if (frame.getClassName().startsWith("com.garririx.client.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates an account on the server and stores its login as the app does after signing in. */
    public static Map<String, Object> signedInUser(String username) {
        Map<String, Object> form = new HashMap<>();
        form.put("email", username + "@example.com");
        form.put("username", username);
        // The password is "secret-" plus the username, which api rebuilds for Basic
        // authentication.
        form.put("password", "secret-" + username);
        Map<String, Object> user = server().signUp(form);
        // Stored with the same password, so the app later signs in with this very account.
        Login.storeLoginData(username, "secret-" + username);
        return user;
    }

    /**
     * Signs the user up and in as the app does at start: the launch screen loads the user as me and
     * starts home, which is taken off the started list (a later wait for a started screen waits for
     * that one); returns the user's id.
     */
    public static int signIn(String username) {
        // Clears any earlier user first, so the getMe checks below can only see the one the launch
        // screen loads.
        UserData.removeMe();
        signedInUser(username);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns, which is how home is taken off the
        // started list.
        waitFor("me", () -> shadowOf(splash).getNextStartedActivity() != null);
        assertEquals(username, UserData.getMe().username);
        return UserData.getMe().getId();
    }

    /**
     * One call of the server's API with Basic authentication as the user (null: none) and the JSON
     * body (null: none); returns the reply's r (a list as {"list": r}). A failed call throws.
     */
    public static JSONObject api(String user, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().apiUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Without a user no Authorization header is sent.
        if (user != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":secret-" + user).getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and its stream closed before the reply is read.
            try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
        }
        // getInputStream throws an IOException for an error status, so a rejected call fails the
        // test.
        try (InputStream in = c.getInputStream()) {
            Object r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).get("r");
            // A list reply is wrapped so every call returns a JSONObject, with the list under
            // "list".
            return r instanceof JSONArray ? new JSONObject().put("list", r) : (JSONObject) r;
        }
    }

    /**
     * Uploads a 400x300 JPEG to the bucket under a new key and posts it as the user's photo with the
     * car_photo fields given as name, value pairs (car_id, caption, ...), as the app's upload does;
     * returns its id.
     */
    public static int photo(String user, Object... fields) throws Exception {
        // A fresh UUID key per call gives each photo its own file, and the boundary is random as
        // well.
        String key = UUID.randomUUID() + ".jpg", boundary = "b" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The key field is written before the file field.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // A blank 400 by 300 RGB image, already 4:3, encoded straight into the body.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection upload = (HttpURLConnection) new URL(server().baseUrl() + "/uploads").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = upload.getOutputStream()) { out.write(body.toByteArray()); }
        // The upload must answer 204; anything else fails here, before the photo record is posted.
        assertEquals(204, upload.getResponseCode());
        JSONObject photo = new JSONObject().put("key", key);
        // fields alternate name and value, so every even entry must be a String; the upload key is
        // always included.
        for (int i = 0; i < fields.length; i += 2) photo.put((String) fields[i], fields[i + 1]);
        // The car_photo object is posted as the named user, and the new photo's id is read from
        // the reply.
        return api(user, "POST", "/car_photos", new JSONObject().put("car_photo", photo).toString()).getInt("id");
    }
}
