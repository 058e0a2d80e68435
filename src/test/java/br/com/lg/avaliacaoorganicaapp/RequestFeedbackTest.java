/*
 * Tests the screen that asks people for feedback, opened in SecondActivity with request code 4
 * after a remote login. It reuses SendFeedbackTest's helpers to open the people list, tap rows and
 * wait while letting the main looper run. The right button concludes the pick while the list is
 * open and sends once it is closed; close and send rely on that switch. Sent requests are checked
 * by logging in as a recipient and reading that person's request list through requests(). A
 * System.nanoTime suffix keeps each request text unique, so a match cannot come from an earlier
 * run against the same portal.
 */
package br.com.lg.avaliacaoorganicaapp;

import static br.com.lg.avaliacaoorganicaapp.SendFeedbackTest.await;
import static br.com.lg.avaliacaoorganicaapp.SendFeedbackTest.msg;
import static br.com.lg.avaliacaoorganicaapp.SendFeedbackTest.open;
import static br.com.lg.avaliacaoorganicaapp.SendFeedbackTest.openPeople;
import static br.com.lg.avaliacaoorganicaapp.SendFeedbackTest.screen;
import static br.com.lg.avaliacaoorganicaapp.SendFeedbackTest.tap;
import static br.com.lg.avaliacaoorganicaapp.SendFeedbackTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.net.request.ServiceFactory;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaSolicitacaoFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasSolicitacoes;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Solicitacao;
import br.com.lg.avaliacaoorganicaapp.Tela.LoadingDialogFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SecondActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.SolicitarFeedbackFragment;

/** §12 Request feedback: the screen tab 3 opens, against the stand-in portal. */
public class RequestFeedbackTest extends AppTest {

    @Test
    public void pickPeople() {
        loginRemote("ana", "ana123");
        // Returns once the activity is created; the people list is opened separately.
        SecondActivity screen = open(SolicitarFeedbackFragment.class, 4);
        ListView people = openPeople(screen);
        assertEquals(msg("solicitar_feedback_concluir"), text(screen, R.id.rightButton));
        // While the list is open the left button is hidden, so only the right button can conclude
        // the pick.
        assertFalse(screen.findViewById(R.id.leftButton).isShown());
        tap(people, "João Pereira");
        tap(people, "Márcia Lima");
        // With two people the count uses the plural message.
        assertEquals("2 " + msg("solicitar_feedback_pessoas"), text(screen, R.id.qtdPessoasSelecionadas));

        // Closing the list turns the right button into the send button.
        close(screen);
        assertEquals(msg("solicitar_feedback_solicitar"), text(screen, R.id.rightButton));
        // The picks are kept in the screen's request data as person ids.
        assertEquals(Arrays.asList("2", "3"), data(screen).getDestinatarios());
    }

    @Test
    public void writeTheRequestText() {
        loginRemote("ana", "ana123");
        SecondActivity screen = open(SolicitarFeedbackFragment.class, 4);
        tap(openPeople(screen), "João Pereira");
        close(screen);
        // The nanoTime suffix makes this text unique, so the search below cannot match a request
        // from an earlier run.
        String text = "Pode comentar minha apresentação de ontem? " + System.nanoTime();
        ((EditText) screen.findViewById(R.id.etTextoFeedback)).setText(text);
        send(screen);
        // The screen finishes itself once the portal has accepted the request.
        await(screen::isFinishing);

        // The second login replaces the session, so requests() now reads the recipient's list.
        loginRemote("joao", "joao123");
        boolean found = false;
        for (Solicitacao s : requests()) {
            // A match needs both the text and the sender id "1", which is the id of the first
            // login.
            found |= text.equals(s.getDescricao()) && "1".equals(s.getRemetente().getId());
        }
        assertTrue(found);
    }

    @Test
    public void sendTheRequest() {
        loginRemote("ana", "ana123");
        SecondActivity screen = open(SolicitarFeedbackFragment.class, 4);
        // Sending with nobody picked fails validation on the device: a message shows and the
        // screen stays open with its button.
        send(screen);
        await(() -> find(screen.getWindow().getDecorView(), msg("validar_solicitacao_feedback_sem_destinatario")) != null);
        assertTrue(screen.findViewById(R.id.rightButton).isShown());
        assertFalse(screen.isFinishing());

        // Picking one person and closing the list makes the same send go through.
        tap(openPeople(screen), "Márcia Lima");
        close(screen);
        send(screen);
        await(screen::isFinishing);
        // Success finishes with RESULT_OK and hands back the success message as an extra for the
        // caller to show.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(msg("solicitacao_feedback_sucesso"), shadowOf(screen).getResultIntent().getStringExtra("msgSolicitacaoFeedbackSucesso"));
        // The send also logs an analytics event under this name.
        assertTrue(FlurryAgent.loggedEvents.stream().anyMatch(e -> e.name.equals("Feedback's Solicitados")));
        // Nothing typed: the default sentence goes out. Ana's newest request is this one.
        Solicitacao newest = requests().get(0);
        assertEquals("3", newest.getDestinatarios()[0].getId());
        // The text field was left empty, so the description sent is the one a new
        // DadosParaSolicitacaoFeedback starts with.
        assertEquals(new DadosParaSolicitacaoFeedback().getDescricao(), newest.getDescricao());
    }

    @Test
    public void sendFailureKeepsTheScreen() {
        loginRemote("ana", "ana123");
        SecondActivity screen = open(SolicitarFeedbackFragment.class, 4);
        tap(openPeople(screen), "João Pereira");
        close(screen);
        // Points the session at an address where nothing answers, so the send fails; the error
        // message shows and the screen stays open.
        Sessao.getInstancia().setUrlPortal("https://localhost:1");
        send(screen);
        await(() -> find(screen.getWindow().getDecorView(), msg("enviar_solicitacao_feedback_erro")) != null);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void recreationKeepsThePeopleAndTheText() {
        loginRemote("ana", "ana123");
        // The controller is kept so the activity can be recreated and then read again through
        // get().
        ActivityController<SecondActivity> controller = screen(SolicitarFeedbackFragment.class, 4);
        tap(openPeople(controller.get()), "João Pereira");
        close(controller.get());
        String text = "Pode revisar meu plano de metas? " + System.nanoTime();
        ((EditText) controller.get().findViewById(R.id.etTextoFeedback)).setText(text);
        // Idling the main looper after recreation lets the new fragment restore its state before
        // its views are read.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // With one person the count switches to the singular message.
        assertEquals("1 " + msg("solicitar_feedback_pessoa"), text(controller.get(), R.id.qtdPessoasSelecionadas));
        assertEquals(text, text(controller.get(), R.id.etTextoFeedback));
        // The recipient ids survive the recreation in the screen's extras.
        assertEquals(Arrays.asList("2"), data(controller.get()).getDestinatarios());

        // Recreated again while the request is on its way.
        CountDownLatch latch = hold("SolicitacaoDeFeedback/CadastreSolicitacaoDeFeedback");
        send(controller.get());
        // Waits for the latch to reach one before recreating, so the recreation falls while the
        // request is held.
        waitUntil(() -> latch.getCount() == 1);
        controller.recreate();
        // The reply is released only after recreation, so it reaches the new activity.
        latch.countDown();
        waitForBackgroundWork();
        // No loading dialog may be left on the recreated screen.
        assertNull(fragment(controller.get(), LoadingDialogFragment.class));
        loginRemote("joao", "joao123");
        // The request still reached the portal, as the recipient's list shows.
        assertTrue(requests().stream().anyMatch(s -> text.equals(s.getDescricao())));
    }

    @Test
    public void cancelClosesTheScreen() {
        loginRemote("ana", "ana123");
        SecondActivity screen = open(SolicitarFeedbackFragment.class, 4);
        // Left cancels without sending: the screen finishes with RESULT_CANCELED.
        click(screen.findViewById(R.id.leftButton));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    /** "concluir" while picking closes the people list. */
    private static void close(SecondActivity screen) {
        // Closing is asynchronous, so this waits for the list view to leave the hierarchy.
        click(screen.findViewById(R.id.rightButton));
        await(() -> screen.findViewById(R.id.listView) == null);
    }

    private static void send(SecondActivity screen) {
        // The label check makes sure the people list is closed; while it is open the same button
        // concludes the pick instead of sending.
        assertEquals(msg("solicitar_feedback_solicitar"), text(screen, R.id.rightButton));
        click(screen.findViewById(R.id.rightButton));
    }

    private static DadosParaSolicitacaoFeedback data(SecondActivity screen) {
        // The request data lives in the activity's extras, keyed by the class name.
        return screen.getExtraValue(DadosParaSolicitacaoFeedback.class.getName());
    }

    /** The logged person's request list as the portal answers it, newest first. */
    private static List<Solicitacao> requests() {
        // The query answers through a callback, so replies are collected into a list and the test
        // waits for the first one.
        List<Resposta<MinhasSolicitacoes>> reply = new ArrayList<>();
        ServiceFactory.newFeedbackQuery().loadFeedbackRequests("", reply::add);
        waitUntil(() -> !reply.isEmpty());
        // Only the first reply is used; its data carries the list of requests.
        return reply.get(0).getDados().getListaSolicitacoes();
    }
}
