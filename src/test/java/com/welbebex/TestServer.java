/*
 * Keeps one in-process ApiServer per class loader for the Robolectric tests, with shared helpers:
 * start and reset it, sign in the seed user, poll the main looper until a condition holds, and run
 * code while the server is down. start publishes the server's port through the welbebex.baseUrl
 * system property, so every test's setUp calls it first.
 */
package com.welbebex;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Runs the API server replacement for tests: one per class loader (Robolectric sandbox) on a free
 * loopback port, with ServerApi pointed at it before ServerApi loads.
 */
public class TestServer {
    static final String SEED = "stubs/apiserver/seed.json";
    private static ApiServer server;

    public static synchronized ApiServer start() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; port() then reads the one actually
                // bound.
                server = ApiServer.start(0, SEED);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only on the first start in a class loader; whileStopped restarts on the same
            // port, so the URL stays valid.
            System.setProperty("welbebex.baseUrl", "http://127.0.0.1:" + server.port());
        }
        return server;
    }

    /**
     * Back to the seed's state, once the app's worker threads of the test before have ended: a late
     * answer (a 401 for a token of the old state clears the session) must not reach this test.
     */
    public static void reset() {
        long end = System.currentTimeMillis() + 10000;
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads with the default "Thread-" names are awaited, all sharing one 10 s
                // deadline; Math.max keeps each wait at least 1 ms, since join(0) would wait
                // forever.
                if (thread.getName().startsWith("Thread-") && thread != Thread.currentThread())
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
            start().reset();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in the seed user "test" as the login screen does. */
    public static void login() {
        if (!UserSession.getInstance().loginWithPassword("test", "123456"))
            throw new AssertionError("login of test failed");
        AppConfig.getInstance().putString("token", UserSession.getInstance().token);
    }

    /** Idles the main looper until cond holds, failing after 10 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs callbacks that worker threads posted, so cond sees their results.
            idleMainLooper();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within 10 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs check while the server is down, then starts it again on the same port. */
    static void whileStopped(Runnable check) throws IOException {
        int port = server.port();
        server.stop();
        try {
            check.run();
        } finally {
            // In finally, so the server is back on its port even when check throws, and later
            // tests still find it.
            server = ApiServer.start(port, SEED);
        }
    }
}
