/*
 * Loads files from the app's assets by directory and name and returns them as a Bitmap, a String
 * or a raw stream. The constants are asset-relative directory paths joined with File.separator.
 * Both loaders open the stream through openAsset and pass it to a response parser, and an
 * IOException from opening reaches the caller.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.net.request.BitmapResponseParser;
import lib.feedback.shared.core.service.StringResponseParser;

public class AssetResources{

  public static final String
      MOCK_JSON_DIR = "Mock" + File.separator + "Json"
    , MOCK_IMAGES_DIR = "Mock" + File.separator + "Imagens"
    , MOCK_PESSOAS_DIR = MOCK_IMAGES_DIR + File.separator + "Pessoas"
    , MOCK_SENTIMENTOS_DIR= MOCK_IMAGES_DIR + File.separator + "Sentimentos"
    , MOCK_FEEDBACKS_DIR = MOCK_IMAGES_DIR + File.separator + "Feedbacks"
    , JSON_STRINGS_DIR = "Jsons" + File.separator + "Strings";

  public static Bitmap loadBitmapAsset( Context context, String directory, String name ) throws IOException {
    InputStream inputStream = openAsset(context, directory, name);
    return new BitmapResponseParser().parse(inputStream);
  }

  public static InputStream openAsset( Context context, String directory, String name ) throws IOException {
    // Closing the returned stream is up to the caller.
    return context.getResources().getAssets().open(directory + File.separator+ name);
  }

  public static String loadStringAsset( Context context, String directory, String name ) throws IOException {
    InputStream inputStream = openAsset(context, directory, name);
    return new StringResponseParser().parse(inputStream);
  }

}
