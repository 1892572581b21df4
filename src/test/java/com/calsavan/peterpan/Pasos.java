package com.calsavan.peterpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The user's steps through the app, shared by the tests. */
class Pasos {

    /** Every player that the app creates, in order. */
    static final List<ShadowMediaPlayer> reproductores = new ArrayList<>();

    /**
     * Sound as at the app's first start (Sonidos' statics outlive a test in Robolectric's
     * sandbox), and clips that last half a second.
     */
    static void antes() {
        Sonidos.silenciarTodo();
        Sonidos.desbloquearSonidos();
        reproductores.clear();
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> reproductores.add(shadow));
        // Frames, and so animations, follow the clock.
        ShadowChoreographer.setPaused(true);
        // FileProvider keeps the first external storage root that it sees, as for one process;
        // Robolectric gives each test its own.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets Glide's loads end before the test does: a picture that came later would be laid out
     * on this test's window while the next test is set up.
     */
    static void despues() {
        Glide.tearDown();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets ms pass, a frame each 10 ms. */
    static void espera(long ms) {
        for (long t = 0; t < ms; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, up to 10 s, for work of the app's own threads that ends on the main thread. */
    static void hasta(BooleanSupplier listo) {
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            espera(10);
        }
        assertTrue(listo.getAsBoolean());
    }

    /** The drawable resource that an ImageView shows. */
    static int imagen(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** The resource ids of the clips played so far. */
    static List<Integer> sonados() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer p : reproductores) ids.add(p.getSourceResId());
        return ids;
    }

    static ActivityController<Splash> splash() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(Splash.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Splash.class, launcher).setup();
    }

    /** The activity opened last. */
    static ActivityController<? extends Activity> ultima;

    /** Opens the activity that `desde` started last, with its intent. */
    static <T extends Activity> T abre(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(clase, intent).setup();
        ultima = controller;
        espera(20);
        return controller.get();
    }

    /** Picks a flag on Splash, grants the permission and opens the story. */
    static Cuento cuento(int bandera) {
        Splash splash = splash().get();
        toca(splash, splash.findViewById(bandera));
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return abre(splash, Cuento.class);
    }

    /** What the window shows at the next frame, drawn as the screen draws it. */
    static Bitmap pantalla(Activity activity) {
        espera(20);
        View decor = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        return b;
    }

    static void toque(Activity activity, int accion, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, accion, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
        pantalla(activity);
    }

    /** A finger's tap on the middle of v, sent through the window as the screen sends it. */
    static void toca(Activity activity, View v) {
        // A finger finds the view where the screen shows it.
        pantalla(activity);
        int[] sitio = new int[2];
        v.getLocationInWindow(sitio);
        float x = sitio[0] + v.getWidth() / 2f, y = sitio[1] + v.getHeight() / 2f;
        toque(activity, MotionEvent.ACTION_DOWN, x, y);
        toque(activity, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger from (x0, y0) to (x1, y1) and up. */
    static void arrastra(Activity activity, float x0, float y0, float x1, float y1) {
        toque(activity, MotionEvent.ACTION_DOWN, x0, y0);
        toque(activity, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        toque(activity, MotionEvent.ACTION_MOVE, x1, y1);
        toque(activity, MotionEvent.ACTION_UP, x1, y1);
    }
}
