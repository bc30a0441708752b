package ru.torsarix.meteo;

import static ru.torsarix.meteo.Backend.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's host, not a test (the test command does not run it): the backend stand-in
 * with the sample stations, then the launcher's activity, pointed at the stand-in by meteo.api.
 * The sample codes are typed into the code field as a new user would; once the readings are in,
 * the screen goes to target/main.png and its texts to the console.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
public class Launcher {

    @Test
    public void launch() throws Exception {
        Backend.get();
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.torsarix.meteo");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(main, start).setup().get();
        View page = ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);

        List<TextView> views = Backend.views(page, TextView.class);
        JSONArray sample = new JSONObject(new String(Files.readAllBytes(Backend.SAMPLE.toPath()),
                StandardCharsets.UTF_8)).getJSONArray("stations");
        for (int i = 0; i < sample.length(); i++) {
            ((EditText) views.get(0)).setText(sample.getJSONObject(i).getString("code"));
            views.get(1).performClick();
        }
        waitFor(() -> Backend.views(page, TextView.class).stream()
                .noneMatch(t -> t.getText().toString().equals("…")));

        page.measure(View.MeasureSpec.makeMeasureSpec(page.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Fmt.BG);
        page.draw(canvas);
        try (OutputStream out = new FileOutputStream("target/main.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (TextView t : Backend.views(page, TextView.class)) {
            if (t.getText().length() > 0) System.out.println(t.getText());
        }
        System.out.println("screen: target/main.png");
    }
}
