/*
 * Creates a new, uniquely named JPEG file in the app's external Pictures directory, with the given
 * identifier in its name, or returns null if creation throws.
 */
package app.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ImageFileFactory {

    public static File createTempJpegFile(Context context, String identifier) {
        File imageFile = null;
        try {
            String imageFileName = "JPEG_" + identifier + "_";
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile puts generated characters between the "JPEG_<identifier>_" prefix and
            // the ".jpg" suffix, so repeated calls with the same identifier give distinct files.
            imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception e) {
        }
        // Any exception during creation is swallowed and leaves imageFile null, so callers must
        // handle a null result.
        return imageFile;
    }
}
