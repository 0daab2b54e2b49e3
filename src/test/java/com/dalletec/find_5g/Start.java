/*
 * Builds MainActivity through its whole start, then walks the decor view tree printing each
 * visible text and web view address. Next it draws the same decor view into an ARGB bitmap and
 * writes it as PNG. If native drawing is unavailable, it prints why and the test still passes.
 */
package com.dalletec.find_5g;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (README: mvn test -Dtest=Start): launches
 * MainActivity as Android would, prints what its screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // setup drives create, start, resume and visible, so the views have been measured and laid
        // out and have a real width and height for the bitmap below.
        View window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        System.out.println("== The screen of " + MainActivity.class.getName());
        print(window);
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            // createBitmap throws IllegalArgumentException for a width or height of 0; the catch
            // below turns that into the "No PNG" line instead of a failure.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            System.out.println("== Saved target/screen.png");
        } catch (RuntimeException | LinkageError e) {
            System.out.println("== No PNG: Robolectric's native graphics could not draw here: " + e);
        }
    }

    static void print(View view) {
        // A hidden or gone view skips its whole subtree, so a GONE refresh text and its children
        // print nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is itself a ViewGroup, so it is tested first; otherwise its internal children
        // would be walked and its address never printed.
        if (view instanceof WebView) {
            System.out.println("web view: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
