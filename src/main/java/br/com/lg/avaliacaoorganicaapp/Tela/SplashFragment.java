/*
 * Splash view with a themed background and a logo. The logo is first shown from a locally cached
 * file, if one exists. When a logo URL is stored in preferences, the logo is then downloaded,
 * saved over the same cache file as PNG and shown. Without a URL, the bundled logo is shown
 * instead.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ImageFileStorage;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.R;
import app.net.request.ServiceFactory;
import app.cache.ThemeColors;

public class SplashFragment extends Fragment {

    private View rootView;

    private void loadLogo() {
        ImageView imageView = rootView.findViewById(R.id.imvLogo);

        // LOAD LOCAL CACHED LOGO IMAGE

        final Bitmap bitmap = ImageFileStorage.loadBitmap(ImageFileStorage.getCacheFile("imgLogo"), getContext());
        // A missing cache file leaves the layout's own image in place until the branch below runs.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        // DOWNLOAD THE LOGO FROM THE CONFIGURED URL AND CACHE IT

        String logoUrl = AppPreferences.getString(getContext(), "KEY_URL_LOGO");
        if (!TextUtils.isEmpty(logoUrl)) {
            ServiceFactory.newFeedbackLoader()
                    .loadBitmap(logoUrl, new ResultCallback<Resposta<Bitmap>>() {
                @Override
                public void onResult(Resposta<Bitmap> result) {
                    // A failed download keeps whatever image is already shown; the cache file is
                    // replaced only on success.
                    if (result.isSucesso()) {
                        Bitmap download = result.getDados();
                        ImageFileStorage.saveBitmap(download, Bitmap.CompressFormat.PNG, ImageFileStorage.getCacheFile("imgLogo"), getContext());
                        imageView.setImageBitmap(download);
                    }
                }
            });
        }
        else {
            // Without a URL, the bundled logo replaces even a cached one.
            imageView.setImageResource(R.drawable.logo_lg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        ThemeColors.applyThemeBackground(rootView);
        loadLogo();
        return rootView;
    }
}
