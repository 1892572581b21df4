/*
 * Robolectric tests of the drawing screen, Pinta, which antes opens from page one's paint button,
 * taking the DrawView as the first child of the zona_dibujo frame and the outline image as its
 * second. Strokes are real drags through the window. Results are checked on what the window draws
 * (pantalla), where the outline and picture lie over the paint, and on the DrawView's own bitmap,
 * which holds only the paint. Saving and sharing are checked on the files in external storage's
 * cuentos folder and on the chooser intent Pinta starts.
 */
package com.calsavan.peterpan;

import static com.calsavan.peterpan.Pasos.app;
import static com.calsavan.peterpan.Pasos.pantalla;
import static com.calsavan.peterpan.Pasos.imagen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class PintaTest {

    /**
     * Whole ARGB values that the window shows for strokes of the color12 swatch and of color6 with
     * the ink tool, as the tests below compare them.
     */
    static final int ROJO = 0xFFF50513, AZUL = 0xFF11629C;

    Pinta pinta;
    DrawView dv;

    /** Pinta opened from page 1 of the story. */
    @Before
    public void antes() {
        Pasos.antes();
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        Pasos.toca(cuento, CuentoTest.pagina(cuento).findViewById(R.id.boton_pinta));
        pinta = Pasos.abre(cuento, Pinta.class);
        // The DrawView is the frame's first child, drawn below the outline image that imagen reads
        // from child 1.
        dv = (DrawView) ((FrameLayout) pinta.findViewById(R.id.zona_dibujo)).getChildAt(0);
    }

    @After
    public void despues() {
        Pasos.despues();
    }

    /** A horizontal stroke at y from x0 to x1; the paint reaches the midpoint of the last move. */
    void trazo(float x0, float x1, float y) {
        // For x0 = 30 and x1 = 150 the drag moves through 90 to 150, so the paint is sure to reach
        // x = 120; checks at x = 75 fall well inside the stroke.
        Pasos.arrastra(pinta, x0, y, x1, y);
    }

    int pixel(int x, int y) {
        return pantalla(pinta).getPixel(x, y);
    }

    /** How many pixels of the column x are painted in colour. */
    int grosor(int x, int color) {
        // Counts along one column of the window's drawing, so outline pixels of the same colour
        // would count too.
        Bitmap b = pantalla(pinta);
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void pintaConColorYConElColorMagicoSobreElContorno() {
        FrameLayout zona = pinta.findViewById(R.id.zona_dibujo);
        assertEquals(R.drawable.ilustracion_trazo1, imagen(zona.getChildAt(1)));

        Pasos.toca(pinta, pinta.findViewById(R.id.color12));
        // Picking color12 shows it as color12_off and turns color6, the colour chosen before, back
        // to color6_on.
        assertEquals(R.drawable.color12_off, imagen(pinta.findViewById(R.id.color12)));
        assertEquals(R.drawable.color6_on, imagen(pinta.findViewById(R.id.color6)));
        trazo(30, 150, 100);
        assertEquals(ROJO, pixel(75, 100));

        Pasos.toca(pinta, pinta.findViewById(R.id.magico));
        assertEquals(R.drawable.color_magico_off, imagen(pinta.findViewById(R.id.magico)));
        // The magic colour paints the illustration itself: the expected pixel comes from
        // ilustracion_1 scaled, without filtering, to the DrawView's size, and the red stroke
        // drawn earlier is left as it was.
        trazo(30, 150, 200);
        Bitmap ilustracion = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(pinta.getResources(), R.drawable.ilustracion_1), dv.getWidth(), dv.getHeight(), false);
        assertEquals(ilustracion.getPixel(75, 200), pixel(75, 200));
        assertEquals(ROJO, pixel(75, 100));
    }

    @Test
    public void laBarraDeGrosorCambiaElTrazo() {
        Pasos.toca(pinta, pinta.findViewById(R.id.color12));
        View barra = pinta.findViewById(R.id.contenedor_grosor);
        int[] sitio = new int[2];
        barra.getLocationOnScreen(sitio);
        // The vertical middle of the bar, taken on screen for a drag that then only moves along
        // the bar.
        float y = sitio[1] + barra.getHeight() / 2f;

        trazo(30, 150, 100);
        int fino = grosor(75, ROJO);

        View bola = pinta.findViewById(R.id.bola_grosor);
        float fin = sitio[0] + barra.getWidth() - 1;
        // A drag that starts and ends at the bar's last pixel puts the ball at the right end, the
        // bar's width minus the ball's, within half a pixel.
        Pasos.arrastra(pinta, fin, y, fin, y);
        assertEquals(barra.getWidth() - bola.getWidth(), bola.getX(), 0.5f);
        trazo(30, 150, 300);
        // The second stroke, at y = 300, falls in the same column, so subtracting the thin count
        // leaves the thick stroke alone.
        int grueso = grosor(75, ROJO) - fino;

        // The thick stroke must be more than five times as thick as the thin one; the message
        // shows both counts on failure.
        assertTrue(fino + " < " + grueso, fino > 0 && grueso > 5 * fino);
    }

    @Test
    public void laGomaBorraLaPintura() {
        Pasos.toca(pinta, pinta.findViewById(R.id.color12));
        trazo(30, 150, 100);
        Pasos.toca(pinta, pinta.findViewById(R.id.goma));
        trazo(30, 150, 100);

        // The eraser leaves the window white at the stroke and the DrawView's pixel fully
        // transparent (0), so it clears paint rather than painting white.
        assertEquals(Color.WHITE, pixel(75, 100));
        assertEquals(0, dv.getBitmap().getPixel(75, 100));
    }

    @Test
    public void laPapeleraDejaElDibujoSinPintura() {
        Pasos.toca(pinta, pinta.findViewById(R.id.color12));
        trazo(30, 150, 100);
        Pasos.toca(pinta, pinta.findViewById(R.id.papelera));

        assertEquals(Color.WHITE, pixel(75, 100));
        Bitmap b = dv.getBitmap();
        // After the bin every pixel of the DrawView's bitmap is 0, over its whole width and
        // height.
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) assertEquals(0, b.getPixel(x, y));
    }

    @Test
    public void deshacerQuitaElUltimoTrazoYRepiteLosDemas() {
        // With no stroke yet there is nothing to undo, and deshacer returns false.
        assertFalse(dv.deshacer());
        Pasos.toca(pinta, pinta.findViewById(R.id.color12));
        trazo(30, 150, 100);
        Pasos.toca(pinta, pinta.findViewById(R.id.color6));
        // The ink tool is set on the view directly, not through a button.
        dv.cambiarHerramienta(DrawView.HERRAMIENTA_TINTA);
        trazo(30, 150, 200);
        trazo(30, 150, 300);
        assertEquals(AZUL, dv.getBitmap().getPixel(75, 300));

        // Undo drops the stroke at y = 300 and redraws the red and blue strokes from their
        // recorded steps.
        assertTrue(dv.deshacer());
        assertEquals(Color.WHITE, pixel(75, 300));
        assertEquals(ROJO, pixel(75, 100));
        // The ink tool's stroke, replayed, reaches the last point.
        assertEquals(AZUL, pixel(140, 200));
    }

    @Test
    public void guardarEscribeElDibujoEnUnJpeg() throws Exception {
        Pasos.toca(pinta, pinta.findViewById(R.id.color12));
        trazo(30, 150, 100);
        Pasos.toca(pinta, pinta.findViewById(R.id.guardar));

        assertEquals("Picture saved!", ShadowToast.getTextOfLatestToast());
        File[] guardados = new File(Environment.getExternalStorageDirectory(), "cuentos").listFiles();
        assertEquals(1, guardados.length);
        // The file name is saved_ followed by digits and .jpg, and it is the only file in the
        // folder.
        assertTrue(guardados[0].getName().matches("saved_\\d+\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(guardados[0]));
        assertEquals(dv.getWidth(), jpeg.getWidth());
        // JPEG compression shifts colours, so the red stroke is checked only as red exceeding
        // green by more than 60.
        assertTrue(Color.red(jpeg.getPixel(75, 100)) - Color.green(jpeg.getPixel(75, 100)) > 60);
    }

    @Test
    public void compartirOfreceElArchivoGuardado() throws Exception {
        // Sharing needs no earlier save: the tap itself writes the file that the chooser offers.
        Pasos.toca(pinta, pinta.findViewById(R.id.compartir));

        Intent chooser = shadowOf(pinta).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        // The share intent must grant read access to the content URI served by the app's file
        // provider.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.calsavan.peterpan.fileprovider", uri.getAuthority());
        assertNotNull(BitmapFactory.decodeStream(app().getContentResolver().openInputStream(uri)));
    }

    /** With its folder gone the picture can't be written: that is said, and nothing is shared. */
    @Test
    public void sinGuardarNoSeComparte() {
        // delete succeeds only on an empty folder, so this also asserts that cuentos exists and
        // holds no file when Pinta opens.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "cuentos").delete());
        // Empties the started-activity queue, so the null check sees only what the share tap
        // starts.
        shadowOf(pinta).clearNextStartedActivities();
        Pasos.toca(pinta, pinta.findViewById(R.id.compartir));

        assertEquals("Error saving picutre", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pinta).getNextStartedActivity());
    }

    /** A texture given before the picture has a size shows the error and does not crash. */
    @Test
    public void unaTexturaAntesDelBitmapDaElAviso() {
        // A DrawView built here is never laid out, so it has no size when setTexture is called.
        new DrawView(pinta).setTexture(BitmapFactory.decodeResource(pinta.getResources(), R.drawable.ilustracion_1));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: DrawView has no dimensions yet."));
    }
}
