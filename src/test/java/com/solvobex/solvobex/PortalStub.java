package com.solvobex.solvobex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvobex.solvobex.bean.UserItem;
import com.solvobex.solvobex.model.LoginModel;
import com.solvobex.solvobex.utils.LoginCodeGenerator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts stubs/portal/server.py on a free port, points the JVM's HTTP proxy at it, and waits for answers. */
public final class PortalStub {

    private static Process process;

    /**
     * Port 0 lets the server pick a free port. Its first output line must start with "listening on
     * " and end in ":port".
     */
    public static void start() throws Exception {
        process = new ProcessBuilder("python3", "stubs/portal/server.py", "--port", "0")
                .redirectErrorStream(true).start();
        // Error output is merged into this stream, so a failed start shows its first error line in
        // the exception.
        final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        String line = output.readLine();
        if (line == null || !line.startsWith("listening on ")) {
            throw new IllegalStateException("stand-in did not start: " + line);
        }
        // Reads the remaining output for the server's whole life. As a daemon it never keeps the
        // JVM from exiting.
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) {
                    // keep the pipe from filling up
                }
            } catch (Exception ignored) {
                // the stand-in stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(':') + 1).trim());
    }

    public static void stop() {
        process.destroy();
    }

    /** Runs the main looper until the condition holds, as the app's Handlers get the stand-in's answers. */
    public static void await(BooleanSupplier condition) {
        // Gives up with a test failure after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for the stand-in's answer");
            }
            // Delivers any handler messages posted so far, then sleeps 20 ms so network threads
            // can answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs a user of the stand-in's data in through LoginModel, as the login screens do, and makes them the current user. */
    public static UserItem login(String name) {
        final UserItem[] user = new UserItem[1];
        HashMap<String, String> params = new HashMap<>();
        params.put("username", name);
        params.put("loginCode", LoginCodeGenerator.generateLoginCode(name, "secret"));
        LoginModel.login(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                user[0] = (UserItem) msg.obj;
            }
        }, params);
        // Waits until the login answer's object has arrived on the main looper.
        await(() -> user[0] != null);
        WXCityApplication.getInstance().setCurrentUser(user[0]);
        return user[0];
    }
}
