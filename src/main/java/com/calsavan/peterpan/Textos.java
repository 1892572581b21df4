package com.calsavan.peterpan;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The chosen language and the story's texts. idioma is the language index: 0 es, 1 en, 2 ru,
 * 3 ch, 4 fr, 5 pt, 6 de, 7 tr, 8 vl, 9 pl.
 */
public class Textos {

    public static int idioma;

    /**
     * Returns the whole text of the asset as UTF-8, or null when it can't be read.
     */
    public static String loadJSONFromAsset(String nombre, Context c) {
        try {
            InputStream is = c.getAssets().open(nombre);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
