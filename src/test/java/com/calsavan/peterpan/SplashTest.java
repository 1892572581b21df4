/*
 * Robolectric tests for Splash, the first screen. They check its fullscreen layout, language
 * flags, the storage-permission request that leads to a voice clip, the saved language and the
 * story screen, the music toggle stored in the "cuentos" preferences, the settings panel fade, the
 * privacy and info web popups, and rateUs choosing between store and web. Language state lives in
 * the static Textos.idioma, so tests reset or read it directly. Each test calls splash() to build
 * a fresh screen and sets the app's shadow state through Pasos.
 */
package com.calsavan.peterpan;

import static com.calsavan.peterpan.Pasos.app;
import static com.calsavan.peterpan.Pasos.espera;
import static com.calsavan.peterpan.Pasos.imagen;
import static com.calsavan.peterpan.Pasos.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The order matters: the flag at index i selects language i. iv_en at index 1 matches the
     * default idioma 1, and iv_fr at index 4 is saved as "lang" 4.
     */
    static final int[] BANDERAS = {R.id.iv_es, R.id.iv_en, R.id.iv_ru, R.id.iv_ch, R.id.iv_fr,
            R.id.iv_pt, R.id.iv_de, R.id.iv_tr, R.id.iv_vl, R.id.iv_pl};

    @Before
    public void antes() {
        Pasos.antes();
    }

    @After
    public void despues() {
        Pasos.despues();
    }

    static void responde(Splash splash, int respuesta) {
        // Feeds a permission answer to Splash as if the system dialog returned it, using request
        // code 1 and the single storage permission.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{respuesta});
    }

    @Test
    public void abrePantallaCompletaConTituloBanderasYMusica() {
        Splash splash = splash().get();

        // FLAG_FULLSCREEN is one bit in the window flags, so it is tested with a mask.
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        TextView titulo = splash.findViewById(R.id.tv);
        assertTrue(titulo.isShown());
        // The title uses a custom typeface rather than the default one.
        assertNotEquals(Typeface.DEFAULT, titulo.getTypeface());
        for (int bandera : BANDERAS) assertTrue(splash.findViewById(bandera).isShown());
        assertEquals(R.drawable.gen_music_on, imagen(splash.findViewById(R.id.iv_vol)));
        assertTrue(splash.findViewById(R.id.configuracion).isShown());
        // Opening Splash queues a start of the Sonidos service.
        Intent servicio = shadowOf(app()).getNextStartedService();
        assertEquals(Sonidos.class.getName(), servicio.getComponent().getClassName());
        assertEquals(1, Textos.idioma);
    }

    @Test
    public void cadaBanderaEligeSuIdioma() {
        Splash splash = splash().get();
        for (int i = 0; i < BANDERAS.length; i++) {
            Pasos.toca(splash, splash.findViewById(BANDERAS[i]));
            assertEquals(i, Textos.idioma);
        }
    }

    @Test
    public void conPermisoSuenaLaVozSeGuardaElIdiomaYAbreElCuento() {
        Splash splash = splash().get();
        Pasos.toca(splash, splash.findViewById(R.id.iv_fr));
        // A flag tap first asks for the storage permission instead of opening the story.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        responde(splash, PackageManager.PERMISSION_GRANTED);

        // The last sound played must be one of the two language-selection voice clips.
        int voz = Pasos.sonados().get(Pasos.sonados().size() - 1);
        assertTrue(voz == R.raw.select_lang || voz == R.raw.select_lang2);
        // The French flag sits at index 4, so 4 is stored under "lang".
        assertEquals(4, app().getSharedPreferences("cuentos", 0).getInt("lang", -1));
        assertTrue(splash.isFinishing());
        Pasos.abre(splash, Cuento.class);
        // The next start comes back in the saved language.
        Textos.idioma = 1;
        // idioma was reset to 1 just before, so reading 4 here can only come from the saved
        // preference.
        splash();
        assertEquals(4, Textos.idioma);
    }

    @Test
    public void sinPermisoSeQuedaEnSplash() {
        Splash splash = splash().get();
        Pasos.toca(splash, splash.findViewById(R.id.iv_de));

        responde(splash, PackageManager.PERMISSION_DENIED);

        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());
        // Drains every started intent. None may name a component, so no app screen was opened.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; )
            assertNull(i.getComponent());
    }

    @Test
    public void laMusicaSeApagaYSeEnciendeYSeRecuerda() {
        Splash splash = splash().get();
        Intent intent = shadowOf(app()).getNextStartedService();
        // Started by hand, because Robolectric only records startService.
        Robolectric.buildService(Sonidos.class, intent).create().startCommand(0, 1);
        ShadowMediaPlayer musica = Pasos.reproductores.get(0);
        assertEquals(R.raw.fondo, musica.getSourceResId());
        ImageView vol = splash.findViewById(R.id.iv_vol);

        Pasos.toca(splash, vol);
        assertEquals(ShadowMediaPlayer.State.STOPPED, musica.getState());
        assertEquals(R.drawable.gen_music_off, imagen(vol));
        // The toggle stores its state as "sonido" in the "cuentos" preferences.
        assertFalse(app().getSharedPreferences("cuentos", 0).getBoolean("sonido", true));
        // Effects are muted too.
        Pasos.toca(splash, splash.findViewById(R.id.iv_en));
        responde(splash, PackageManager.PERMISSION_GRANTED);
        // Only the music player exists, so the voice clip made no new player.
        assertEquals(1, Pasos.reproductores.size());
        // The next start keeps the music off.
        assertEquals(R.drawable.gen_music_off, imagen(splash().get().findViewById(R.id.iv_vol)));
        // The new Splash shows the off icon and queues no music service.
        assertNull(shadowOf(app()).getNextStartedService());

        Pasos.toca(splash, vol);
        assertEquals(R.drawable.gen_music_on, imagen(vol));
        // Turning the music back on reverses the icon and the preference, and it queues the
        // service again.
        assertTrue(app().getSharedPreferences("cuentos", 0).getBoolean("sonido", false));
        assertEquals(Sonidos.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /** On the default screen and on a wide one, the gear opens the panel and closes it. */
    @Test
    public void elPanelDeAjustesApareceYSeVa() {
        // The empty qualifier is the default configuration; the second is a wide landscape screen
        // with its own layout.
        for (String pantalla : new String[]{"", "w800dp-h480dp-land"}) {
            RuntimeEnvironment.setQualifiers(pantalla);
            Splash splash = splash().get();
            View panel = splash.findViewById(R.id.constraintConfig);
            View modal = splash.findViewById(R.id.modalSettings);
            View ajustes = splash.findViewById(R.id.configuracion);

            Pasos.toca(splash, ajustes);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(View.VISIBLE, modal.getVisibility());
            // 250 ms is part way through the opening fade. The second tap falls inside it, so
            // after 300 ms more the panel must still be fully shown.
            espera(250);
            // A tap during the fade is ignored.
            Pasos.toca(splash, ajustes);
            espera(300);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(1f, panel.getAlpha(), 0.001f);

            Pasos.toca(splash, ajustes);
            // A tap after the fade closes both panel and modal once 600 ms have passed.
            espera(600);
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals(View.GONE, modal.getVisibility());
        }
    }

    @Test
    public void privacidadEInfoSeAbrenEnElPopupYSeCierran() {
        Splash splash = splash().get();
        Pasos.toca(splash, splash.findViewById(R.id.configuracion));
        espera(600);
        // Each row holds the tapped view, the WebView it loads, the popup that shows it, and the
        // close button. Both the text and the icon open the same popup.
        int[][] casos = {
                {R.id.tv_privacity_eu, R.id.wv, R.id.popup_wv, R.id.cerrar_wv},
                {R.id.iv_privacity_eu, R.id.wv, R.id.popup_wv, R.id.cerrar_wv},
                {R.id.tv_info_eu, R.id.wv_info, R.id.popup_wv_info, R.id.cerrar_wv_info},
                {R.id.iv_info_eu, R.id.wv_info, R.id.popup_wv_info, R.id.cerrar_wv_info}};
        for (int[] caso : casos) {
            Pasos.toca(splash, splash.findViewById(caso[0]));
            String url = shadowOf((WebView) splash.findViewById(caso[1])).getLastLoadedUrl();
            // The privacy WebView must load privacy.html and the info one info.html.
            assertTrue(url, url.endsWith(caso[1] == R.id.wv ? "/privacy.html" : "/info.html"));
            View popup = splash.findViewById(caso[2]);
            espera(600);
            assertEquals(View.VISIBLE, popup.getVisibility());
            assertEquals(1f, popup.getAlpha(), 0.001f);

            Pasos.toca(splash, splash.findViewById(caso[3]));
            espera(600);
            assertEquals(View.GONE, popup.getVisibility());
        }
    }

    @Test
    public void rateUsAbreLaTiendaOLaWeb() {
        Splash splash = splash().get();
        // With checkActivities on, startActivity fails for any intent that no activity resolves.
        // At this point only the web URL resolves, so rateUs has to fall back to it.
        shadowOf(app()).checkActivities(true);
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Web";
        String web = "https://play.google.com/store/apps/details?id=" + splash.getPackageName();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), navegador);

        splash.rateUs();
        assertEquals(web, shadowOf(splash).getNextStartedActivity().getDataString());

        String tienda = "market://details?id=" + splash.getPackageName();
        // Once the market URL also resolves, rateUs opens that one instead of the web page.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(tienda)), navegador);
        splash.rateUs();
        assertEquals(tienda, shadowOf(splash).getNextStartedActivity().getDataString());
    }
}
