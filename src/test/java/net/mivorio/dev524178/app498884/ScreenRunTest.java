/*
 * Runs one screen through AndroidHost while the stub server serves the remote tracks. It waits for
 * the track list to fill, then prints the title, each visible row's title and description, and the
 * player bar's track title and times. Last, it draws the window into a bitmap and saves it as a
 * PNG.
 */
package net.mivorio.dev524178.app498884;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.mivorio.dev524178.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command: runs the screen named by -Dscreen (Audio72774 when unset) as
 * Android starts it from its launcher entry, with the stub server standing in for the remote
 * tracks, prints what the screen shows and writes target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunTest {

    @Test
    public void showsTheScreensTracks() throws Exception {
        String screen = System.getProperty("screen", "");
        // Any value that is not "Audio" followed by digits, including the empty default, falls
        // back to Audio72774; for example, -Dscreen=Main runs Audio72774.
        if (!screen.matches("Audio\\d+"))
            screen = "Audio72774";
        try (ContentServer server = new ContentServer(8765, new File("src/main/assets/audio"))) {
            server.start();
            AndroidHost host = new AndroidHost();
            Activity activity = host.launch(screen).get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Rows are added asynchronously. Without this wait the loop below could print no rows
            // and the list could be empty when drawn.
            host.await(() -> list.getChildCount() > 0);

            System.out.println(screen + ": " + activity.getTitle());
            // Only rows the RecyclerView has laid out are printed, which may be fewer than all the
            // tracks.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
                        + ((TextView) row.findViewById(R.id.description)).getText());
            }
            System.out.println("  [" + ((TextView) activity.findViewById(R.id.track_title)).getText() + "  "
                    + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                    + ((TextView) activity.findViewById(R.id.time_total)).getText() + "]");

            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode on the class
            // is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // FileOutputStream throws if the target folder does not exist.
            File png = new File("target/screen-" + screen + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png.getPath());
            assertTrue(list.getChildCount() > 0);
        }
    }
}
