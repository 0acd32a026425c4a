/*
 * Tests call start before relying on the server. Anything put into DATA is answered by the server
 * at once, and files the server stores can be polled with read inside waitFor. menu, item and
 * settings build the XML bodies those answers hold.
 */
package com.garvomex.BILTMORE;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.SiteServer;

/** The tests' site server: the stand-in from stubs/, started once on a data folder of the tests' own. */
final class StandIn {

    static final File DATA = new File("target/stand-in");
    private static boolean started;

    /**
     * synchronized together with the flag, so a second start never binds port 80 again.
     */
    static synchronized void start() throws IOException {
        if (!started) {
            SiteServer.start(DATA);
            started = true;
        }
    }

    static void put(String name, String text) throws IOException {
        File file = new File(DATA, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returning null for a missing file lets a waitFor poll until the server writes it; I/O errors
     * are unchecked so the call works inside a lambda.
     */
    static String read(String name) {
        File file = new File(DATA, name);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void delete(String name) {
        new File(DATA, name).delete();
    }

    /** Runs the main looper, as the device would, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits ten seconds at most; queued looper tasks run before each check, and the 20 ms
        // sleep lets background requests progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    static String menu(String... rows) {
        return "<?xml version=\"1.0\"?><root>" + String.join("", rows) + "</root>";
    }

    static String item(String type, String label, String url) {
        // Values go in as given, without XML escaping.
        return "<data><type>" + type + "</type><label>" + label + "</label><background>#FFFFFF</background>"
                + "<fontcolor>#000000</fontcolor><url>" + url + "</url></data>";
    }

    static String settings(String homeUrl) {
        return "<?xml version=\"1.0\"?><root><data><setting>HOME_URL</setting><value>" + homeUrl + "</value></data></root>";
    }
}
