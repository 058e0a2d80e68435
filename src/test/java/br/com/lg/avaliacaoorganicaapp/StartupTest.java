/*
 * Tests the start-up paths of TelaInicialActivity: which fragment ends up resumed, what
 * preferences and session state the start leaves, and which activity it opens next. Each test
 * seeds AppPreferences with a portal, a company, saved credentials or a logo URL, and launches the
 * activity through the base class helper. It then polls with waitUntil until the expected screen
 * is resumed, because configuration and login answers arrive asynchronously. Afterwards the test
 * reads the session, the messages and the logged Flurry events from their static holders.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Tela.AutenticacaoFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.CarregaPortalFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.SplashFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;

/** §1 Start-up: TelaInicialActivity, SplashFragment and StartupController against the stand-in portal. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest extends AppTest {

    private static void storeCredentials(String usuario, String senha) {
        // With both keys present the start tries to sign in by itself, as
        // automaticLoginOpensMainScreen shows. Null values are passed straight through to
        // AppPreferences.
        AppPreferences.putString(App.getInstance(), "KEY_USUARIO", usuario);
        AppPreferences.putString(App.getInstance(), "KEY_SENHA", senha);
    }

    private static boolean shows(TelaInicialActivity activity, Class<? extends Fragment> type) {
        // A fragment that is found but stopped, or covered on the back stack, counts as not shown.
        // A fragment that is not found also gives false.
        Fragment f = fragment(activity, type);
        return f != null && f.isResumed();
    }

    @Test
    public void demoLogoutShowsPortalScreen() {
        storePortal();
        storeCredentials("ana", "ana123");
        enterDemo();
        // As the menu's "Sair" restarts the app after a demo session.
        Intent intent = new Intent(App.getInstance(), TelaInicialActivity.class);
        // The splash flag is false, so the restart goes straight to the screens that follow it.
        // The reload flag is computed while demo mode is still on, so here it is false.
        intent.putExtra("KEY_MOSTRAR_SPLASH", false);
        intent.putExtra("KEY_RECARREGAR_DADOS_PORTAL", !Sessao.getInstancia().isModoDemonstracao());
        TelaInicialActivity activity = launch(TelaInicialActivity.class, intent);

        // The restart must drop both the demo person and demo mode. It must keep the saved portal
        // URL and tenant, and it must stop on the portal screen without a splash, a login fragment
        // or another started activity.
        assertFalse(Sessao.getInstancia().isModoDemonstracao());
        assertNull(Sessao.getInstancia().getPessoa());
        assertEquals(PORTAL, Sessao.getInstancia().getUrlPortal());
        assertEquals("acme", Sessao.getInstancia().getTenant());
        assertTrue(shows(activity, CarregaPortalFragment.class));
        assertNull(fragment(activity, SplashFragment.class));
        assertNull(fragment(activity, AutenticacaoFragment.class));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void splashShowsDownloadedLogoAndCachesIt() {
        // A signed-in start: the splash stays while the configuration and the login load.
        storePortal();
        storeCredentials("ana", "ana123");
        AppPreferences.putString(App.getInstance(), "KEY_URL_LOGO", PORTAL + "/imagens/logo.png");
        // The logo view is captured during the start itself, while the splash is still up. The
        // download is asynchronous, so both the cache file and the drawable are polled.
        ImageView logo = launchCapturingSplashLogo();
        File cache = App.getInstance().getFileStreamPath("imgLogo");
        waitUntil(() -> cache.length() > 0);
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // A width of 64 and the pixel at its centre (32, 32) show that the drawable was decoded
        // from the downloaded picture, not taken from resources.
        assertEquals(64, shown.getWidth());
        // The stand-in's logo is a square of the company's base colour.
        assertEquals(Color.rgb(0, 99, 160), shown.getPixel(32, 32));

        // Without a logo URL the built-in logo shows.
        AppPreferences.putString(App.getInstance(), "KEY_URL_LOGO", null);
        // Both keys are cleared before the second launch. The assertion below then expects the
        // drawable built from R.drawable.logo_lg.
        AppPreferences.putString(App.getInstance(), "KEY_PORTAL", null);
        ImageView builtIn = launchCapturingSplashLogo();
        // getCreatedFromResId reports the resource a drawable was inflated from, which separates
        // the built-in logo from a decoded bitmap.
        assertEquals(R.drawable.logo_lg, shadowOf(builtIn.getDrawable()).getCreatedFromResId());
    }

    /** Launches as the launcher does and returns the splash's logo view. */
    private static ImageView launchCapturingSplashLogo() {
        // No intent is passed, and the callback is registered after create() so it still sees the
        // splash view being created. A one-element array carries the view out of the anonymous
        // class, because captured locals must be effectively final.
        ActivityController<TelaInicialActivity> controller = Robolectric.buildActivity(TelaInicialActivity.class);
        ImageView[] logo = {null};
        controller.create();
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof SplashFragment) {
                    logo[0] = v.findViewById(R.id.imvLogo);
                }
            }
        }, false);
        controller.start().postCreate(null).resume().visible();
        // Fails here if no splash view was created during the start.
        assertNotNull(logo[0]);
        return logo[0];
    }

    @Test
    public void autoStartIntoSavedPortalAppliesBrandingAndShowsLogin() {
        storePortal();
        // Only the portal is stored, with no credentials, so the start stops on the login screen.
        // The portal screen stays resumed beneath it, as the next assertion checks.
        TelaInicialActivity activity = launch(TelaInicialActivity.class, new Intent(App.getInstance(), TelaInicialActivity.class));
        waitUntil(() -> shows(activity, AutenticacaoFragment.class));

        assertTrue(shows(activity, CarregaPortalFragment.class));
        // The branding from the portal's configuration is kept in preferences: logo URL, base
        // colour and font colour. The getInt default of 0 would fail these checks if a colour were
        // never saved.
        assertEquals(PORTAL + "/imagens/logo.png", AppPreferences.getString(activity, "KEY_URL_LOGO"));
        assertEquals(Color.rgb(0, 99, 160), AppPreferences.getInt(activity, "KEY_COR_TEMA_BASE", 0));
        assertEquals(Color.WHITE, AppPreferences.getInt(activity, "KEY_COR_TEMA_FONTE", 0));
        // The server's labels override the default texts.
        assertEquals("Sobre o aplicativo", Mensagens.getMensagem("menu_sobre"));
        // The same start leaves the load-balancing cookie name in Sessao.
        assertEquals("PortalNode", Sessao.getCookieParaBalanceamento());
        // Back leaves the login screen for the portal screen.
        activity.onBackPressed();
        waitUntil(() -> fragment(activity, AutenticacaoFragment.class) == null);
        assertTrue(shows(activity, CarregaPortalFragment.class));
    }

    @Test
    public void autoStartWithUnknownCompanyShowsPortalScreen() {
        storePortal();
        // Company 99 is unknown, so even valid credentials lead back to the portal screen. No logo
        // URL is saved, no activity is started and no person is in the session.
        AppPreferences.putString(App.getInstance(), "KEY_EMPRESA", "99");
        storeCredentials("ana", "ana123");
        TelaInicialActivity activity = launch(TelaInicialActivity.class, new Intent(App.getInstance(), TelaInicialActivity.class));
        waitUntil(() -> shows(activity, CarregaPortalFragment.class));

        assertNull(fragment(activity, AutenticacaoFragment.class));
        assertNull(AppPreferences.getString(activity, "KEY_URL_LOGO"));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertNull(Sessao.getInstancia().getPessoa());
    }

    @Test
    public void automaticLoginOpensMainScreen() {
        storePortal();
        storeCredentials("joao", "joao123");
        TelaInicialActivity activity = launch(TelaInicialActivity.class, new Intent(App.getInstance(), TelaInicialActivity.class));
        // The activity starts finishing when it hands over to MainActivity, so isFinishing marks
        // the end of the automatic login.
        waitUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Sessao sessao = Sessao.getInstancia();
        assertEquals("2", sessao.getPessoa().getId());
        assertNotNull(sessao.getTokenAcesso());
        assertTrue(sessao.isPossuiPermissao());
        // A remote login keeps the remote services (G.1 #5).
        assertFalse(sessao.isModoDemonstracao());
        // The saved session under sessaoSalva must carry the person's name. The last logged Flurry
        // event must be Login, with the portal and the user as its parameters.
        assertTrue(AppPreferences.getString(activity, "sessaoSalva").contains("João Pereira"));
        FlurryAgent.LoggedEvent login = FlurryAgent.loggedEvents.get(FlurryAgent.loggedEvents.size() - 1);
        assertEquals("Login", login.name);
        assertEquals(PORTAL, login.params.get("Portal"));
        assertEquals("João Pereira", login.params.get("Usuario"));
    }

    @Test
    public void automaticLoginRefusedShowsServerAnswerOnLoginScreen() {
        storePortal();
        // The stored password is wrong, so the server's refusal text appears in an alert over the
        // login screen. The activity stays open, with no person or permission in the session.
        storeCredentials("joao", "senha-antiga");
        TelaInicialActivity activity = launch(TelaInicialActivity.class, new Intent(App.getInstance(), TelaInicialActivity.class));
        waitUntil(() -> shows(activity, AutenticacaoFragment.class));

        assertTrue(shows(activity, CarregaPortalFragment.class));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        assertEquals("Usuário ou senha inválidos.", shadowOf(alert).getMessage().toString());
        assertFalse(activity.isFinishing());
        assertNull(Sessao.getInstancia().getPessoa());
        assertFalse(Sessao.getInstancia().isPossuiPermissao());
    }
}
