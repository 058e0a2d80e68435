/*
 * Tests the login fragment that TelaInicialActivity shows once a portal is stored. The cases are a
 * successful login, errors for empty fields, a wrong password and a failing request, the
 * keep-connected switch, the password pages shown in a WebView dialog, the back arrow, the company
 * logo and a login answer passed in as an argument. openLogin stores the portal, launches the
 * activity and waits for the fragment and its button. logIn types both fields and clicks, and
 * webPageOf waits for the GerenciaSenhaDialog and reads the last URL its WebView was asked to
 * load. NATIVE graphics mode lets showCompanyLogo read real pixel colours.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Autenticacao;
import br.com.lg.avaliacaoorganicaapp.Tela.AutenticacaoFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.CarregaPortalFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.GerenciaSenhaDialog;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;

/** §3 Login screen: AutenticacaoFragment, reached by starting into the saved portal. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest extends AppTest {

    /**
     * Shared prefix of the password page URLs; the tests append the acao value and the rest of the
     * query, e.g. lembrarSenha with an empty pagina.
     */
    private static final String SENHA_URL = PORTAL + "/produtos/feedback/AutenticacaoFeedback/EsqueciSenhaOuPrimeiroAcesso?acao=";

    private static TelaInicialActivity openLogin() {
        storePortal();
        TelaInicialActivity activity = launch(TelaInicialActivity.class, new Intent(App.getInstance(), TelaInicialActivity.class));
        // Both conditions are needed because the fragment can be attached before its view, and so
        // btEntrar, exists.
        waitUntil(() -> fragment(activity, AutenticacaoFragment.class) != null && activity.findViewById(R.id.btEntrar) != null);
        return activity;
    }

    private static void logIn(TelaInicialActivity activity, String usuario, String senha) {
        ((EditText) activity.findViewById(R.id.etUsuario)).setText(usuario);
        ((EditText) activity.findViewById(R.id.etSenha)).setText(senha);
        click(activity.findViewById(R.id.btEntrar));
    }

    private static String webPageOf(TelaInicialActivity activity) {
        waitUntil(() -> fragment(activity, GerenciaSenhaDialog.class) != null);
        GerenciaSenhaDialog dialog = fragment(activity, GerenciaSenhaDialog.class);
        // The URL comes from Robolectric's WebView shadow, which records load requests without
        // fetching anything.
        return shadowOf((WebView) dialog.getDialog().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void logInOpensMainScreen() {
        TelaInicialActivity activity = openLogin();
        logIn(activity, "joao", "joao123");
        // The activity finishing is the sign that login succeeded and MainActivity was started.
        waitUntil(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("joao", AppPreferences.getString(activity, "KEY_USUARIO"));
        // "Manter conectado" is off: the password is not kept.
        assertNull(AppPreferences.getString(activity, "KEY_SENHA"));
        Sessao sessao = Sessao.getInstancia();
        assertEquals("2", sessao.getPessoa().getId());
        assertNotNull(sessao.getTokenAcesso());
        assertTrue(sessao.isPossuiPermissao());
        assertFalse(sessao.isModoDemonstracao());
        // The saved session in preferences must hold the new access token.
        assertTrue(AppPreferences.getString(activity, "sessaoSalva").contains(sessao.getTokenAcesso()));
    }

    @Test
    public void logInErrors() {
        TelaInicialActivity activity = openLogin();
        View decor = activity.getWindow().getDecorView();

        logIn(activity, "joao", "");
        // The empty-field message is checked without waiting, so this validation happens before
        // any request.
        assertNotNull(find(decor, Mensagens.getMensagem("autenticacao_msg_erro_preencha_campos")));

        // A wrong password: the server's answer in an alert, no login.
        logIn(activity, "joao", "errada");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The alert shows the server's own message text.
        assertEquals("Usuário ou senha inválidos.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(Sessao.getInstancia().getPessoa());

        // A failed request: the generic message.
        Sessao.getInstancia().setUrlPortal(PORTAL + "/fora");
        logIn(activity, "joao", "joao123");
        waitUntil(() -> find(decor, Mensagens.getMensagem("autenticacao_msg_erro_requisicao")) != null);
        assertFalse(activity.isFinishing());
        // After a failed request the activity stays open and starts nothing.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void keepMeSignedIn() {
        TelaInicialActivity activity = openLogin();
        ((EditText) activity.findViewById(R.id.etSenha)).setText("ana123");
        SwitchCompat manter = activity.findViewById(R.id.swManterConectado);

        // Toggling the switch stores the flag at once and copies the password field into
        // preferences, without any login.
        manter.setChecked(true);
        assertTrue(AppPreferences.getBoolean(activity, "KEY_MANTER_CONECTADO", false));
        assertEquals("ana123", AppPreferences.getString(activity, "KEY_SENHA"));

        manter.setChecked(false);
        assertFalse(AppPreferences.getBoolean(activity, "KEY_MANTER_CONECTADO", true));
        // Turning the switch off removes the stored password again.
        assertNull(AppPreferences.getString(activity, "KEY_SENHA"));
    }

    @Test
    public void forgotPasswordAndFirstAccessOpenThePortalPage() {
        TelaInicialActivity activity = openLogin();
        click(activity.findViewById(R.id.btEsqueciMinhaSenha));
        assertEquals(SENHA_URL + "lembrarSenha&pagina=&cliente=acme", webPageOf(activity));

        click(activity.findViewById(R.id.btPrimeiroAcesso));
        assertEquals(SENHA_URL + "primeiroAcesso&pagina=&cliente=acme", webPageOf(activity));

        // The page closes itself once the portal leads to its main page.
        GerenciaSenhaDialog dialog = fragment(activity, GerenciaSenhaDialog.class);
        WebView webView = dialog.getDialog().findViewById(R.id.webView);
        // The WebViewClient is handed a navigation to the portal main page, as if the portal
        // redirected there; the dialog then dismisses itself.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PORTAL + "/principal2.aspx");
        waitUntil(() -> fragment(activity, GerenciaSenhaDialog.class) == null);
    }

    @Test
    public void passwordPageKeepsItsAddressWhenRecreated() {
        storePortal();
        // Built through a controller instead of launch so the activity can be recreated later.
        ActivityController<TelaInicialActivity> controller = Robolectric.buildActivity(TelaInicialActivity.class, new Intent(App.getInstance(), TelaInicialActivity.class)).setup();
        waitUntil(() -> fragment(controller.get(), AutenticacaoFragment.class) != null && controller.get().findViewById(R.id.btEntrar) != null);
        click(controller.get().findViewById(R.id.btEsqueciMinhaSenha));
        // This first call only waits for the dialog to appear; its URL is compared after
        // recreation.
        webPageOf(controller.get());

        controller.recreate();
        // After recreation the dialog reopens with the same acao.
        assertEquals(SENHA_URL + "lembrarSenha&pagina=&cliente=acme", webPageOf(controller.get()));
    }

    @Test
    public void backArrowReturnsToPortalScreen() {
        TelaInicialActivity activity = openLogin();
        click(activity.findViewById(R.id.btBack));
        waitUntil(() -> fragment(activity, AutenticacaoFragment.class) == null);
        assertNotNull(fragment(activity, CarregaPortalFragment.class));
        // The portal fragment is back and its start button is visible.
        assertTrue(activity.findViewById(R.id.btIniciar).isShown());
    }

    @Test
    public void showCompanyLogo() {
        TelaInicialActivity activity = openLogin();
        ImageView logo = fragment(activity, AutenticacaoFragment.class).getView().findViewById(R.id.imvLogo);
        waitUntil(() -> logo.getDrawable() instanceof BitmapDrawable);
        // Pixel (32, 32) of the decoded logo must be rgb(0, 99, 160), the colour served for the
        // portal's logo.
        assertEquals(Color.rgb(0, 99, 160), ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(32, 32));
        // The logo is also written to the app file imgLogo, which must end up non-empty.
        waitUntil(() -> activity.getFileStreamPath("imgLogo").length() > 0);
    }

    @Test
    public void processLoginAnswerPassedInOpensRequiredAction() {
        TelaInicialActivity activity = openLogin();
        // An answer that is not authenticated but requires an action first; its AcaoRequerida and
        // Pagina values become the acao and pagina query values.
        Autenticacao answer = JsonUtil.fromJson("{\"EstaAutenticado\":false,\"DeveExecutarAcaoAntesDaAutenticacao\":true,"
                + "\"AcaoRequerida\":\"AcaoRequerida\",\"Pagina\":\"TrocarSenha.aspx\"}", Autenticacao.class);
        AutenticacaoFragment login = new AutenticacaoFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_RESPOSTA_AUTENTICACAO", answer);
        login.setArguments(args);
        // A second login fragment carrying the answer under KEY_RESPOSTA_AUTENTICACAO is added on
        // top.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container, login).addToBackStack(null).commit();

        assertEquals(SENHA_URL + "AcaoRequerida&pagina=TrocarSenha.aspx&cliente=acme", webPageOf(activity));
        // The required action opens the password page instead of MainActivity.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
