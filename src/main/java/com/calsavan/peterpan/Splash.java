/*
 * Launch screen that reads the saved language and sound setting, starts or mutes the background
 * music through Sonidos, and lets the user choose a story language. Each flag button sets
 * Textos.idioma and calls lanzarCuento. On newer API levels that call first requests storage
 * permission and continues in onRequestPermissionsResult. Both paths play a random selection
 * sound, save the language, open Cuento and close this screen. A settings panel fades in and out
 * behind the enableConfig guard, and its privacy and info entries open WebView popups. onPause
 * mutes the music, and onResume restarts it when sound is on.
 */
package com.calsavan.peterpan;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;

public class Splash extends Activity {

    boolean musica;
    SharedPreferences sp;
    ArrayList <TextView> textViews = new ArrayList<>();
    /**
     * Config views are looked up in inicializarConfiguracion.
     */
    View configRightUp, configRightDown, configLeftUp, configLeftDown, v_privacity_eu_clicker,configMiddleUp,configMiddleDown;
    ImageView iv_ads_eu;
    ConstraintLayout constraintConfig;
    ImageView modalSettings;
    /**
     * Guards toggleConfig so taps during a fade are ignored until an animation ends.
     */
    Boolean enableConfig = true;
    int durationAnim = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);

        // These settings live in the "cuentos" preferences file, separate from the package-named
        // file that Sonidos reads for "audio".
        sp = getSharedPreferences("cuentos", Context.MODE_PRIVATE);

        // Defaults to index 1, the value the iv_en button sets.
        Textos.idioma = sp.getInt("lang", 1);
        musica = sp.getBoolean("sonido", true);

        final ImageView ivMusica = findViewById(R.id.iv_vol);
        ImageView configuracion = findViewById(R.id.configuracion);

        // Must run before the modalSettings listener below, since it is what assigns
        // modalSettings.
        inicializarConfiguracion();

        if(musica){
            Sonidos.playMusicService(this, R.raw.fondo);
            ivMusica.setImageResource(R.drawable.gen_music_on);
        }
        else{
            // Also raises the mute flag, so later playMusic calls stay silent.
            Sonidos.silenciarMusica();
            ivMusica.setImageResource(R.drawable.gen_music_off);
        }

        final TextView tvTitulo = findViewById(R.id.tv);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Noteworthy.otf");
        tvTitulo.setTypeface(font);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitulo, 10, 100, 1, TypedValue.COMPLEX_UNIT_SP);

        // Each flag selects a language index used by Textos
        findViewById(R.id.iv_es).setOnClickListener(v->{
            Textos.idioma = 0;
            lanzarCuento();

        });

        findViewById(R.id.iv_en).setOnClickListener(v->{
            Textos.idioma = 1;
            lanzarCuento();

        });

        findViewById(R.id.iv_ru).setOnClickListener(v->{
            Textos.idioma = 2;
            lanzarCuento();

        });

        findViewById(R.id.iv_ch).setOnClickListener(v->{
            Textos.idioma = 3;
            lanzarCuento();

        });

        findViewById(R.id.iv_fr).setOnClickListener(v->{
            Textos.idioma = 4;
            lanzarCuento();

        });

        findViewById(R.id.iv_pt).setOnClickListener(v->{
            Textos.idioma = 5;
            lanzarCuento();

        });

        findViewById(R.id.iv_de).setOnClickListener(v->{
            Textos.idioma = 6;
            lanzarCuento();

        });

        findViewById(R.id.iv_tr).setOnClickListener(v->{
            Textos.idioma = 7;
            lanzarCuento();

        });

        findViewById(R.id.iv_vl).setOnClickListener(v->{
            Textos.idioma = 8;
            lanzarCuento();

        });

        findViewById(R.id.iv_pl).setOnClickListener(v->{
            Textos.idioma = 9;
            lanzarCuento();

        });

        ivMusica.setOnClickListener(v->{
            SharedPreferences.Editor editor = sp.edit();
            if(musica){
                musica = false;
                // Mutes effects as well as music, so reproducir returns null until sound is turned
                // back on.
                Sonidos.silenciarTodo();
                ivMusica.setImageResource(R.drawable.gen_music_off);
                editor.putBoolean("sonido", false);
            }
            else{
                musica = true;
                // Both flags are cleared before restarting, or effects would stay muted after the
                // music comes back.
                Sonidos.desbloquearTodo();
                Sonidos.playMusicService(this, R.raw.fondo);
                ivMusica.setImageResource(R.drawable.gen_music_on);
                editor.putBoolean("sonido", true);
            }
            // commit writes synchronously, so the choice is stored before the handler returns.
            editor.commit();
        });

        configuracion.setOnClickListener(v -> {
            toggleConfig();
        });

        // An empty click listener still makes the modal clickable, so taps on it are not passed to
        // views underneath.
        modalSettings.setOnClickListener(v->{

        });

        ViewTreeObserver vto = configuracion.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                configuracion.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the music and raises the mute flag. playMusicService in onResume clears that flag
        // again.
        Sonidos.silenciarMusica();

    }

    @Override
    public void onResume(){
        super.onResume();
        // Coming back with the music on restarts what onPause stopped, unless this screen is
        // closing for the story.
        if(musica && !isFinishing()) Sonidos.playMusicService(this, R.raw.fondo);
    }

    public void lanzarCuento(){

        // Above API 22, storage permission is asked at runtime, and the story then starts only
        // from onRequestPermissionsResult.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        } else {

            // A 50/50 choice between two selection sounds.
            if(Math.random()>0.5)
                Sonidos.reproducir(R.raw.select_lang, this);
            else Sonidos.reproducir(R.raw.select_lang2, this);

            SharedPreferences.Editor editor = sp.edit();
            // Saved so the next onCreate starts with this language.
            editor.putInt("lang", Textos.idioma);
            editor.commit();

            Intent intent = new Intent(this, Cuento.class);
            intent.putExtra("cuento", "ilustracion");
            startActivity(intent);
            // Finishing here makes isFinishing true in onResume, so music is not restarted for a
            // closing screen.
            finish();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // ok stays true for an empty result, so the length check below is what rejects a cancelled
        // request.
        Boolean ok = true;
        for(int i: grantResults) if(i != PackageManager.PERMISSION_GRANTED) ok = false;

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && ok) {

            // Same steps as the older-API branch of lanzarCuento: sound, save the language, open
            // the story, finish.
            if(Math.random()>0.5)
                Sonidos.reproducir(R.raw.select_lang, this);
            else Sonidos.reproducir(R.raw.select_lang2, this);

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("lang", Textos.idioma);
            editor.commit();

            Intent intent = new Intent(this, Cuento.class);
            intent.putExtra("cuento", "ilustracion");
            startActivity(intent);
            finish();

        } else {

            // Denial leaves the user on this screen, where they can tap a flag to ask again.
            Toast.makeText(this, "Permission denied.", Toast.LENGTH_SHORT).show();

        }
    }

    public void inicializarConfiguracion(){

        modalSettings = findViewById(R.id.modalSettings);
        constraintConfig = findViewById(R.id.constraintConfig);

        TextView tv_info_eu = findViewById(R.id.tv_info_eu);
        TextView tv_privacity_eu = findViewById(R.id.tv_privacity_eu);
        configLeftDown = findViewById(R.id.configLeftDown);
        configLeftUp = findViewById(R.id.configLeftUp);


        configRightDown = findViewById(R.id.configRightDown);
        configRightUp = findViewById(R.id.configRightUp);

        configMiddleDown = findViewById(R.id.configMiddleDown);
        configMiddleUp = findViewById(R.id.configMiddleUp);

        iv_ads_eu = findViewById(R.id.iv_ads_eu);
        v_privacity_eu_clicker = findViewById(R.id.v_privacity_eu_clicker);

        // Collected for minimumSize and resizeAll.
        textViews.add(tv_info_eu); textViews.add(tv_privacity_eu);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Noteworthy.otf");
        tv_info_eu.setTypeface(font);
        tv_privacity_eu.setTypeface(font);

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv_info_eu, 10, 100, 1, TypedValue.COMPLEX_UNIT_SP);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv_privacity_eu, 10, 100, 1, TypedValue.COMPLEX_UNIT_SP);

        findViewById(R.id.tv_privacity_eu).setOnClickListener(v->{
            privacy();
        });

        findViewById(R.id.iv_privacity_eu).setOnClickListener(v->{
            privacy();
        });

        findViewById(R.id.tv_info_eu).setOnClickListener(v->{
            info();
        });

        findViewById(R.id.iv_info_eu).setOnClickListener(v->{
            info();
        });

        // Fades the privacy popup from opaque to clear over 500 ms, then sets it GONE, which is
        // the state privacy() checks before showing it again.
        findViewById(R.id.cerrar_wv).setOnClickListener(v->{

            final LinearLayout popup_wv = findViewById(R.id.popup_wv);
            popup_wv.setAlpha(1.0f);
            popup_wv.setVisibility(View.VISIBLE);
            popup_wv.animate()
                    .setDuration(500)
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            popup_wv.setVisibility(View.GONE);
                        }
                    });

        });

        // Same fade-out for the info popup, ending in GONE so info() can reopen it.
        findViewById(R.id.cerrar_wv_info).setOnClickListener(v->{

            final LinearLayout popup_wv_info = findViewById(R.id.popup_wv_info);
            popup_wv_info.setAlpha(1.0f);
            popup_wv_info.setVisibility(View.VISIBLE);
            popup_wv_info.animate()
                    .setDuration(500)
                    .alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            popup_wv_info.setVisibility(View.GONE);
                        }
                    });

        });

    }

    public void toggleConfig(){
        // Only one toggle runs at a time; each animation end listener sets the flag back to true.
        if (enableConfig == true){
            enableConfig = false;
        }else{
            return;
        }

        // Visible panel: fade the panel and the modal out, then hide both.
        if(constraintConfig.getVisibility() == View.VISIBLE){
            constraintConfig.setAlpha(1f);
            constraintConfig.animate()
                    .setDuration(durationAnim)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            constraintConfig.setVisibility(View.GONE);
                            enableConfig = true;
                        }
                    });

            // Stays visible during the fade and is hidden only when the animation ends.
            constraintConfig.setVisibility(View.VISIBLE );

            modalSettings.setAlpha(1f);
            modalSettings.animate()
                    .setDuration(durationAnim)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            modalSettings.setVisibility(View.GONE);
                            enableConfig = true;
                        }
                    });
        }else{
            // Hidden panel: start both views fully transparent but visible, then fade them to
            // opaque.
            constraintConfig.setAlpha(0f);
            constraintConfig.setVisibility(View.VISIBLE );
            constraintConfig.animate()
                    .setDuration(durationAnim)
                    .alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            enableConfig = true;
                        }
                    });

            modalSettings.setAlpha(0f);
            modalSettings.setVisibility(View.VISIBLE );
            modalSettings.animate()
                    .setDuration(durationAnim)
                    .alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            enableConfig = true;
                        }
                    });
        }
    }

    /**
     * Returns the smallest current text size in pixels among textViews, for example 24 for sizes
     * 30 and 24; an empty list gives 999999.
     */
    public float minimumSize(){

        float minimo = 999999;

        for(int i = 0; i < textViews.size(); i++){

            if(textViews.get(i).getTextSize() < minimo)
                minimo = textViews.get(i).getTextSize();

        }

        return minimo;

    }

    /**
     * Caps auto-size for every collected text view at menor pixels, cast down (24.7 becomes 24),
     * with a floor of 10 px, so they all share one size limit.
     */
    public void resizeAll(float menor){

        for(TextView t : textViews)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(t, 10, (int)menor, 1, TypedValue.COMPLEX_UNIT_PX);

    }

    /**
     * Reloads the privacy page on every call but fades the popup in only when it is GONE, so a
     * repeat tap while it is open does not restart the fade.
     */
    public void privacy(){

        final LinearLayout popup_wv = findViewById(R.id.popup_wv);

        WebView wv = findViewById(R.id.wv);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.loadUrl("https://apps-developer.example/htmls/privacy.html");

        if(popup_wv.getVisibility() == View.GONE) {

            popup_wv.setAlpha(0.0f);
            popup_wv.setVisibility(View.VISIBLE);
            popup_wv.animate()
                    .setDuration(500)
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            popup_wv.setVisibility(View.VISIBLE);
                        }
                    });

        }

    }

    /**
     * Same as privacy() for the info page and its popup.
     */
    public void info(){

        final LinearLayout popup_wv_info = findViewById(R.id.popup_wv_info);

        WebView wv = findViewById(R.id.wv_info);
        wv.getSettings().setJavaScriptEnabled(true);

        wv.loadUrl("https://apps-developer.example/webviews/info.html");

        if(popup_wv_info.getVisibility() == View.GONE) {

            popup_wv_info.setAlpha(0.0f);
            popup_wv_info.setVisibility(View.VISIBLE);
            popup_wv_info.animate()
                    .setDuration(500)
                    .alpha(1.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            popup_wv_info.setVisibility(View.VISIBLE);
                        }
                    });

        }

    }

    /**
     * Opens the store listing through the store app's market URI; when no activity handles that,
     * it falls back to the web listing page.
     */
    public void rateUs(){

        String id = getPackageName();

        try{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + id)));
        } catch(ActivityNotFoundException e){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + id)));
        }

    }


}
