/*
 * Prepares the app at launch. It resets the session and loads the portal URL, tenant and
 * environment from preferences into it. It clears two feedback flags and restores them from the
 * launch extras only when the keep-connected preference is set. It optionally shows a splash
 * fragment, configures the global image loader, then hands control to StartupController.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.StartupController;
import br.com.lg.avaliacaoorganicaapp.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class TelaInicialActivity extends AppCompatActivity {
    Bundle extras;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tela_inicial);
        // The reset comes before the setters, so the stored values land on the fresh session
        // instance.
        Sessao.reiniciar();

        String urlPortal = AppPreferences.getString(getBaseContext(), "KEY_PORTAL");
        String tenant = AppPreferences.getString(getBaseContext(), "KEY_TENANT");
        String ambiente = AppPreferences.getString(getBaseContext(), "KEY_EMPRESA");
        // Both flags are cleared on every start so a true value from an earlier launch does not
        // persist.
        AppPreferences.putBoolean(getApplicationContext(), "SolicitarFeedback", false);
        AppPreferences.putBoolean(getApplicationContext(), "EnviarFeedback", false);
        Sessao.getInstancia().setTenant(tenant);
        Sessao.getInstancia().setUrlPortal(urlPortal);
        Sessao.getInstancia().setAmbiente(ambiente);


        extras = getIntent().getExtras();
        if (extras != null) {
            // Keys missing from the extras read as false.
            if (AppPreferences.getBoolean(this, "KEY_MANTER_CONECTADO", false)) {
                AppPreferences.putBoolean(getApplicationContext(), "SolicitarFeedback", extras.getBoolean("SolicitarFeedback"));
                AppPreferences.putBoolean(getApplicationContext(), "EnviarFeedback", extras.getBoolean("EnviarFeedback"));
            }
        }

        // The splash is shown unless the caller passes false; commitNow puts it in place
        // synchronously, before the startup work begins.
        if (getIntent().getBooleanExtra("KEY_MOSTRAR_SPLASH", true)) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, new SplashFragment());
            ft.commitNow();
        }

        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // RGB_565 uses 2 bytes per pixel with no alpha channel, half the memory of ARGB_8888.
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        optionsBuilder.cacheOnDisk(true);
        DisplayImageOptions options = optionsBuilder.build();

        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        configBuilder.defaultDisplayImageOptions(options);
        ImageLoaderConfiguration config = configBuilder.build();

        ImageLoader.getInstance().init(config);

        // Portal data is reloaded unless the launching Intent passes false for this key.
        new StartupController().start(this,
                getIntent().getBooleanExtra("KEY_RECARREGAR_DADOS_PORTAL", true));

    }
}
