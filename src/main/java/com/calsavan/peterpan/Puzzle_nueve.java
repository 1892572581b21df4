/*
 * An Android activity for a nine-piece jigsaw level. It reads a drawable name from the starting
 * intent, cuts that image into nine overlapping, masked squares on a worker thread, and shows them
 * in a shuffled vertical list in the left 30% of the `main` frame. The right 70% holds a faint
 * copy of the picture as a guide. A transparent view laid over the list decides whether a drag
 * scrolls the list or pulls a piece out into `main`. Each piece is built with this activity, which
 * offers addViewToLL to put a piece back into the list and piezaSoltada to check whether all nine
 * are correct. Setup waits for the first layout of `main`, because every size is a fraction of its
 * width and height.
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
import java.util.Random;

public class Puzzle_nueve extends Activity{
    /**
     * Folder directly under the external storage root, named by R.string.slug. guardarPuzzle
     * writes its JPEGs here.
     */
    String RUTA_FOTOS;
    /**
     * FileProvider.getUriForFile needs this string to match the authority of a FileProvider
     * declared for the app, and throws when it does not.
     */
    private static final String AUTHORITY = "com.calsavan.peterpan.fileprovider";
    SharedPreferences sp;
    ImageView lvl1;
    ImageView lvl2;
    ImageView lvl3;
    ImageView perfect;
    FrameLayout main;
    /**
     * Where the current gesture went down on the touch view, so that ACTION_MOVE can measure how
     * far the finger has travelled.
     */
    float xini;
    float yini;
    /**
     * The list's scroll offset as it stood at the end of the last gesture that started on a piece.
     * It is added to touch Y values to hit-test pieces inside the scrolled list, and it is the
     * base the list scrolls from.
     */
    float posInicialSV;
    String cuento;


    /**
     * Bitmaps produced by recortar9; index i holds the image for piece number i+1.
     */
    Bitmap[] piezas;
    /**
     * The current view for each piece number. addViewToLL replaces an entry when a piece is
     * rebuilt, so piezaSoltada and the touch handler always see the newest view.
     */
    PiezaPuzzleNueve pieza1,pieza2,pieza3,pieza4,pieza5,pieza6,pieza7,pieza8,pieza9;
    LinearLayout ll;
    ScrollView sv;
    View eventos;
    /**
     * The piece hit by the last ACTION_DOWN. ACTION_UP sets it back to null.
     */
    PiezaPuzzleNueve pieza_seleccionada;
    String nombreDrawable;
    /**
     * Resource id looked up by name in onCreate; getIdentifier returns 0 when no drawable has that
     * name.
     */
    int drawablePuzzle;
    ConstraintLayout perfectContainer;
    boolean inicializado=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.puzzle_banner);

        // The "sonido" flag in the "cuentos" preferences defaults to true when it has never been
        // written.
        sp=getSharedPreferences("cuentos",MODE_PRIVATE);

        if(sp.getBoolean("sonido",true)){
            Sonidos.desbloquearSonidos();
        }

        lvl1=findViewById(R.id.nivel1);
        lvl2=findViewById(R.id.nivel2);
        lvl3=findViewById(R.id.nivel3);
        perfectContainer=findViewById(R.id.perfectContainer);
        // The empty listener makes the container clickable, so while it is visible during the
        // completion animation it consumes taps instead of passing them to the views underneath.
        perfectContainer.setOnClickListener(v -> {});
        // This activity is the middle level, so only the level-2 icon is shown as on.
        lvl1.setImageResource(R.drawable.puzzle_nivel1_off);
        lvl2.setImageResource(R.drawable.puzzle_nivel2_on);
        lvl3.setImageResource(R.drawable.puzzle_nivel3_off);

        // Same trick as perfectContainer: the loading panel swallows taps until Load hides it.
        findViewById(R.id.loadingPanel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        lvl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns off the other level button and the trash button, so they cannot fire again
                // while this activity finishes.
                disableAll();
                Intent intent= new Intent(Puzzle_nueve.this, Puzzle.class);
                intent.putExtra("img",nombreDrawable);
                intent.putExtra("cuento",cuento);
                startActivity(intent);
                finish();
            }
        });

        lvl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAll();
                Intent intent= new Intent(Puzzle_nueve.this, Puzzle_grande.class);
                intent.putExtra("img",nombreDrawable);
                intent.putExtra("cuento",cuento);
                startActivity(intent);
                finish();
            }
        });

        // The result of mkdir is ignored. If the folder cannot be created, the write in
        // guardarPuzzle fails, shows the error toast and returns null.
        RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath() + "/"+getString(R.string.slug);
        File rutafotos = new File(RUTA_FOTOS);
        if (!rutafotos.exists()) rutafotos.mkdir();
        main = findViewById(R.id.main);


        // The starting intent must carry extras; getExtras() returns null when it has none. Both
        // the "img" and "cuento" values are passed on unchanged whenever this screen starts
        // another puzzle.
        nombreDrawable = getIntent().getExtras().getString("img");
        cuento = getIntent().getExtras().getString("cuento");
        drawablePuzzle = getResources().getIdentifier(nombreDrawable, "drawable", getPackageName());

        findViewById(R.id.papelera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAll();
                Sonidos.reproducir(R.raw.trash,Puzzle_nueve.this);
                // Restarting means launching a new instance of this same activity with the same
                // extras and finishing this one, which gives a fresh shuffle and empty board.
                Intent intent= new Intent(Puzzle_nueve.this, Puzzle_nueve.class);
                intent.putExtra("img",nombreDrawable);
                intent.putExtra("cuento",cuento);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                guardarPuzzle();
            }
        });

        findViewById(R.id.compartir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // run() is called directly, not on a new thread, so the save and the share chooser
                // both happen synchronously inside the click.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String ruta=guardarPuzzle();
                        // guardarPuzzle has already shown its error toast when it returns null, so
                        // nothing more is needed here.
                        if (ruta == null) return;
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            // Without this flag the receiving app could not open the content URI
                            // handed over in EXTRA_STREAM.
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri photoURI = FileProvider.getUriForFile(Puzzle_nueve.this,
                                    AUTHORITY,
                                    new File(ruta));
                            share.setType("image/jpg");
                            share.putExtra(Intent.EXTRA_STREAM, photoURI);
                            startActivity(Intent.createChooser(share, "Share image using"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(Puzzle_nueve.this, "Error sharing the image", Toast.LENGTH_LONG).show();
                        }
                    }
                };

                runnable.run();

            }
        });

        main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this body run once. Later layout passes would
                // otherwise add a second set of pieces and views.
                main.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //-- Esto deberia ir en un OnCreate o así pero el listener se ejecuta cuando ya se sabe el tamaño
                // de main y asi puedo hacer las cuentas
                Guideline guideline=findViewById(R.id.guideline34);
                ConstraintLayout.LayoutParams params=(ConstraintLayout.LayoutParams)guideline.getLayoutParams();
                // A guidePercent of -1 turns off percentage placement, so the guideline is
                // positioned by guideBegin in pixels, exactly main's width from the start.
                params.guidePercent=-1;
                params.guideBegin=main.getWidth();
                guideline.setLayoutParams(params);




                // run() is called directly rather than start(); Load.run only spawns the worker
                // thread that does the slow part.
                new Load().run();

            }
        });


    }


    /**
     * Called with a piece that is currently in main. It removes that view and builds a new piece
     * with the same bitmap, number and sizes as in Load, stores it in the field for its number,
     * and appends it to the end of the list. A numPieza outside 1 to 9 updates no field, but the
     * new view is still added.
     */
    public void addViewToLL(PiezaPuzzleNueve v){
        main.removeView(v);
        // The cast relies on the piece's drawable being a BitmapDrawable, which holds for pieces
        // whose image was set with setImageBitmap.
        Bitmap bitmap=((BitmapDrawable)v.getDrawable()).getBitmap();
        // Sizes come from main. For a 1000x600 frame a piece is 326x279 px, the list column is 300
        // px wide, and the full width and height are passed as well.
        PiezaPuzzleNueve pieza= new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),v.numPieza,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
        pieza.setImageBitmap(bitmap);
        if(pieza.numPieza==1){
            pieza1=pieza;
        }
        if(pieza.numPieza==2){
            pieza2=pieza;
        }
        if(pieza.numPieza==3){
            pieza3=pieza;
        }
        if(pieza.numPieza==4){
            pieza4=pieza;
        }
        if(pieza.numPieza==5){
            pieza5=pieza;
        }
        if(pieza.numPieza==6){
            pieza6=pieza;
        }
        if(pieza.numPieza==7){
            pieza7=pieza;
        }
        if(pieza.numPieza==8){
            pieza8=pieza;
        }
        if(pieza.numPieza==9){
            pieza9=pieza;
        }
        ll.addView(pieza);
    }

    public void piezaSoltada(){
        // Needs all nine fields non-null, so it is only valid after Load has built the pieces.
        if(pieza1.correcta() && pieza2.correcta() && pieza3.correcta() && pieza4.correcta() && pieza5.correcta() && pieza6.correcta()  && pieza7.correcta() && pieza8.correcta() && pieza9.correcta()){
            // The container is shown for the length of the animation; its empty click listener
            // blocks taps on the board meanwhile.
            perfectContainer.setVisibility(View.VISIBLE);
            perfect = new ImageView(this);
            perfect.setImageResource(R.drawable.perfect);
            perfect.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            main.addView(perfect);

            AnimationSet animationSet = new AnimationSet(true);

            // Grows from 10% to 40% of the view's size around its centre over 1.5 s, while the
            // alpha part fades in over the first second. AnimationSet(true) makes both share one
            // interpolator.
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 0.4f, 0.1f, 0.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(1500);
            animationSet.addAnimation(scaleAnimation);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
            alphaAnimation.setDuration(1000);
            animationSet.addAnimation(alphaAnimation);
            perfect.startAnimation(animationSet);
            Sonidos.reproducir(R.raw.aplauso,this);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end the image is made fully transparent, but it stays in main.
                    // ocultarCompletado does the same thing on request.
                    perfect.setAlpha(0);
                    perfectContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Every call writes a new file named after the current time. The path is returned when the
     * write succeeded, null when it failed.
     */
    public String guardarPuzzle(){
        // main has to be laid out, since getBitmapFromView sizes the bitmap from its width and
        // height.
        Bitmap bm=getBitmapFromView(main);
        // Crops out the list column and keeps the board. For a width of 1000 the crop starts at
        // x=300 and is 699 px wide, ending at 999, inside the source.
        Bitmap finalP=Bitmap.createBitmap(bm,(int)(bm.getWidth()*.3f),0,(int)(bm.getWidth()*.7f)-1,bm.getHeight());
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        finalP.compress(Bitmap.CompressFormat.JPEG, 95, bs);
        // The millisecond timestamp makes the name different on each call, so earlier saves are
        // never overwritten.
        String ruta= RUTA_FOTOS + File.separator + "saved_"+System.currentTimeMillis()+".jpg";
        File f = new File(ruta);
        try {
            // The return value is ignored; FileOutputStream creates the file anyway, and any
            // failure lands in the IOException branch.
            f.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(bs.toByteArray());
            }
            Toast.makeText(Puzzle_nueve.this, "Picture saved!",
                    Toast.LENGTH_LONG).show();
            // Asks the media scanner to index the new file so that gallery apps can find it. The
            // completion callback does nothing.
            MediaScannerConnection.scanFile(Puzzle_nueve.this,
                    new String[]{ruta}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String arg0, Uri arg1) {

                        }
                    });
        } catch(IOException e) {
            Toast.makeText(Puzzle_nueve.this, "Error saving picutre",
                    Toast.LENGTH_LONG).show();
            return null;
        }
        return ruta;
    }




    /**
     * Although it extends Thread, it is used through a direct run() call. The real background work
     * happens on the inner thread it starts.
     */
    class Load extends Thread{
        @Override
        public void run() {
            new Thread(() -> {
                    // Slicing and masking read every pixel, so they run off the UI thread.
                    // Everything that touches views is posted back with runOnUiThread.
                    piezas = recortar9(drawablePuzzle);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView img=new ImageView(Puzzle_nueve.this);

                            img.setImageResource(drawablePuzzle);
                            Bitmap bmOriginal = BitmapFactory.decodeResource(getResources(), drawablePuzzle);

                            // Resizes to 566 px and then takes the centre 500 px square, leaving a
                            // 33 px margin on each side (33+500+33=566). The 566 px size is the
                            // same one recortar9 uses for the pieces.
                            Bitmap res=getResizedBitmap(bmOriginal,566,566);
                            int margen=33;
                            int dimensionCuadrado=500;
                            res = Bitmap.createBitmap(res, margen, margen, dimensionCuadrado,dimensionCuadrado );
                            img.setImageBitmap(res);
                            // The guide fills the right 70% of main, stretched by FIT_XY, at 10%
                            // opacity as a hint.
                            img.setLayoutParams(new FrameLayout.LayoutParams((int)(main.getWidth() * .7f), main.getHeight()));
                            img.setX(main.getWidth() * .3f);
                            img.setScaleType(ImageView.ScaleType.FIT_XY);
                            img.setAlpha(0.1f);

                            // The white backing is added before the guide image, so it is drawn
                            // underneath it.
                            ImageView blanco=new ImageView(Puzzle_nueve.this);
                            blanco.setImageResource(R.drawable.blanco);
                            blanco.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * .7f), main.getHeight()));
                            blanco.setX(main.getWidth() * .3f);
                            blanco.setScaleType(ImageView.ScaleType.FIT_XY);

                            main.addView(blanco);
                            main.addView(img);

                            sv=new ScrollView(Puzzle_nueve.this);
                            sv.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * .3f), main.getHeight()));

                            ll=new LinearLayout(Puzzle_nueve.this);
                            ll.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            ll.setOrientation(LinearLayout.VERTICAL);

                            sv.addView(ll);
                            main.addView(sv);




                            // Added after the ScrollView so it sits on top and receives every
                            // touch over the list column. The list never scrolls by itself; the
                            // handler below scrolls it with setScrollY.
                            eventos=new View(Puzzle_nueve.this);
                            eventos.setLayoutParams(new FrameLayout.LayoutParams((int) (main.getWidth() * .3f), main.getHeight()));
                            main.addView(eventos);

                            eventos.setOnTouchListener(new View.OnTouchListener(){
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    // Falling through to return true for ACTION_DOWN is what makes
                                    // Android deliver the rest of this gesture to the view.
                                    if(event.getAction()==MotionEvent.ACTION_DOWN){
                                        xini=event.getX();
                                        yini=event.getY();
                                        int y1;
                                        int y2;
                                        int y3;
                                        int y4;
                                        int y5;
                                        int y6;
                                        int y7;
                                        int y8;
                                        int y9;

                                        // A piece that has already left the list (fuera) gets the
                                        // sentinel -9999, so the hit test below skips it.
                                        if(!pieza1.fuera){
                                            y1=pieza1.getYRelativeParent();
                                        }
                                        else{
                                            y1=-9999;
                                        }

                                        if(!pieza2.fuera){
                                            y2=pieza2.getYRelativeParent();
                                        }
                                        else{
                                            y2=-9999;
                                        }

                                        if(!pieza3.fuera){
                                            y3=pieza3.getYRelativeParent();
                                        }
                                        else{
                                            y3=-9999;
                                        }

                                        if(!pieza4.fuera){
                                            y4=pieza4.getYRelativeParent();
                                        }
                                        else{
                                            y4=-9999;
                                        }

                                        if(!pieza5.fuera){
                                            y5=pieza5.getYRelativeParent();
                                        }
                                        else{
                                            y5=-9999;
                                        }

                                        if(!pieza6.fuera){
                                            y6=pieza6.getYRelativeParent();
                                        }
                                        else{
                                            y6=-9999;
                                        }

                                        if(!pieza7.fuera){
                                            y7=pieza7.getYRelativeParent();
                                        }
                                        else{
                                            y7=-9999;
                                        }

                                        if(!pieza8.fuera){
                                            y8=pieza8.getYRelativeParent();
                                        }
                                        else{
                                            y8=-9999;
                                        }

                                        if(!pieza9.fuera){
                                            y9=pieza9.getYRelativeParent();
                                        }
                                        else{
                                            y9=-9999;
                                        }

                                        // The touch Y plus the saved scroll offset is compared
                                        // with each piece's top inside the list. Every check runs,
                                        // so if two ranges match, the higher-numbered piece wins.
                                        if(y1>-9998  && (event.getY()+posInicialSV)>y1 && (event.getY()+posInicialSV)<y1+ pieza1.getHeight()){
                                            pieza_seleccionada=pieza1;
                                        }
                                        if(y2>-9998 && (event.getY()+posInicialSV)>y2 && (event.getY()+posInicialSV)<y2+ pieza2.getHeight()){
                                            pieza_seleccionada=pieza2;
                                        }
                                        if(y3>-9998 && (event.getY()+posInicialSV)>y3 && (event.getY()+posInicialSV)<y3+ pieza3.getHeight()){
                                            pieza_seleccionada=pieza3;
                                        }
                                        if(y4>-9998 && (event.getY()+posInicialSV)>y4 && (event.getY()+posInicialSV)<y4+ pieza4.getHeight()){
                                            pieza_seleccionada=pieza4;
                                        }
                                        if(y5>-9998 && (event.getY()+posInicialSV)>y5 && (event.getY()+posInicialSV)<y5+ pieza5.getHeight()){
                                            pieza_seleccionada=pieza5;
                                        }
                                        if(y6>-9998 && (event.getY()+posInicialSV)>y6 && (event.getY()+posInicialSV)<y6+ pieza6.getHeight()){
                                            pieza_seleccionada=pieza6;
                                        }
                                        if(y7>-9998 && (event.getY()+posInicialSV)>y7 && (event.getY()+posInicialSV)<y7+ pieza7.getHeight()){
                                            pieza_seleccionada=pieza7;
                                        }
                                        if(y8>-9998 && (event.getY()+posInicialSV)>y8 && (event.getY()+posInicialSV)<y8+ pieza8.getHeight()){
                                            pieza_seleccionada=pieza8;
                                        }
                                        if(y9>-9998 && (event.getY()+posInicialSV)>y9 && (event.getY()+posInicialSV)<y9+ pieza9.getHeight()){
                                            pieza_seleccionada=pieza9;
                                        }

                                    }

                                    if(event.getAction()==MotionEvent.ACTION_MOVE){
                                        // A gesture that started on no piece gets false here. Such
                                        // a drag neither scrolls the list nor moves anything.
                                        if(pieza_seleccionada==null){
                                            return false;
                                        }

                                        // Both differences are start minus current. A finger
                                        // moving up gives positive y, and a finger moving right
                                        // gives negative x.
                                        float y=yini-event.getY();
                                        float x=xini-event.getX();

                                        // The horizontal threshold uses main's height: with a
                                        // height of 600, a drag more than 60 px to the right pulls
                                        // the piece out, and anything less scrolls the list.
                                        if(x<-main.getHeight()*.1f){
                                            if(!pieza_seleccionada.fuera){
                                                ((LinearLayout)pieza_seleccionada.getParent()).removeView(pieza_seleccionada);
                                                pieza_seleccionada.setLayoutParamsMain();
                                                main.addView(pieza_seleccionada);
                                                pieza_seleccionada.fuera=true;
                                                event.setAction(MotionEvent.ACTION_DOWN);
                                                event.setLocation(0,0);
                                                pieza_seleccionada.onTouch(v,event);
                                            }
                                            else{
                                                pieza_seleccionada.onTouch(v,event);
                                            }
                                        }
                                        else{
                                            // Scrolls relative to where the last gesture left the
                                            // list. With posInicialSV 200 and a finger 50 px above
                                            // its start, the list scrolls to 250.
                                            sv.setScrollY((int)(posInicialSV+y));
                                        }
                                    }

                                    if(event.getAction()==MotionEvent.ACTION_UP){
                                        if(pieza_seleccionada==null){
                                            return false;
                                        }
                                        // The offset is saved only at ACTION_UP, so the next hit
                                        // test and the next scroll start from where this gesture
                                        // stopped.
                                        posInicialSV=sv.getScrollY();
                                        if(pieza_seleccionada.fuera){
                                            // Only a piece that was pulled out gets the ACTION_UP,
                                            // which lets it handle its own drop.
                                            pieza_seleccionada.onTouch(v,event);
                                        }
                                        pieza_seleccionada=null;
                                        return false;
                                    }

                                    return true;
                                }
                            });


                            // All nine pieces share one size; the only argument that differs is
                            // the piece number.
                            pieza1=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),1,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza2=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),2,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza3=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),3,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza4=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),4,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza5=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),5,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza6=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),6,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza7=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),7,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza8=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),8,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());
                            pieza9=new PiezaPuzzleNueve(Puzzle_nueve.this,(int)(main.getWidth()*.326f), (int)(main.getHeight()*.466f),9,Puzzle_nueve.this,(int)(main.getWidth()*.3f),main.getWidth(),main.getHeight());

                            // Piece n gets piezas[n-1], the slice from row (n-1)/3 and column
                            // (n-1)%3 of the grid.
                            pieza1.setImageBitmap(piezas[0]);
                            pieza2.setImageBitmap(piezas[1]);
                            pieza3.setImageBitmap(piezas[2]);
                            pieza4.setImageBitmap(piezas[3]);
                            pieza5.setImageBitmap(piezas[4]);
                            pieza6.setImageBitmap(piezas[5]);
                            pieza7.setImageBitmap(piezas[6]);
                            pieza8.setImageBitmap(piezas[7]);
                            pieza9.setImageBitmap(piezas[8]);

                            ArrayList<View>arrayPiezas= new ArrayList<View>();
                            arrayPiezas.add(pieza1);
                            arrayPiezas.add(pieza2);
                            arrayPiezas.add(pieza3);
                            arrayPiezas.add(pieza4);
                            arrayPiezas.add(pieza5);
                            arrayPiezas.add(pieza6);
                            arrayPiezas.add(pieza7);
                            arrayPiezas.add(pieza8);
                            arrayPiezas.add(pieza9);
                            // Seeding with nanoTime gives a different order each run. Only the
                            // order in the list is random; the numbering and the bitmaps stay
                            // fixed.
                            Collections.shuffle(arrayPiezas, new Random(System.nanoTime()));
                            ll.addView(arrayPiezas.get(0));
                            ll.addView(arrayPiezas.get(1));
                            ll.addView(arrayPiezas.get(2));
                            ll.addView(arrayPiezas.get(3));
                            ll.addView(arrayPiezas.get(4));
                            ll.addView(arrayPiezas.get(5));
                            ll.addView(arrayPiezas.get(6));
                            ll.addView(arrayPiezas.get(7));
                            ll.addView(arrayPiezas.get(8));
                        }
                    });
            // Posted after the build task, so the loading panel is hidden only once the pieces are
            // in the list.
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                }
            });

            }).start();
        }
    }


    /**
     * Slices a 3x3 grid from the drawable after scaling it to 566x566. Neighbouring slices overlap
     * by 67 px (233-166). The third row and column start at 333 and end at 333+233=566, exactly at
     * the edge.
     */
    public Bitmap[] recortar9(int resId){
        Bitmap[] bs=new Bitmap[9];
        Bitmap db = BitmapFactory.decodeResource(this.getResources(), resId);
        Bitmap res=getResizedBitmap(db,566,566);

        // Las piezas de 233 se solapan: empiezan en 0, 166 y 333
        int dimensionCuadrado=233;
        // Slices are numbered row by row: indices 0 to 2 are the top row and 6 to 8 the bottom
        // row.
        bs[0] = Bitmap.createBitmap(res, 0, 0, dimensionCuadrado, dimensionCuadrado);
        bs[1] = Bitmap.createBitmap(res, 166, 0, dimensionCuadrado, dimensionCuadrado);
        bs[2] = Bitmap.createBitmap(res, 333, 0, dimensionCuadrado, dimensionCuadrado);
        bs[3] = Bitmap.createBitmap(res, 0, 166, dimensionCuadrado, dimensionCuadrado);
        bs[4] = Bitmap.createBitmap(res, 166, 166, dimensionCuadrado, dimensionCuadrado);
        bs[5] = Bitmap.createBitmap(res, 333, 166, dimensionCuadrado, dimensionCuadrado);
        bs[6] = Bitmap.createBitmap(res, 0, 333, dimensionCuadrado, dimensionCuadrado);
        bs[7] = Bitmap.createBitmap(res, 166, 333, dimensionCuadrado, dimensionCuadrado);
        bs[8] = Bitmap.createBitmap(res, 333, 333, dimensionCuadrado, dimensionCuadrado);

        // Each slice is masked in place with its own shape drawable, so the order here must match
        // the slice order above.
        aplicarMascara(bs[0],R.drawable.nueve1);
        aplicarMascara(bs[1],R.drawable.nueve2);
        aplicarMascara(bs[2],R.drawable.nueve3);
        aplicarMascara(bs[3],R.drawable.nueve4);
        aplicarMascara(bs[4],R.drawable.nueve5);
        aplicarMascara(bs[5],R.drawable.nueve6);
        aplicarMascara(bs[6],R.drawable.nueve7);
        aplicarMascara(bs[7],R.drawable.nueve8);
        aplicarMascara(bs[8],R.drawable.nueve9);

        return bs;
    }

    /**
     * Works on the bitmap in place. The mask is scaled to the piece's size, and every piece pixel
     * whose mask pixel has a red value above 128 is made transparent; all other pixels are left
     * alone. At 233x233 this is 54,289 pixel reads per piece.
     */
    public void aplicarMascara(Bitmap pieza,int idMascara){
        // Without an alpha channel the transparent pixels written below would not stay
        // transparent.
        pieza.setHasAlpha(true);

        Bitmap mascara = BitmapFactory.decodeResource(this.getResources(), idMascara);
        // getResizedBitmap recycles the decoded mask, so only maskerBitmap is read below.
        Bitmap maskerBitmap=getResizedBitmap(mascara,pieza.getWidth(),pieza.getHeight());

        for(int x=0;x<pieza.getWidth();x++){
            for(int y=0;y<pieza.getHeight();y++){
                int c;
                try{
                    c= Color.red(maskerBitmap.getPixel(x,y));
                    if(c>128){
                        pieza.setPixel(x,y,Color.TRANSPARENT);
                    }
                }catch(Exception e){}
            }
        }
    }


    /**
     * The input bitmap is recycled, unless createBitmap returns it itself at its own size. Callers
     * must not use it after this call.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        // Width and height are scaled separately, so a non-square source is stretched to the exact
        // target. For example 1132x1132 to 566x566 gives 0.5 on both axes. Passing false for
        // filter means no bilinear filtering.
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if (resizedBitmap != bitmap) bitmap.recycle();
        return resizedBitmap;
    }

    public static Bitmap getBitmapFromView(View view)
    {
        // The view must already have a non-zero size, since createBitmap rejects zero dimensions.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        // The background, or plain white when there is none, is painted before the view itself, so
        // transparent areas of the view end up over it rather than over empty pixels.
        Drawable bgDrawable =view.getBackground();
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Hides the last completion image by making it transparent. Before the first completion
     * perfect is null, and this does nothing.
     */
    public void ocultarCompletado(){
        if(perfect!=null){
            perfect.setAlpha(0f);
        }
    }

    public void onResume(){
        super.onResume();
        Sonidos.onResume();
    }

    /**
     * Finishes without calling super, so going back closes this screen directly.
     */
    public void onBackPressed(){
        finish();
    }

    /**
     * Turns off the level 1, level 3 and trash buttons. The level 2 icon, save and share stay
     * enabled.
     */
    public void disableAll(){
        lvl3.setEnabled(false);
        lvl1.setEnabled(false);
        findViewById(R.id.papelera).setEnabled(false);
    }

}
