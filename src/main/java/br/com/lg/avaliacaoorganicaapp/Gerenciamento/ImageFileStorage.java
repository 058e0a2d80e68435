/*
 * Image file helpers: a folder on external storage with a cache subfolder, plus loading and saving
 * bitmaps. Errors are printed and swallowed, so loadBitmap returns null on failure.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageFileStorage{

  public static void deleteFile( File arquivo ){
    if (arquivo.exists() )
      arquivo.delete();
  }

  private static File ensureDirectory(File dir){
    // mkdir creates only the last level and its result is ignored, so the File is returned even if
    // creation failed.
    if (dir.exists() == false)
      dir.mkdir();
    return dir;
  }

  public static File getCacheFile(String nome ){
    return new File( getCacheDir(), nome );
  }

  public static File getCacheDir(){
    // Creates the cache folder inside the app folder, but not the file itself.
    File result = new File( getAppDir().getPath() + File.separator + "cache" )
      , cacheDir= ensureDirectory(result);
    return cacheDir;
  }

  public static File getAppDir(){
    File f = Environment.getExternalStorageDirectory()
      , result = new File( f, "Feedback.app" );
    ensureDirectory(result);
    return result;
  }

  /**
   * Uses only the file's name, so the stream comes from the app's private files area and not from
   * the directory inside the File. An undecodable stream also gives null.
   */
  public static Bitmap loadBitmap( File arquivo, Context context ){
    Bitmap result = null;
    FileInputStream is = null;
    try{
      is = context.openFileInput( arquivo.getName() );
      result = BitmapFactory.decodeStream(is);
    } catch(Exception ex){
      ex.printStackTrace();
    }finally{
      if ( is != null )
        try{
          is.close();
        } catch(IOException ex){
          ex.printStackTrace();
        }
    }
    return result;
  }

  public static void saveBitmap( Bitmap bitmap, Bitmap.CompressFormat format, File arquivo, Context context ){
    FileOutputStream os = null;
    try{
      // Writes to the app's private files area under the file's name, replacing any earlier
      // content.
      os = context.openFileOutput( arquivo.getName(), Context.MODE_PRIVATE );
      // Quality 100 is the maximum; lossless formats ignore it.
      bitmap.compress(format, 100, os);
    } catch(Exception ex ){
      ex.printStackTrace();
    }finally{
      if ( os != null )
        try{
          os.close();
        } catch(IOException ex){
          ex.printStackTrace();
        }
    }
  }

}
