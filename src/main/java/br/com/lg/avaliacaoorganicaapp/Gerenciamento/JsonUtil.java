/*
 * Wraps Gson to convert between JSON text and objects, making a new Gson on each call; fromJson
 * turns any parse failure into null, and toJsonPersonalizado differs from toJson only by leaving
 * HTML characters unescaped.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> classe) {
        try {
            return new Gson().fromJson(json, classe);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static String toJson(Object objeto) {
        return new Gson().toJson(objeto);
    }

    @SuppressWarnings("unused")
    public static String toJsonPersonalizado(Object objeto) {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();
        return gson.toJson(objeto);
    }
}
