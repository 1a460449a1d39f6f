package com.garririx.client;

import android.os.Looper;

import com.garririx.client.data.Login;
import com.garririx.client.data.Networking;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the replacement server, started once per Robolectric sandbox on a free port
 * of this machine, with Networking's address setting pointed at it; and a wait for the app's
 * background network threads.
 */
public final class TestHost {
    private static Server server;

    private TestHost() {
    }

    public static synchronized Server server() {
        if (server == null) {
            try {
                server = Server.startOnFreePort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(Networking.PROPERTY_URL_BASE, server.apiUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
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
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() == Thread.State.WAITING
                    || !thread.getKey().isAlive()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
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
        form.put("password", "secret-" + username);
        Map<String, Object> user = server().signUp(form);
        Login.storeLoginData(username, "secret-" + username);
        return user;
    }
}
