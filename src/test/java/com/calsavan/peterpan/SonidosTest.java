/*
 * Robolectric tests for Sonidos, the sound player. They cover effect players that are reused in a
 * rotation of five, muting through silenciarSonidos and the "audio" preference, background music
 * that starts again when it ends, the watcher threads that stop everything when the app loses the
 * foreground or the screen turns off, and Pinta starting the music again. Tests share static state
 * across calls: Pasos.reproductores, which they read as the media players in creation order, plus
 * Sonidos.servicio and Sonidos.running. Each test is bracketed by Pasos.antes and Pasos.despues.
 */
package com.calsavan.peterpan;

import static com.calsavan.peterpan.Pasos.app;
import static com.calsavan.peterpan.Pasos.espera;
import static com.calsavan.peterpan.Pasos.reproductores;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SonidosTest {

    @Before
    public void antes() {
        Pasos.antes();
    }

    @After
    public void despues() {
        Pasos.despues();
    }

    /** Splash with its music: the service that Splash starts, running. */
    static Sonidos conMusica() {
        Pasos.splash();
        Intent servicio = shadowOf(app()).getNextStartedService();
        // Robolectric only records the intent that Splash sends to startService, so the service is
        // built from that intent and driven through create and startCommand (flags 0, startId 1)
        // by hand. The running instance is returned so that a test can check how it stops.
        return Robolectric.buildService(Sonidos.class, servicio).create().startCommand(0, 1).get();
    }

    static ActivityManager am() {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The app's process runs the screen in front, or has left it. */
    static void enPrimerPlano(boolean si) {
        // Builds the only process entry for this app's pid and replaces the shadow's list with it.
        // FOREGROUND or CACHED importance is then what the watcher's next poll of ActivityManager
        // sees.
        ActivityManager.RunningAppProcessInfo proceso = new ActivityManager.RunningAppProcessInfo(
                app().getPackageName(), Process.myPid(), new String[]{app().getPackageName()});
        proceso.importance = si ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am()).setProcesses(Collections.singletonList(proceso));
    }

    @Test
    public void losEfectosUsanCincoReproductoresEnRueda() {
        Splash splash = Pasos.splash().get();
        // Each of the first five effects gets its own player, so none returns null.
        for (int i = 0; i < 5; i++) assertNotNull(Sonidos.reproducir(R.raw.pencil, splash));
        ShadowMediaPlayer primero = reproductores.get(0);
        assertTrue(primero.isReallyPlaying());

        // A sixth effect moves the oldest player to END. Players 1 to 5 keep playing, with index 5
        // being the new one.
        Sonidos.reproducir(R.raw.trash, splash);
        assertEquals(ShadowMediaPlayer.State.END, primero.getState());
        for (int i = 1; i < 6; i++) assertTrue(reproductores.get(i).isReallyPlaying());
    }

    @Test
    public void losEfectosCallanSilenciadosOConElAudioApagado() {
        Splash splash = Pasos.splash().get();
        Sonidos.silenciarSonidos();
        assertNull(Sonidos.reproducir(R.raw.pencil, splash));
        Sonidos.desbloquearSonidos();
        assertNotNull(Sonidos.reproducir(R.raw.pencil, splash));

        // Turning "audio" off in the package-named preferences silences effects (null player) and
        // makes playMusic create no player, so the count is unchanged.
        app().getSharedPreferences(app().getPackageName(), 0).edit().putBoolean("audio", false).commit();
        assertNull(Sonidos.reproducir(R.raw.pencil, splash));
        int antes = reproductores.size();
        Sonidos.playMusic(splash, R.raw.fondo);
        assertEquals(antes, reproductores.size());
    }

    @Test
    public void laMusicaSeRepiteAlAcabar() {
        conMusica();
        ShadowMediaPlayer musica = reproductores.get(0);
        assertEquals(R.raw.fondo, musica.getSourceResId());

        // After waiting 600 ms, the last player created is a new one on the same track. The old
        // player is not simply rewound.
        espera(600);
        ShadowMediaPlayer otra = reproductores.get(reproductores.size() - 1);
        assertEquals(R.raw.fondo, otra.getSourceResId());
        assertTrue(otra != musica && otra.isReallyPlaying());
    }

    @Test
    public void elVigiaParaTodoCuandoLaAppDejaElPrimerPlano() throws Exception {
        Sonidos vigia = conMusica();
        enPrimerPlano(true);
        Sonidos.reproducir(R.raw.pencil, app());
        // Real sleep, not looper time, because the watcher runs on its own threads.
        Thread.sleep(300);
        assertTrue(reproductores.get(0).isReallyPlaying());

        enPrimerPlano(false);
        // The watcher stops the music, then the effects, and its service.
        Pasos.hasta(() -> reproductores.get(1).getState() == ShadowMediaPlayer.State.STOPPED);
        // The static service reference is cleared once the stop has happened.
        assertNull(Sonidos.servicio);
        assertEquals(ShadowMediaPlayer.State.STOPPED, reproductores.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STOPPED, reproductores.get(1).getState());
        Pasos.hasta(() -> shadowOf(vigia).isStoppedBySelf());
    }

    /** A poll that fails, here with no process listed, still waits before the next one. */
    @Test
    public void elVigiaEsperaEntreConsultasAunqueFallen() throws Exception {
        conMusica();
        // An empty process list makes each watcher poll fail.
        shadowOf(am()).setProcesses(Collections.emptyList());
        Thread.sleep(300);
        int esperando = 0;
        // Samples 20 times, 7 ms apart. A thread counts as a watcher if any stack frame belongs to
        // a Sonidos inner class. A sample scores only when every watcher found is in
        // TIMED_WAITING.
        for (int i = 0; i < 20; i++, Thread.sleep(7)) {
            int vigias = 0, dormidos = 0;
            for (Map.Entry<Thread, StackTraceElement[]> hilo : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement paso : hilo.getValue())
                    if (paso.getClassName().startsWith(Sonidos.class.getName() + "$")) {
                        vigias++;
                        if (hilo.getKey().getState() == Thread.State.TIMED_WAITING) dormidos++;
                        break;
                    }
            if (vigias > 0 && dormidos == vigias) esperando++;
        }
        // Ends the watcher loop so its thread does not outlive this test.
        Sonidos.running = false;
        // 15 of 20 allows a few samples that catch a thread in the middle of a poll.
        assertTrue(esperando + " of 20", esperando >= 15);
    }

    @Test
    public void elVigiaParaTodoAlApagarseLaPantalla() {
        conMusica();
        enPrimerPlano(true);
        // The screen goes off while the process stays in the foreground, so only the screen check
        // can trigger the stop.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Pasos.hasta(() -> reproductores.get(0).getState() == ShadowMediaPlayer.State.STOPPED);
        assertNull(Sonidos.servicio);
        assertEquals(ShadowMediaPlayer.State.STOPPED, reproductores.get(0).getState());
    }

    @Test
    public void pintaVuelveAArrancarLaMusicaSiNoEstaSilenciada() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        // Clears services queued earlier, so the later check sees only the one Pinta starts.
        shadowOf(app()).clearStartedServices();
        Pasos.toca(cuento, CuentoTest.pagina(cuento).findViewById(R.id.boton_pinta));
        Pasos.abre(cuento, Pinta.class);
        assertEquals(Sonidos.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Sonidos.silenciarMusica();
        // Once music is muted, pausing and resuming Pinta must queue no service start.
        Pasos.ultima.pause().resume();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
