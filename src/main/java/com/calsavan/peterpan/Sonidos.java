/*
 * Plays short sound effects and looping background music from static state, and runs as an Android
 * service that keeps the music alive only while the app is on screen. Effects rotate through a
 * fixed pool of players. The music uses a single player that is rebuilt each time a track ends.
 * playMusicService or onResume starts the service, and onStartCommand plays idMusica and starts a
 * polling thread. That thread stops all audio and the service once the screen turns off or the app
 * leaves the foreground. The static mute flags and the "audio" preference gate every playback
 * call.
 */
package com.calsavan.peterpan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;

public class Sonidos extends Service {

    /**
     * Pool of effect players, reused round-robin so that at most NUM_SONIDOS effects can overlap.
     */
    private static MediaPlayer[] sonidos = new MediaPlayer[Sonidos.NUM_SONIDOS];
    private static MediaPlayer musica = new MediaPlayer();
    private static Context contextoMusica;
    private static int id_musica;
    private static int indice;
    private static int activities = 0;
    public static volatile boolean running = true;
    /**
     * Music starts muted, so playMusic does nothing until playMusicService or desbloquearTodo
     * clears the flag.
     */
    private static boolean silenciarMusica = true, silenciarSonidos = false;
    private static final int NUM_SONIDOS = 5;
    public static Intent servicio;
    public static int idMusica;

    public static MediaPlayer reproducir(int id, Context c){

        if(silenciarSonidos) return null;
        SharedPreferences sp = c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
        if(!sp.getBoolean("audio", true)) return null;

        try {

            // The index moves forward before use, so the first effect goes into slot 1; from 4 it
            // goes to 5, which is past the last slot, so it wraps to 0.
            indice++;
            if(indice > NUM_SONIDOS-1) indice = 0;

            // Releasing the slot's previous player cuts off any sound still playing from five
            // calls earlier.
            if(sonidos[indice] != null)
                sonidos[indice].release();

            // MediaPlayer.create returns null when it fails; start then throws, the catch takes
            // it, and the method returns null.
            sonidos[indice] = MediaPlayer.create(c, id);

            sonidos[indice].start();

            return sonidos[indice];

        } catch(Exception e){}

        return null;

    }

    public static void pararMusica(){

        try {

            // Clearing running ends the polling thread's loop; clearing servicio lets the next
            // start call send a new Intent.
            running = false;
            servicio = null;
            musica.stop();

        } catch (Exception e) {
        }

    }

    public static void pararSonidos(){

        for(int i=0; i<NUM_SONIDOS; i++) {
            try {
                // Empty slots throw on stop, and the per-slot catch lets the loop go on to the
                // rest.
                sonidos[i].stop();
            } catch (Exception e) {
            }
        }

    }

    public static void pararTodo(){
        pararMusica();
        pararSonidos();

    }

    public static void silenciarMusica(){
        try{
            pararMusica();
            // Sets the flag after stopping, so later playMusic calls return early until the flag
            // is cleared.
            silenciarMusica = true;
        } catch(Exception e){}


    }

    public static void silenciarSonidos(){
        pararSonidos();
        silenciarSonidos = true;
    }

    public static void desbloquearTodo(){
        silenciarSonidos = false;
        silenciarMusica = false;
    }

    public static void desbloquearSonidos(){
        silenciarSonidos = false;
    }

    public static void silenciarTodo(){
        silenciarMusica();
        silenciarSonidos();
    }

    public static void playMusic(Context contexto, int id){



        if(silenciarMusica) return;

        id_musica = id;

        SharedPreferences sp = contexto.getSharedPreferences(contexto.getPackageName(), Context.MODE_PRIVATE);
        if(!sp.getBoolean("audio", true)) return;

        try{

            contextoMusica = contexto;
            if(musica != null)
                musica.release();

            musica = MediaPlayer.create(contexto, id_musica);
            musica.setVolume(1f, 1f);
            musica.start();

            // Loop the background music
            musica.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playMusic(contextoMusica, id_musica);
                }
            });

        } catch(Exception e){}

    }

    public static void onResume(){

        if (silenciarMusica || contextoMusica == null) return;

        // A non-null servicio means a start request was already sent, so no duplicate Intent is
        // sent.
        if (servicio != null) return;
        servicio = new Intent(contextoMusica, Sonidos.class);
        contextoMusica.startService(servicio);

    }

    public static void playMusicService(Activity contexto, int id){

        idMusica = id;
        // Unmuting here lets the service's playMusic call go ahead.
        silenciarMusica = false;

        contextoMusica = contexto;
        if (servicio != null) return;
        servicio = new Intent(contexto, Sonidos.class);
        contexto.startService(servicio);

    }

    /**
     * True only when the screen is interactive and this package's process runs the foreground
     * screen. Relies on contextoMusica having been set by a start call.
     */
    public boolean isRunning() {

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (!pm.isInteractive())
                return false;
        } else {
            if (!pm.isScreenOn())
                return false;
        }

        // Uses the context from the last start call, because a null contextoMusica would throw
        // here.
        ActivityManager activityManager = (ActivityManager) contextoMusica.getSystemService (Context.ACTIVITY_SERVICE);
        List < ActivityManager.RunningAppProcessInfo > procesos = activityManager.getRunningAppProcesses ();
        String packageName = contextoMusica.getPackageName();

        for (ActivityManager.RunningAppProcessInfo proceso : procesos)
            if(proceso.processName.equalsIgnoreCase(packageName) && proceso.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return true;

        return false;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Plays the track recorded by the last playMusicService call.
        playMusic(getApplicationContext(), idMusica);
        running = true;
        // Stop everything once the app leaves the foreground or the screen turns off
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Polls every 100 ms. Exceptions are swallowed, the wait still follows, and the loop
                // keeps polling until running is cleared.
                while(running){

                    try {

                        // On failure it stops all audio and the service, then clears running so
                        // this thread exits.
                        if (!isRunning()) {
                            pararTodo();
                            stopSelf();
                            servicio = null;
                            running = false;
                        }

                    } catch(Exception e){}

                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e){}

                }

            }
        }).start();

        // Asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

}
