package ru.torsarix.meteo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.MeteoBackend;

/** The backend stand-in with the sample stations, started once, Api pointed at it; test helpers. */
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

    /** The views of a type under root, in order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    private Backend() {
    }
}
