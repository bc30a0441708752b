package ru.torsarix.meteo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.util.function.BooleanSupplier;

import stub.MeteoBackend;

/** The backend stand-in with the sample stations, started once; Api points at it. */
final class Backend {
    static final File SAMPLE = new File("stubs/backend/stations.json");
    private static MeteoBackend server;
    private static int port;

    static synchronized MeteoBackend get() throws Exception {
        if (server == null) {
            server = new MeteoBackend(SAMPLE, port);
            port = URI.create(server.url()).getPort();
            System.setProperty("meteo.api", server.url());
        }
        return server;
    }

    /** Runs r while the server is down; it comes back on the same port, as loaded. */
    static void down(Runnable r) throws Exception {
        get().stop();
        server = null;
        try {
            r.run();
        } finally {
            get();
        }
    }

    /** Runs the main looper until c holds, for up to 10 s. */
    static void waitFor(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(c.getAsBoolean());
    }

    private Backend() {
    }
}
