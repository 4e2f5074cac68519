/*
 * Renders the first screen at a fixed phone size with native graphics and checks that the login
 * form is visible while the loading view is gone. It then prints the visible texts and writes a
 * PNG of the window for a person to look at.
 */
package com.zennono.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennono.light.activity.StartActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/** Starts the app as Android would (Global from the manifest, then the launcher) and shows its first screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen extends AppTest {

    @Test
    public void showsTheLoginForm() throws Exception {
        StartActivity a = start(StartActivity.class, null);
        // Shows that the Application object is the app's own class from the manifest, not a
        // default one.
        assertTrue(a.getApplication() instanceof Global);
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_email).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());

        View root = a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("First screen shows:" + texts);
        // The bitmap takes the decor view's laid-out size, which the Config qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (OutputStream os = new FileOutputStream("target/start-screen.png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped with all its children, and
     * an empty TextView contributes its hint in brackets.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            out.append("\n  ").append(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
