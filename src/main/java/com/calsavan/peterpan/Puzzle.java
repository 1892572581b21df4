/*
 * Runs a four-piece jigsaw for the drawable named by the "img" extra. After the first layout, a
 * background thread cuts the picture into four masked pieces. The UI thread then stacks them in
 * random order in a scrollable strip over the left 30% of `main`, beside a faint copy of the
 * picture on the right 70%. A transparent overlay on the strip turns vertical drags into scrolling
 * and a rightward drag into pulling a piece onto the board, where `PiezaPuzzle` takes over the
 * touch. `piezaSoltada` shows a celebration once all four pieces report `correcta()`.
 * `guardarPuzzle` writes the board area as a JPEG, and the share button sends that file.
 */
package com.calsavan.peterpan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.Random;

/**
 * The activity holds the four live piece views in `pieza1` to `pieza4`, and both the touch overlay
 * and `piezaSoltada` read them. `addViewToLL` swaps in a new view for a returning piece, so these
 * fields must always point at the views currently shown.
 */
public class Puzzle extends Activity {

    ImageView lvl1,lvl2,lvl3;
    LinearLayout ll;
    String cuento;
    String RUTA_FOTOS;
    ImageView perfect;
    ConstraintLayout perfectContainer;

    SharedPreferences sp;
    FrameLayout main;
    Bitmap[] piezas;
    PiezaPuzzle pieza1, pieza2, pieza3, pieza4;
    String nombreDrawable;
    int drawablePuzzle;
    /**
     * Finger position at ACTION_DOWN on the overlay, the reference for later moves.
     */
    float xini, yini;
    PiezaPuzzle pieza_seleccionada;
    /**
     * List scroll offset saved at each ACTION_UP. It converts overlay touch Y into list-content Y
     * and is the base for the next scroll drag.
     */
    float posInicialSV;
    ScrollView sv;
    View eventos;
    /**
     * Set to true only after the four pieces have been added to the list.
     */
    boolean inicializado = false;
    private static final String AUTHORITY = "com.calsavan.peterpan.fileprovider";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // `requestWindowFeature` has to run before `setContentView`, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.puzzle_banner);
        sp = getSharedPreferences("cuentos", MODE_PRIVATE);

        // Sound is treated as on when the "sonido" preference has never been stored.
        if(sp.getBoolean("sonido",true)){
            Sonidos.desbloquearSonidos();
        }

        lvl1 = findViewById(R.id.nivel1);
        lvl2 = findViewById(R.id.nivel2);
        lvl3 = findViewById(R.id.nivel3);
        perfectContainer = findViewById(R.id.perfectContainer);
        // The empty listener makes the container clickable, so while it is visible it takes the
        // taps that would otherwise reach the views beneath it.
        perfectContainer.setOnClickListener(view -> {});

        // Set the image for each level
        lvl1.setImageResource(R.drawable.puzzle_nivel1_on);
        lvl2.setImageResource(R.drawable.puzzle_nivel2_off);
        lvl3.setImageResource(R.drawable.puzzle_nivel3_off);

        // The same empty-listener approach stops touches getting through the loading panel while
        // the pieces are built.
        findViewById(R.id.loadingPanel).setOnClickListener(view -> {});

        // Gestión de los niveles del puzzle
        lvl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the level and trash buttons stops a second tap from starting another
                // activity before `finish()` takes effect.
                disableAll();
                Intent intent = new Intent( Puzzle.this , Puzzle_nueve.class);
                intent.putExtra("img",nombreDrawable);
                intent.putExtra("cuento",cuento);
                startActivity(intent);
                finish();
            }
        });
        lvl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableAll();
                Intent intent = new Intent( Puzzle.this , Puzzle_grande.class);
                intent.putExtra("img",nombreDrawable);
                intent.putExtra("cuento",cuento);
                startActivity(intent);
                finish();
            }
        });

        // Saved pictures go under the external storage root in a folder named by the `slug`
        // string. `mkdir` creates only that last folder.
        RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath()+"/"+getString(R.string.slug);
        File dir = new File(RUTA_FOTOS);
        if (!dir.exists())dir.mkdir();


        main = findViewById(R.id.main);

        //Gestión del nombre del drawable
        nombreDrawable = getIntent().getExtras().getString("img");

        //Gestión del nombre del cuento
        cuento = getIntent().getExtras().getString("cuento");

        //Convertir el nombre en el id
        drawablePuzzle = getResources().getIdentifier(nombreDrawable, "drawable", getPackageName()) ;

        //eliminar imagen
        findViewById(R.id.papelera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAll();
                Sonidos.reproducir(R.raw.trash, Puzzle.this);
                // The trash button restarts this activity with the same image, which rebuilds the
                // board from scratch. "img" and "cuento" are passed on.
                Intent intent = new Intent( Puzzle.this , Puzzle.class);
                intent.putExtra("img",nombreDrawable);
                intent.putExtra("cuento",cuento);
                startActivity(intent);
                finish();
            }
        });

        //guardar imagen
        findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarPuzzle();
            }
        });

        //compartir imagen
        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The runnable is called directly, so saving and sharing both happen on the UI
                // thread inside the click.
                Runnable runnableCode = new Runnable() {
                    @Override
                    public void run() {
                        String ruta = guardarPuzzle();
                        // `guardarPuzzle` returns null when writing fails, and then nothing is
                        // shared.
                        if (ruta == null) return;
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority string must match the FileProvider declared for this
                            // app, or `getUriForFile` throws and the catch shows the error toast.
                            Uri photoURI = FileProvider.getUriForFile(Puzzle.this, AUTHORITY, new File(ruta));
                            // Put image to share
                            share.setType("image/jpg");
                            share.putExtra(Intent.EXTRA_STREAM, photoURI);// Share intent
                            startActivity(Intent.createChooser(share, "Share image using"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(Puzzle.this, "Error sharing the image", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                runnableCode.run();
            }
        });

        // `main` has no width or height before its first layout, and every size below is derived
        // from them, so the work waits for that layout.
        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // The listener removes itself, so the guideline setup and loading run only once.
                main.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                Guideline g = findViewById(R.id.guideline34);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) g.getLayoutParams();
                // Setting `guidePercent` to -1 turns off percent placement, so `guideBegin` pins
                // the guideline at exactly `main`'s pixel width.
                lp.guidePercent = -1;
                lp.guideBegin = main.getWidth();
                g.setLayoutParams(lp);

                // `run()` is called directly, not `start()`, so this call runs on the UI thread
                // and only starts the inner worker thread.
                Load img = new Load();
                img.run();
            }
        });

    }//end onCreate

    /**
     * Only the two other level buttons and the trash button are disabled. Save and share stay
     * active.
     */
    public void disableAll(){
        lvl3.setEnabled(false);
        lvl2.setEnabled(false);
        findViewById(R.id.papelera).setEnabled(false);
    }

    /**
     * Puts a piece back into the list by building a fresh `PiezaPuzzle` with the same bitmap and
     * piece number, dropping the old view from `main`. The matching `piezaN` field is pointed at
     * the new view so touch lookup and the completion check use it. With a 1000x600 `main`, the
     * piece gets 420x360 and its list slot is 180 high with 15-pixel margins, the same as at
     * startup.
     */
    public void addViewToLL(PiezaPuzzle pieza){
        main.removeView(pieza);
        LinearLayout.LayoutParams params;
        Bitmap b = ((BitmapDrawable)pieza.getDrawable()).getBitmap();

        PiezaPuzzle p =  new PiezaPuzzle(this, (int)(main.getWidth()*0.6f*0.7f), (int)(main.getHeight()*0.6f), pieza.numPieza, this, (int)(main.getWidth()*0.3f), main.getWidth(), main.getHeight());

        p.setImageBitmap(b);

        if (p.numPieza == 1) pieza1 = p;
        if (p.numPieza == 2) pieza2 = p;
        if (p.numPieza == 3) pieza3 = p;
        if (p.numPieza == 4) pieza4 = p;

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(main.getHeight()*0.3f));

        params.topMargin = (int) ((main.getWidth()*0.3f)* 0.05f);
        params.bottomMargin = (int) ((main.getWidth()*0.3f)* 0.05f);

        ll.addView(p, params);

    }

    public void piezaSoltada(){

        // All four piece fields must be set, which `Load` does before any piece can be dragged.
        if (pieza1.correcta() && pieza2.correcta() && pieza3.correcta() && pieza4.correcta()){

            // Each completion adds a new `perfect` view to `main`, and the view stays there after
            // the animation, hidden only by its alpha.
            perfectContainer.setVisibility(View.VISIBLE);

            perfect = new ImageView(this);

            perfect.setImageResource(R.drawable.perfect);

            perfect.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

            main.addView(perfect);

            AnimationSet animationSet = new AnimationSet(true);

            // The image grows from 10% to 40% of its size around its own centre over 1.5 s while
            // fading in over the first second. `AnimationSet(true)` gives both parts one shared
            // interpolator.
            ScaleAnimation goInScale = new ScaleAnimation(0.1f, 0.4f, 0.1f, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            goInScale.setDuration(1500);
            animationSet.addAnimation(goInScale);

            AlphaAnimation alphaIn = new AlphaAnimation(0,1);
            alphaIn.setDuration(1000);
            animationSet.addAnimation(alphaIn);

            perfect.startAnimation(animationSet);

            Sonidos.reproducir(R.raw.aplauso, this);

            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end the image is made invisible and the blocking container is hidden,
                    // which lets touches reach the board again.
                    perfect.setAlpha(0.0F);
                    perfectContainer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Captures the whole of `main` and keeps only the board area right of the list strip. With a
     * width of 1000, the crop starts at x=300 and is 699 wide. Returns the saved file's path, or
     * null after an IOException.
     */
    public String guardarPuzzle(){
        Bitmap b = getBitmapFromView(main);

        b = Bitmap.createBitmap(b, (int)(b.getWidth()*0.3f), 0, (int)(b.getWidth()*0.7f)-1, b.getHeight());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 95 on JPEG's 0 to 100 scale. The whole image is encoded in memory before the
        // file is opened.
        b.compress(Bitmap.CompressFormat.JPEG, 95, bytes);

        // The millisecond timestamp gives each save its own file name.
        String path = RUTA_FOTOS + File.separator + "saved_" + System.currentTimeMillis() + ".jpg";
        File file = new File(path);

        try {
            file.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
            }

            Toast.makeText(this, "Picture saved!", Toast.LENGTH_LONG).show();

            // Scanning adds the new file to the media store so gallery apps can list it. The
            // completion callback does nothing.
            MediaScannerConnection.scanFile(this, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                }

            });

        }
        catch (IOException e) {
            Toast.makeText(this, "Error saving picutre", Toast.LENGTH_LONG).show();
            return null;
        }

        // The path is returned only when writing succeeded; sharing then uses that path.
        return path;
    }

    /**
     * Scales the picture to 500x500 and cuts four 300x300 tiles at offsets 0 and 200 on each axis.
     * Neighbouring tiles therefore overlap by 100 pixels, and each tile reaches 50 pixels past the
     * 250 centre line. Each tile is then shaped by its own mask. Runs on `Load`'s worker thread.
     */
    public Bitmap[] recortar4(int drawable){

        Bitmap[] piezas = new Bitmap[4];

        Bitmap b = BitmapFactory.decodeResource(getResources(), drawable);
        Bitmap resizedbitmap = getResizedBitmap(b, 500, 500);

        piezas[0] = Bitmap.createBitmap(resizedbitmap, 0, 0, 300, 300);
        piezas[1] = Bitmap.createBitmap(resizedbitmap, 200, 0, 300, 300);
        piezas[2] = Bitmap.createBitmap(resizedbitmap, 0, 200, 300, 300);
        piezas[3] = Bitmap.createBitmap(resizedbitmap, 200, 200, 300, 300);

        // Mask 1 to 4 goes with top-left, top-right, bottom-left and bottom-right. The array order
        // is what `Load` assigns to pieces 1 to 4.
        aplicarMascara(piezas[0], R.drawable.pieza_cuatro1);
        aplicarMascara(piezas[1], R.drawable.pieza_cuatro2);
        aplicarMascara(piezas[2], R.drawable.pieza_cuatro3);
        aplicarMascara(piezas[3], R.drawable.pieza_cuatro4);

        return piezas;
    }

    /**
     * Edits `b` in place, pixel by pixel. The mask is first scaled to `b`'s size so mask and piece
     * coordinates line up one to one. For a 300x300 piece that is 90,000 pixel reads.
     */
    public void aplicarMascara(Bitmap b, int drawableMascara){
        // Turning on the alpha channel lets the cleared pixels show as see-through instead of
        // black.
        b.setHasAlpha(true);
        Bitmap m = BitmapFactory.decodeResource(getResources(), drawableMascara);
        m = getResizedBitmap(m, b.getWidth(), b.getHeight());

        for (int x = 0; x < b.getWidth(); x++)
        {
            for (int y = 0; y < b.getHeight(); y++)
            {
                try{
                    if (Color.red(m.getPixel(x, y)) > 128)
                    {
                        // A mask pixel with red above 128 marks the outside of the piece, and that
                        // pixel becomes transparent.
                        b.setPixel(x, y, Color.TRANSPARENT); //borramos los pixeles con alpha 0
                    }

                }catch(Exception e){

                }
            }
        }
    }

    /**
     * Width and height scale on their own, so the aspect ratio is not kept. For example, 1000x800
     * to 500x500 uses factors 0.5 and 0.625. With `filter` false, pixels are sampled without
     * bilinear smoothing.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap( bm, 0, 0, width, height, matrix, false);
        // The input bitmap is recycled, so callers must use only the returned bitmap afterwards.
        // At its own size createBitmap may return the input itself, which is then kept.
        if (resizedBitmap != bm) bm.recycle();
        return resizedBitmap;
    }

    /**
     * The view must already be laid out. A zero width or height makes `createBitmap` throw.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null) {
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        }else{
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        }
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    /**
     * Splits the loading between threads. The slow cutting and masking runs on a new worker
     * thread. Every view is then created and added on the UI thread, as Android requires.
     */
    class Load extends Thread{
        public void run() {
            new Thread(() -> {

                piezas = recortar4(drawablePuzzle);

                // `runOnUiThread` called from a worker thread posts to the main queue in order, so
                // this block always runs before the one that hides the loading panel.
                runOnUiThread(() -> {

                    ImageView bg = new ImageView(Puzzle.this);
                    bg.setImageResource(drawablePuzzle);

                    Bitmap b = BitmapFactory.decodeResource(getResources(), drawablePuzzle);
                    // The guide image is scaled to 566x566 and its centre 500x500 is kept: 33 +
                    // 500 + 33 = 566.
                    b = getResizedBitmap(b, 566,566);
                    b = Bitmap.createBitmap(b, 33,33,500,500);
                    bg.setImageBitmap(b);

                    bg.setLayoutParams(new FrameLayout.LayoutParams(
                            (int) (main.getWidth()*0.7f),
                            main.getHeight())
                    );
                    bg.setX(main.getWidth()*0.3f);

                    bg.setScaleType(ImageView.ScaleType.FIT_XY);
                    // At 10% opacity the guide is a faint hint of where pieces go, shown over the
                    // white `base`.
                    bg.setAlpha(0.1f);


                    ImageView base = new ImageView(Puzzle.this);
                    base.setImageResource(R.drawable.blanco);

                    base.setLayoutParams(new FrameLayout.LayoutParams(
                            (int) (main.getWidth()*0.7f),
                            main.getHeight())
                    );
                    base.setX(main.getWidth()*0.3f);


                    base.setScaleType(ImageView.ScaleType.FIT_XY);



                    // Adding order sets the drawing order: white base, then guide, then list, then
                    // the event overlay on top.
                    main.addView(base);
                    main.addView(bg);

                    sv = new ScrollView(Puzzle.this);
                    sv.setLayoutParams(new FrameLayout.LayoutParams(
                            (int)(main.getWidth()*0.3f),
                            main.getHeight()
                    ));

                    ll = new LinearLayout(Puzzle.this);
                    ll.setLayoutParams(new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT)
                    );
                    ll.setOrientation(LinearLayout.VERTICAL);

                    sv.addView(ll);
                    main.addView(sv);

                    // The empty view covers the list strip and lies above the `ScrollView`, so it
                    // gets touches first. It moves the list itself through `setScrollY`.
                    eventos = new View(Puzzle.this);
                    eventos.setLayoutParams(new FrameLayout.LayoutParams(
                            (int)(main.getWidth()*0.3f),
                            main.getHeight()
                    ));
                    main.addView(eventos);

                    eventos.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Each listed piece's Y in the list is read. Pieces already on the
                            // board get -9999, which fails the `> -9998` test below.
                            if (event.getAction() == MotionEvent.ACTION_DOWN){
                                xini = event.getX();
                                yini = event.getY();
                                // -9999 marca las piezas que ya no están en la lista
                                int pieza1Y, pieza2Y, pieza3Y, pieza4Y;

                                if (pieza1.fuera==false){
                                    pieza1Y = pieza1.getYRelativeParent();
                                }else{
                                    pieza1Y = -9999;
                                }

                                if (pieza2.fuera==false){
                                    pieza2Y = pieza2.getYRelativeParent();
                                }else{
                                    pieza2Y = -9999;
                                }

                                if (pieza3.fuera==false){
                                    pieza3Y = pieza3.getYRelativeParent();
                                }else{
                                    pieza3Y = -9999;
                                }

                                if (pieza4.fuera==false){
                                    pieza4Y = pieza4.getYRelativeParent();
                                }else{
                                    pieza4Y = -9999;
                                }

                                // Touch Y plus posInicialSV is compared with each listed piece's
                                // span. When spans overlap, the later check wins.
                                if (pieza1Y > -9998 && ((event.getY()+posInicialSV) > pieza1Y && (event.getY()+posInicialSV) < (pieza1Y + pieza1.getHeight()))){
                                    pieza_seleccionada = pieza1;
                                }
                                if (pieza2Y > -9998 && ((event.getY()+posInicialSV) > pieza2Y && (event.getY()+posInicialSV) < (pieza2Y + pieza2.getHeight()))){
                                    pieza_seleccionada = pieza2;
                                }
                                if (pieza3Y > -9998 && ((event.getY()+posInicialSV) > pieza3Y && (event.getY()+posInicialSV) < (pieza3Y + pieza3.getHeight()))){
                                    pieza_seleccionada = pieza3;
                                }
                                if (pieza4Y > -9998 && ((event.getY()+posInicialSV) > pieza4Y && (event.getY()+posInicialSV) < (pieza4Y + pieza4.getHeight()))){
                                    pieza_seleccionada = pieza4;
                                }
                            }
                            // Moves do nothing unless the touch started on a listed piece, so a
                            // drag that starts in a gap neither scrolls nor picks.
                            if (event.getAction() == MotionEvent.ACTION_MOVE){
                                if (pieza_seleccionada == null)return false;
                                float yaux = yini - event.getY();

                                // The test is true when the finger has moved right of its start by
                                // more than 10% of `main`'s height. With a height of 600, that is
                                // more than 60 pixels. Any smaller horizontal move scrolls the
                                // list instead.
                                if ((xini - event.getX()) < (-main.getHeight()*0.1f)){
                                    if (pieza_seleccionada.fuera == false) {
                                        ((LinearLayout) pieza_seleccionada.getParent()).removeView(pieza_seleccionada);
                                        pieza_seleccionada.setLayoutParamsMain();
                                        main.addView(pieza_seleccionada);
                                        pieza_seleccionada.fuera = true;
                                        // The move is rewritten as an ACTION_DOWN at (0,0) so the
                                        // piece, now in `main`, starts its own drag from here.
                                        // Later moves in the same gesture go straight to the
                                        // piece.
                                        event.setAction(MotionEvent.ACTION_DOWN);
                                        event.setLocation(0, 0);
                                        pieza_seleccionada.onTouch(v, event);
                                    }else{
                                        pieza_seleccionada.onTouch(v, event);
                                    }
                                } else {
                                    // A finger that moves up scrolls the list down. With
                                    // `posInicialSV` at 200 and a move 50 pixels up, `yaux` is 50
                                    // and the scroll becomes 250.
                                    sv.setScrollY((int) (posInicialSV+yaux));
                                }
                            }
                            if (event.getAction() == MotionEvent.ACTION_UP){
                                if (pieza_seleccionada == null)return false;

                                // The offset is saved here so the next gesture's hit test and
                                // scroll start from where this one left the list.
                                posInicialSV = sv.getScrollY();

                                if (pieza_seleccionada.fuera){
                                    pieza_seleccionada.onTouch(v, event);
                                }

                                pieza_seleccionada=null;

                                return false;

                            }
                            // Returning true for ACTION_DOWN is what keeps later moves and the up
                            // event coming to this listener.
                            return true;
                        }
                    });

                    pieza1 = new PiezaPuzzle(Puzzle.this, (int)(main.getWidth()*0.6f*0.7f), (int)(main.getHeight()*0.6f), 1, Puzzle.this, (int)(main.getWidth()*0.3f), main.getWidth(), main.getHeight());
                    pieza2 = new PiezaPuzzle(Puzzle.this, (int)(main.getWidth()*0.6f*0.7f), (int)(main.getHeight()*0.6f), 2, Puzzle.this, (int)(main.getWidth()*0.3f), main.getWidth(), main.getHeight());
                    pieza3 = new PiezaPuzzle(Puzzle.this, (int)(main.getWidth()*0.6f*0.7f), (int)(main.getHeight()*0.6f), 3, Puzzle.this, (int)(main.getWidth()*0.3f), main.getWidth(), main.getHeight());
                    // Each piece is sized from `main`: 42% of its width and 60% of its height.
                    pieza4 = new PiezaPuzzle(Puzzle.this, (int)(main.getWidth()*0.6f*0.7f), (int)(main.getHeight()*0.6f), 4 ,Puzzle.this, (int)(main.getWidth()*0.3f), main.getWidth(), main.getHeight());

                    pieza1.setImageBitmap(piezas[0]);
                    pieza2.setImageBitmap(piezas[1]);
                    pieza3.setImageBitmap(piezas[2]);
                    pieza4.setImageBitmap(piezas[3]);

                    ArrayList<View> array = new ArrayList<>();

                    array.add(pieza1);
                    array.add(pieza2);
                    array.add(pieza3);
                    array.add(pieza4);

                    // The nanoTime seed gives a different list order on each load.
                    Collections.shuffle(array, new Random(System.nanoTime()));

                    LinearLayout.LayoutParams params;

                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(main.getHeight()*0.3f));

                    params.topMargin = (int) ((main.getWidth()*0.3f)* 0.05f);
                    params.bottomMargin = (int) ((main.getWidth()*0.3f)* 0.05f);

                    // One LayoutParams object serves all four list entries: full strip width, 30%
                    // of `main`'s height, and top and bottom margins of 5% of the strip width.
                    ll.addView(array.get(0), params);
                    ll.addView(array.get(1), params);
                    ll.addView(array.get(2), params);
                    ll.addView(array.get(3), params);

                    inicializado = true;

                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                    }
                });

            }).start();
        }
    }

    /**
     * Hides the completion image if one was created. Its alpha is cleared and the view stays in
     * `main`.
     */
    public void ocultarCompletado(){
        if (perfect != null){
            perfect.setAlpha(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // `Sonidos` is told about each resume.
        Sonidos.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
