/*
 * Starts the main screen under Robolectric on a folder given by system property. It prints each
 * panel's path and rows to standard output and renders the window into a PNG.
 * MainScreenTesting.start returns only once both panels have listed, so their elements can be read
 * at once. The main looper is idled before drawing so that layout has given the decor view its
 * size. Native graphics mode makes the Canvas draw real pixels.
 */
package com.norvovik.powergrasp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Starts the app on the folder given as -Dpowergrasp.folder, prints what each panel lists and
 * draws the main screen into target/main-screen.png (see README, "Start the app"). Not part of
 * the test run: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLauncher {

    @Test
    public void showMainScreen() throws IOException {
        // Screen qualifiers default to 1280x800 dp and can be overridden with
        // powergrasp.qualifiers.
        RuntimeEnvironment.setQualifiers(System.getProperty("powergrasp.qualifiers", "w1280dp-h800dp"));
        // Canonical, so the panel starts on the resolved absolute path; the default "." becomes
        // the working directory.
        File folder = new File(System.getProperty("powergrasp.folder", ".")).getCanonicalFile();
        // Thumbnails are off: Robolectric's native graphics can't decode images on the panels'
        // thumbnail threads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(
                        R.string.preference_show_icons_key), false).commit();
        PowerGraspActivity activity = MainScreenTesting.start(folder, true);
        String[] sides = {"left", "right"};
        // panels() returns the left panel first, so the first line printed is labelled left.
        int side = 0;
        for (BrowserFragment panel : MainScreenTesting.panels(activity)) {
            System.out.println(sides[side++] + " panel: " + panel.currentPath.getDisplayPath(activity));
            DirectoryViewElements elements = panel.getDirectoryElements();
            for (int i = 0; i < elements.getItems().size(); i++) {
                // Each row is a map keyed by column name: Size is printed as stored, and Icon
                // holds a drawable resource id, printed by its entry name.
                Map row = (Map) elements.getRows().get(i);
                System.out.println("  " + elements.getItems().get(i).getName() + "\t" + row.get("Size")
                        + "\t" + activity.getResources().getResourceEntryName((Integer) row.get("Icon")));
            }
        }
        // Runs pending layout and UI work so the decor view has a width and height before the
        // bitmap is made from them.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("powergrasp.png", "target/main-screen.png"));
        OutputStream out = new FileOutputStream(png);
        // The finally closes the file even when compress throws.
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("main screen: " + png.getAbsolutePath());
    }
}
