/*
 * Runs a colouring screen for page pag. A DrawView goes into zonaDibujo under an ImageView with
 * that page's outline, and the bottom controls feed it a colour, the magic colour, eraser mode, a
 * stroke size or a clear. Three layout listeners finish setup once sizes exist: one fixes
 * zonaDibujo's width and installs the size slider, one places the slider knob and sets the first
 * size, and one hands dv its bitmap and texture. guardar renders zonaDibujo to a JPEG under
 * RUTA_FOTOS, and compartir saves and then shares that file.
 */
package com.calsavan.peterpan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Pinta extends Activity {

    /**
     * Page number from the intent extras; it picks the drawable "ilustracion_trazo" plus pag for
     * the outline and "ilustracion_" plus pag for dv's texture.
     */
    int pag;
    String RUTA_FOTOS;
    DrawView dv;
    FrameLayout zonaDibujo;
    int widthTam;
    SharedPreferences sp;
    /**
     * Guards the zonaDibujo layout listener, which stays registered, so its body runs on the first
     * layout only.
     */
    boolean inicializado = false;


    ImageView color1;
    ImageView color2;
    ImageView color3;
    ImageView color4;
    ImageView color5;
    ImageView color6;
    ImageView color7;
    ImageView color8;
    ImageView color9;
    ImageView color10;
    ImageView color11;
    ImageView color12;
    ImageView color13;
    ImageView color14;
    ImageView magico;

    View goma;
    View guardar;
    View compartir;
    View papelera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, which would make it throw
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pinta);
        Sonidos.reproducir(R.raw.pintar, Pinta.this);

        sp = getSharedPreferences("cuentos", MODE_PRIVATE);

        //---Sonido
        if (sp.getBoolean("sonido", true)) Sonidos.desbloquearSonidos();

        RUTA_FOTOS = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.slug);
        File parentDir = new File(RUTA_FOTOS);
        if (!parentDir.exists()) {
            // mkdir creates only the last level, the slug folder under the external storage root.
            parentDir.mkdir();
        }

        zonaDibujo = findViewById(R.id.zona_dibujo);




        dv = new DrawView(this);
        // dv is added before main, so the FrameLayout draws the outline on top of the painting and
        // guardar's capture holds both.
        zonaDibujo.addView(dv);

        pag = getIntent().getExtras().getInt("pag");
        int imgId = getResources().getIdentifier("ilustracion_trazo" + pag, "drawable", this.getPackageName());
        ImageView main = new ImageView(this);
        main.setImageResource(imgId);
        main.setScaleType(ImageView.ScaleType.FIT_XY);
        zonaDibujo.addView(main);

        color1 = findViewById(R.id.color1);
        color2 = findViewById(R.id.color2);
        color3 = findViewById(R.id.color3);
        color4 = findViewById(R.id.color4);
        color5 = findViewById(R.id.color5);
        color6 = findViewById(R.id.color6);
        color7 = findViewById(R.id.color7);
        color8 = findViewById(R.id.color8);
        color9 = findViewById(R.id.color9);
        color10 = findViewById(R.id.color10);
        color11 = findViewById(R.id.color11);
        color12 = findViewById(R.id.color12);
        color13 = findViewById(R.id.color13);
        color14 = findViewById(R.id.color14);
        magico = findViewById(R.id.magico);

        goma = findViewById(R.id.goma);
        guardar = findViewById(R.id.guardar);
        compartir = findViewById(R.id.compartir);
        papelera = findViewById(R.id.papelera);




        // Each swatch calls limpiarColores, which resets every swatch to its "_on" image and plays
        // the pencil sound. It then shows its own "_off" image to mark the choice and passes its
        // hex colour to dv.
        color1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color1.setImageResource(R.drawable.color1_off);
                dv.setColor("#000000");
            }
        });
        color2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color2.setImageResource(R.drawable.color2_off);
                dv.setColor("#f2ca9d");
            }
        });
        color3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color3.setImageResource(R.drawable.color3_off);
                dv.setColor("#0aca5c");
            }
        });
        color4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color4.setImageResource(R.drawable.color4_off);
                dv.setColor("#6c6c6c");
            }
        });
        color5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color5.setImageResource(R.drawable.color5_off);
                dv.setColor("#37c0fa");
            }
        });
        color6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color6.setImageResource(R.drawable.color6_off);
                dv.setColor("#11629c");
            }
        });
        color7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color7.setImageResource(R.drawable.color7_off);
                dv.setColor("#a56234");
            }
        });
        color8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color8.setImageResource(R.drawable.color8_off);
                dv.setColor("#b00dcd");
            }
        });
        color9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color9.setImageResource(R.drawable.color9_off);
                dv.setColor("#b4e72d");
            }
        });
        color10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color10.setImageResource(R.drawable.color10_off);
                dv.setColor("#df851a");
            }
        });
        color11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color11.setImageResource(R.drawable.color11_off);
                dv.setColor("#f42396");
            }
        });
        color12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color12.setImageResource(R.drawable.color12_off);
                dv.setColor("#f50513");
            }
        });
        color13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color13.setImageResource(R.drawable.color13_off);
                dv.setColor("#ffed00");
            }
        });
        color14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                color14.setImageResource(R.drawable.color14_off);
                dv.setColor("#ffffff");
            }
        });
        // The magic swatch follows the same pattern but calls setColorMagico instead of passing a
        // colour.
        magico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                limpiarColores();
                magico.setImageResource(R.drawable.color_magico_off);
                dv.setColorMagico();
            }
        });


        ////////////////////////////Goma
        goma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // limpiarColores leaves no swatch marked while the eraser is on.
                limpiarColores();
                dv.eraserMode();

            }
        });

        papelera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dv.borrar();
                Sonidos.reproducir(R.raw.trash,Pinta.this);
            }
        });


        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardar();
            }
        });

        compartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // run() is called directly, so compartir, file write included, happens on the UI
                // thread during the click.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        compartir();

                    }
                };
                r.run();
            }
        });




        zonaDibujo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getWidth here is the first measured width. Setting it as a fixed width on
                // zonaDibujo and viewImportante keeps them that wide through later layouts, while
                // the height still matches the parent.
                if (!inicializado) {
                    inicializado = true;
                    final LinearLayout.LayoutParams params;

                    // The slider's touch handler is attached only after this first layout.
                    cargarBarraGrosor();


                    params = new LinearLayout.LayoutParams(zonaDibujo.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;

                    zonaDibujo.setLayoutParams(params);
                    findViewById(R.id.viewImportante).setLayoutParams(params);


                }
            }
        });


        final FrameLayout fl_grosor = findViewById(R.id.contenedor_grosor);
        final ImageView bola = findViewById(R.id.bola_grosor);
        fl_grosor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, using the API 16 method where
                // available and the deprecated one below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fl_grosor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    fl_grosor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The knob starts at 10% of the bar, and the size formula matches
                // cargarBarraGrosor's. With a 400-pixel bar at x 0, desp 40 gives porc 10, halved
                // to 5, so dv gets size 6.
                bola.setX(fl_grosor.getWidth() * .10f);

                float desp = fl_grosor.getWidth() * .10f;


                float porc = desp * 100 / (fl_grosor.getWidth()+ fl_grosor.getX());

                porc = porc / 2;


                dv.setTamanyo(1+(porc));

            }

        });
        dv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once, after dv has a real size, so the width and height passed to setBitmap
                // come from layout.
                dv.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // A 1 by 1 bitmap goes in together with dv's laid-out size, and setBitmap runs
                // before setTexture receives page pag's "ilustracion_" drawable.
                Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                dv.setBitmap(bitmap, dv.getWidth(), dv.getHeight());
                int idImagen = getResources().getIdentifier("ilustracion_" + pag, "drawable", getPackageName());
                dv.setTexture(BitmapFactory.decodeResource(getResources(), idImagen));
                dv.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            }
        });
    }

    public void cargarBarraGrosor() {
        final FrameLayout fl_grosor = findViewById(R.id.contenedor_grosor);
        final ImageView bola = findViewById(R.id.bola_grosor);
        fl_grosor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {

                // The knob is centred on the finger and clamped between 0 and the bar width less
                // the knob width. With a 400-pixel bar at x 0 and a 40-pixel knob, a touch at 300
                // gives desp 280, porc 35 and size 36; the largest, desp 360, gives size 46.
                float desp = Math.min(Math.max(0, me.getX() - (bola.getWidth() / 2)), fl_grosor.getWidth() - bola.getWidth());
                bola.setX(desp);


                // The divisor adds the bar's own x, so a bar placed further right yields smaller
                // sizes for the same knob position.
                float porc = desp * 100 / (fl_grosor.getWidth() + fl_grosor.getX());

                porc = porc / 2;
                dv.setTamanyo(1+(porc));


                // Returning true keeps the drag's move events coming to this listener.
                return true;
            }
        });

    }


    /**
     * Saves first and shares the saved file, or nothing when the save failed. FileProvider needs
     * AUTHORITY to match a provider declared in the manifest. The read grant flag lets the
     * receiving app open the content URI.
     */
    public void compartir() {
        String path = guardar();
        if (path == null) return;

        try {


            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // getUriForFile throws IllegalArgumentException when the path is outside the
            // provider's configured paths; the catch turns that, and any other failure, into a
            // toast.
            Uri contentUri = FileProvider.getUriForFile(this, AUTHORITY, new File(path));


            share.setType("image/jpg");
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(share, "Share image using"));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,"Error sharing the image",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Renders zonaDibujo to a JPEG at quality 95, named with the current time in milliseconds. The
     * path is returned when the write succeeded, null when it failed.
     */
    public String guardar() {
        Bitmap viewBitmap = getBitmapFromView(zonaDibujo);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole JPEG, at quality 95, is built in memory before any file is created.
        viewBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bytes);


        String path = RUTA_FOTOS + File.separator + "saved_" + System.currentTimeMillis() + ".jpg";
        File f = new File(path);

        try {
            f.createNewFile();
            // try-with-resources closes the stream even when write throws, and that IOException
            // reaches the outer catch.
            try (FileOutputStream fo = new FileOutputStream(f)) {
                fo.write(bytes.toByteArray());
            }
            Toast.makeText(Pinta.this,"Picture saved!",Toast.LENGTH_LONG).show();

            // scanFile asks the media scanner to index the new file so gallery apps can list it;
            // the completion callback does nothing.
            MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });

        } catch (IOException e) {
            Toast.makeText(this, "Error saving picutre", Toast.LENGTH_LONG).show();
            return null;
        }
        return path;
    }

    /**
     * Restores every swatch, the magic one too, to its "_on" image and plays the pencil sound.
     */
    public void limpiarColores() {
        Sonidos.reproducir(R.raw.pencil,Pinta.this);
        color1.setImageResource(R.drawable.color1_on);
        color2.setImageResource(R.drawable.color2_on);
        color3.setImageResource(R.drawable.color3_on);
        color4.setImageResource(R.drawable.color4_on);
        color5.setImageResource(R.drawable.color5_on);
        color6.setImageResource(R.drawable.color6_on);
        color7.setImageResource(R.drawable.color7_on);
        color8.setImageResource(R.drawable.color8_on);
        color9.setImageResource(R.drawable.color9_on);
        color10.setImageResource(R.drawable.color10_on);
        color11.setImageResource(R.drawable.color11_on);
        color12.setImageResource(R.drawable.color12_on);
        color13.setImageResource(R.drawable.color13_on);
        color14.setImageResource(R.drawable.color14_on);
        magico.setImageResource(R.drawable.color_magico_on);
    }



    /**
     * The bitmap takes the view's current size, so the view must already be laid out;
     * Bitmap.createBitmap throws on a zero width or height.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable =view.getBackground();
        // With no background, a white fill makes empty areas come out white instead of the
        // transparent pixels a new ARGB bitmap starts with.
        if (bgDrawable!=null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        // draw renders the view and all its children, here the painting and the outline over it.
        view.draw(canvas);
        return returnedBitmap;
    }

    private static final String AUTHORITY = "com.calsavan.peterpan.fileprovider";


    @Override
    public void onResume() {
        super.onResume();
        Sonidos.onResume();
    }


}
