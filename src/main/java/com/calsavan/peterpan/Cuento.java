/*
 * Shows a ten-page illustrated story in a swipeable pager. The page texts come from a JSON asset
 * for the language picked by Textos.idioma, and each page can have its own narration clip. Every
 * page change stops the clip that is playing and starts the one for the new page, looking it up in
 * raw resources by language and page number. When a clip ends with autoplay on, the next page is
 * selected, so narration chains page after page. The voz field holds the single active
 * MediaPlayer, shared by the page listener, the buttons and the lifecycle callbacks, and null
 * means nothing is playing. Each page also has buttons for uppercase text, a sound toggle saved in
 * shared preferences, and launchers for the puzzle and painting screens.
 */
package com.calsavan.peterpan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONObject;

public class Cuento extends Activity {
    /**
     * Fixed page count that bounds textos, stvs, the adapter count and the last-page checks;
     * resource names use position + 1, so pages are numbered 1 to 10 there.
     */
    private static final int NUM_PAGS = 10;
    ViewPagerCustomDuration mPager;
    View masApps_fin;
    /**
     * Page texts indexed 0 to 9, filled in onCreate from keys pag1 to pag10; an entry stays null
     * if parsing stops before reaching it.
     */
    String textos[] = new String[NUM_PAGS];
    /**
     * User sound preference, mirrored in the "sonido" preference key; audioDisponible says whether
     * the chosen language has narration at all.
     */
    boolean audio = true;
    boolean audioDisponible = false;
    /**
     * Two-letter key used both as the JSON object name and inside the narration resource name.
     */
    String lang = "es";
    boolean autoPlay = false;
    boolean mayusculas = false;
    Animation animZoomIn, animZoomOut;
    ImageView btn_autoPlay, btn_mayus;
    /**
     * Narration player for the current page; completion listeners, onPause and the back handler
     * stop or clear it.
     */
    MediaPlayer voz;
    SharedPreferences sp;
    /**
     * Debounce flag for the tap sensors; it is false while a tap-driven page move is in progress.
     */
    boolean pageNotMoving = true;
    boolean inicializado = false;
    /**
     * Counts page selections; onPageSelected resets it to 0 on every fourth one.
     */
    int contadorPag = 0;
    /**
     * onResume does not start narration while this is true.
     */
    boolean noResume = false;
    /**
     * TextView of each page the adapter has built, by position; aMayusculas rewrites these
     * directly, and an entry may belong to a page the pager has since removed.
     */
    TextView stvs[] = new TextView[NUM_PAGS];
    ImageView btn_audio;

    private PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen and no-title are set before setContentView, because a window feature must be
        // requested before content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.cuento);
        // Maps the language index to its key; any index outside 0 to 9 keeps the default "es".
        switch (Textos.idioma) {
            case 0:
                lang = "es";
                break;
            case 1:
                lang = "en";
                break;
            case 2:
                lang = "ru";
                break;
            case 3:
                lang = "ch";
                break;
            case 4:
                lang = "fr";
                break;
            case 5:
                lang = "pt";
                break;
            case 6:
                lang = "de";
                break;
            case 7:
                lang = "tr";
                break;
            case 8:
                lang = "vl";
                break;
            case 9:
                lang = "pl";
                break;
        }

        final String json = Textos.loadJSONFromAsset("texto.json", Cuento.this);

        // Same "cuentos" file and "sonido" key that the sound button writes, default true.
        sp = getSharedPreferences("cuentos", Context.MODE_PRIVATE);
        audio = sp.getBoolean("sonido", true);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.viewPager);
        pagerAdapter = new CustomPagerAdapter(this);
        // false keeps the normal drawing order of pages while the transformer runs.
        mPager.setPageTransformer(false, new FadePageTransformer());
        mPager.setAdapter(pagerAdapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionoffset, int positionoffsetpixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // On every fourth selection noResume is set and the counter starts again.
                contadorPag++;
                if (contadorPag >= 4) {
                    noResume = true;
                    contadorPag = 0;
                }
                // The runnable is run synchronously on the spot, on the thread that delivered the
                // selection.
                final Runnable r = new Runnable() {
                    public void run() {

                        noResume = false;

                        // Sounds are silenced and the old clip is stopped before sounds are
                        // unblocked, so the previous page's narration does not overlap the new
                        // one.
                        Sonidos.silenciarTodo();

                        if (voz != null) {
                            try {
                                voz.stop();
                            } catch (Exception e) {
                            }
                        }
                        Sonidos.desbloquearTodo();

                        // The new page is found by its tag, which instantiateItem sets to the
                        // position. If the page view is missing, findViewWithTag returns null and
                        // the catch only prints the trace. The autoplay icon shows auto_play_off
                        // while autoplay is on.
                        try {
                            if (sp.getBoolean("sonido", true)) {
                                ((ImageView) mPager.findViewWithTag(position).findViewById(R.id.boton_audio)).setImageResource(R.drawable.audio_encendido);
                            } else
                                ((ImageView) mPager.findViewWithTag(position).findViewById(R.id.boton_audio)).setImageResource(R.drawable.audio_apagado);
                            if (autoPlay) {
                                ((ImageView) mPager.findViewWithTag(position).findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_off);
                            }
                            else {
                                ((ImageView) mPager.findViewWithTag(position).findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_on);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // On the first page only anterior is hidden and on the last only
                        // siguiente; either arrow keeps whatever visibility it had before. Middle
                        // pages show both.
                        if (position == 0) {
                            findViewById(R.id.anterior).setVisibility(View.GONE);
                        } else if (position + 1 == NUM_PAGS) {
                            findViewById(R.id.siguiente).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.anterior).setVisibility(View.VISIBLE);
                            findViewById(R.id.siguiente).setVisibility(View.VISIBLE);
                        }

                        if (audioDisponible) {
                            if (audio) {
                                if (voz != null)
                                    voz.stop();
                                // For lang "en" and position 2 the name is "audio_en_3";
                                // getIdentifier returns 0 when no such raw resource exists.
                                String sVoz = "audio_" + lang + "_" + (position + 1);
                                int resId = getResources().getIdentifier(sVoz, "raw", getPackageName());
                                Log.d("Rumper", "Scroll");
                                voz = Sonidos.reproducir(resId, Cuento.this);
                                if (voz != null)
                                    voz.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            if (autoPlay) {
                                                siguientePagina();
                                            }
                                            voz = null;
                                        }
                                    });
                            }
                        }
                    }
                };
                r.run();

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Expected shape: a top-level object with one object per language key holding pag1 to
        // pag10, plus a string "audio_<lang>" equal to "si" when narration exists. The adapter
        // reads textos when it builds a page, so these values must be in place before the pager
        // creates its first page. Any failure is logged and leaves narration off and later texts
        // unset.
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject lang_data = obj.getJSONObject(lang);
            if (obj.getString("audio_" + lang).equals("si"))
                audioDisponible = true;
            for (int i = 1; i <= NUM_PAGS; i++) {
                textos[i - 1] = lang_data.getString("pag" + i);
            }
        } catch (Exception e) {
            Log.e("", "aaa:" + e.toString());
        }

        // The listener removes itself on its first call, so it runs once after the first layout.
        // It starts the current page's clip and then sets inicializado, which lets onResume start
        // narration on later resumes.
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Code to execute here runs only once .
                mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (voz == null && audioDisponible && audio) {
                    Log.d("Rumper", "Tree");
                    String sVoz = "audio_" + lang + "_" + (mPager.getCurrentItem() + 1);
                    int resId = getResources().getIdentifier(sVoz, "raw", getPackageName());
                    voz = Sonidos.reproducir(resId, Cuento.this);
                    if (voz != null)
                        voz.setOnCompletionListener(mp -> {
                            if (autoPlay) {
                                siguientePagina();
                            }
                            voz = null;
                        });
                }
                inicializado = true;
            }
        });

        // A tap is accepted only while pageNotMoving is true; arrows re-enable after 2000 ms, the
        // same length as the scroll animation. On the first or last page anteriorPagina or
        // siguientePagina re-enables them at once.
        findViewById(R.id.sensorAnterior).setOnClickListener(v -> {
            if (pageNotMoving) {
                pageNotMoving = false;
                anteriorPagina();
                new Handler().postDelayed(Cuento.this::enableArrows, 2000);
            }
        });

        findViewById(R.id.sensorSiguiente).setOnClickListener(v -> {
            if (pageNotMoving) {
                pageNotMoving = false;
                siguientePagina();
                new Handler().postDelayed(Cuento.this::enableArrows, 2000);
            }
        });
    }

    /**
     * Toggles uppercase for the current page and its neighbours: each text is rewritten from
     * textos, in upper case when switching on. Only the current page gets autosizing again, with a
     * 10 sp minimum, 1 sp step and a maximum of 20 sp (normal or unknown size), 30 sp (large) or
     * 40 sp (xlarge). For example, on index 0 only pages 0 and 1 are rewritten. The flipped flag
     * is also read by instantiateItem for pages built later.
     */
    public void aMayusculas() {
        if (mayusculas) {
            stvs[mPager.getCurrentItem()].setText(textos[mPager.getCurrentItem()]);
            if (mPager.getCurrentItem() != 0)
                stvs[mPager.getCurrentItem() - 1].setText(textos[mPager.getCurrentItem() - 1]);
            if (mPager.getCurrentItem() != NUM_PAGS - 1)
                stvs[mPager.getCurrentItem() + 1].setText(textos[mPager.getCurrentItem() + 1]);
            switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 40, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                default:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
            }

            mayusculas = false;
        } else {
            stvs[mPager.getCurrentItem()].setText(textos[mPager.getCurrentItem()].toUpperCase());
            if (mPager.getCurrentItem() != 0)
                stvs[mPager.getCurrentItem() - 1].setText(textos[mPager.getCurrentItem() - 1].toUpperCase());
            if (mPager.getCurrentItem() != NUM_PAGS - 1)
                stvs[mPager.getCurrentItem() + 1].setText(textos[mPager.getCurrentItem() + 1].toUpperCase());
            switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 40, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                default:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stvs[mPager.getCurrentItem()], 10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
            }
            mayusculas = true;
        }
    }

    /**
     * Sets a 2000 ms duration through the pager's setScrollDuration before the animated move. On
     * index 9 nothing moves, and the arrows are re-enabled immediately so taps keep working.
     */
    public void siguientePagina() {
        if (mPager.getCurrentItem() != NUM_PAGS - 1) {
            mPager.setScrollDuration(2000);
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        } else {
            enableArrows();
        }
    }

    /**
     * Mirror of siguientePagina: at index 0 it only re-enables the arrows.
     */
    public void anteriorPagina() {
        if (mPager.getCurrentItem() != 0) {
            mPager.setScrollDuration(2000);
            mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
        } else {
            enableArrows();
        }
    }

    public void enableArrows() {
        pageNotMoving = true;
    }

    /**
     * The position runs from -1 (one page left) through 0 (centred) to 1 (one page right). Pages
     * on the left slide normally. A page on the right is translated back by width × position, so
     * it stays in place while it fades and shrinks. For example, at 0.5 the alpha is 0.5, the
     * scale is 0.75 + 0.25 × 0.5 = 0.875 and the shift is half a width.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                page.setAlpha(1);
                page.setTranslationX(0);
                page.setScaleX(1);
                page.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                page.setAlpha(1 - position);

                // Counteract the default slide transition
                page.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        }
    }

    /**
     * Sounds are unblocked first. The clip for the current page restarts only if nothing is
     * playing, the first layout has already run and noResume is false. Exceptions are printed
     * rather than thrown.
     */
    @Override
    public void onResume() {
        super.onResume();

        Sonidos.desbloquearTodo();

        try {
            if (voz == null && inicializado && !noResume) {
                Log.d("Rumper", "Resume");
                if (audioDisponible && audio) {
                    String sVoz = "audio_" + lang + "_" + (mPager.getCurrentItem() + 1);
                    int resId = getResources().getIdentifier(sVoz, "raw", getPackageName());
                    voz = Sonidos.reproducir(resId, Cuento.this);
                    if (voz != null)
                        voz.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (autoPlay) {
                                    siguientePagina();
                                }
                                voz = null;
                            }
                        });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops narration, plays the back sound, opens Splash with the "inter" extra set to true and
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Cuento.this, Splash.class);
        if (voz != null) {
            try {
                voz.stop();
            } catch (Exception e) {
            }
        }
        intent.putExtra("inter", true);
        Sonidos.reproducir(R.raw.back, Cuento.this);
        startActivity(intent);
        finish();
    }

    /**
     * Stopping and nulling voz here lets onResume start the page's clip again from the beginning.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (voz != null) {
            voz.stop();
            voz = null;
        }

        Sonidos.silenciarTodo();
    }

    /**
     * Builds each page view on demand and tags it with its position, which the selection handler
     * and the launchers use to find it later.
     */
    private class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return NUM_PAGS;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the inflated root itself, cast to
            // ConstraintLayout here and in destroyItem.
            return view == ((ConstraintLayout) object);
        }

        public void transformPage(final View page, float position) {
            if (position <= -1F || position >= 1F) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(0F);
            } else if (position == 0F) {
                page.setTranslationX(page.getWidth() * position);
                page.setAlpha(1F);
            } else {
                page.setTranslationX(page.getWidth() * -position);
                page.setAlpha(1F - Math.abs(position));
            }
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            // Inflated without attaching, then added to the container explicitly at the end of the
            // method.
            final View itemView = mLayoutInflater.inflate(R.layout.pagina, container, false);
            itemView.setTag(position);

            TextView texto = itemView.findViewById(R.id.texto);

            stvs[position] = texto;

            if (mayusculas) {
                texto.setText(textos[position].toUpperCase());
            } else {
                texto.setText(textos[position]);
            }

            // The autosize maximum is 20 sp for normal or unknown screens, 25 sp for large and 30
            // sp for xlarge, with a 10 sp minimum.
            switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(texto, 10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(texto, 10, 25, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(texto, 10, 30, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
                default:
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(texto, 10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
                    break;
            }


            // The last page gets no illustration. Position 3 loads "ilustracion_4", cached on disk
            // by Glide but not in memory.
            if (NUM_PAGS != position + 1) {
                int resId = getResources().getIdentifier("ilustracion_" + (position + 1), "drawable", getPackageName());

                Glide.with(Cuento.this)
                        .load(resId)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into((ImageView) itemView.findViewById(R.id.imagen));
            }

            // These fields are overwritten by every page built, so they point at the most recently
            // built page; the listeners below use itemView instead.
            btn_autoPlay = itemView.findViewById(R.id.boton_autoplay);
            btn_mayus = itemView.findViewById(R.id.boton_mayus);
            btn_audio = itemView.findViewById(R.id.boton_audio);

            // Turning autoplay on advances at once if no clip is playing and sound is on;
            // otherwise the completion listener advances when the clip ends.
            btn_autoPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!autoPlay) {
                        autoPlay = true;
                        ((ImageView) itemView.findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_off);
                        if (voz == null && audio) {
                            siguientePagina();
                        }
                    } else {
                        autoPlay = false;
                        ((ImageView) itemView.findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_on);
                    }
                }
            });

            btn_mayus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    aMayusculas();
                }
            });

            // Turning sound off silences all sounds and stops the clip. Turning it on unblocks
            // sounds and plays this page's clip, using the position captured when the page was
            // built. commit writes the preference synchronously.
            btn_audio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SharedPreferences.Editor editor = sp.edit();
                    if (audio) {
                        audio = false;
                        Sonidos.silenciarTodo();
                        ((ImageView) itemView.findViewById(R.id.boton_audio)).setImageResource(R.drawable.audio_apagado);
                        editor.putBoolean("sonido", false);
                        if (voz != null) {
                            try {
                                voz.stop();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        audio = true;
                        Sonidos.desbloquearTodo();
                        editor.putBoolean("sonido", true);
                        String sVoz = "audio_" + lang + "_" + (position + 1);
                        int resId = getResources().getIdentifier(sVoz, "raw", getPackageName());
                        voz = Sonidos.reproducir(resId, Cuento.this);
                        if (voz != null)
                            voz.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    if (autoPlay) {
                                        siguientePagina();
                                    }
                                    voz = null;
                                }
                            });
                        ((ImageView) itemView.findViewById(R.id.boton_audio)).setImageResource(R.drawable.audio_encendido);
                    }
                    editor.commit();
                }
            });

            // The initial icon reflects the current sound setting.
            if (audio) {
                btn_audio.setImageResource(R.drawable.audio_encendido);
            } else {
                btn_audio.setImageResource(R.drawable.audio_apagado);
            }

            itemView.findViewById(R.id.boton_pinta).setOnClickListener(new LanzadorPinta());
            itemView.findViewById(R.id.boton_puzzle).setOnClickListener(new LanzadorPuzzle());
            // Languages without narration get no sound or autoplay button.
            if (!audioDisponible) {
                itemView.findViewById(R.id.boton_audio).setVisibility(View.GONE);
                itemView.findViewById(R.id.boton_autoplay).setVisibility(View.GONE);
            }
            container.addView(itemView);

            return itemView;
        }

        /**
         * Removes the same root view that instantiateItem added.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(((ConstraintLayout) object));
        }
    }

    /**
     * Turns autoplay off, resets the autoplay icon on the current page and stops all sounds and
     * narration. It then opens Puzzle with the illustration name, for example "ilustracion_5" on
     * index 4.
     */
    class LanzadorPuzzle implements View.OnClickListener {

        public LanzadorPuzzle() {
        }

        public void onClick(View v) {

            autoPlay = false;
            ((ImageView) mPager.findViewWithTag(mPager.getCurrentItem()).findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_on);

            Sonidos.pararTodo();
            if (voz != null) {
                try {
                    voz.stop();
                } catch (Exception e) {
                }
            }

            Intent intent = new Intent(Cuento.this, Puzzle.class);
            intent.putExtra("img", "ilustracion_" + (mPager.getCurrentItem() + 1));
            startActivity(intent);

        }
    }

    /**
     * Same stop sequence as LanzadorPuzzle, then opens Pinta with the 1-based page number as the
     * int extra "pag".
     */
    class LanzadorPinta implements View.OnClickListener {

        public LanzadorPinta() {
        }

        public void onClick(View v) {

            autoPlay = false;
            ((ImageView) mPager.findViewWithTag(mPager.getCurrentItem()).findViewById(R.id.boton_autoplay)).setImageResource(R.drawable.auto_play_on);

            Sonidos.pararTodo();
            if (voz != null) {
                try {
                    voz.stop();
                } catch (Exception e) {
                }
            }

            Intent intent = new Intent(Cuento.this, Pinta.class);
            intent.putExtra("pag", mPager.getCurrentItem() + 1);
            startActivity(intent);

        }
    }
}
