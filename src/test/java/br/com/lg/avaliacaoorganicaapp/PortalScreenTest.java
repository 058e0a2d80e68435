/*
 * Exercises the screen where the user types a company alias. It checks what a valid alias stores
 * in preferences and in the session, which message an empty, unknown or misconfigured alias shows,
 * that a stored alias prefills the field, and that the demo button opens the main screen. Each
 * test opens the activity through openPortalScreen and types through start. The lookup and the
 * configuration load finish asynchronously, so the tests then wait on a fragment, a message or the
 * loading flag before asserting.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Tela.AutenticacaoFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.CarregaPortalFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;

/** §2 Portal screen: CarregaPortalFragment, the alias looked up through the AWS stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalScreenTest extends AppTest {

    /**
     * Blocks until the portal fragment is attached, so callers can read its views as soon as this
     * returns.
     */
    private static TelaInicialActivity openPortalScreen() {
        // The intent is built on the application context, as the screen would be started outside
        // any other activity.
        TelaInicialActivity activity = launch(TelaInicialActivity.class, new Intent(App.getInstance(), TelaInicialActivity.class));
        // Launch alone returns before the fragment is committed, hence the wait.
        waitUntil(() -> fragment(activity, CarregaPortalFragment.class) != null);
        return activity;
    }

    /**
     * Types the alias and taps start without waiting, so each caller waits for the outcome it
     * expects.
     */
    private static void start(TelaInicialActivity activity, String alias) {
        ((EditText) activity.findViewById(R.id.etPortal)).setText(alias);
        // The tap starts the lookup; any result shows later.
        click(activity.findViewById(R.id.btIniciar));
    }

    @Test
    public void enterCompanyAliasStoresPortalAndSlidesInLogin() {
        TelaInicialActivity activity = openPortalScreen();
        // Typed with a capital letter, so the assertions below show that the alias is kept in
        // lower case.
        start(activity, "Acme");
        // The login fragment appears only after the lookup has succeeded, so the preferences can
        // be read from here on.
        waitUntil(() -> fragment(activity, AutenticacaoFragment.class) != null);

        assertEquals("acme", AppPreferences.getString(activity, "KEY_ALIAS"));
        // The client record holds the portal without a scheme: https is added.
        assertEquals(PORTAL, AppPreferences.getString(activity, "KEY_PORTAL"));
        assertEquals("acme", AppPreferences.getString(activity, "KEY_TENANT"));
        // The company id from the client record is kept as a string.
        assertEquals("1", AppPreferences.getString(activity, "KEY_EMPRESA"));
        assertEquals(PORTAL, Sessao.getInstancia().getUrlPortal());
        // The configuration was loaded.
        assertEquals(PORTAL + "/imagens/logo.png", AppPreferences.getString(activity, "KEY_URL_LOGO"));
        // A message key resolves to its text here, which shows the loaded configuration also
        // supplied the messages.
        assertEquals("Sobre o aplicativo", Mensagens.getMensagem("menu_sobre"));
        // Back is pressed only once the loading indicator is gone.
        waitUntil(() -> !loading(activity));
        // Back returns to the portal screen.
        activity.onBackPressed();
        // Popping the login fragment completes asynchronously, so the test waits for it to be gone
        // instead of asserting at once.
        waitUntil(() -> fragment(activity, AutenticacaoFragment.class) == null);
        assertTrue(activity.findViewById(R.id.btIniciar).isShown());
    }

    @Test
    public void portalScreenErrors() {
        TelaInicialActivity activity = openPortalScreen();
        View decor = activity.getWindow().getDecorView();

        // An empty alias is rejected before any request: the message shows at once and no loading
        // starts, so no wait is needed.
        start(activity, "");
        assertNotNull(find(decor, Mensagens.getMensagem("login_informe_portal")));
        assertFalse(loading(activity));

        // An unknown alias: message, nothing stored, and the dialog closes (G.1 #17).
        start(activity, "desconhecida");
        // The message is awaited first and the loading flag after it, so the check covers the
        // dialog closing after the failure too.
        waitUntil(() -> find(decor, Mensagens.getMensagem("login_cliente_indisponivel")) != null);
        waitUntil(() -> !loading(activity));
        assertNull(AppPreferences.getString(activity, "KEY_PORTAL"));
        assertNull(fragment(activity, AutenticacaoFragment.class));

        // A stored portal whose configuration fails: message and the stored portal is cleared.
        storePortal();
        // Overwrites the company id from storePortal with one whose configuration load fails,
        // while the stored portal is otherwise kept.
        AppPreferences.putString(activity, "KEY_EMPRESA", "99");
        start(activity, "acme");
        waitUntil(() -> find(decor, Mensagens.getMensagem("login_iniciar")) != null);
        waitUntil(() -> !loading(activity));
        assertNull(AppPreferences.getString(activity, "KEY_PORTAL"));
        assertNull(AppPreferences.getString(activity, "KEY_TENANT"));
        assertNull(AppPreferences.getString(activity, "KEY_EMPRESA"));
        // Only the portal, tenant and company are cleared on this failure; the alias the user
        // typed stays.
        assertEquals("acme", AppPreferences.getString(activity, "KEY_ALIAS"));
        assertNull(fragment(activity, AutenticacaoFragment.class));
    }

    @Test
    public void prefillAlias() {
        // Stored before launch, so the screen finds it while it builds the field.
        AppPreferences.putString(App.getInstance(), "KEY_ALIAS", "acme");
        TelaInicialActivity activity = openPortalScreen();
        assertEquals("acme", ((EditText) activity.findViewById(R.id.etPortal)).getText().toString());
    }

    @Test
    public void seeDemoOpensMainScreenInDemoMode() {
        TelaInicialActivity activity = openPortalScreen();
        // Demo mode is entered with no alias typed and no lookup.
        click(activity.findViewById(R.id.btVerDemonstracao));

        assertTrue(Sessao.getInstancia().isModoDemonstracao());
        // The session holds a fixed demo person with a token, so the main screen can open without
        // a login.
        assertEquals("a1000001", Sessao.getInstancia().getPessoa().getId());
        assertEquals("Ana Luísa Martins", Sessao.getInstancia().getPessoa().getNome());
        assertNotNull(Sessao.getInstancia().getTokenAcesso());
        // The tap starts the main activity and finishes this one, so back does not return to the
        // portal screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
