/*
 * Tests MainActivity: the five tabs (0 own timeline, 1 activities, 2 new feedback, 3 feedback
 * request, 4 menu), the unread badge on tab 1, the terms-of-use dialogs, re-login on resume, push
 * registration, launcher shortcuts, session expiry and Back. A test logs a fixture user in
 * remotely, launches the activity and calls settle so queued AsyncTasks finish before checking.
 * Tabs 2 and 3 start SecondActivity for a result; the tests launch that activity themselves and
 * feed its result back through receiveResult. Server state is seeded and read through
 * ServiceFactory services with waitFor, which returns the first reply a callback receives.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.Fragment;

import com.rahimlis.badgedtablayout.BadgedTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.cache.CacheManager;
import app.cache.ThemeColors;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.AceiteDoTermoDeResponsabilidade;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaSolicitacaoFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pontuacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;
import br.com.lg.avaliacaoorganicaapp.Tela.EnviarFeedbackFragment2;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.MenuFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MinhasAtividadesFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SecondActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.SolicitarFeedbackFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.TimelineFragment;

/** §4 Main screen: the five tabs, the unread badge, the terms gate, push, shortcuts, session ends, Back. */
public class MainActivityTest extends AppTest {

    // ---- the tabs

    @Test
    public void tabInicioClearsProfilesAndShowsOwnTimeline() {
        // Opening another person's timeline pushes one back-stack entry, which tab 0 must clear.
        MainActivity main = launchMain("ana", "ana123");
        shown(main, TimelineFragment.class).openTimelineOf(joao());
        ShadowLooper.idleMainLooper();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        tap(main, 0);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        // The own timeline carries no Pessoa argument, so profileOf returns null.
        assertNull(profileOf(shown(main, TimelineFragment.class)));
        assertTrue(highlighted(main, 0));
    }

    @Test
    public void tabAtividadesMarksAllRead() {
        // One unread feedback for the recipient, so the badge is shown on launch.
        seedActivitiesForCarlos(1, false);
        MainActivity main = launchMain("carlos", "carlos123");
        assertTrue(unread() > 0);
        assertNotNull(badge(main));

        tap(main, 1);
        assertNotNull(shown(main, MinhasAtividadesFragment.class));
        // settle lets the mark-as-read work triggered by tab 1 finish before the counter and badge
        // are checked.
        settle();
        assertEquals(0, unread());
        assertNull(badge(main));
    }

    @Test
    public void tabNovoFeedbackSendsAndShowsSuccess() {
        MainActivity main = launchMain("ana", "ana123");
        tap(main, 2);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 1 and the fragment class extra tell SecondActivity which screen to host.
        assertEquals(1, started.requestCode);
        assertEquals(EnviarFeedbackFragment2.class, started.intent.getSerializableExtra(Fragment.class.getName()));

        SecondActivity second = launch(SecondActivity.class, started.intent);
        // The DadosParaFeedback held by SecondActivity is filled in place, standing for the form
        // input, before the send button is clicked.
        DadosParaFeedback dados = second.getExtraValue(DadosParaFeedback.class.getName());
        // nanoTime keeps the text unique on each run.
        dados.setTexto("Obrigada pelo apoio na entrega. " + System.nanoTime());
        dados.getPessoaList().add(new Destinatario("2", "João Pereira", null));
        dados.setPontuacao(JsonUtil.fromJson("{\"Id\":\"2\"}", Pontuacao.class));
        dados.setSentimento(new Sentimento("GRATO", "Grato", null));
        List<HabCompetencia> skills = new ArrayList<>();
        skills.add(JsonUtil.fromJson("{\"Codigo\":\"1\"}", HabCompetencia.class));
        dados.setHabCompetenciaList(skills);
        click(second.findViewById(R.id.rightButton));
        waitUntil(second::isFinishing);

        // The child result is forwarded to MainActivity, which handles it and shows the success
        // message.
        shadowOf(main).receiveResult(started.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(main, Mensagens.getMensagem("timeline_feedback_publicar_sucesso")));
    }

    @Test
    public void tabNovoFeedbackCancelHighlightsPreviousTab() {
        MainActivity main = launchMain("ana", "ana123");
        tap(main, 4);
        tap(main, 2);
        // Opening the send screen moves the highlight off tab 4.
        assertFalse(highlighted(main, 4));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        SecondActivity second = launch(SecondActivity.class, started.intent);
        click(second.findViewById(R.id.leftButton));
        assertTrue(second.isFinishing());

        shadowOf(main).receiveResult(started.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        // Cancelling returns the highlight to the tab that was selected before, here 4, not the
        // default tab 0.
        assertTrue(highlighted(main, 4));
        assertFalse(highlighted(main, 0));
    }

    @Test
    public void tabSolicitarFeedbackSendsRequestAndShowsSuccess() {
        MainActivity main = launchMain("ana", "ana123");
        tap(main, 3);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 4 marks the feedback-request screen; the shortcut test expects the same
        // code.
        assertEquals(4, started.requestCode);
        assertEquals(SolicitarFeedbackFragment.class, started.intent.getSerializableExtra(Fragment.class.getName()));

        SecondActivity second = launch(SecondActivity.class, started.intent);
        DadosParaSolicitacaoFeedback dados = second.getExtraValue(DadosParaSolicitacaoFeedback.class.getName());
        // A request needs at least the recipient id filled in before sending.
        dados.getDestinatarioList().add("2");
        click(second.findViewById(R.id.rightButton));
        waitUntil(second::isFinishing);

        shadowOf(main).receiveResult(started.intent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(showsText(main, Mensagens.getMensagem("solicitacao_feedback_sucesso")));
    }

    @Test
    public void tabMenuClearsProfilesAndShowsMenu() {
        MainActivity main = launchMain("ana", "ana123");
        shown(main, TimelineFragment.class).openTimelineOf(joao());
        ShadowLooper.idleMainLooper();

        // Tab 4 also clears the profile timeline from the back stack.
        tap(main, 4);
        assertNotNull(shown(main, MenuFragment.class));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(highlighted(main, 4));
    }

    // ---- badge, terms, re-login, push, shortcuts, session end, Back

    @Test
    public void unreadBadgeShowsSumOfCountersAndHidesAtZero() {
        loginRemote("carlos", "carlos123");
        // Everything is marked read first, so the badge starts hidden at zero.
        waitFor(r -> ServiceFactory.newFeedbackQuery().markAsRead("0", r::add));
        MainActivity main = launchMain("carlos", "carlos123");
        assertNull(badge(main));

        // Two new feedbacks and one request: two of the five counters.
        seedActivitiesForCarlos(2, true);
        // Seeding logs in as the sender, so the recipient logs in again before tab 0 refreshes the
        // counters.
        loginRemote("carlos", "carlos123");
        tap(main, 0);
        settle();
        assertEquals("3", badge(main));
    }

    @Test
    public void termsGateRefuseOrDeclineLogsOutAndAcceptSaves() {
        // "recusar" logs out at once, as a user logout.
        MainActivity main = launchMain("marcia", "marcia123");
        // For this user the terms dialog opens on launch; the test reads it from the latest
        // AlertDialog.
        AlertDialog termos = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(termos).getMessage().toString().contains("Termo de uso"));
        // Back does not close the terms: an answer is needed.
        termos.onBackPressed();
        assertTrue(termos.isShowing());
        assertEquals(Mensagens.getMensagem("termos_responsabilidades_recusar"), termos.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(termos.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Refusing logs out as a user logout: no splash, password cleared.
        assertUserLogout(main);

        // "aceitar", then "Não": a blocking message whose OK logs out.
        main = launchMain("marcia", "marcia123");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // After accepting, the negative answer of the confirmation leads to a blocking message
        // that cannot be cancelled.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        AlertDialog bloqueio = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(bloqueio).isCancelable());
        click(bloqueio.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertUserLogout(main);
        // That path must not record the acceptance for person "3".
        assertFalse(termsAccepted("3"));

        // "aceitar", then "Sim": the portal records the acceptance.
        main = launchMain("marcia", "marcia123");
        AlertDialog aceitar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Mensagens.getMensagem("termos_responsabilidades_aceitar"), aceitar.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(aceitar.getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sim", confirmar.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive answer "Sim" of the confirmation records the acceptance on the portal;
        // settle waits for that request.
        click(confirmar.getButton(DialogInterface.BUTTON_POSITIVE));
        settle();
        assertTrue(termsAccepted("3"));
        assertFalse(main.isFinishing());
        assertNotNull(shown(main, TimelineFragment.class));
    }

    @Test
    public void reauthenticatesOnReturnAndReopensTimelines() {
        loginRemote("ana", "ana123");
        // A stored password lets the activity log in again by itself when permission is found
        // missing on resume.
        AppPreferences.putString(app(), "KEY_SENHA", "ana123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        settle();
        MainActivity main = controller.get();
        shown(main, TimelineFragment.class).openTimelineOf(joao());
        ShadowLooper.idleMainLooper();

        String token = Sessao.getInstancia().getTokenAcesso();
        controller.pause();
        // Permission is dropped between pause and resume, as if the session had lapsed while the
        // app was in the background.
        Sessao.getInstancia().setPossuiPermissao(false);
        controller.resume();
        waitUntil(() -> Sessao.getInstancia().isPossuiPermissao());
        ShadowLooper.idleMainLooper();
        // A new token proves that a fresh login happened rather than reuse of the old session.
        assertNotEquals(token, Sessao.getInstancia().getTokenAcesso());
        assertEquals("1", profileOf(shown(main, TimelineFragment.class)).getId());
        // After the new login the timelines are reopened: the back stack holds two entries and the
        // shown timeline is for person "1".
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void registersForPushWithDefaultFlagsOnce() {
        // Request bodies are recorded per endpoint from here on, so the registration payload can
        // be read back.
        recordReplies();
        String endpoint = "EnviarNotificacaoFeedback/RegistrarDispositivo";
        launchMain("joao", "joao123");
        // Exactly one registration is sent per launch.
        waitUntil(() -> replies(endpoint).size() == 1);
        String token = AppPreferences.getString(app(), "KEY_FCM_TOKEN");
        assertNotNull(token);
        // The first recorded body is parsed as a map; every flag is sent as a string, e.g. "true",
        // and ehAndroid is "1".
        Map<?, ?> registro = JsonUtil.fromJson(replies(endpoint).get(0), Map.class);
        assertEquals(token, registro.get("token"));
        assertEquals("2", registro.get("idPessoa"));
        assertEquals("1", registro.get("ehAndroid"));
        assertEquals("true", registro.get("receberNotifAtividades"));
        assertEquals("true", registro.get("receberNotifFeedbacks"));
        assertEquals("true", registro.get("receberNotifSolicitacoes"));

        // The defaults are set once: a flag the user turned off stays off on the next start.
        AppPreferences.putBoolean(app(), "CONFIG_NOTIFIC_FEED", false);
        launchMain("joao", "joao123");
        waitUntil(() -> replies(endpoint).size() == 2);
        assertEquals("false", JsonUtil.fromJson(replies(endpoint).get(1), Map.class).get("receberNotifFeedbacks"));
        // The flags left untouched keep their first-run default of true.
        assertTrue(AppPreferences.getBoolean(app(), "CONFIG_NOTIFIC_ATIV", false));
    }

    @Test
    public void launcherShortcutsOpenTheirScreenOnce() {
        launchMain("ana", "ana123");
        List<ShortcutInfoCompat> shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app());
        // Two dynamic shortcuts, one per boolean extra, both aimed at the start screen.
        assertEquals(2, shortcuts.size());
        Intent solicitar = null;
        for (ShortcutInfoCompat s : shortcuts) {
            Intent i = s.getIntent();
            assertEquals(TelaInicialActivity.class.getName(), i.getComponent().getClassName());
            if (i.getBooleanExtra("SolicitarFeedback", false)) {
                solicitar = i;
            } else {
                assertTrue(i.getBooleanExtra("EnviarFeedback", false));
            }
        }
        assertNotNull(solicitar);

        // The shortcut restarts the app; a kept session logs in and MainActivity opens the screen.
        AppPreferences.putString(app(), "KEY_SENHA", "ana123");
        AppPreferences.putBoolean(app(), "KEY_MANTER_CONECTADO", true);
        TelaInicialActivity tela = launch(TelaInicialActivity.class, solicitar);
        waitUntil(() -> shadowOf(tela).peekNextStartedActivity() != null);
        MainActivity main = launch(MainActivity.class, shadowOf(tela).getNextStartedActivityForResult().intent);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        // MainActivity forwards the shortcut to the feedback-request screen with request code 4.
        assertEquals(4, started.requestCode);
        assertEquals(SolicitarFeedbackFragment.class, started.intent.getSerializableExtra(Fragment.class.getName()));

        MainActivity again = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // A later launch without the extra starts nothing, so the shortcut acts once.
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void expiredSessionLogsOutAndRestarts() {
        loginRemote("ana", "ana123");
        // A main screen closed before no longer hears of the session's end.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        settle();
        // This activity is destroyed before the session ends; the last assertion checks it was not
        // finished afterwards.
        closed.pause().stop().destroy();
        // An invalid token is saved as the session, so the next launch finds it expired.
        Sessao.getInstancia().setTokenAcesso("sessao-vencida");
        CacheManager.saveSession(app());
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        waitUntil(main::isFinishing);
        settle();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TelaInicialActivity.class.getName(), next.getComponent().getClassName());
        // The restart asks the start screen to reload the portal data, and the splash flag is true
        // even though its default here is true.
        assertTrue(next.getBooleanExtra("KEY_RECARREGAR_DADOS_PORTAL", false));
        assertTrue(next.getBooleanExtra("KEY_MOSTRAR_SPLASH", true));
        assertFalse(Sessao.getInstancia().isPossuiPermissao());
        // Expiry also deletes the saved session from preferences.
        assertNull(AppPreferences.getString(app(), "sessaoSalva"));
        assertFalse(closed.get().isFinishing());
    }

    @Test
    public void backPopsProfileThenFinishes() {
        MainActivity main = launchMain("ana", "ana123");
        shown(main, TimelineFragment.class).openTimelineOf(joao());
        ShadowLooper.idleMainLooper();
        assertEquals("2", profileOf(shown(main, TimelineFragment.class)).getId());

        // The first Back pops the profile timeline back to the own one.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(profileOf(shown(main, TimelineFragment.class)));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // ---- helpers

    private static Context app() {
        return App.getInstance();
    }

    private static Pessoa joao() {
        // A Pessoa with id "2", built from JSON with the IdPessoa and Nome keys that Pessoa reads.
        return JsonUtil.fromJson("{\"IdPessoa\":\"2\",\"Nome\":\"João Pereira\"}", Pessoa.class);
    }

    private static MainActivity launchMain(String usuario, String senha) {
        loginRemote(usuario, senha);
        MainActivity main = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // settle makes the launch's queued background work finish before the caller looks at the
        // screen.
        settle();
        return main;
    }

    /** Waits until the queued AsyncTasks (one serial queue) have run and their results are handed on. */
    private static void settle() {
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so a marker task running
        // means every task queued before it has finished. Four rounds also wait for tasks that
        // those tasks' results queue, up to three further levels deep.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            waitUntil(() -> done.getCount() == 0);
        }
    }

    /**
     * The first reply is returned; any later replies the callback receives are ignored.
     */
    private static <T> T waitFor(java.util.function.Consumer<List<T>> call) {
        List<T> reply = new ArrayList<>();
        call.accept(reply);
        waitUntil(() -> !reply.isEmpty());
        return reply.get(0);
    }

    private static void tap(MainActivity main, int tab) {
        // The tab's own view is clicked so the layout's tab-selection path runs as on a tap.
        click(((BadgedTabLayout) main.findViewById(R.id.tabLayout)).getTabAt(tab).view);
    }

    private static boolean highlighted(MainActivity main, int tab) {
        BadgedTabLayout tabs = main.findViewById(R.id.tabLayout);
        // A tab counts as highlighted when its icon carries an SRC_IN filter of the theme's base
        // colour; PorterDuffColorFilter equality compares both colour and mode.
        return new PorterDuffColorFilter(ThemeColors.getBaseColor(main), PorterDuff.Mode.SRC_IN)
                .equals(tabs.getTabAt(tab).getIcon().getColorFilter());
    }

    /** The badge text of tab 1, or null when it is hidden. */
    private static String badge(MainActivity main) {
        // A null custom view means no badge has been set on tab 1.
        View custom = ((BadgedTabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).getCustomView();
        if (custom == null) {
            return null;
        }
        // The badge is child 1 of the custom view; when it is hidden the method returns null
        // rather than stale text.
        TextView badge = (TextView) ((ViewGroup) custom).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.containerFragment);
        // Returns null when a fragment of another type, or none, is in the container.
        return type.isInstance(f) ? (T) f : null;
    }

    private static Pessoa profileOf(TimelineFragment timeline) {
        // A timeline without arguments is the session person's own, so null is returned.
        return timeline.getArguments() == null ? null : (Pessoa) timeline.getArguments().getSerializable(Pessoa.class.getName());
    }

    private static boolean showsText(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The portal's unread count for the session person. */
    private static int unread() {
        // Asserts a 200 code before reading the count, so a failed query fails the test rather
        // than yielding a wrong number.
        Resposta<Integer> r = waitFor(l -> ServiceFactory.newFeedbackQuery().countUnreadActivities("0", l::add));
        assertEquals(200, r.getCodigo());
        return r.getDados();
    }

    private static boolean termsAccepted(String idPessoa) {
        // Reads whether the portal has recorded person idPessoa's acceptance of the terms.
        Resposta<AceiteDoTermoDeResponsabilidade> r = waitFor(l -> ServiceFactory.newTermoService().fetchAceite(idPessoa, l::add));
        return r.getDados().isAceito();
    }

    private static void assertUserLogout(MainActivity main) {
        // The logout work runs on the AsyncTask queue, so it is settled before the checks.
        settle();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TelaInicialActivity.class.getName(), next.getComponent().getClassName());
        // A user logout restarts the start screen without the splash, unlike session expiry.
        assertFalse(next.getBooleanExtra("KEY_MOSTRAR_SPLASH", true));
        assertNull(AppPreferences.getString(app(), "KEY_SENHA"));
        assertFalse(Sessao.getInstancia().isPossuiPermissao());
    }

    /** Marcia sends Carlos new feedbacks and, if asked, a feedback request, each an unread activity for him. */
    private static void seedActivitiesForCarlos(int feedbacks, boolean request) {
        // Seeding runs as sender "3" and addresses recipient "4". It leaves the session on the
        // sender, so callers log in again as the recipient.
        loginRemote("marcia", "marcia123");
        for (int i = 0; i < feedbacks; i++) {
            String json = "{\"IdRemetente\":\"3\",\"ListaIdDestinatarios\":[\"4\"],\"IdPontuacao\":\"2\",\"CodigoSentimento\":\"FELIZ\","
                    + "\"Privacidade\":\"0\",\"ListaCodigoCompetencias\":[\"3\"],\"Descricao\":\"Bom trabalho no layout novo.\"}";
            Resposta<Boolean> r = waitFor(l -> ServiceFactory.newFeedbackRepository().publishFeedback(json, l::add));
            // Each publish must answer true; otherwise the expected unread count would be wrong.
            assertTrue(r.getDados());
        }
        if (request) {
            String json = "{\"Descricao\":\"Pode me dar um feedback?\",\"IdPessoaAcao\":\"3\",\"ListaIdDestinatarios\":[\"4\"]}";
            Resposta<Boolean> r = waitFor(l -> ServiceFactory.newFeedbackRepository().sendFeedbackRequest(json, l::add));
            assertTrue(r.getDados());
        }
    }
}
