/*
 * Decodes an HTTP response body into a Bitmap, for use as a ResponseParser by the request helpers.
 */
package app.net.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;

//Parses responses into Bitmap objects
public class BitmapResponseParser implements ResponseParser<Bitmap> {

    @Override
    public Bitmap parse(InputStream is) {
        BufferedInputStream bis = new BufferedInputStream(is);
        // BitmapFactory returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeStream(bis);
    }
}
