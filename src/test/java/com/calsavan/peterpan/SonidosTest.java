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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;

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

    /** Splash with its music, and the service that Splash starts running. */
    static Splash conMusica() {
        Splash splash = Pasos.splash().get();
        Intent servicio = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(Sonidos.class, servicio).create().startCommand(0, 1);
        return splash;
    }

    static void enPrimerPlano(String paquete) {
        ActivityManager.RunningTaskInfo tarea = new ActivityManager.RunningTaskInfo();
        tarea.topActivity = new ComponentName(paquete, "Actividad");
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(tarea));
    }

    @Test
    public void losEfectosUsanCincoReproductoresEnRueda() {
        Splash splash = Pasos.splash().get();
        for (int i = 0; i < 5; i++) assertNotNull(Sonidos.reproducir(R.raw.pencil, splash));
        ShadowMediaPlayer primero = reproductores.get(0);
        assertTrue(primero.isReallyPlaying());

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

        espera(600);
        ShadowMediaPlayer otra = reproductores.get(reproductores.size() - 1);
        assertEquals(R.raw.fondo, otra.getSourceResId());
        assertTrue(otra != musica && otra.isReallyPlaying());
    }

    @Test
    public void elVigiaParaTodoCuandoLaAppDejaElPrimerPlano() throws Exception {
        Splash splash = conMusica();
        enPrimerPlano(app().getPackageName());
        Sonidos.reproducir(R.raw.pencil, splash);
        Thread.sleep(300);
        assertTrue(reproductores.get(0).isReallyPlaying());

        enPrimerPlano("otra.app");
        // The watcher stops the music, then the effects.
        Pasos.hasta(() -> reproductores.get(1).getState() == ShadowMediaPlayer.State.STOPPED);
        assertNull(Sonidos.servicio);
        assertEquals(ShadowMediaPlayer.State.STOPPED, reproductores.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STOPPED, reproductores.get(1).getState());
    }

    @Test
    public void elVigiaParaTodoAlApagarseLaPantalla() {
        conMusica();
        enPrimerPlano(app().getPackageName());
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Pasos.hasta(() -> reproductores.get(0).getState() == ShadowMediaPlayer.State.STOPPED);
        assertNull(Sonidos.servicio);
        assertEquals(ShadowMediaPlayer.State.STOPPED, reproductores.get(0).getState());
    }

    @Test
    public void pintaVuelveAArrancarLaMusicaSiNoEstaSilenciada() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        shadowOf(app()).clearStartedServices();
        Pasos.toca(cuento, CuentoTest.pagina(cuento).findViewById(R.id.boton_pinta));
        Pasos.abre(cuento, Pinta.class);
        assertEquals(Sonidos.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Sonidos.silenciarMusica();
        Pasos.ultima.pause().resume();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
