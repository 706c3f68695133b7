/*
 * Launches the app once against the local Backend to look at it, not to check it. It starts the
 * server, opens home and waits for rows, then prints the adapter's item count and the title of
 * each tile laid out on screen. Last, it draws the window's decor view into a bitmap and saves it
 * as PNG.
 */
package com.draneren.pophub.moviehub.freehubplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.Backend;

/**
 * The README's start command, not a test: the backend stand-in, the launcher under Robolectric,
 * then what the home screen lists, printed, and the screen itself in target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // No backend rule runs here, so the server is started directly. If port 8089 is already
        // bound, Backend.start throws an IOException.
        Backend.start();
        MainPage home = AppRun.launch();
        RecyclerView grid = AppRun.waitForRows((RecyclerView) home.findViewById(R.id.recyclerView), 16);
        View screen = home.getWindow().getDecorView();
        System.out.println("Home lists " + grid.getAdapter().getItemCount() + " videos; on screen:");
        // Only the laid-out children are printed, which can be fewer than the adapter's item
        // count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            CharSequence title = ((AppCompatTextView) grid.getChildAt(i).findViewById(R.id.titles)).getText();
            System.out.println("  " + (title.length() > 0 ? title : "(a thumbnail tile)"));
        }
        // The bitmap has a fixed 1080 by 1920 size, not the window's. NATIVE graphics mode is what
        // makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative target folder must already exist in the working directory, or
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The home screen is drawn in target/home.png");
    }
}
