/*
 * Attaches to each feedback its asset image and a matching URL. Feedbacks whose image fails to
 * load are left unchanged.
 */
package app.feedback.store;

import android.content.Context;
import android.graphics.Bitmap;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AssetResources;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;

import java.io.File;
import java.util.List;

/**
 * Carregador de imagens do feedback
 */
public class FeedbackImageLoader {

    /**
     * Ajusta as imagens em cada feedback
     *
     * @param context  contexto
     * @param feedback feedback
     */
    public static void loadFeedbackImages(Context context, List<Feedback> feedback) {
        for (var f : feedback) {
            Bitmap bitmap = AppFiles.loadFeedbackImage(context, f.getId());
            if (bitmap != null) {
                f.setUrlImagem("assets://" + AssetResources.MOCK_FEEDBACKS_DIR
                        + File.separator + f.getId().toUpperCase() + ".jpg");
                f.setFotoDemonstracao(bitmap);
            }
        }
    }

}
