/*
 * Resolves the launcher intent the package manager gives for this app, builds that activity
 * through its full lifecycle, and idles the main looper. It then walks the window's view tree with
 * imprimir, printing one line per view.
 */
package com.calsavan.peterpan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README: mvn -q test -Pstart): opens the launcher activity from the launcher intent,
 * as the system does, and prints what its window shows once resumed and laid out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is only known at run time from the manifest, so it is loaded by name
        // and narrowed to Activity.
        Class<? extends Activity> clase = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(clase, launcher).setup().get();
        // Runs work posted to the main looper during setup before the tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(clase.getSimpleName() + " shows:");
        imprimir(activity.getWindow().getDecorView());
    }

    static void imprimir(View v) {
        // An invisible view hides its whole subtree, so the walk stops there.
        if (v.getVisibility() != View.VISIBLE) return;
        // Only views whose id belongs to the app's package are printed. This leaves out unnamed
        // views and framework views, but their children are still visited.
        if (v.getId() != View.NO_ID && v.getResources().getResourcePackageName(v.getId()).equals(v.getContext().getPackageName())) {
            String texto = v instanceof TextView ? "  \"" + ((TextView) v).getText() + "\"" : "";
            System.out.println("  " + v.getResources().getResourceEntryName(v.getId()) + " (" + v.getClass().getSimpleName() + ")" + texto);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
    }
}
