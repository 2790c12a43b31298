/*
 * Builds the home screen under Robolectric at a fixed 360x640dp xhdpi size with native graphics,
 * waits until billing stops loading, prints the server URL and each home grid label, then draws
 * the window into a PNG file under target.
 */
package com.prilelix.fishing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app. Starts the replacement server, opens the home screen, prints the labels
 * of its grid and saves a screenshot as target/start-screen.png. Run alone by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample extends AppHarness
{
    @Test
    public void start() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> !BillingManager.getInstance().isLoading());

        System.out.println("Server: " + server.url());
        // Each adapter item is a Bundle whose "label" string is printed.
        ListAdapter grid = ((GridView)activity.findViewById(R.id.gridview)).getAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("Home grid: " + ((Bundle)grid.getItem(i)).getString("label"));
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's measured size, which the @Config qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory under the working directory does not
        // exist.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("user.dir") + "/target/start-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
