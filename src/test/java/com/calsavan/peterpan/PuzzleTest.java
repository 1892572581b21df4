/*
 * Robolectric tests of the three puzzle boards, Puzzle, Puzzle_nueve and Puzzle_grande, reached
 * from page one's puzzle button and then from each board's level and bin buttons. Each board is
 * waited on until its loadingPanel is gone; pieces are dragged with real touches from the tray,
 * the first child of the ScrollView inside the main frame, onto main. The tests check where pieces
 * land, whether they snap and pulse, and when the perfect image and applause come. Piece numbers
 * are read by reflection from numPieza, and X and Y map a piece's number to its cell. Saving and
 * sharing use the cuentos folder and file provider that Pinta uses.
 */
package com.calsavan.peterpan;

import static com.calsavan.peterpan.Pasos.app;
import static com.calsavan.peterpan.Pasos.espera;
import static com.calsavan.peterpan.Pasos.toque;
import static com.calsavan.peterpan.Pasos.imagen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** The screen is 1250 px wide, so each board is 1000 x 800 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1250dp-h800dp")
public class PuzzleTest {

    /** Where each board snaps its columns and rows, at 1000 x 800 px. */
    static final float[][] X = {{301, 581}, {256, 487, 719}, {265, 440, 615, 790}};
    /**
     * Column n % lado and row n / lado of a piece's zero-based number pick its cell: on the
     * nine-piece board piece 5 gives n = 4, column 1 and row 1, so it snaps to (487, 214.2).
     * Negative rows put the piece's top above main's top edge.
     */
    static final float[][] Y = {{1, 321}, {-50.8f, 214.2f, 479.2f}, {-39, 161, 361, 561}};

    @Before
    public void antes() {
        Pasos.antes();
    }

    @After
    public void despues() {
        Pasos.despues();
    }

    /** The 4-piece puzzle of page 1, opened from the story. */
    static Puzzle puzzle() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        Pasos.toca(cuento, CuentoTest.pagina(cuento).findViewById(R.id.boton_puzzle));
        // Opening the puzzle alone is not enough; cargado waits for the pieces before the tray is
        // read.
        return cargado(Pasos.abre(cuento, Puzzle.class));
    }

    /** Waits until the pieces are built and the loading panel is gone. */
    static <T extends Activity> T cargado(T puzzle) {
        // hasta lets real time pass as well as the looper's, so work that ends on the main thread
        // can finish before the panel is checked.
        Pasos.hasta(() -> puzzle.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        // A few more frames let the board lay out the pieces before their sizes and places are
        // read.
        espera(50);
        return puzzle;
    }

    static ViewGroup bandeja(Activity puzzle) {
        FrameLayout main = puzzle.findViewById(R.id.main);
        for (int i = 0; i < main.getChildCount(); i++)
            if (main.getChildAt(i) instanceof ScrollView) return (ViewGroup) ((ScrollView) main.getChildAt(i)).getChildAt(0);
        throw new AssertionError("no tray");
    }

    static int numero(View pieza) {
        try {
            // getDeclaredField looks only at the piece's own runtime class, so numPieza must be
            // declared there and not in a superclass.
            return pieza.getClass().getDeclaredField("numPieza").getInt(pieza);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Drags the tray's first piece out and drops it with its top left at (x, y). */
    static ImageView suelta(Activity puzzle, float x, float y) {
        ImageView pieza = (ImageView) bandeja(puzzle).getChildAt(0);
        int[] sitio = new int[2];
        pieza.getLocationOnScreen(sitio);
        float y0 = sitio[1] + pieza.getHeight() / 2f;
        // The finger goes down at x = 20 on the tray, at the middle of the piece's height, and
        // moves right to 200, which takes the piece out of the tray onto main.
        toque(puzzle, MotionEvent.ACTION_DOWN, 20, y0);
        toque(puzzle, MotionEvent.ACTION_MOVE, 200, y0);
        // The piece is centred on the finger, so ending the finger at (x, y) plus half the piece's
        // size leaves its top left at (x, y).
        toque(puzzle, MotionEvent.ACTION_MOVE, x + pieza.getWidth() / 2f, y + pieza.getHeight() / 2f);
        toque(puzzle, MotionEvent.ACTION_UP, x + pieza.getWidth() / 2f, y + pieza.getHeight() / 2f);
        return pieza;
    }

    /** Drops every piece near its own cell of board b (0, 1, 2) and sees each snap and pulse. */
    static void completa(Activity puzzle, int b) {
        int lado = X[b].length;
        while (bandeja(puzzle).getChildCount() > 0) {
            // numPieza counts from one; the tables count from zero.
            int n = numero(bandeja(puzzle).getChildAt(0)) - 1;
            float x = X[b][n % lado], y = Y[b][n / lado];
            // Dropping 15 px right and below the cell's corner tests the snap: getX and getY must
            // come back to the exact corner, and the pulse animation must be set.
            ImageView pieza = suelta(puzzle, x + 15, y + 15);
            assertEquals(x, pieza.getX(), 0.01f);
            assertEquals(y, pieza.getY(), 0.01f);
            assertNotNull(pieza.getAnimation());
        }
    }

    static boolean perfecto(Activity puzzle) {
        FrameLayout main = puzzle.findViewById(R.id.main);
        View ultima = main.getChildAt(main.getChildCount() - 1);
        // Perfect means perfectContainer is shown and the last child added to main is an ImageView
        // showing R.drawable.perfect.
        return puzzle.findViewById(R.id.perfectContainer).getVisibility() == View.VISIBLE
                && ultima instanceof ImageView && imagen(ultima) == R.drawable.perfect;
    }

    @Test
    public void cuatroPiezasCortadasQueEncajanYDanPerfect() {
        Puzzle puzzle = puzzle();
        assertEquals(4, bandeja(puzzle).getChildCount());
        Bitmap pieza1 = ((BitmapDrawable) puzzle.pieza1.getDrawable()).getBitmap();
        // Pieces are cut to shape: >>> 24 takes the alpha byte, 0 at (275, 275) and 255 at (100,
        // 100) in piece one's bitmap.
        assertEquals(0, pieza1.getPixel(275, 275) >>> 24);
        assertEquals(0xFF, pieza1.getPixel(100, 100) >>> 24);

        completa(puzzle, 0);
        assertTrue(perfecto(puzzle));
        // Completing the board ends with the applause clip as the newest sound.
        assertEquals(R.raw.aplauso, (int) Pasos.sonados().get(Pasos.sonados().size() - 1));
    }

    @Test
    public void nuevePiezasEnUnTableroDeMilPixeles() {
        Puzzle_nueve nueve = salta(puzzle(), R.id.nivel2, Puzzle_nueve.class);
        // With the 1250 dp screen of the class's Config, main is 1000 px wide here.
        assertEquals(1000, nueve.findViewById(R.id.main).getWidth());
        assertEquals(9, bandeja(nueve).getChildCount());

        completa(nueve, 1);
        assertTrue(perfecto(nueve));
    }

    @Test
    public void dieciseisPiezas() {
        Puzzle_grande grande = salta(puzzle(), R.id.nivel3, Puzzle_grande.class);
        assertEquals(16, bandeja(grande).getChildCount());

        completa(grande, 2);
        assertTrue(perfecto(grande));
    }

    /** With piece 9 on the board, a touch near the top of a tray piece brings out that piece. */
    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void conLaNueveFueraSaleLaPiezaTocada() {
        Puzzle_grande grande = salta(puzzle(), R.id.nivel3, Puzzle_grande.class);
        // A piece dropped on the tray goes back to its end.
        while (numero(bandeja(grande).getChildAt(0)) != 9) suelta(grande, 50, 100);
        // Piece 9 is dropped on the board at (300, 150) and stays there; the tray is then turned
        // until piece 16 comes first.
        suelta(grande, 300, 150);
        while (numero(bandeja(grande).getChildAt(0)) != 16) suelta(grande, 50, 100);

        // The piece under 16, touched at 8% of its height and dragged right.
        ImageView abajo = (ImageView) bandeja(grande).getChildAt(1);
        int[] sitio = new int[2];
        abajo.getLocationOnScreen(sitio);
        // The touch is at 8% of the second tray piece's height, near its top and close to piece 16
        // above it.
        float y = sitio[1] + abajo.getHeight() * 0.08f;
        toque(grande, MotionEvent.ACTION_DOWN, 20, y);
        toque(grande, MotionEvent.ACTION_MOVE, 200, y);
        toque(grande, MotionEvent.ACTION_MOVE, 400, 240);
        toque(grande, MotionEvent.ACTION_UP, 400, 240);
        // The touched piece, not piece 16, leaves the tray for main, and 16 stays first in the
        // tray.
        assertEquals(grande.findViewById(R.id.main), abajo.getParent());
        assertEquals(16, numero(bandeja(grande).getChildAt(0)));
    }

    @Test
    public void unaPiezaEnOtraCeldaNoCuenta() {
        Puzzle puzzle = puzzle();
        int n = numero(bandeja(puzzle).getChildAt(0));
        // The cell diagonally opposite its own.
        int otra = 4 - n;
        // For piece 1 otra is 3, the bottom right cell; for piece 4 it is 0, the top left. The
        // piece snaps to that cell's corner but gets no pulse.
        ImageView pieza = suelta(puzzle, X[0][otra % 2] + 15, Y[0][otra / 2] + 15);
        assertEquals(X[0][otra % 2], pieza.getX(), 0.01f);
        assertEquals(Y[0][otra / 2], pieza.getY(), 0.01f);
        assertNull(pieza.getAnimation());

        completa(puzzle, 0);
        // The misplaced piece stays where it is, so placing all the others still shows no perfect.
        assertEquals(View.GONE, puzzle.findViewById(R.id.perfectContainer).getVisibility());
    }

    @Test
    public void soltadaEnLaBandejaVuelveAElla() {
        Puzzle puzzle = puzzle();
        int n = numero(bandeja(puzzle).getChildAt(0));
        ImageView pieza = suelta(puzzle, 50, 100);
        // A piece dropped on the tray is removed from every parent, and a new view with the same
        // number and the same Bitmap object is added as the tray's last child, at index 3.
        assertNull(pieza.getParent());
        assertEquals(4, bandeja(puzzle).getChildCount());
        View vuelta = bandeja(puzzle).getChildAt(3);
        assertEquals(n, numero(vuelta));
        assertEquals(((BitmapDrawable) pieza.getDrawable()).getBitmap(), ((BitmapDrawable) ((ImageView) vuelta).getDrawable()).getBitmap());

        // It can be taken again and placed.
        while (bandeja(puzzle).getChildAt(0) != vuelta) suelta(puzzle, 50, 100);
        completa(puzzle, 0);
        assertTrue(perfecto(puzzle));
    }

    /** Taps a button of the puzzle and opens the puzzle that it starts, with the same picture. */
    static <T extends Activity> T salta(Activity desde, int boton, Class<T> clase) {
        Pasos.toca(desde, desde.findViewById(boton));
        // The tapped button finishes the board it is on and starts the next.
        assertTrue(desde.isFinishing());
        T siguiente = cargado(Pasos.abre(desde, clase));
        assertEquals("ilustracion_1", siguiente.getIntent().getStringExtra("img"));
        // The story's name goes on too.
        assertTrue(siguiente.getIntent().hasExtra("cuento"));
        return siguiente;
    }

    /** A bar above the window's content, as a status bar, so the board starts below the screen's top. */
    static final int BARRA = 24;

    /** Opens the puzzle that desde started, below the bar. */
    static Activity bajoUnaBarra(Activity desde, Class<? extends Activity> clase) {
        // create() runs onCreate alone, so the padding goes on the content view before start,
        // resume and the first layout.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(clase, shadowOf(desde).getNextStartedActivity()).create();
        controller.get().findViewById(android.R.id.content).setPadding(0, BARRA, 0, 0);
        return cargado(controller.start().postCreate(null).resume().visible().get());
    }

    /** On each board below the bar, the piece touched near its top comes out, follows the finger and fits. */
    @Test
    public void bajoUnaBarraLaPiezaTocadaSigueAlDedo() {
        Cuento cuento = Pasos.cuento(R.id.iv_en);
        Pasos.toca(cuento, CuentoTest.pagina(cuento).findViewById(R.id.boton_puzzle));
        Activity puzzle = bajoUnaBarra(cuento, Puzzle.class);
        for (int b = 0; b < 3; b++) {
            if (b > 0) {
                Pasos.toca(puzzle, puzzle.findViewById(b == 1 ? R.id.nivel2 : R.id.nivel3));
                puzzle = bajoUnaBarra(puzzle, b == 1 ? Puzzle_nueve.class : Puzzle_grande.class);
            }
            View main = puzzle.findViewById(R.id.main);
            int[] tablero = new int[2], sitio = new int[2];
            main.getLocationInWindow(tablero);
            // The bar pushes main down by BARRA px in window coordinates.
            assertEquals(BARRA, tablero[1]);

            ImageView pieza = (ImageView) bandeja(puzzle).getChildAt(1);
            pieza.getLocationInWindow(sitio);
            // The touch is at 10% of the second tray piece's height, near its top.
            float y0 = sitio[1] + pieza.getHeight() * 0.1f;
            toque(puzzle, MotionEvent.ACTION_DOWN, tablero[0] + 20, y0);
            toque(puzzle, MotionEvent.ACTION_MOVE, tablero[0] + 200, y0);
            // Moving right to 200 has taken the touched piece out of the tray and onto main.
            assertEquals(main, pieza.getParent());

            int n = numero(pieza) - 1, lado = X[b].length;
            float x = tablero[0] + X[b][n % lado] + 15 + pieza.getWidth() / 2f;
            // Y rows are for an 800 px high board, so they are scaled by main's real height; the
            // finger aims at the piece's centre 15 px past its cell's corner, in window
            // coordinates.
            float y = tablero[1] + Y[b][n / lado] * main.getHeight() / 800 + 15 + pieza.getHeight() / 2f;
            toque(puzzle, MotionEvent.ACTION_MOVE, x, y);
            pieza.getLocationInWindow(sitio);
            // The piece follows the finger, its centre within 1 px of it, below the bar as well.
            assertEquals(x, sitio[0] + pieza.getWidth() / 2f, 1);
            assertEquals(y, sitio[1] + pieza.getHeight() / 2f, 1);
            toque(puzzle, MotionEvent.ACTION_UP, x, y);
            // The pulse shows that the piece snapped to its own cell.
            assertNotNull(pieza.getAnimation());
        }
    }

    /** Each board's resize keeps a picture that already has the size asked for. */
    @Test
    public void aSuPropioTamanoElBitmapSigueVivo() {
        Puzzle cuatro = puzzle();
        Bitmap b = BitmapFactory.decodeResource(cuatro.getResources(), R.drawable.pieza_cuatro1);
        // Asked for the size the bitmap already has, getResizedBitmap must give back a bitmap that
        // is not recycled.
        assertFalse(cuatro.getResizedBitmap(b, b.getWidth(), b.getHeight()).isRecycled());
        Puzzle_nueve nueve = salta(cuatro, R.id.nivel2, Puzzle_nueve.class);
        b = BitmapFactory.decodeResource(nueve.getResources(), R.drawable.nueve1);
        assertFalse(nueve.getResizedBitmap(b, b.getWidth(), b.getHeight()).isRecycled());
        Puzzle_grande grande = salta(nueve, R.id.nivel3, Puzzle_grande.class);
        b = BitmapFactory.decodeResource(grande.getResources(), R.drawable.grande1);
        assertFalse(grande.getResizedBitmap(b, b.getWidth(), b.getHeight()).isRecycled());
    }

    @Test
    public void losNivelesYLaPapeleraAbrenElPuzzleConLaMismaImagen() {
        Puzzle cuatro = puzzle();
        // Each board shows its own level button as _on and the others as _off.
        assertEquals(R.drawable.puzzle_nivel1_on, imagen(cuatro.findViewById(R.id.nivel1)));
        Puzzle_nueve nueve = salta(cuatro, R.id.nivel2, Puzzle_nueve.class);
        assertEquals(R.drawable.puzzle_nivel2_on, imagen(nueve.findViewById(R.id.nivel2)));
        // The bin starts the same board again with the same picture.
        nueve = salta(nueve, R.id.papelera, Puzzle_nueve.class);
        Puzzle_grande grande = salta(nueve, R.id.nivel3, Puzzle_grande.class);
        assertEquals(R.drawable.puzzle_nivel3_on, imagen(grande.findViewById(R.id.nivel3)));
        assertEquals(R.drawable.puzzle_nivel1_off, imagen(grande.findViewById(R.id.nivel1)));
        grande = salta(grande, R.id.papelera, Puzzle_grande.class);
        nueve = salta(grande, R.id.nivel2, Puzzle_nueve.class);
        cuatro = salta(nueve, R.id.nivel1, Puzzle.class);
        grande = salta(cuatro, R.id.nivel3, Puzzle_grande.class);
        cuatro = salta(grande, R.id.nivel1, Puzzle.class);
        salta(cuatro, R.id.papelera, Puzzle.class);
    }

    @Test
    public void guardaYCompartePorElTableroSinLaBandeja() throws Exception {
        Puzzle puzzle = puzzle();
        // One piece is dropped on the first cell's corner before saving.
        suelta(puzzle, X[0][0], Y[0][0]);
        Pasos.toca(puzzle, puzzle.findViewById(R.id.guardar));

        assertEquals("Picture saved!", ShadowToast.getTextOfLatestToast());
        File[] guardados = new File(Environment.getExternalStorageDirectory(), "cuentos").listFiles();
        Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(guardados[0]));
        // The JPEG is 699 x 800, narrower than the 1000 px main frame, so what is saved is only
        // part of it.
        assertEquals(699, jpeg.getWidth());
        assertEquals(800, jpeg.getHeight());

        Pasos.toca(puzzle, puzzle.findViewById(R.id.compartir));
        Intent share = shadowOf(puzzle).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calsavan.peterpan.fileprovider", uri.getAuthority());
        assertNotNull(BitmapFactory.decodeStream(app().getContentResolver().openInputStream(uri)));
        // Sharing writes its own file, whose name differs from the one saved just before.
        assertNotEquals(guardados[0].getName(), uri.getLastPathSegment());
    }

    /** With its folder gone the board can't be written: that is said, and nothing is shared. */
    @Test
    public void sinGuardarNoSeComparteElTablero() {
        Puzzle puzzle = puzzle();
        // As in Pinta, deleting succeeds only if cuentos exists and is empty, and without it the
        // board can't be written.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "cuentos").delete());
        shadowOf(puzzle).clearNextStartedActivities();
        Pasos.toca(puzzle, puzzle.findViewById(R.id.compartir));

        assertEquals("Error saving picutre", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(puzzle).getNextStartedActivity());
    }
}
