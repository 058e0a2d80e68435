/*
 * Robolectric tests for tab 4 of MainActivity: the profile header, the photo change, the
 * notification settings, the terms, the about screen and logging out, run against the portal over
 * real HTTP. Each test first logs in with loginRemote or enters the demo, then opens the menu
 * through openMain and openMenu. Menu entries are reached by position, and tapEntry turns the
 * started intent into a controller for the next screen. Requests the app sends are checked by
 * calling recordReplies just before the action and then polling reply with waitUntil.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.List;

import app.cache.ThemeColors;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.Tela.AutenticacaoFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.CarregaPortalFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.MenuFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SecondActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.SplashFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.TimelineFragment;

/** Tab 4: the profile header, the photo change and the menu entries (§13-§16). */
public class MenuTest extends AppTest {

    /**
     * Returns the latest body recorded for the endpoint, or null while none has arrived, so
     * callers can poll it inside waitUntil.
     */
    static String reply(String endpoint) {
        List<String> bodies = replies(endpoint);
        return bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
    }

    /**
     * A non-null form is written as the request body, which makes HttpURLConnection send a POST; a
     * null form leaves a plain GET that connects when the caller reads the response.
     */
    static HttpURLConnection portal(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(PORTAL + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** Whether the portal still answers a timeline request made with this session. */
    static boolean sessionAlive(String idSessao) {
        try {
            // Only status 200 counts as alive; any other code reads as a dead session.
            return portal("/produtos/feedback/Feedback/ObtenhaListaDeFeedbackPorPessoa?idTenant=acme&idSessao=" + idSessao,
                    "idPessoaLogada=1&idPessoaSelecionada=1&tipoDeBusca=TODOS&dataDoUltimoFeedbackBuscado=0").getResponseCode() == 200;
        } catch (IOException e) {
            // A network failure fails the test instead of passing as a closed session, which would
            // let the logOut wait succeed wrongly.
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity and waits until the start and the terms check have both shown tab 0. */
    static MainActivity openMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // One-element array, so the anonymous callback can increment a counter that the waitUntil
        // lambda also reads.
        final int[] timelines = {0};
        // Registered before setup, so the very first TimelineFragment creation is counted; false
        // limits it to this fragment manager, not child managers.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                if (f instanceof TimelineFragment) {
                    timelines[0]++;
                }
            }
        }, false);
        controller.setup();
        // Two creations are needed; returning after the first would leave the second tab-0 load
        // pending while the test goes on.
        waitUntil(() -> timelines[0] >= 2);
        return controller.get();
    }

    static MenuFragment openMenu(MainActivity main) {
        // Switching tabs only queues the fragment transaction; idling the main looper commits it
        // before the fragment lookup.
        main.selectTabItem(4);
        ShadowLooper.idleMainLooper();
        return fragment(main, MenuFragment.class);
    }

    private static MenuFragment openMenu() {
        // Opens MainActivity from the application context with no extras.
        return openMenu(openMain(new Intent(App.getInstance(), MainActivity.class)));
    }

    static ListView menuList(MenuFragment menu) {
        return menu.getView().findViewById(R.id.listView);
    }

    /** Taps a menu entry and starts the screen it asks for. */
    private static <T extends Activity> ActivityController<T> tapEntry(MenuFragment menu, int position, Class<T> type) {
        ListView list = menuList(menu);
        // performItemClick needs a row view, so one is built from the adapter; the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        // The next started intent is taken and its target class checked before a controller is
        // built for it.
        Intent next = shadowOf(menu.getActivity()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return controller(type, next);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileHeader() {
        Pessoa joao = loginRemote("joao", "joao123");
        MenuFragment menu = openMenu();

        TextView nome = menu.getView().findViewById(R.id.tvNome);
        assertEquals("João Pereira", nome.getText().toString());
        // The name must use the theme base color, not the layout's default text color.
        assertEquals(ThemeColors.getBaseColor(App.getInstance()), nome.getCurrentTextColor());
        // The expected job title is NFD-normalized before comparing; this ASCII word is unchanged
        // by it.
        assertEquals(Normalizer.normalize("Desenvolvedor", Normalizer.Form.NFD), text(menu.getActivity(), R.id.tvCargo));
        assertEquals(joao.getFeedbacksDados(), text(menu.getActivity(), R.id.tvQtdFeedbacksDados));
        assertEquals(joao.getFeedbacksRecebidos(), text(menu.getActivity(), R.id.tvQtdFeedbacksRecebidos));
        // The photo is downloaded from the portal and shown.
        ImageView foto = menu.getView().findViewById(R.id.imvFoto);
        // The image view must hold a bitmap that ImageLoader cached for the person's photo URL, so
        // a placeholder drawable does not pass.
        waitUntil(() -> foto.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(
                joao.getUrlFoto(), ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) foto.getDrawable()).getBitmap()));
    }

    @Test
    public void changePhoto() throws Exception {
        loginRemote("carlos", "carlos123");
        MenuFragment menu = openMenu();
        // A real PNG from the portal is saved into the cache dir to act as the picked image.
        File picked = new File(App.getInstance().getCacheDir(), "escolhida.png");
        try (InputStream in = portal("/imagens/logo.png", null).getInputStream()) {
            Files.write(picked.toPath(), in.readAllBytes());
        }
        // Checks the stored photo is a PNG beforehand, so the later JPEG check shows a real
        // change.
        assertEquals("image/png", portal("/imagens/pessoa-4.png", null).getContentType());
        // Recording starts just before the tap, so only replies caused by the photo change are
        // seen.
        recordReplies();
        menu.getView().findViewById(R.id.tvAlterarFoto).performClick();
        Intent chooser = shadowOf(menu.getActivity()).getNextStartedActivity();
        // Delivers the picker result to the chooser intent, carrying a file URI to the saved PNG.
        shadowOf(menu.getActivity()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        waitUntil(() -> "true".equals(reply("Pessoa/AlterarFoto")));
        // After the upload the portal serves this person's photo as JPEG, although a PNG was
        // picked.
        assertEquals("image/jpeg", portal("/imagens/pessoa-4.png", null).getContentType());
    }

    @Test
    public void notificationSettingsAreSavedAndSentWhenLeaving() {
        loginRemote("ana", "ana123");
        MenuFragment menu = openMenu();
        // Entry 0 opens the notification settings screen.
        ActivityController<SecondActivity> screen = tapEntry(menu, 0, SecondActivity.class);
        SwitchCompat atividades = screen.get().findViewById(R.id.switchAtividadesVoce);
        assertTrue(atividades.isChecked());

        atividades.performClick();
        // The toggle is saved at once; the default true means a missing key also fails.
        assertFalse(AppPreferences.getBoolean(App.getInstance(), "CONFIG_NOTIFIC_ATIV", true));
        recordReplies();
        // Tearing the screen down is what triggers the registration request checked below.
        screen.pause().stop().destroy();

        // The body must end with "}" so only a full JSON object is parsed; reply is read again
        // each time because later bodies may come in.
        waitUntil(() -> reply("EnviarNotificacaoFeedback/RegistrarDispositivo") != null
                && reply("EnviarNotificacaoFeedback/RegistrarDispositivo").endsWith("}"));
        JsonObject sent = JsonParser.parseString(reply("EnviarNotificacaoFeedback/RegistrarDispositivo")).getAsJsonObject();
        assertEquals("1", sent.get("idPessoa").getAsString());
        // Only the activities flag changed; the other two keep their true value.
        assertEquals("false", sent.get("receberNotifAtividades").getAsString());
        assertEquals("true", sent.get("receberNotifFeedbacks").getAsString());
        assertEquals("true", sent.get("receberNotifSolicitacoes").getAsString());
    }

    @Test
    public void readTheTermsOfUse() {
        loginRemote("ana", "ana123");
        // Entry 1 opens the terms of use, loaded from the portal.
        SecondActivity screen = tapEntry(openMenu(), 1, SecondActivity.class).get();

        waitUntil(() -> text(screen, R.id.tvTermos).contains("Os feedbacks devem ser respeitosos e construtivos."));
    }

    @Test
    public void termsFailureShowsTheErrorText() {
        loginRemote("ana", "ana123");
        MenuFragment menu = openMenu();
        // Set after the menu is open, so login and menu used the working portal and only the terms
        // request fails.
        Sessao.getInstancia().setUrlPortal("https://localhost:1"); // nothing listens there
        SecondActivity screen = tapEntry(menu, 1, SecondActivity.class).get();

        waitUntil(() -> Mensagens.getMensagem("termos_responsabilidades_erro").equals(text(screen, R.id.tvTermos)));
    }

    @Test
    public void aboutTheApp() {
        enterDemo();
        // The demo needs no login; entry 2 is the about screen.
        SecondActivity screen = tapEntry(openMenu(), 2, SecondActivity.class).get();

        String app = screen.getString(R.string.app_name);
        assertEquals(String.format(Mensagens.getMensagem("sobre_subtitulo"), app, screen.getString(R.string.android)),
                text(screen, R.id.tvSubTitulo));
        assertEquals(String.format(Mensagens.getMensagem("sobre_texto"), app), text(screen, R.id.tvSobreTexto));
        assertEquals(Mensagens.getMensagem("sobre_versao"), text(screen, R.id.tvLabelVersao));
        // The shown version is compared as a fixed string.
        assertEquals("2020.12.14.1", text(screen, R.id.tvVersao));
    }

    /** Taps "Sair" and confirms; returns the start screen's intent. */
    private static Intent logOut(MenuFragment menu) {
        ListView list = menuList(menu);
        // Row 3 is "Sair"; its confirm dialog must be accepted with the positive button.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Logging out finishes MainActivity and starts the start screen.
        assertTrue(menu.getActivity().isFinishing());
        Intent next = shadowOf(menu.getActivity()).getNextStartedActivity();
        assertEquals(TelaInicialActivity.class.getName(), next.getComponent().getClassName());
        // Default true, so the extra must be present and false for the splash to be skipped.
        assertFalse(next.getBooleanExtra("KEY_MOSTRAR_SPLASH", true));
        return next;
    }

    @Test
    public void logOut() {
        loginRemote("ana", "ana123");
        String idSessao = Sessao.getInstancia().getTokenAcesso();
        // Keep-connected and a saved password are stored first, so the test can prove logout
        // clears both.
        AppPreferences.putBoolean(App.getInstance(), "KEY_MANTER_CONECTADO", true);
        AppPreferences.putString(App.getInstance(), "KEY_SENHA", "ana123");
        MenuFragment menu = openMenu();
        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        // A cookie is added to the default store so the emptiness check below proves logout clears
        // it.
        cookies.getCookieStore().add(URI.create(PORTAL), new HttpCookie("PortalNode", "no1"));
        Sessao.setCookieParaBalanceamento(null);

        Intent restart = logOut(menu);
        assertTrue(cookies.getCookieStore().getCookies().isEmpty());
        assertFalse(AppPreferences.getBoolean(App.getInstance(), "KEY_MANTER_CONECTADO", true));
        assertNull(AppPreferences.getString(App.getInstance(), "KEY_SENHA"));
        // Polled, because the portal may close the session only after the logout call returns.
        waitUntil(() -> !sessionAlive(idSessao));

        // Remote mode reloads the portal data: the login screen comes back over the portal screen.
        TelaInicialActivity start = launch(TelaInicialActivity.class, restart);
        // The start screen opens without the splash because of the false extra.
        assertNull(fragment(start, SplashFragment.class));
        waitUntil(() -> fragment(start, AutenticacaoFragment.class) != null);
    }

    @Test
    public void logOutOfTheDemoReturnsToThePortalScreen() {
        // A stored portal lets the demo logout land on the portal screen.
        storePortal();
        enterDemo();

        TelaInicialActivity start = launch(TelaInicialActivity.class, logOut(openMenu()));
        // The demo logout shows the portal screen and not the login form, unlike the remote case.
        assertNotNull(fragment(start, CarregaPortalFragment.class));
        assertNull(fragment(start, AutenticacaoFragment.class));
    }
}
