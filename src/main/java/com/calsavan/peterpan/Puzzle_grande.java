/*
 * Runs the sixteen-piece level of a jigsaw game. The drawable named by the "img" extra is cut into
 * a 4x4 grid of masked tiles on a worker thread, and the tiles are shuffled into a scrollable tray
 * on the left 30% of the screen, beside a faint guide image on the right 70%. A transparent
 * overlay above the tray decides, for each gesture, whether to scroll the tray or pull the touched
 * piece out onto the board; after that, touches go to the piece itself. addViewToLL puts a piece
 * back at the end of the tray, and piezaSoltada plays a celebration once all sixteen pieces report
 * correct. The board can be saved as a JPEG, shared, reset, or swapped for the other two levels.
 */
package com.calsavan.peterpan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Puzzle_grande extends Activity{
    /**
     * Drawable name from the "img" extra; it is passed on unchanged whenever another puzzle
     * activity is started.
     */
    String nombreDrawable;
    String cuento;
    /**
     * Folder for saved pictures: the external storage root plus the app's slug string, created in
     * onCreate if absent.
     */
    String RUTA_FOTOS;
    /**
     * Resource id resolved from nombreDrawable; it is used both for cutting the pieces and for the
     * faint guide image.
     */
    int drawablePuzzle;
    FrameLayout main;
    ScrollView sv;
    LinearLayout ll;
    View eventos;
    /**
     * One field per piece, where pieceN holds the view whose numPieza is N. pieza_seleccionada is
     * the tray piece picked on ACTION_DOWN and is cleared again on ACTION_UP.
     */
    PiezaPuzzleGrande pieza1, pieza2, pieza3, pieza4, pieza5, pieza6, pieza7, pieza8, pieza9, pieza10, pieza11, pieza12, pieza13, pieza14, pieza15, pieza16, pieza_seleccionada;
    /**
     * Tray scroll offset saved at the end of each gesture. Adding it to a touch Y turns overlay
     * coordinates into tray-content coordinates.
     */
    float posInicialSV;
    /**
     * Touch position at ACTION_DOWN, the origin for both the scroll distance and the drag-out
     * test.
     */
    float xini,yini;
    SharedPreferences sp;
    /**
     * The sixteen masked tiles, where index i belongs to piece i+1.
     */
    Bitmap[] piezas;
    ImageView lvl1, lvl2, lvl3, perfect;
    ConstraintLayout perfectContainer;
    /**
     * This must equal the authority declared for the FileProvider, or getUriForFile throws.
     */
    private static final String AUTHORITY = "com.calsavan.peterpan.fileprovider";
    ProgressDialog progDailog;
    boolean inicializado=false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Hides the status bar. requestWindowFeature below must still run before setContentView,
        // or the window rejects it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE );
        setContentView(R.layout.puzzle_banner);
        sp = getSharedPreferences("cuentos", Context.MODE_PRIVATE);
        // Sounds are unlocked only when the "sonido" preference is true; the default is true.
        if(sp.getBoolean("sonido",true))
            Sonidos.desbloquearSonidos();

        lvl1 = findViewById(R.id.nivel1);
        lvl2 = findViewById(R.id.nivel2);
        lvl3 = findViewById(R.id.nivel3);
        perfectContainer = findViewById(R.id.perfectContainer);
        // An empty listener makes the container clickable, so it swallows taps meant for the board
        // while the celebration shows.
        perfectContainer.setOnClickListener(v -> {});

        lvl1.setImageResource(R.drawable.puzzle_nivel1_off);
        lvl2.setImageResource(R.drawable.puzzle_nivel2_off);
        // This activity is level 3, so only its own button shows the "on" image.
        lvl3.setImageResource(R.drawable.puzzle_nivel3_on);
        // Same trick as above: the loading panel eats touches until Load hides it.
        findViewById(R.id.loadingPanel).setOnClickListener(v -> {});

        // Level buttons pass the same picture and story to the other puzzle activities and then
        // finish this one. disableAll runs first so that a second tap cannot launch a second
        // activity.
        lvl1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { disableAll();
                Intent in = new Intent(Puzzle_grande.this,Puzzle.class);
                in.putExtra("img",nombreDrawable);
                in.putExtra("cuento",cuento);
                startActivity(in);
                finish();
                }});
        lvl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { disableAll();
                Intent in = new Intent(Puzzle_grande.this,Puzzle_nueve.class);
                in.putExtra("img",nombreDrawable);
                in.putExtra("cuento",cuento);
                startActivity(in);
                finish();
            }});

        RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.slug);
        File dir = new File(RUTA_FOTOS);
        // mkdir creates only the last folder level; its result is ignored, so a failure shows up
        // later when saving.
        if(!dir.exists())
            //noinspection ResultOfMethodCallIgnored
            dir.mkdir();

        main = findViewById(R.id.main);

        nombreDrawable = getIntent().getExtras().getString("img");
        cuento = getIntent().getExtras().getString("cuento");
        // getIdentifier returns 0 when no drawable has this name.
        drawablePuzzle = getResources().getIdentifier(nombreDrawable, "drawable", getPackageName());

        // Reset restarts this same activity with the same extras, which gives a freshly shuffled
        // tray.
        findViewById(R.id.papelera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { disableAll();
                Sonidos.reproducir(R.raw.trash,Puzzle_grande.this);
                Intent in = new Intent(Puzzle_grande.this,Puzzle_grande.class);
                in.putExtra("img",nombreDrawable);
                in.putExtra("cuento",cuento);
                startActivity(in);
                finish();
            }
        });

        findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { guardarPuzzle(); }
        });

        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Runnable is run directly rather than posted, so saving and sharing happen on
                // the UI thread inside the click.
                Runnable compartir = new Runnable() {
                    @Override public void run() {
                        String name = guardarPuzzle();
                        // A failed save has already shown its own toast, so sharing simply stops
                        // here.
                        if (name == null) return;
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            // Lets the receiving app read the content URI without holding storage
                            // permission.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // A file outside the provider's configured paths makes this throw,
                            // which ends up in the catch below.
                            Uri contentUri = FileProvider.getUriForFile(Puzzle_grande.this, AUTHORITY, new File(name));
                            intent.setType("image/jpg");
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            startActivity(Intent.createChooser(intent, "Share image using"));
                        }catch(Exception x){
                            x.printStackTrace();
                            Toast.makeText(Puzzle_grande.this,"Error sharing the image",Toast.LENGTH_LONG).show();
                        }
                    }};
                compartir.run();
            }});

        ViewTreeObserver vto = main.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override public void onGlobalLayout() {
                // The listener removes itself so the puzzle is built once, on the first layout
                // pass that gives main a real size.
                main.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Guideline guideline = findViewById(R.id.guideline34);
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
                // A guidePercent of -1 turns off percent placement, so the guideline sits at an
                // absolute offset equal to main's measured width.
                params.guidePercent = -1;
                params.guideBegin = main.getWidth();
                guideline.setLayoutParams(params);
                ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) main.getLayoutParams();
                // Pins main to its measured pixel height, so views added later cannot change the
                // size that all the piece math is based on.
                params2.height = main.getHeight();
                main.setLayoutParams(params2);
                // run() is called instead of start(), so Load's body runs here on the UI thread
                // and only starts the worker thread it creates.
                new Load().run();
            }
        });
    }

    /**
     * Moves a piece from the board back into the tray. A brand-new view is built with the same
     * sizes used in Load and given the same bitmap, and the old view is dropped.
     */
    public void addViewToLL(PiezaPuzzleGrande imagen){
        main.removeView(imagen);
        Bitmap b = ((BitmapDrawable)imagen.getDrawable()).getBitmap();
        // Sizes are fractions of main. For example, at 2000x1000 a piece is 490x350 and the tray
        // width passed is 600.
        PiezaPuzzleGrande imgView = new PiezaPuzzleGrande(this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),imagen.numPieza,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
        imgView.setImageBitmap(b);
        // The matching field is re-pointed so that piezaSoltada and the touch overlay work on the
        // new view from now on.
        if(imgView.numPieza==1)pieza1=imgView;
        if(imgView.numPieza==2)pieza2=imgView;
        if(imgView.numPieza==3)pieza3=imgView;
        if(imgView.numPieza==4)pieza4=imgView;
        if(imgView.numPieza==5)pieza5=imgView;
        if(imgView.numPieza==6)pieza6=imgView;
        if(imgView.numPieza==7)pieza7=imgView;
        if(imgView.numPieza==8)pieza8=imgView;
        if(imgView.numPieza==9)pieza9=imgView;
        if(imgView.numPieza==10)pieza10=imgView;
        if(imgView.numPieza==11)pieza11=imgView;
        if(imgView.numPieza==12)pieza12=imgView;
        if(imgView.numPieza==13)pieza13=imgView;
        if(imgView.numPieza==14)pieza14=imgView;
        if(imgView.numPieza==15)pieza15=imgView;
        if(imgView.numPieza==16)pieza16=imgView;
        // The returned piece goes to the bottom of the tray, not to its old slot.
        ll.addView(imgView);
    }

    /**
     * Every field pieza1..pieza16 must be set, so this may only run after Load has built the
     * pieces.
     */
    public void piezaSoltada(){
        if (pieza1.correcta() && pieza2.correcta() && pieza3.correcta() && pieza4.correcta() && pieza5.correcta() && pieza6.correcta() && pieza7.correcta() && pieza8.correcta() && pieza9.correcta() && pieza10.correcta() && pieza11.correcta()
                && pieza12.correcta() && pieza13.correcta() && pieza14.correcta() && pieza15.correcta() && pieza16.correcta()) {
            // Shows the touch-blocking container, then lays a full-size "perfect" image over the
            // board.
            perfectContainer.setVisibility(View.VISIBLE);
            perfect = new ImageView(this);
            perfect.setImageResource(R.drawable.perfect);
            perfect.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            main.addView(perfect);
            AnimationSet animSet = new AnimationSet(true);
            // Scales from 10% to 40% around the centre of the parent over 1500 ms, while the
            // fade-in finishes after 1000 ms.
            ScaleAnimation scale = new ScaleAnimation(0.1f, 0.4f, 0.1f, 0.4f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
            scale.setDuration(1500);
            animSet.addAnimation(scale);
            AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
            alpha.setDuration(1000);
            animSet.addAnimation(alpha);
            perfect.startAnimation(animSet);
            Sonidos.reproducir(R.raw.aplauso,this);
            // The listener is attached right after starting the set. That is still in time,
            // because the animation only advances on later frames of this same UI thread.
            animSet.setAnimationListener(new Animation.AnimationListener(){
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationRepeat(Animation animation) { }
                @Override public void onAnimationEnd(Animation animation) {
                    // The image stays in main once the animation ends, and without fillAfter it
                    // would snap back to full size and opacity. Alpha 0 hides it, and hiding the
                    // container unblocks the board.
                    perfect.setAlpha(0);
                    perfectContainer.setVisibility(View.GONE); } });}
    }
    /**
     * Saves the board as a JPEG in RUTA_FOTOS and returns its path. The left 30% of main (the
     * piece tray) is cropped away. For example, a width of 1000 keeps x from 300 with a width of
     * 699. The path is returned when writing succeeded, null when it failed, and the timestamp
     * makes each name unique per millisecond.
     */
    public String guardarPuzzle(){
        Bitmap completo = Puzzle_grande.getBitmapFromView(main);
        Bitmap b = Bitmap.createBitmap(completo, (int)(completo.getWidth()*0.3f), 0, (int)(completo.getWidth()*0.7f)-1, completo.getHeight());
        // Quality 95 out of 100. JPEG has no alpha, so getBitmapFromView's opaque base keeps
        // transparent areas from turning black.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
        String name = RUTA_FOTOS + File.separator + "saved_"+System.currentTimeMillis()+".jpg";
        File f = new File(name);
        try{
            // If the file already exists, createNewFile returns false and the stream below
            // overwrites it.
            f.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
            Toast.makeText(this,"Picture saved!",Toast.LENGTH_LONG).show();
            // Asks the media scanner to index the new file so gallery apps can see it; the
            // completion callback does nothing.
            MediaScannerConnection.scanFile(this, new String[]{name}, null,new MediaScannerConnection.OnScanCompletedListener() {
                @Override public void onScanCompleted(String path, Uri uri) {}
            });
        }catch(IOException x){
            Toast.makeText(this,"Error saving picutre",Toast.LENGTH_LONG).show();
            return null;
        }
        return name;
    }

    /**
     * Cuts the picture for resource img into sixteen overlapping 350x350 tiles in row-major order,
     * then masks each into a piece shape. Tile k starts at (250*(k%4), 250*(k/4)); for example,
     * array[6] is row 1, column 2, at (500,250).
     */
    public Bitmap[] recortar16(int img){
        Bitmap[] array = new Bitmap[16];
        Resources res = getResources();
        Bitmap imgCompleta = BitmapFactory.decodeResource(res,img);
        // 1100 = 3*250 + 350, so the last row and column end exactly at the edge. Neighbouring
        // tiles share 100 px, which leaves room for the masks' tabs. The decoded full image is
        // recycled inside getResizedBitmap.
        Bitmap imgReescalada = getResizedBitmap(imgCompleta,1100,1100);
        array[0] = Bitmap.createBitmap(imgReescalada, 0, 0, 350, 350);
        array[1] = Bitmap.createBitmap(imgReescalada, 250, 0, 350, 350);
        array[2] = Bitmap.createBitmap(imgReescalada, 500, 0, 350, 350);
        array[3] = Bitmap.createBitmap(imgReescalada, 750, 0, 350, 350);
        array[4] = Bitmap.createBitmap(imgReescalada, 0, 250, 350, 350);
        array[5] = Bitmap.createBitmap(imgReescalada, 250, 250, 350, 350);
        array[6] = Bitmap.createBitmap(imgReescalada, 500, 250, 350, 350);
        array[7] = Bitmap.createBitmap(imgReescalada, 750, 250, 350, 350);
        array[8] = Bitmap.createBitmap(imgReescalada, 0, 500, 350, 350);
        array[9] = Bitmap.createBitmap(imgReescalada, 250, 500, 350, 350);
        array[10] = Bitmap.createBitmap(imgReescalada, 500, 500, 350, 350);
        array[11] = Bitmap.createBitmap(imgReescalada, 750, 500, 350, 350);
        array[12] = Bitmap.createBitmap(imgReescalada, 0, 750, 350, 350);
        array[13] = Bitmap.createBitmap(imgReescalada, 250, 750, 350, 350);
        array[14] = Bitmap.createBitmap(imgReescalada, 500, 750, 350, 350);
        array[15] = Bitmap.createBitmap(imgReescalada, 750, 750, 350, 350);
        // Mask grandeN shapes tile N-1. Each call also decodes and scans its own mask, which makes
        // this the slow part of loading.
        aplicarMascara(array[0],R.drawable.grande1);
        aplicarMascara(array[1],R.drawable.grande2);
        aplicarMascara(array[2],R.drawable.grande3);
        aplicarMascara(array[3],R.drawable.grande4);
        aplicarMascara(array[4],R.drawable.grande5);
        aplicarMascara(array[5],R.drawable.grande6);
        aplicarMascara(array[6],R.drawable.grande7);
        aplicarMascara(array[7],R.drawable.grande8);
        aplicarMascara(array[8],R.drawable.grande9);
        aplicarMascara(array[9],R.drawable.grande10);
        aplicarMascara(array[10],R.drawable.grande11);
        aplicarMascara(array[11],R.drawable.grande12);
        aplicarMascara(array[12],R.drawable.grande13);
        aplicarMascara(array[13],R.drawable.grande14);
        aplicarMascara(array[14],R.drawable.grande15);
        aplicarMascara(array[15],R.drawable.grande16);
        return array;
    }

    /**
     * Clears every pixel of bmp whose matching pixel in the mask, rescaled to bmp's size, has a
     * red value above 128. Cleared pixels become fully transparent. The mask bitmap is
     * recycled inside getResizedBitmap, unless it already has bmp's size.
     */
    public void aplicarMascara(Bitmap bmp, int mascara){
        // Without an alpha channel the cleared pixels would show as black instead of transparent.
        bmp.setHasAlpha(true);
        Resources res = getResources();
        Bitmap mask = BitmapFactory.decodeResource(res,mascara);
        Bitmap bmpReescalada = getResizedBitmap(mask,bmp.getWidth(),bmp.getHeight());
        int pixel,redValue;
        // Scans column by column with one getPixel per pixel. For a 350x350 tile that is 122,500
        // reads, or about 1.96 million for all sixteen tiles.
        for(int j=0; j<bmp.getWidth(); j++){
            for(int k=0; k<bmp.getHeight(); k++){
                try {
                    pixel = bmpReescalada.getPixel(j, k);
                    redValue = Color.red(pixel);
                    if (redValue > 128) {
                        bmp.setPixel(j, k, Color.TRANSPARENT);
                    }
                } catch (Exception x) {}
            }
        }
    }

    /**
     * Scales bm to exactly newWidth x newHeight, ignoring aspect ratio. For example, 2200x1650 to
     * 1100x1100 uses factors 0.5 and 0.667. The input bitmap is recycled, unless createBitmap returns
     * it itself at its own size, so callers must not use bm after this call.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // filter false means no bilinear smoothing, so a scaled mask keeps hard edges instead of
        // blended red values.
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width,height, matrix, false);
        if (resizedBitmap != bm) bm.recycle();
        return resizedBitmap;
    }
    /**
     * Renders view at its current size into a new ARGB_8888 bitmap. The width and height must be
     * above zero, or createBitmap throws.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable =view.getBackground();
        // The view's background, or else plain white, is painted first so the saved image has an
        // opaque base under any transparent areas.
        if (bgDrawable!=null) bgDrawable.draw(canvas);
        else canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Hides the celebration image if one was ever created; before the first win, perfect is still
     * null.
     */
    public void ocultarCompletado(){
        if(perfect!=null)perfect.setAlpha(0f);
    }
    @Override public void onResume(){
        super.onResume();
        Sonidos.onResume();
    }
    @Override public void onBackPressed(){
        finish();
    }
    /**
     * Only the two level buttons and reset are disabled. Save and share stay active.
     */
    public void disableAll(){
        lvl2.setEnabled(false);
        lvl1.setEnabled(false);
        findViewById(R.id.papelera).setEnabled(false);
    }
    /**
     * Cuts the pieces off the UI thread, then builds the board on it. Only run() is ever used
     * here, and it starts the real worker thread itself.
     */
    class Load extends Thread{
        @Override public void run(){
            new Thread(() -> {
                // recortar16 runs on the worker thread because the per-pixel masking is far too
                // slow for the UI thread.
                piezas = recortar16(drawablePuzzle);
                // Every view below is created and added on the UI thread. The order of the addView
                // calls sets the z-order, with later views on top.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        ImageView img_complete = new ImageView(Puzzle_grande.this);
                        img_complete.setImageResource(drawablePuzzle);
                        img_complete.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * 0.7f), main.getHeight()));
                        img_complete.setX(main.getWidth() * 0.3f);
                        img_complete.setScaleType(ImageView.ScaleType.FIT_XY);
                        // A faint copy of the full picture, stretched over the board area right of
                        // the tray, serves as the placement guide.
                        img_complete.setAlpha(0.1f);

                        ImageView img_blanco = new ImageView(Puzzle_grande.this);
                        img_blanco.setImageResource(R.drawable.blanco);
                        img_blanco.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * 0.7f), main.getHeight()));
                        img_blanco.setX(main.getWidth() * 0.3f);
                        img_blanco.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The white image goes in first so it sits under the faint guide and hides
                        // whatever lies behind the board.
                        main.addView(img_blanco);
                        main.addView(img_complete);

                        // The tray is a ScrollView as wide as the left 30% of main, holding a
                        // vertical LinearLayout that grows with its pieces.
                        sv = new ScrollView(Puzzle_grande.this);
                        sv.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * 0.3f), main.getHeight()));
                        ll = new LinearLayout(Puzzle_grande.this);
                        ll.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ll.setOrientation(LinearLayout.VERTICAL);
                        sv.addView(ll);
                        main.addView(sv);

                        // A plain View laid exactly over the tray and added after it, so it gets
                        // every tray touch. It then scrolls the tray or hands a piece over by
                        // hand.
                        eventos = new View(Puzzle_grande.this);
                        eventos.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * 0.3f), main.getHeight()));
                        main.addView(eventos);
                        eventos.setOnTouchListener(new View.OnTouchListener() {
                            @Override public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    xini = event.getX();
                                    yini = event.getY();
                                    // Tray positions of the pieces still in the tray. Pieces out
                                    // on the board get -9999, which the > -9998 test below skips.
                                    int[] piezasY = new int[16];
                                    if (!pieza1.fuera) piezasY[0] = pieza1.getYRelativeParent(); else piezasY[0] = -9999;
                                    if (!pieza2.fuera) piezasY[1] = pieza2.getYRelativeParent(); else piezasY[1] = -9999;
                                    if (!pieza3.fuera) piezasY[2] = pieza3.getYRelativeParent(); else piezasY[2] = -9999;
                                    if (!pieza4.fuera) piezasY[3] = pieza4.getYRelativeParent(); else piezasY[3] = -9999;
                                    if (!pieza5.fuera) piezasY[4] = pieza5.getYRelativeParent(); else piezasY[4] = -9999;
                                    if (!pieza6.fuera) piezasY[5] = pieza6.getYRelativeParent(); else piezasY[5] = -9999;
                                    if (!pieza7.fuera) piezasY[6] = pieza7.getYRelativeParent(); else piezasY[6] = -9999;
                                    if (!pieza8.fuera) piezasY[7] = pieza8.getYRelativeParent(); else piezasY[7] = -9999;
                                    if (!pieza9.fuera) piezasY[8] = pieza9.getYRelativeParent(); else piezasY[8] = -9999;
                                    if (!pieza10.fuera) piezasY[9] = pieza10.getYRelativeParent(); else piezasY[9] = -9999;
                                    if (!pieza11.fuera) piezasY[10] = pieza11.getYRelativeParent(); else piezasY[10] = -9999;
                                    if (!pieza12.fuera) piezasY[11] = pieza12.getYRelativeParent(); else piezasY[11] = -9999;
                                    if (!pieza13.fuera) piezasY[12] = pieza13.getYRelativeParent(); else piezasY[12] = -9999;
                                    if (!pieza14.fuera) piezasY[13] = pieza14.getYRelativeParent(); else piezasY[13] = -9999;
                                    if (!pieza15.fuera) piezasY[14] = pieza15.getYRelativeParent(); else piezasY[14] = -9999;
                                    if (!pieza16.fuera) piezasY[15] = pieza16.getYRelativeParent(); else piezasY[15] = -9999;
                                    // The touch Y plus posInicialSV is matched against each
                                    // piece's vertical span. If spans overlap, the later check
                                    // wins.
                                    if (piezasY[0] > -9998 && event.getY() + posInicialSV > piezasY[0] && event.getY() + posInicialSV < piezasY[0] + pieza1.getHeight()) pieza_seleccionada = pieza1;
                                    if (piezasY[1] > -9998 && event.getY() + posInicialSV > piezasY[1] && event.getY() + posInicialSV < piezasY[1] + pieza2.getHeight()) pieza_seleccionada = pieza2;
                                    if (piezasY[2] > -9998 && event.getY() + posInicialSV > piezasY[2] && event.getY() + posInicialSV < piezasY[2] + pieza3.getHeight()) pieza_seleccionada = pieza3;
                                    if (piezasY[3] > -9998 && event.getY() + posInicialSV > piezasY[3] && event.getY() + posInicialSV < piezasY[3] + pieza4.getHeight()) pieza_seleccionada = pieza4;
                                    if (piezasY[4] > -9998 && event.getY() + posInicialSV > piezasY[4] && event.getY() + posInicialSV < piezasY[4] + pieza5.getHeight()) pieza_seleccionada = pieza5;
                                    if (piezasY[5] > -9998 && event.getY() + posInicialSV > piezasY[5] && event.getY() + posInicialSV < piezasY[5] + pieza6.getHeight()) pieza_seleccionada = pieza6;
                                    if (piezasY[6] > -9998 && event.getY() + posInicialSV > piezasY[6] && event.getY() + posInicialSV < piezasY[6] + pieza7.getHeight()) pieza_seleccionada = pieza7;
                                    if (piezasY[7] > -9998 && event.getY() + posInicialSV > piezasY[7] && event.getY() + posInicialSV < piezasY[7] + pieza8.getHeight()) pieza_seleccionada = pieza8;
                                    if (piezasY[8] > -9998 && event.getY() + posInicialSV > piezasY[8] && event.getY() + posInicialSV < piezasY[8] + pieza9.getHeight()) pieza_seleccionada = pieza9;
                                    if (piezasY[9] > -9998 && event.getY() + posInicialSV > piezasY[9] && event.getY() + posInicialSV < piezasY[9] + pieza10.getHeight()) pieza_seleccionada = pieza10;
                                    if (piezasY[10] > -9998 && event.getY() + posInicialSV > piezasY[10] && event.getY() + posInicialSV < piezasY[10] + pieza11.getHeight()) pieza_seleccionada = pieza11;
                                    if (piezasY[11] > -9998 && event.getY() + posInicialSV > piezasY[11] && event.getY() + posInicialSV < piezasY[11] + pieza12.getHeight()) pieza_seleccionada = pieza12;
                                    if (piezasY[12] > -9998 && event.getY() + posInicialSV > piezasY[12] && event.getY() + posInicialSV < piezasY[12] + pieza13.getHeight()) pieza_seleccionada = pieza13;
                                    if (piezasY[13] > -9998 && event.getY() + posInicialSV > piezasY[13] && event.getY() + posInicialSV < piezasY[13] + pieza14.getHeight()) pieza_seleccionada = pieza14;
                                    if (piezasY[14] > -9998 && event.getY() + posInicialSV > piezasY[14] && event.getY() + posInicialSV < piezasY[14] + pieza15.getHeight()) pieza_seleccionada = pieza15;
                                    if (piezasY[15] > -9998 && event.getY() + posInicialSV > piezasY[15] && event.getY() + posInicialSV < piezasY[15] + pieza16.getHeight()) pieza_seleccionada = pieza16;
                                }
                                // With no piece under the finger the event is refused, so dragging
                                // over empty tray space does not scroll.
                                if(event.getAction() == MotionEvent.ACTION_MOVE){
                                    if(pieza_seleccionada==null)return false;
                                    float scrollY = yini - event.getY();
                                    // A drag to the right farther than 10% of main's height pulls
                                    // the piece out; any other move scrolls. For example, with a
                                    // height of 1000, going from x=100 to x=201 gives -101 < -100.
                                    if(xini - event.getX() < -main.getHeight()*0.1f){
                                        if(!pieza_seleccionada.fuera){
                                            ((LinearLayout)pieza_seleccionada.getParent()).removeView(pieza_seleccionada);
                                            pieza_seleccionada.setLayoutParamsMain();
                                            main.addView(pieza_seleccionada);
                                            pieza_seleccionada.fuera = true;
                                            // The same event object is rewritten as an ACTION_DOWN
                                            // at (0,0) and passed to the piece, so its own drag
                                            // starts from this point.
                                            event.setAction(MotionEvent.ACTION_DOWN);
                                            event.setLocation(0,0);
                                            pieza_seleccionada.onTouch(v,event);
                                        }else pieza_seleccionada.onTouch(v,event);
                                    }else sv.setScrollY((int)(posInicialSV + scrollY));
                                }if(event.getAction() == MotionEvent.ACTION_UP) {
                                    if(pieza_seleccionada==null)return false;
                                    // Reading the offset back from the ScrollView keeps any
                                    // clamping it applied to the last setScrollY.
                                    posInicialSV = sv.getScrollY();
                                    // Only a piece that left the tray gets the release; a tray
                                    // piece was just being used to scroll.
                                    if(pieza_seleccionada.fuera){ pieza_seleccionada.onTouch(v,event);}
                                    pieza_seleccionada = null;
                                    return false;
                                }
                                // Returning true, most of all on ACTION_DOWN, keeps the following
                                // MOVE and UP events coming to this listener.
                                return true;
                            }});
                        // All pieces share the same sizes; these are the values addViewToLL
                        // repeats when it rebuilds a piece.
                        pieza1 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),1,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza2 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),2,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza3 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),3,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza4 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),4,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza5 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),5,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza6 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),6,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza7 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),7,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza8 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),8,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza9 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),9,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza10 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),10,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza11 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),11,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza12 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),12,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza13 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),13,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza14 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),14,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza15 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),15,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        pieza16 = new PiezaPuzzleGrande(Puzzle_grande.this,(int)(main.getWidth()*0.245f),(int)(main.getHeight()*0.35f),16,Puzzle_grande.this,(int)(main.getWidth()*0.3f),main.getWidth(),main.getHeight());
                        // Piece N gets tile N-1, which pairs each view's numPieza with the tile
                        // cut at that grid slot.
                        pieza1.setImageBitmap(piezas[0]);
                        pieza2.setImageBitmap(piezas[1]);
                        pieza3.setImageBitmap(piezas[2]);
                        pieza4.setImageBitmap(piezas[3]);
                        pieza5.setImageBitmap(piezas[4]);
                        pieza6.setImageBitmap(piezas[5]);
                        pieza7.setImageBitmap(piezas[6]);
                        pieza8.setImageBitmap(piezas[7]);
                        pieza9.setImageBitmap(piezas[8]);
                        pieza10.setImageBitmap(piezas[9]);
                        pieza11.setImageBitmap(piezas[10]);
                        pieza12.setImageBitmap(piezas[11]);
                        pieza13.setImageBitmap(piezas[12]);
                        pieza14.setImageBitmap(piezas[13]);
                        pieza15.setImageBitmap(piezas[14]);
                        pieza16.setImageBitmap(piezas[15]);

                        List<PiezaPuzzleGrande> list = new ArrayList<>();
                        list.add(pieza1); list.add(pieza2); list.add(pieza3); list.add(pieza4); list.add(pieza5); list.add(pieza6); list.add(pieza7); list.add(pieza8); list.add(pieza9); list.add(pieza10); list.add(pieza11); list.add(pieza12); list.add(pieza13); list.add(pieza14); list.add(pieza15); list.add(pieza16);
                        // Seeding from nanoTime gives a different tray order on every load,
                        // including after a reset.
                        Collections.shuffle(list, new Random(System.nanoTime()));
                        // The tray order is the shuffled order, from top to bottom.
                        ll.addView(list.get(0));
                        ll.addView(list.get(1));
                        ll.addView(list.get(2));
                        ll.addView(list.get(3));
                        ll.addView(list.get(4));
                        ll.addView(list.get(5));
                        ll.addView(list.get(6));
                        ll.addView(list.get(7));
                        ll.addView(list.get(8));
                        ll.addView(list.get(9));
                        ll.addView(list.get(10));
                        ll.addView(list.get(11));
                        ll.addView(list.get(12));
                        ll.addView(list.get(13));
                        ll.addView(list.get(14));
                        ll.addView(list.get(15));}});

            // Posted from the worker after the build, so it runs after it in the UI queue and the
            // loading panel disappears only once the tray is filled.
            runOnUiThread(new Runnable() {
                @Override public void run() { findViewById(R.id.loadingPanel).setVisibility(View.GONE); }});}).start();
    }}

}
