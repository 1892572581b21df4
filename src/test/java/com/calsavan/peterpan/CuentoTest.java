/*
 * Robolectric tests of the story screen, Cuento, which each test reaches through Pasos.cuento by
 * tapping a language flag on Splash and granting the storage permission. Taps go through the
 * window as real touches, and time moves only through Pasos.espera, so page scrolls, the
 * two-second lock on the side sensors and the 500 ms narration clips all follow the test's clock.
 * The current page is the pager child whose tag equals the pager's current item, and played clips
 * are read back from the players that Pasos records. Pasos.antes and despues wrap every test to
 * reset sound state, the FileProvider cache and Glide.
 */
package com.calsavan.peterpan;

import static com.calsavan.peterpan.Pasos.app;
import static com.calsavan.peterpan.Pasos.espera;
import static com.calsavan.peterpan.Pasos.sonados;
import static com.calsavan.peterpan.SplashTest.BANDERAS;
import static com.calsavan.peterpan.Pasos.imagen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CuentoTest {

    /**
     * Paired by index with SplashTest.BANDERAS in cadaIdiomaAbreSusTextos, so CODIGOS[i] names the
     * texto.json section that flag i must open; the order is that of Textos.idioma.
     */
    static final String[] CODIGOS = {"es", "en", "ru", "ch", "fr", "pt", "de", "tr", "vl", "pl"};

    @Before
    public void antes() {
        Pasos.antes();
    }

    @After
    public void despues() {
        Pasos.despues();
    }

    static ViewPagerCustomDuration pager(Cuento cuento) {
        return cuento.findViewById(R.id.viewPager);
    }

    /** The view of the page that the story shows now. */
    static View pagina(Cuento cuento) {
        // Relies on each page view being tagged with its position, so the tag equal to
        // getCurrentItem picks the page shown; neighbouring pages that the pager holds are found
        // the same way with their own positions.
        return pager(cuento).findViewWithTag(pager(cuento).getCurrentItem());
    }

    static String texto(View pagina) {
        return ((TextView) pagina.findViewById(R.id.texto)).getText().toString();
    }

    /** A tap on a side sensor, and the 2 s until the arrows answer again. */
    static void pasa(Cuento cuento, int sensor) {
        Pasos.toca(cuento, cuento.findViewById(sensor));
        espera(2000);
    }

    /**
     * Looks a raw resource up by name, so clip ids such as audio_es_2 are built from a language
     * code and a page number; a name with no resource gives 0 and the comparison fails.
     */
    static int raw(String nombre) {
        return app().getResources().getIdentifier(nombre, "raw", app().getPackageName());
    }

    @Test
    public void leeLasPaginasYLosSensoresLasPasanEnDosSegundos() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        ViewPagerCustomDuration pager = pager(cuento);
        assertEquals("Page one", texto(pagina(cuento)));
        assertEquals(View.GONE, cuento.findViewById(R.id.anterior).getVisibility());
        // The page's picture, once Glide has loaded it.
        ImageView imagen = pagina(cuento).findViewById(R.id.imagen);
        Pasos.hasta(() -> imagen.getDrawable() != null);
        Bitmap mostrada = ((BitmapDrawable) imagen.getDrawable()).getBitmap();
        Bitmap ilustracion = BitmapFactory.decodeResource(cuento.getResources(), R.drawable.ilustracion_1);
        // One pixel is compared, at half the width and a fifth of the height of each bitmap, so
        // the decoded drawable and the bitmap Glide shows may differ in size and still match.
        assertEquals(ilustracion.getPixel(ilustracion.getWidth() / 2, ilustracion.getHeight() / 5), mostrada.getPixel(mostrada.getWidth() / 2, mostrada.getHeight() / 5));

        Pasos.toca(cuento, cuento.findViewById(R.id.sensorSiguiente));
        // The current item changes at once on the tap, while the scroll to it takes its own time.
        assertEquals(1, pager.getCurrentItem());
        espera(1000);
        Pasos.pantalla(cuento);
        // One second into the scroll the pager is still between pages, so the custom scroll lasts
        // longer than 1 s.
        assertTrue(pager.getScrollX() > 0 && pager.getScrollX() < pager.getWidth());
        // The arrows are locked while the page moves.
        Pasos.toca(cuento, cuento.findViewById(R.id.sensorSiguiente));
        // This second forward tap is ignored because the arrows stay locked until 2 s after the
        // first tap.
        assertEquals(1, pager.getCurrentItem());
        // 1000 + 1100 ms passes the 2 s lock, and by then the scroll has ended exactly one page
        // width along.
        espera(1100);
        Pasos.pantalla(cuento);
        assertEquals(pager.getWidth(), pager.getScrollX());
        assertEquals("Page two", texto(pagina(cuento)));
        assertEquals(View.VISIBLE, cuento.findViewById(R.id.anterior).getVisibility());

        pasa(cuento, R.id.sensorAnterior);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, cuento.findViewById(R.id.anterior).getVisibility());
    }

    @Test
    public void cadaIdiomaAbreSusTextos() throws Exception {
        // texto.json holds one object per language code, each with the page texts under keys such
        // as pag1.
        JSONObject json = new JSONObject(Textos.loadJSONFromAsset("texto.json", app()));
        for (int i = 0; i < BANDERAS.length; i++) {
            // Each pass builds a new Splash and a new Cuento for flag i.
            Cuento cuento = Pasos.cuento(BANDERAS[i]);
            assertEquals(json.getJSONObject(CODIGOS[i]).getString("pag1"), texto(pagina(cuento)));
        }
    }

    @Test
    public void lasFlechasEnLaPrimeraYLaUltimaPagina() {
        Cuento cuento = Pasos.cuento(R.id.iv_de);
        // On the first page the back sensor moves nothing and frees the arrows at once.
        Pasos.toca(cuento, cuento.findViewById(R.id.sensorAnterior));
        // The forward tap right after the back tap still moves to item 1, which shows the back tap
        // left the arrows free.
        Pasos.toca(cuento, cuento.findViewById(R.id.sensorSiguiente));
        assertEquals(1, pager(cuento).getCurrentItem());
        espera(2000);
        // Eight more turns, each with its 2 s wait, take the pager from item 1 to item 9, the last
        // of ten pages.
        for (int i = 2; i < 10; i++) pasa(cuento, R.id.sensorSiguiente);
        assertEquals(9, pager(cuento).getCurrentItem());
        assertEquals(View.GONE, cuento.findViewById(R.id.siguiente).getVisibility());
        assertEquals(View.VISIBLE, cuento.findViewById(R.id.anterior).getVisibility());
        // On the last one the forward sensor moves nothing.
        Pasos.toca(cuento, cuento.findViewById(R.id.sensorSiguiente));
        // Had the ignored forward tap locked the arrows, this back tap would do nothing; landing
        // on item 8 shows it did not.
        Pasos.toca(cuento, cuento.findViewById(R.id.sensorAnterior));
        assertEquals(8, pager(cuento).getCurrentItem());
    }

    @Test
    public void laNarracionSuenaEnCadaPaginaYElBotonLaParaYLaVuelveATocar() {
        Cuento cuento = Pasos.cuento(R.id.iv_es);
        // Opening the story plays page one's clip; only the newest recorded player is checked.
        assertEquals(raw("audio_es_1"), (int) sonados().get(sonados().size() - 1));

        pasa(cuento, R.id.sensorSiguiente);
        assertEquals(raw("audio_es_2"), (int) sonados().get(sonados().size() - 1));
        // Keeps the shadow of page two's player, the newest one, to check its state after the
        // audio button.
        ShadowMediaPlayer voz = Pasos.reproductores.get(Pasos.reproductores.size() - 1);

        ImageView audio = pagina(cuento).findViewById(R.id.boton_audio);
        Pasos.toca(cuento, audio);
        // The first tap stops the playing clip, shows audio_apagado and stores sonido = false
        // under the preferences file cuentos; reading with a default of true makes the check fail
        // if the key was never written.
        assertEquals(ShadowMediaPlayer.State.STOPPED, voz.getState());
        assertEquals(R.drawable.audio_apagado, imagen(audio));
        assertFalse(app().getSharedPreferences("cuentos", 0).getBoolean("sonido", true));

        // The second tap creates a new player for page two's clip rather than resuming the stopped
        // one, so the newest player is the one that must be playing.
        Pasos.toca(cuento, audio);
        assertEquals(R.drawable.audio_encendido, imagen(audio));
        assertTrue(app().getSharedPreferences("cuentos", 0).getBoolean("sonido", false));
        assertEquals(raw("audio_es_2"), (int) sonados().get(sonados().size() - 1));
        assertTrue(Pasos.reproductores.get(Pasos.reproductores.size() - 1).isReallyPlaying());
    }

    @Test
    public void alVolverLaNarracionSeRepite() {
        Pasos.cuento(R.id.iv_en);
        int antes = sonados().size();
        // The last opened activity goes through pause, stop, restart and resume; exactly one more
        // clip, page one's, is played on the way back.
        Pasos.ultima.pause().stop();
        Pasos.ultima.restart().resume();
        assertEquals(antes + 1, sonados().size());
        assertEquals(raw("audio_en_1"), (int) sonados().get(sonados().size() - 1));
    }

    @Test
    public void sinNarracionNoHayBotonesDeAudioNiAutoplay() {
        Cuento cuento = Pasos.cuento(R.id.iv_ru);
        // With the iv_ru flag both audio buttons are gone, and no clip whose resource name starts
        // with audio_ is ever played, though other sounds may be.
        assertEquals(View.GONE, pagina(cuento).findViewById(R.id.boton_audio).getVisibility());
        assertEquals(View.GONE, pagina(cuento).findViewById(R.id.boton_autoplay).getVisibility());
        for (int id : sonados()) assertFalse(app().getResources().getResourceEntryName(id).startsWith("audio_"));
    }

    @Test
    public void elAutoplayPasaLasPaginasAlAcabarLaNarracionHastaLaUltima() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        ImageView autoplay = pagina(cuento).findViewById(R.id.boton_autoplay);
        // After the tap the button shows auto_play_off while autoplay runs, and the pager waits on
        // item 0 until the clip ends.
        Pasos.toca(cuento, autoplay);
        assertEquals(R.drawable.auto_play_off, imagen(autoplay));
        assertEquals(0, pager(cuento).getCurrentItem());

        // Clips last 500 ms (Pasos.antes), so 600 ms covers page one's clip and the turn to item
        // 1.
        espera(600);
        assertEquals(1, pager(cuento).getCurrentItem());
        // Ten more spans of 600 ms outlast the eight turns left; the pager stops at item 9 after
        // playing page ten's clip.
        espera(10 * 600);
        assertEquals(9, pager(cuento).getCurrentItem());
        assertEquals(raw("audio_en_10"), (int) sonados().get(sonados().size() - 1));

        // The last page has its own autoplay button, which also shows auto_play_off; tapping it
        // shows auto_play_on, and after the back turn nothing moves the pager on from item 8.
        ImageView otro = pagina(cuento).findViewById(R.id.boton_autoplay);
        assertEquals(R.drawable.auto_play_off, imagen(otro));
        Pasos.toca(cuento, otro);
        assertEquals(R.drawable.auto_play_on, imagen(otro));
        pasa(cuento, R.id.sensorAnterior);
        espera(1000);
        assertEquals(8, pager(cuento).getCurrentItem());
    }

    /** On the default screen and on a wide one. */
    @Test
    public void lasMayusculasCambianLaPaginaYSusVecinas() {
        // The second qualifier string gives a landscape screen 800 dp wide and 480 dp high; each
        // pass opens a new story under the qualifiers just set.
        for (String pantalla : new String[]{"", "w800dp-h480dp-land"}) {
            RuntimeEnvironment.setQualifiers(pantalla);
            Cuento cuento = Pasos.cuento(R.id.iv_en);
            // Four turns from item 0 end on item 4, page five, whose neighbours are items 3 and 5.
            for (int i = 0; i < 4; i++) pasa(cuento, R.id.sensorSiguiente);
            ViewPagerCustomDuration pager = pager(cuento);

            // The mayus button changes the case of the current page and of both neighbours the
            // pager holds; a second tap restores them.
            Pasos.toca(cuento, pagina(cuento).findViewById(R.id.boton_mayus));
            assertEquals("PAGE FOUR", texto(pager.findViewWithTag(3)));
            assertEquals("PAGE FIVE", texto(pager.findViewWithTag(4)));
            assertEquals("PAGE SIX", texto(pager.findViewWithTag(5)));

            Pasos.toca(cuento, pagina(cuento).findViewById(R.id.boton_mayus));
            assertEquals("Page four", texto(pager.findViewWithTag(3)));
            assertEquals("Page five", texto(pager.findViewWithTag(4)));
            assertEquals("Page six", texto(pager.findViewWithTag(5)));
        }
    }

    @Test
    public void atrasVuelveASplash() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        // Back plays R.raw.back, finishes the story and starts Splash with the extra inter set to
        // true.
        cuento.onBackPressed();
        assertEquals(R.raw.back, (int) sonados().get(sonados().size() - 1));
        assertTrue(cuento.isFinishing());
        Intent intent = shadowOf(cuento).getNextStartedActivity();
        assertEquals(Splash.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("inter", false));
    }

    @Test
    public void pintaYPuzzleAbrenLaPaginaActual() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        pasa(cuento, R.id.sensorSiguiente);
        // Two turns reach item 2, so Pinta receives pag = 3, counted from one, and Puzzle receives
        // the picture name ilustracion_3.
        pasa(cuento, R.id.sensorSiguiente);

        Pasos.toca(cuento, pagina(cuento).findViewById(R.id.boton_pinta));
        Intent pinta = shadowOf(cuento).getNextStartedActivity();
        assertEquals(Pinta.class.getName(), pinta.getComponent().getClassName());
        assertEquals(3, pinta.getIntExtra("pag", 0));

        Pasos.toca(cuento, pagina(cuento).findViewById(R.id.boton_puzzle));
        Intent puzzle = shadowOf(cuento).getNextStartedActivity();
        assertEquals(Puzzle.class.getName(), puzzle.getComponent().getClassName());
        assertEquals("ilustracion_3", puzzle.getStringExtra("img"));
    }
}
