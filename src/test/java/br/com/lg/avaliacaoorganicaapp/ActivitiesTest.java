/*
 * Robolectric tests of the activities tab and the feedback detail screen, mostly run against a
 * remote portal. Fixture data is created through ServiceFactory.newFeedbackRepository() while
 * logged in as other test accounts, and each repository callback appends to a local list that
 * waitUntil watches. Texts get a System.nanoTime() suffix, so each test finds its own row among
 * data left behind by earlier runs. activities() must run before the instance helpers, because it
 * sets main and list. The static helpers switch the session with loginRemote, so the order of
 * logins decides who each call acts as.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.api.feedback.FeedbackFilter;
import app.net.request.ServiceFactory;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Situacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Aplauso;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DeAcordo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.LinhaDoTempo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Solicitacao;
import br.com.lg.avaliacaoorganicaapp.Tela.BullseyeActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.EnviarFeedbackFragment2;
import br.com.lg.avaliacaoorganicaapp.Tela.FeedbackDialogFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.FragmentDetalhesFeedback;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.MinhasAtividadesFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SecondActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.TimelineFragment;

/** Activities, tab 1 of the main screen (§9), and the feedback detail screen it opens (§10). */
public class ActivitiesTest extends AppTest {

    /**
     * The leading space matters: a hidden row's title is the sender's name followed directly by
     * this text, and hiddenRow tests the title's ending.
     */
    private static final String HIDDEN = " Você ocultou o feedback da sua timeline.";

    /**
     * Both fields stay null until activities() runs; row, position, tap and hiddenRow read list.
     */
    private MainActivity main;
    private ListView list;

    /** Opens tab 1 as Ana; the requests tab is shown first. */
    private void activities(boolean demo) {
        if (demo) {
            enterDemo();
        } else {
            loginRemote("ana", "ana123");
        }
        main = launch(MainActivity.class, new Intent(App.getInstance(), MainActivity.class));
        // The main screen opens on its first tab, so its timeline fragment must exist before tab 1
        // is selected.
        waitUntil(() -> fragment(main, TimelineFragment.class) != null);
        // The terms check shows the current tab again when it answers.
        waitForBackgroundWork();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Runs the work the tab selection posted, so the activities fragment is attached before it
        // is asserted.
        ShadowLooper.idleMainLooper();
        assertNotNull(fragment(main, MinhasAtividadesFragment.class));
        // Looked up after the switch, so it is the activities list and not the timeline's.
        list = main.findViewById(R.id.listView);
    }

    @Test
    public void requestsTab() {
        String text = "Como foi minha condução do projeto? " + System.nanoTime();
        // true means the request goes from the marcia account to Ana, which gives the expected
        // title.
        request(true, text);
        activities(false);
        View row = row(text);
        assertEquals("Márcia Lima solicitou um feedback.", title(row));
        // Once the list has loaded, the latest dialog is still the loading animation, and it must
        // be closed.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof BullseyeActivity);
        assertFalse(loading.isShowing());
    }

    @Test
    public void meusFeedbacksTab() {
        String text = "Obrigado pela ajuda no relatório " + System.nanoTime();
        fromJoao(text, false);
        activities(false);
        click(main.findViewById(R.id.btMeusFeedbacks));
        assertEquals("João Pereira te marcou em um feedback.", title(row(text)));
    }

    @Test
    public void failedLoadShowsTheErrorAndClosesTheAnimation() {
        activities(false);
        // The path under the portal does not exist, so the next load fails while the session stays
        // valid.
        Sessao.getInstancia().setUrlPortal(PORTAL + "/fora");
        // Captured before the click so the wait can spot the new loading dialog opened for this
        // load.
        Dialog before = ShadowDialog.getLatestDialog();
        click(main.findViewById(R.id.btMeusFeedbacks));
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof BullseyeActivity);
        waitUntil(() -> find(main.getWindow().getDecorView(), Mensagens.getMensagem("atividades_erro_obter_atividades")) != null);
        // The animation is checked after the error text appears, so a failed load must close it
        // too.
        assertFalse(loading.isShowing());
    }

    @Test
    public void answerARequest() {
        String text = "Pode avaliar minha apresentação? " + System.nanoTime();
        request(true, text);
        activities(false);
        // Read from the adapter before any interaction, to compare with the data handed to the
        // form.
        String id = ((Solicitacao) list.getAdapter().getItem(position(text))).getId();
        click(row(text).findViewById(R.id.btMenuPopup));
        choose(R.id.escreverFeedback);
        SecondActivity form = launch(SecondActivity.class, shadowOf(main).getNextStartedActivity());
        assertNotNull(fragment(form, EnviarFeedbackFragment2.class));
        DadosParaFeedback dados = form.getExtraValue(DadosParaFeedback.class.getName());
        // The form answers this request: it carries the request's id and the requester as the only
        // recipient.
        assertEquals(id, dados.getIdSolicitacaoDeFeedback());
        assertEquals("3", dados.getPessoaList().get(0).getId());
        assertEquals(1, dados.getPessoaList().size());
    }

    @Test
    public void verOnARequest() {
        String text = "Pode ver meu perfil? " + System.nanoTime();
        request(true, text);
        activities(false);
        click(row(text).findViewById(R.id.btMenuPopup));
        choose(R.id.ver);
        SecondActivity own = launch(SecondActivity.class, shadowOf(main).getNextStartedActivity());
        assertNotNull(fragment(own, TimelineFragment.class));
        // The own-timeline screen is hosted without the main screen's app bar.
        assertNull(own.findViewById(R.id.appBarLayout));
        ListView timeline = own.findViewById(R.id.listView);
        // The timeline loads asynchronously, so the test waits for a first row before reading it.
        waitUntil(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() > 0);
        assertEquals("Ana Souza", ((TextView) timeline.getAdapter().getView(0, null, timeline).findViewById(R.id.tvNome)).getText().toString().trim());
    }

    @Test
    public void deleteARequest() {
        String text = "Pode me avaliar? " + System.nanoTime();
        // false makes Ana ask Carlos, so the row is her own outgoing request.
        request(false, text);
        activities(false);
        assertEquals("Você solicitou um feedback para Carlos Eduardo Santos", title(row(text)));
        click(row(text).findViewById(R.id.btMenuPopup));
        choose(R.id.removerSolicitacao);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> find(main.getWindow().getDecorView(), Mensagens.getMensagem("solicitacao_excluida")) != null);
        // The non-empty condition keeps an adapter that is briefly empty during the reload from
        // passing as a removal.
        waitUntil(() -> list.getAdapter().getCount() > 0 && rowWith(list, R.id.tvTextoFeedback, text) == null);
    }

    @Test
    public void deleteARequestAlreadyGoneShowsTheFailure() {
        String text = "Ainda está aí? " + System.nanoTime();
        request(false, text);
        activities(false);
        // The row is taken while the request still exists; it is then deleted through the
        // repository, so deleting it in the UI fails.
        View row = row(text);
        List<Object> reply = new ArrayList<>();
        ServiceFactory.newFeedbackRepository().deleteFeedbackRequest(((Solicitacao) list.getAdapter().getItem(position(text))).getId(), reply::add);
        waitUntil(() -> !reply.isEmpty());
        click(row.findViewById(R.id.btMenuPopup));
        choose(R.id.removerSolicitacao);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure is expected under this message key.
        waitUntil(() -> find(main.getWindow().getDecorView(), Mensagens.getMensagem("timeline_msg_falha_reativar")) != null);
    }

    @Test
    public void openTheFeedbackBehindAnActivity() {
        String text = "Obrigado pela revisão do código " + System.nanoTime();
        fromJoao(text, false);
        activities(false);
        click(main.findViewById(R.id.btMeusFeedbacks));
        tap(text);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // By the time the detail screen starts, no loading indicator may remain on the main
        // screen.
        assertFalse(loading(main));
        SecondActivity detail = launch(SecondActivity.class, shadowOf(main).getNextStartedActivity());
        assertNotNull(fragment(detail, FragmentDetalhesFeedback.class));
        assertEquals(text, text(detail, R.id.tvTexto));
    }

    @Test
    public void openAFeedbackDeletedMeanwhileShowsAnAlert() {
        String text = "Este será apagado " + System.nanoTime();
        String id = fromJoao(text, false);
        activities(false);
        click(main.findViewById(R.id.btMeusFeedbacks));
        // Waits for the row before the feedback is deleted, so the tap hits an entry whose
        // feedback no longer exists.
        row(text);
        // Only the author's session deletes the feedback; the test then logs back in as Ana to tap
        // it.
        loginRemote("joao", "joao123");
        List<Object> reply = new ArrayList<>();
        ServiceFactory.newFeedbackRepository().deleteFeedback(id, reply::add);
        waitUntil(() -> !reply.isEmpty());
        loginRemote("ana", "ana123");
        tap(text);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Não foi possível buscar o feedback"));
        // The alert replaces navigation: no screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void openTheFeedbackBehindAnActivityInDemo() {
        activities(true);
        click(main.findViewById(R.id.btMeusFeedbacks));
        // Fixed demo data; no portal is involved.
        String text = "Excelente condução do treinamento de boas-vindas. Os novos colegas saíram muito bem orientados.";
        assertEquals("João Pedro Alves te marcou em um feedback.", title(row(text)));
        tap(text);
        SecondActivity detail = launch(SecondActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(text, text(detail, R.id.tvTexto));
    }

    @Test
    public void reactivateAHiddenFeedback() {
        String text = "Obrigado pelo apoio na migração " + System.nanoTime();
        String id = fromJoao(text, true);
        activities(false);
        click(main.findViewById(R.id.btMeusFeedbacks));
        // The row appears only after the asynchronous load, and counts only once its title has the
        // hidden suffix.
        waitUntil(() -> hiddenRow(text) != null);
        assertEquals("João Pereira" + HIDDEN, title(hiddenRow(text)));
        click(hiddenRow(text).findViewById(R.id.btMenuPopup));
        choose(R.id.Reativar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> find(main.getWindow().getDecorView(), Mensagens.getMensagem("timeline_msg_sucesso_reativado")) != null);
        // Reactivating puts the feedback back in Ana's received timeline.
        assertTrue(receivedByAna(id));
    }

    @Test
    public void writeFeedbackToAnActivitysSender() {
        String text = "Pode comentar meu relatório? " + System.nanoTime();
        request(true, text);
        activities(false);
        click(main.findViewById(R.id.btMeusFeedbacks));
        assertEquals("Márcia Lima solicitou um feedback.", title(row(text)));
        // Tapping a request row opens its popup menu directly, with no menu button, and shows no
        // loading indicator.
        tap(text);
        assertFalse(loading(main));
        choose(R.id.escreverFeedback);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Márcia Lima", ((Pessoa) intent.getSerializableExtra(Pessoa.class.getName())).getNome());
        SecondActivity form = launch(SecondActivity.class, intent);
        DadosParaFeedback dados = form.getExtraValue(DadosParaFeedback.class.getName());
        assertEquals("3", dados.getPessoaList().get(0).getId());
        // Written from an activity rather than answering the request, so no request id is
        // attached.
        assertNull(dados.getIdSolicitacaoDeFeedback());
    }

    // ---- §10 Feedback detail

    @Test
    public void showOneFeedback() {
        // Feedback 4 is existing portal data, not created by the test.
        SecondActivity detail = detail("4").get();
        assertEquals("Adorei a nova organização do quadro de tarefas.", text(detail, R.id.tvTexto));
        assertEquals("Time", text(detail, R.id.tvPrivacidade));
        assertEquals(R.drawable.ic_time1, shadowOf(detail.findViewById(R.id.imgPrivacidade).getBackground()).getCreatedFromResId());
        // The exact rendered text, including the two trailing spaces after the tag.
        assertEquals("#Inovacao  ", text(detail, R.id.tvCompetencias));
        assertTrue(text(detail, R.id.tvTitulo).startsWith("Carlos Eduardo Santos"));
        cancel(detail);
    }

    @Test
    public void applaudAndUnApplaud() {
        ActivityController<SecondActivity> controller = detail("4");
        // Toggling twice restores feedback 4 to its starting state, which other tests read.
        toggle(controller, R.id.btAplausos, R.id.tvQuantidadeAplausos);
        toggle(controller, R.id.btAplausos, R.id.tvQuantidadeAplausos);
        // The recreated screen's "Cancelar" still closes it.
        cancel(controller.get());
    }

    @Test
    public void agreeAndUnAgree() {
        ActivityController<SecondActivity> controller = detail("4");
        toggle(controller, R.id.btDeAcordo, R.id.tvQuantidadeDeAcordo);
        toggle(controller, R.id.btDeAcordo, R.id.tvQuantidadeDeAcordo);
    }

    @Test
    public void detailComments() {
        String id = fromJoao("Boa condução da reunião " + System.nanoTime(), false);
        List<Object> reply = new ArrayList<>();
        // One comment exists before the screen opens, so the counter starts at "1".
        ServiceFactory.newFeedbackRepository().addComment("3", id, "Concordo!", reply::add);
        waitUntil(() -> !reply.isEmpty());
        SecondActivity detail = detail(id).get();
        click(detail.findViewById(R.id.btComentar));
        FeedbackDialogFragment dialog = (FeedbackDialogFragment) detail.getSupportFragmentManager().findFragmentByTag(FeedbackDialogFragment.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        // The dialog opens on page 2, the comments page, with the keyboard already up.
        assertEquals(2, ((ViewPager) dialog.getView().findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(shadowOf(detail.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        waitUntil(() -> find(dialog.getView(), "Concordo!") != null);
        assertEquals("1", text(detail, R.id.tvQuantidadeComentarios));
        ((TextView) dialog.getView().findViewById(R.id.etComentario)).setText("Muito bem!");
        click(dialog.getView().findViewById(R.id.btEnviarComentario));
        waitUntil(() -> find(dialog.getView(), "Muito bem!") != null);
        assertEquals("2", text(detail, R.id.tvQuantidadeComentarios));
    }

    @Test
    public void detailReactivate() {
        String text = "Valeu pela revisão do contrato " + System.nanoTime();
        String id = fromJoao(text, true);
        // A hidden feedback is absent from Ana's received timeline before reactivation.
        assertFalse(receivedByAna(id));
        SecondActivity detail = detail(id).get();
        click(detail.findViewById(R.id.btMenuPopup));
        choose(R.id.Reativar);
        waitUntil(() -> find(detail.getWindow().getDecorView(), Mensagens.getMensagem("timeline_msg_sucesso_reativado")) != null);
        assertTrue(receivedByAna(id));
    }

    /** Taps the toolbar's "Cancelar", the only one there; the screen finishes. */
    private static void cancel(SecondActivity screen) {
        String caption = Mensagens.getMensagem("enviar_feedback_cancelar");
        ArrayList<View> found = new ArrayList<>();
        // Searches only the toolbar, so exactly one view with this caption must be found there.
        screen.findViewById(R.id.toolbar).findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        TextView cancel = (TextView) found.get(0);
        assertEquals(R.id.leftButton, cancel.getId());
        assertEquals(caption, cancel.getText().toString());
        click(cancel);
        assertTrue(screen.isFinishing());
    }

    /** Opens the detail screen as the activities screen does, with the feedback the portal returns to Ana. */
    private static ActivityController<SecondActivity> detail(String id) {
        // The feedback is loaded as Ana, the way the activities screen receives it.
        loginRemote("ana", "ana123");
        List<Resposta<Feedback>> reply = new ArrayList<>();
        ServiceFactory.newFeedbackRepository().loadFeedback(id, reply::add);
        waitUntil(() -> !reply.isEmpty());
        // A plain host activity supplies the context that launchWithFeedback starts from; the
        // intent it records is then built into a controller.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SecondActivity.launchWithFeedback(host, FragmentDetalhesFeedback.class, new Bundle(),
                new SecondActivity.FeedbackCopy(reply.get(0).getDados()), new SecondActivity.TransitionOptions(false));
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The controller is returned rather than the activity, so callers can tell when the screen
        // has been recreated.
        return controller(SecondActivity.class, intent);
    }

    /** Taps the button; the count moves by one, the screen is recreated without its progress dialog, and the portal's list follows. */
    private static void toggle(ActivityController<SecondActivity> controller, int button, int counter) {
        SecondActivity before = controller.get();
        int count = Integer.parseInt(text(before, counter));
        // The direction is taken from the portal, not the button: if Ana is not in the list yet,
        // the tap adds her.
        boolean adding = !marked(button);
        click(before.findViewById(button));
        // Waits for a new activity instance and a count moved by one, e.g. "5" becomes "6" when
        // adding and "4" when removing.
        waitUntil(() -> controller.get() != before && text(controller.get(), counter).equals(String.valueOf(count + (adding ? 1 : -1))));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress == null || !progress.isShowing());
        // Runs posts delayed by up to two seconds, so the portal has settled before it is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(adding, marked(button));
    }

    /** Whether Ana is in the portal's applause (or agreement) list of feedback 4. */
    private static boolean marked(int button) {
        List<Resposta<?>> reply = new ArrayList<>();
        // Both branches query feedback 4 whatever screen is open; the reply's data is an array of
        // Aplauso or DeAcordo.
        if (button == R.id.btAplausos) {
            ServiceFactory.newFeedbackRepository().loadApplauses("4", reply::add);
        } else {
            ServiceFactory.newFeedbackRepository().loadAgreements("4", reply::add);
        }
        waitUntil(() -> !reply.isEmpty());
        for (Object mark : (Object[]) reply.get(0).getDados()) {
            Pessoa p = mark instanceof Aplauso ? ((Aplauso) mark).getPessoa() : ((DeAcordo) mark).getPessoa();
            // "1" is the id the fixtures use for Ana as a recipient.
            if ("1".equals(p.getId())) {
                return true;
            }
        }
        return false;
    }

    /** Márcia asks Ana for feedback, or Ana asks Carlos. */
    private static void request(boolean fromMarcia, String text) {
        // The session is left logged in as the sender.
        Pessoa from = fromMarcia ? loginRemote("marcia", "marcia123") : loginRemote("ana", "ana123");
        List<Object> reply = new ArrayList<>();
        // The text is inserted into the JSON without escaping, so it must contain no double quote
        // or backslash.
        ServiceFactory.newFeedbackRepository().sendFeedbackRequest("{\"Descricao\":\"" + text + "\",\"IdPessoaAcao\":\"" + from.getId()
                + "\",\"NomePessoaAcao\":\"" + from.getNome() + "\",\"ListaIdDestinatarios\":[\"" + (fromMarcia ? "1" : "4") + "\"]}", reply::add);
        waitUntil(() -> !reply.isEmpty());
    }

    /** João sends Ana a new feedback, which Ana may then hide from her timeline; returns its id. */
    private static String fromJoao(String text, boolean hide) {
        loginRemote("joao", "joao123");
        List<Resposta<?>> reply = new ArrayList<>();
        ServiceFactory.newFeedbackRepository().publishFeedback("{\"IdRemetente\":\"2\",\"ListaIdDestinatarios\":[\"1\"],\"Descricao\":\"" + text
                + "\",\"Privacidade\":\"0\",\"IdPontuacao\":\"2\",\"CodigoSentimento\":\"GRATO\",\"ListaCodigoCompetencias\":[\"2\"]}", reply::add);
        Pessoa joao = Sessao.getInstancia().getPessoa();
        // Both replies go into the same list; the feedback's id is found by its text in João's
        // given timeline.
        ServiceFactory.newFeedbackRepository().loadTimeline(joao, joao, FeedbackFilter.DADO, 0, reply::add);
        waitUntil(() -> reply.size() == 2);
        String id = null;
        // If the text is not found, id stays null.
        for (Feedback f : ((LinhaDoTempo) reply.get(1).getDados()).getListaDeFeedback()) {
            if (text.equals(f.getTexto())) {
                id = f.getId();
            }
        }
        // Hiding acts on Ana's view of the feedback, so it runs only after she logs back in.
        loginRemote("ana", "ana123");
        if (hide) {
            ServiceFactory.newFeedbackRepository().changeFeedbackStatus(id, Situacao.OCULTO, "", reply::add);
            // The hide reply is the third entry in the shared list.
            waitUntil(() -> reply.size() == 3);
        }
        return id;
    }

    private static boolean receivedByAna(String id) {
        // Uses the current session's person, so the caller must be logged in as Ana; only page 0
        // is checked.
        Pessoa ana = Sessao.getInstancia().getPessoa();
        List<Resposta<LinhaDoTempo>> reply = new ArrayList<>();
        ServiceFactory.newFeedbackRepository().loadTimeline(ana, ana, FeedbackFilter.RECEBIDO, 0, reply::add);
        waitUntil(() -> !reply.isEmpty());
        for (Feedback f : reply.get(0).getDados().getListaDeFeedback()) {
            if (id.equals(f.getId())) {
                return true;
            }
        }
        return false;
    }

    private static void choose(int item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the latest popup's listener directly with the item, then idles the main looper to
        // run the work it posts.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private void tap(String text) {
        int position = position(text);
        // Clicks a freshly inflated view for the row, with its position passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private View row(String text) {
        waitUntil(() -> rowWith(list, R.id.tvTextoFeedback, text) != null);
        // The row is looked up again after the wait, since the condition only reports that it
        // exists.
        return rowWith(list, R.id.tvTextoFeedback, text);
    }

    private View hiddenRow(String text) {
        // Does not wait; null until the row is present and hidden.
        View row = rowWith(list, R.id.tvTextoFeedback, text);
        return row != null && title(row).endsWith(HIDDEN) ? row : null;
    }

    private int position(String text) {
        // row(text) guarantees the text is in the list, so the unbounded scan finds it.
        row(text);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; ; i++) {
            if (text.contentEquals(((TextView) adapter.getView(i, null, list).findViewById(R.id.tvTextoFeedback)).getText())) {
                return i;
            }
        }
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tvTitulo)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searching inside the fragment container keeps a view with the same id elsewhere, such as
        // the toolbar, from matching.
        return ((TextView) a.findViewById(R.id.containerFragment).findViewById(id)).getText().toString();
    }
}
