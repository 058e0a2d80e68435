/*
 * Stores app settings as strings in the default SharedPreferences, each value encrypted with
 * AesCipher, with a static in-memory map that reads check first. The typed getters and setters
 * convert through strings, so an int is saved as its decimal text and parsed back. saveBranding
 * turns the configuration's colour strings into packed colours before saving them.
 * buildPhotoIntent prepares a camera-or-gallery chooser together with the file the camera should
 * write to.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.cache.ImageFileFactory;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Configuracao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.IntentFotoCamera;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppPreferences {

    //Cache
    public static final Map<String, String> cache = new HashMap<String, String>();

    /**
     * Builds a chooser whose main choice picks an image from the gallery and whose extra initial
     * option takes a photo with the camera. The camera writes into a temp JPEG named after the
     * current time, passed through a FileProvider URI. The result carries both the chooser and
     * that file, so the caller can read the photo after the activity returns.
     */
    public static IntentFotoCamera buildPhotoIntent(Context context){

        IntentFotoCamera fotoCamera = new IntentFotoCamera();

        Intent selectorPhotoIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String formattedDate = sdFormat.format(new Date());
        File arquivo = ImageFileFactory.createTempJpegFile( context, formattedDate );

        // The authority must match a FileProvider declared for the app, or getUriForFile fails.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile( context, "br.com.lg.avaliacaoorganicaapp.android.fileprovider", arquivo ) );

        Intent chooser = Intent.createChooser( selectorPhotoIntent, Mensagens.getMensagem("enviar_feedback_msg_de_onde_obter_foto") );
        chooser.putExtra( Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{ takePictureIntent });

        fotoCamera.setFile(arquivo);
        fotoCamera.setIntent(chooser);

        return fotoCamera;
    }

    private static String getValue( Context context, String key ){
        // Dá prioridade ao cache de valores em memória.
        if ( cache.containsKey( key) )
            return cache.get(key);
        else {
            // Procura na preferência descriptografada.
            String criptogramaValor = getPreferences(context).getString( key, null );
            // Stored text is encrypted, so it is decrypted here. An absent key or a failed
            // decryption gives null.
            return AesCipher.decrypt( criptogramaValor);
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue ){
        boolean value;
        String sValue = getValue(context, key);
        // Null or empty text falls back to defaultValue. Any text other than "true", in any letter
        // case, reads as false.
        if ( !TextUtils.isEmpty(sValue) )
            value = Boolean.parseBoolean( sValue );
        else
            value = defaultValue;
        return value;
    }

    public static int getInt( Context context, String key, int defaultValue ){
        int value;
        String sValue = getValue(context, key);
        // Non-numeric text makes parseInt throw NumberFormatException to the caller.
        if ( !TextUtils.isEmpty( sValue ) )
            value = Integer.parseInt( sValue );
        else
            value = defaultValue;
        return value;
    }

    public static String getString( Context context, String key ){
        return getValue(context, key);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void putValue( Context context, String key, String value ){
        // Coloca em cache de acesso rápido.
        cache.put( key, value );
        // Grava na preferência criptografada.
        String criptograma = AesCipher.encrypt(value);
        // The cache is updated before this line, so reads see the new value even if encryption or
        // the write fails. commit writes synchronously on the calling thread.
        getPreferences(context).edit().putString( key, criptograma ).commit();
    }

    public static void remove( Context context, String key ){
        // Both layers must be cleared, or getValue would keep returning the cached copy.
        cache.remove( key );
        getPreferences(context).edit().remove(key).commit();
    }

    public static void saveBranding(Context context, Configuracao data){

        int corFundo = 0, corFonte = 0;
        try{
            // Keeps only digits and commas, so "rgb(12, 34, 56)" becomes "12,34,56" and then
            // Color.rgb(12, 34, 56). Null text or fewer than three parts throws and is ignored,
            // which leaves the colour at 0. A value of 0 is fully transparent, not black.
            String[] rgbParts = data.getCorBase().replaceAll("[^,0-9]", "").split(",");
            corFundo = Color.rgb(
                    Integer.parseInt(rgbParts[0])
                    , Integer.parseInt(rgbParts[1])
                    , Integer.parseInt(rgbParts[2])
            );
        } catch (Exception e){}

        try{
            String[] rgbParts = data.getCorFonte().replaceAll("[^,0-9]", "").split(",");
            corFonte = Color.rgb(
                    Integer.parseInt(rgbParts[0])
                    , Integer.parseInt(rgbParts[1])
                    , Integer.parseInt(rgbParts[2])
            );
        } catch (Exception e){}

        // Both colours are stored as ints, so readers use getInt.
        AppPreferences.putInt(context, "KEY_COR_TEMA_BASE", corFundo);
        AppPreferences.putInt(context, "KEY_COR_TEMA_FONTE", corFonte);
        AppPreferences.putString(context, "KEY_URL_LOGO", data.getUrlLogo());
    }

    public static void putInt( Context context, String key, int value ){
        putValue(context, key, String.valueOf(value) );
    }

    public static void putString(Context context, String key, String value){ putValue(context, key, value); }

    public static void putBoolean(Context context, String key, boolean value ){
        putValue(context, key, String.valueOf(value) );
    }
}
