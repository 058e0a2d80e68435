/*
 * Drives the feedback form, opened in SecondActivity with request code 1, through each choice
 * screen and through publishing and editing against the portal. A choice screen is started for a
 * result: pick taps a form button, keeps the started intent in request and launches it as a new
 * SecondActivity. answer then hands that screen's result back to the form, so the two calls go in
 * pairs with nothing started in between. Intents go through delivered, so their extras arrive as
 * parcel copies as they would on a device. Published feedback is checked on a recipient's own
 * timeline after logging in as that person. The static helpers at the end are shared with
 * RequestFeedbackTest.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.api.feedback.FeedbackFilter;
import app.net.request.ServiceFactory;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.PrivacidadeHelper;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.LinhaDoTempo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Privacidade;
import br.com.lg.avaliacaoorganicaapp.Tela.EnviarFeedbackFragment2;
import br.com.lg.avaliacaoorganicaapp.Tela.LoadingDialogFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SecondActivity;

/** §11 Send / edit feedback: the form tab 2 opens, each choice screen, and publish against the stand-in portal. */
public class SendFeedbackTest extends AppTest {

    /** The choice screen the form started last, so its answer can be handed back. */
    private ShadowActivity.IntentForResult request;

    @Test
    public void pickRecipients() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        ListView people = openPeople(form);
        // This login sees four people.
        assertEquals(4, people.getCount());
        tap(people, "Carlos Eduardo Santos");
        // The search field is the first child of the app bar container while the people list is
        // open.
        EditText search = (EditText) ((ViewGroup) form.findViewById(R.id.containerAppBar)).getChildAt(0);
        search.setText("jo");
        // Filtering applies after a delay, so await lets the looper clock run until one row is
        // left.
        await(() -> people.getCount() == 1);
        tap(people, "João Pereira");
        assertEquals("2 " + msg("enviar_feedback_pessoas"), text(form, R.id.qtdPessoasSelecionadas));

        click(form.findViewById(R.id.rightButton));
        // Concluding runs the contract check: a dialog names the first person picked, whose
        // contract has ended, and the list closes.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && form.findViewById(R.id.listView) == null);
        assertEquals(msg("enviar_feedback_contrato_vencido") + "\nCarlos Eduardo Santos",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // That person is dropped, leaving only id "2".
        assertEquals("1 " + msg("enviar_feedback_pessoa"), text(form, R.id.qtdPessoasSelecionadas));
        assertEquals("2", dados(form).getPessoaList().get(0).getId());
        assertEquals(1, dados(form).getPessoaList().size());
    }

    @Test
    public void writeTheText() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        SecondActivity editor = pick(form, R.id.etTextoFeedback);
        EditText field = editor.findViewById(R.id.etEscreverFeedback);
        // 600 characters are typed, but the field holds at most 500.
        field.setText(new String(new char[600]).replace('\0', 'a'));
        assertEquals(500, field.length());
        field.setText("Excelente trabalho na entrega.");
        // The right button confirms the text and finishes the editor with its result.
        click(editor.findViewById(R.id.rightButton));
        answer(form, editor);
        assertEquals("Excelente trabalho na entrega.", text(form, R.id.etTextoFeedback));
        assertEquals("Excelente trabalho na entrega.", dados(form).getTexto());
    }

    @Test
    public void choosePrivacy() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        // The form starts on the public option.
        assertEquals("Público", text(form, R.id.tvPrivacidade));
        ListView people = openPeople(form);
        tap(people, "João Pereira");
        tap(people, "Márcia Lima");
        // Two recipients are picked first, so the privacy screen sees more than one person.
        done(form);

        SecondActivity screen = pick(form, R.id.btPrivacidade);
        ListView options = list(screen);
        for (int i = 0; i < 4; i++) {
            assertEquals(String.valueOf(i), ((Privacidade) options.getItemAtPosition(i)).getId());
        }
        // The title of option 0 is drawn in the standard grey.
        assertEquals(screen.getColor(R.color.cinza_padrao), ((TextView) options.getAdapter().getView(0, null, options).findViewById(R.id.tvTitulo)).getCurrentTextColor());
        // With two recipients the private option is not taken: the screen stays open.
        tap(options, "Privado");
        assertFalse(screen.isFinishing());
        // A valid tap finishes the screen at once, with no confirm button.
        tap(options, "Time");
        answer(form, screen);
        assertEquals("Time", text(form, R.id.tvPrivacidade));
        // The team option has id "1".
        assertEquals("1", dados(form).getPrivacidade().getId());
    }

    @Test
    public void privateFeedbackTakesOnePerson() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        ListView people = openPeople(form);
        tap(people, "João Pereira");
        done(form);
        SecondActivity screen = pick(form, R.id.btPrivacidade);
        // With one recipient the private option is accepted.
        tap(list(screen), "Privado");
        answer(form, screen);
        assertEquals("2", dados(form).getPrivacidade().getId());

        // Under private, the people list allows one choice: picking a second person unchecks the
        // first.
        people = openPeople(form);
        tap(people, "Márcia Lima");
        assertTrue(checked(people, "Márcia Lima"));
        assertFalse(checked(people, "João Pereira"));
        done(form);
        assertEquals(1, dados(form).getPessoaList().size());
        // Only the last pick remains, id "3".
        assertEquals("3", dados(form).getPessoaList().get(0).getId());
    }

    @Test
    public void choosePoints() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        SecondActivity screen = pick(form, R.id.btPontuacao);
        ListView options = list(screen);
        // There are three point options.
        assertEquals(3, options.getCount());
        tap(options, "Grande reconhecimento");
        answer(form, screen);
        // The form shows the chosen option's point value, 10, not its name.
        assertEquals("10", text(form, R.id.tvPontuacao));

        screen = pick(form, R.id.btPontuacao);
        options = list(screen);
        // Reopening the screen marks the current choice.
        assertTrue(checked(options, "Grande reconhecimento"));
        assertFalse(checked(options, "Reconhecimento"));
    }

    @Test
    public void chooseSentiment() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        SecondActivity screen = pick(form, R.id.btSelecionarSentimento);
        ListView options = list(screen);
        assertEquals(4, options.getCount());
        ((EditText) ((ViewGroup) screen.findViewById(R.id.containerAppBar)).getChildAt(0)).setText("gr");
        assertEquals(1, options.getCount());
        tap(options, "Grato");
        answer(form, screen);
        // The label is the message, three spaces, then the sentiment's name.
        assertEquals(msg("timeline_feedback_sentindo") + "   Grato", text(form, R.id.tvSentimento));
        // The sentiment id is the upper-case name.
        assertEquals("GRATO", dados(form).getSentimento().getId());

        screen = pick(form, R.id.btSelecionarSentimento);
        assertTrue(checked(list(screen), "Grato"));
    }

    @Test
    public void chooseCompetences() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        SecondActivity screen = pick(form, R.id.btSelecionarHabCompetencias);
        ListView options = list(screen);
        tap(options, "Trabalho em equipe");
        tap(options, "Comunicação");
        // Several competences can be picked; the right button confirms them.
        click(screen.findViewById(R.id.rightButton));
        answer(form, screen);
        // Each competence is shown as a hashtag with spaces and accents removed, followed by two
        // spaces.
        assertEquals("#TrabalhoEmEquipe  #Comunicacao  ", text(form, R.id.tvHabilidadesComp));

        screen = pick(form, R.id.btSelecionarHabCompetencias);
        options = list(screen);
        // Reopening keeps earlier picks checked, and a new tap adds to them.
        assertTrue(checked(options, "Trabalho em equipe"));
        assertTrue(checked(options, "Comunicação"));
        tap(options, "Inovação");
        click(screen.findViewById(R.id.rightButton));
        answer(form, screen);
        assertEquals("#TrabalhoEmEquipe  #Comunicacao  #Inovacao  ", text(form, R.id.tvHabilidadesComp));

        screen = pick(form, R.id.btSelecionarHabCompetencias);
        tap(list(screen), "Liderança");
        // The left button drops the pick made on this visit, so three competences remain.
        click(screen.findViewById(R.id.leftButton));
        answer(form, screen);
        assertEquals(3, dados(form).getHabCompetenciaList().size());
    }

    @Test
    public void attachAndRemovePhoto() throws Exception {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        click(form.findViewById(R.id.btSelecionarFoto));
        // The request is kept here so answer-style hand-back could use it; the photo result below
        // is delivered directly.
        request = shadowOf(form).getNextStartedActivityForResult();
        Intent chooser = request.intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's main intent is a gallery pick, and the camera capture is offered as an
        // initial intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a URI served by the app's FileProvider under this authority.
        assertEquals("br.com.lg.avaliacaoorganicaapp.android.fileprovider", output.getAuthority());

        File picture = new File(App.getInstance().getCacheDir(), "galeria.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 40 × 30 PNG into the cache dir as the gallery image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery answers the chooser with the picture's URI as data.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        await(() -> form.findViewById(R.id.cardFoto).getVisibility() == View.VISIBLE);
        assertNotNull(dados(form).getFoto());
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvApagarFoto).getVisibility());

        // Removing the photo hides the card and clears the photo from the form data synchronously.
        click(form.findViewById(R.id.tvApagarFoto));
        assertEquals(View.GONE, form.findViewById(R.id.cardFoto).getVisibility());
        assertNull(dados(form).getFoto());
    }

    @Test
    public void publishReachesTheRecipientTimeline() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        // The nanoTime suffix makes the text unique on the shared timeline.
        String text = "Obrigada pelo apoio no fechamento " + System.nanoTime();
        fill(form, text);
        click(form.findViewById(R.id.rightButton));
        // The form finishes itself once the portal accepts the feedback.
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(msg("timeline_feedback_publicar_sucesso"), shadowOf(form).getResultIntent().getStringExtra("msgFeedbackSucesso"));

        // The recipient's timeline shows sender "1" and the choices fill made.
        Feedback sent = find(timeline("joao", "joao123"), text);
        assertEquals("1", sent.getRemetente().getId());
        assertEquals("Reconhecimento", sent.getPontuacao().getDescricao());
        assertEquals("Grato", sent.getSentimento().getDescricao());
        assertEquals("Comunicação", sent.getHabCompetenciaList().get(0).getNome());
    }

    @Test
    public void updateChangesThePublishedFeedback() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        String text = "Boa condução da retrospectiva " + System.nanoTime();
        fill(form, text);
        click(form.findViewById(R.id.rightButton));
        await(form::isFinishing);
        // The sender's own timeline supplies the new feedback's id for the edit.
        Feedback feedback = find(timeline("ana", "ana123"), text);

        // Opened as the timeline's "editar" opens it.
        DadosParaFeedback dados = new DadosParaFeedback();
        // The id marks the form as an edit, so publishing updates instead of creating.
        dados.setIdFeedback(feedback.getId());
        dados.setPessoaListTemp(feedback.getReceptoresList());
        dados.setTexto(feedback.getTexto());
        dados.setHabCompetenciaList(feedback.getHabCompetenciaList());
        dados.setPrivacidade(PrivacidadeHelper.getOpcao(feedback.getPrivacidade()));
        dados.setPontuacao(feedback.getPontuacao());
        dados.setSentimento(feedback.getSentimento());
        dados.setUrlImagem(feedback.getUrlImagem());
        Bundle params = new Bundle();
        params.putSerializable(DadosParaFeedback.class.getName(), dados);
        // A plain FragmentActivity with an empty fragment serves as the host, since
        // launchFromFragment starts from a fragment.
        FragmentActivity timeline = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment host = new Fragment();
        timeline.getSupportFragmentManager().beginTransaction().add(host, "timeline").commitNow();
        SecondActivity.launchFromFragment(host, EnviarFeedbackFragment2.class, params, new SecondActivity.TransitionOptions(false), 1);
        // The intent the host started is delivered as a copy and launched as the edit screen.
        SecondActivity edit = launch(SecondActivity.class, delivered(shadowOf(timeline).getNextStartedActivity()));
        // The edit screen opens with the saved text.
        assertEquals(text, text(edit, R.id.etTextoFeedback));

        write(edit, text + " (revisado)");
        String portal = Sessao.getInstancia().getUrlPortal();
        // An address where nothing answers makes the update fail, and the screen stays with its
        // button.
        Sessao.getInstancia().setUrlPortal("https://localhost:1");
        click(edit.findViewById(R.id.rightButton));
        await(() -> find(edit.getWindow().getDecorView(), msg("enviar_feedback_erro_atualizar")) != null);
        assertTrue(edit.findViewById(R.id.rightButton).isShown());
        // With the portal restored, the same button retries and succeeds.
        Sessao.getInstancia().setUrlPortal(portal);
        click(edit.findViewById(R.id.rightButton));
        await(edit::isFinishing);
        assertEquals(msg("timeline_feedback_atualizar_sucesso"), shadowOf(edit).getResultIntent().getStringExtra("msgFeedbackSucesso"));
        assertTrue(FlurryAgent.loggedEvents.stream().anyMatch(e -> e.name.equals("Feedback's enviados")));
        // Same id with the revised text, so the edit changed the feedback and did not add one.
        assertEquals(feedback.getId(), find(timeline("joao", "joao123"), text + " (revisado)").getId());
    }

    @Test
    public void publishListsEveryMissingItem() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        click(form.findViewById(R.id.rightButton));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every missing item is listed in one dialog, one per line, in this order.
        assertEquals(String.join("\n", msg("validar_feedback_em_branco"), msg("validar_feedback_sem_destinatario"),
                msg("validar_feedback_sem_pontuacao"), msg("validar_feedback_sem_sentimento"),
                msg("validar_feedback_sem_hab_competencia")), shadowOf(dialog).getMessage().toString());
        assertTrue(form.findViewById(R.id.rightButton).isShown());
        assertFalse(form.isFinishing());
    }

    @Test
    public void publishFailureKeepsTheScreen() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        fill(form, "Não deve chegar ao portal " + System.nanoTime());
        // A failing address makes the publish fail: the screen stays, and the loading dialog is
        // closed.
        Sessao.getInstancia().setUrlPortal("https://localhost:1");
        click(form.findViewById(R.id.rightButton));
        await(() -> find(form.getWindow().getDecorView(), msg("enviar_feedback_erro_publicar")) != null);
        assertFalse(form.isFinishing());
        assertTrue(form.findViewById(R.id.rightButton).isShown());
        assertNull(fragment(form, LoadingDialogFragment.class));
    }

    @Test
    public void choiceListsShowTheirLoadError() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        // Set before any list loads, so each choice screen's load fails.
        Sessao.getInstancia().setUrlPortal("https://localhost:1");
        SecondActivity points = pick(form, R.id.btPontuacao);
        await(() -> find(points.getWindow().getDecorView(), msg("pontos_erro_listar")) != null);
        // No footer after the error means the loading row was removed.
        assertEquals(0, ((ListView) points.findViewById(R.id.listView)).getFooterViewsCount());
        SecondActivity sentiments = pick(form, R.id.btSelecionarSentimento);
        await(() -> find(sentiments.getWindow().getDecorView(), msg("sentimentos_erro_listar")) != null);
        assertEquals(0, ((ListView) sentiments.findViewById(R.id.listView)).getFooterViewsCount());
        SecondActivity skills = pick(form, R.id.btSelecionarHabCompetencias);
        // The competence screen shows its own error message.
        await(() -> find(skills.getWindow().getDecorView(), msg("habilidades_competencias_erro_obter")) != null);
    }

    @Test
    public void tapOnTheLoadingRowPicksNothing() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        // After the list arrives it has its full count and the screen is still open, so the tap on
        // the loading row picked nothing.
        SecondActivity screen = tapWhileLoading(form, R.id.btPontuacao, "Pontuacao/ObtenhaLista");
        assertEquals(3, list(screen).getCount());
        assertFalse(screen.isFinishing());
        screen = tapWhileLoading(form, R.id.btSelecionarSentimento, "Sentimento/ObtenhaLista");
        assertEquals(4, list(screen).getCount());
        assertFalse(screen.isFinishing());
        screen = tapWhileLoading(form, R.id.btSelecionarHabCompetencias, "CompetenciaFeedback/ObtenhaLista");
        list(screen);
        click(screen.findViewById(R.id.rightButton));
        answer(form, screen);
        // Confirming with nothing picked leaves the competence label empty.
        assertEquals("", text(form, R.id.tvHabilidadesComp));
    }

    /** Opens the choice screen while its list is held, taps the loading row, then lets the list come. */
    private SecondActivity tapWhileLoading(SecondActivity form, int button, String endpoint) {
        // The latch keeps the endpoint's reply held until it is counted down.
        CountDownLatch latch = hold(endpoint);
        SecondActivity screen = pick(form, button);
        ListView list = screen.findViewById(R.id.listView);
        // Waits until the request is held and the list's only child is the loading footer row.
        await(() -> latch.getCount() == 1 && list.getChildCount() == 1 && list.getFooterViewsCount() == 1);
        View row = list.getChildAt(0);
        int[] at = new int[2];
        // A real touch at the row's centre goes through the decor view, so the list's own click
        // handling decides what a tap on the loading row does.
        row.getLocationInWindow(at);
        // Down and up share one timestamp, so the pair is read as a tap.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, 0));
        }
        // One second of looper time lets any delayed handling of the tap run before the list is
        // released.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        latch.countDown();
        return screen;
    }

    @Test
    public void formKeepsItsChoicesAndTakesTheCameraPictureAfterARecreation() throws Exception {
        loginRemote("ana", "ana123");
        // The controller is needed to recreate the form while the camera is open.
        ActivityController<SecondActivity> controller = screen(EnviarFeedbackFragment2.class, 1);
        SecondActivity form = controller.get();
        tap(openPeople(form), "João Pereira");
        done(form);
        click(form.findViewById(R.id.btSelecionarFoto));
        // The request and the camera's output URI are taken before the recreation.
        request = shadowOf(form).getNextStartedActivityForResult();
        Intent camera = (Intent) request.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        controller.recreate();
        ShadowLooper.idleMainLooper();
        SecondActivity again = controller.get();
        // The picked person survives the recreation.
        assertEquals("1 " + msg("enviar_feedback_pessoa"), text(again, R.id.qtdPessoasSelecionadas));
        assertEquals("2", dados(again).getPessoaList().get(0).getId());
        // The camera wrote its picture to the file it was given and answers without data.
        File picture = new File(again.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with null data under the request code from before the recreation, so
        // the form must find the picture from the file it handed out.
        shadowOf(again).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        await(() -> again.findViewById(R.id.cardFoto).getVisibility() == View.VISIBLE);
        assertNotNull(dados(again).getFoto());
    }

    @Test
    public void publishWhileTheScreenIsRecreated() {
        loginRemote("ana", "ana123");
        ActivityController<SecondActivity> controller = screen(EnviarFeedbackFragment2.class, 1);
        String text = "Publicado durante a rotação " + System.nanoTime();
        fill(controller.get(), text);
        // Holds the publish endpoint, so the recreation falls while the request is in flight.
        CountDownLatch latch = hold("Feedback/CadastreFeedback");
        click(controller.get().findViewById(R.id.rightButton));
        waitUntil(() -> latch.getCount() == 1);
        controller.recreate();
        latch.countDown();
        waitForBackgroundWork();
        // Three seconds of looper time let delayed posts run, such as the dialog's removal.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(fragment(controller.get(), LoadingDialogFragment.class));
        // The feedback was published despite the recreation.
        assertEquals(text, find(timeline("joao", "joao123"), text).getDescricao());
    }

    @Test
    public void cancelClosesTheListThenTheScreen() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        tap(openPeople(form), "João Pereira");
        ((EditText) ((ViewGroup) form.findViewById(R.id.containerAppBar)).getChildAt(0)).setText("mar");
        // Left while the list is open closes only the list and drops its picks.
        click(form.findViewById(R.id.leftButton));
        await(() -> form.findViewById(R.id.listView) == null);
        // The search would have run by now.
        long searched = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > searched);
        assertFalse(form.isFinishing());
        assertEquals("0 " + msg("enviar_feedback_pessoas"), text(form, R.id.qtdPessoasSelecionadas));
        // With the list closed, the right button is back to publish.
        assertEquals(msg("enviar_feedback_publicar"), text(form, R.id.rightButton));

        // A second left cancels the whole form with RESULT_CANCELED.
        click(form.findViewById(R.id.leftButton));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    @Test
    public void keyboardShowsTheHideStrip() {
        loginRemote("ana", "ana123");
        SecondActivity form = openForm();
        View root = form.findViewById(R.id.root);
        // Halving the root's height makes the form act as if the keyboard were shown: the hide
        // strip appears, and the action and people bars are hidden.
        root.getLayoutParams().height = root.getRootView().getHeight() / 2;
        root.requestLayout();
        await(() -> form.findViewById(R.id.containerEsconderTeclado).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.containerBtAcoes).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.containerSelecaoPessoas).getVisibility());

        // Restoring full height reverses all three.
        root.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        root.requestLayout();
        await(() -> form.findViewById(R.id.containerEsconderTeclado).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.containerBtAcoes).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.containerSelecaoPessoas).getVisibility());
    }

    // ---- the form's steps, as a user takes them

    private SecondActivity openForm() {
        // Request code 1 is the code this form is opened with.
        return open(EnviarFeedbackFragment2.class, 1);
    }

    /** Recipient João, the text, points, sentiment and one competence. */
    private void fill(SecondActivity form, String text) {
        // Picks one recipient, then writes the text and makes one choice each for points,
        // sentiment and competence, each through its own screen.
        tap(openPeople(form), "João Pereira");
        done(form);
        write(form, text);
        SecondActivity screen = pick(form, R.id.btPontuacao);
        tap(list(screen), "Reconhecimento");
        answer(form, screen);
        screen = pick(form, R.id.btSelecionarSentimento);
        tap(list(screen), "Grato");
        answer(form, screen);
        screen = pick(form, R.id.btSelecionarHabCompetencias);
        tap(list(screen), "Comunicação");
        click(screen.findViewById(R.id.rightButton));
        answer(form, screen);
    }

    private void write(SecondActivity form, String text) {
        // The text is typed in a separate editor screen, not in the form's field.
        SecondActivity editor = pick(form, R.id.etTextoFeedback);
        ((EditText) editor.findViewById(R.id.etEscreverFeedback)).setText(text);
        click(editor.findViewById(R.id.rightButton));
        // answer copies the editor's result back into the form.
        answer(form, editor);
    }

    /** "Concluir" on the people list: the contract check, then the list closes. */
    private static void done(SecondActivity form) {
        // The right button concludes the pick, and the wait covers the asynchronous close.
        click(form.findViewById(R.id.rightButton));
        await(() -> form.findViewById(R.id.listView) == null);
    }

    /** Taps the form's button and opens the screen it started for a result. */
    private SecondActivity pick(SecondActivity form, int button) {
        click(form.findViewById(button));
        // Keeps the started intent, so answer can deliver the result against it.
        request = shadowOf(form).getNextStartedActivityForResult();
        // A parcel copy of the intent is launched, so the screen cannot share objects with the
        // form.
        return launch(SecondActivity.class, delivered(request.intent));
    }

    /** Hands the finished choice screen's result back to the form. */
    private void answer(SecondActivity form, SecondActivity screen) {
        // The choice screen must have finished itself before its result is read.
        assertTrue(screen.isFinishing());
        // The result intent is copied too, and is null when the screen set none.
        shadowOf(form).receiveResult(request.intent, shadowOf(screen).getResultCode(), delivered(shadowOf(screen).getResultIntent()));
        // Idling lets the form apply the result before the caller reads its views.
        ShadowLooper.idleMainLooper();
    }

    private static DadosParaFeedback dados(SecondActivity form) {
        // The form keeps its data in the extras, keyed by the class name.
        return form.getExtraValue(DadosParaFeedback.class.getName());
    }

    private static Feedback find(List<Feedback> feedbacks, String text) {
        for (Feedback f : feedbacks) {
            if (text.equals(f.getDescricao())) {
                return f;
            }
        }
        // Failing with the text makes a missing feedback easy to spot.
        throw new AssertionError("not in the timeline: " + text);
    }

    /** The person's own timeline as the portal answers it after a fresh login. */
    private static List<Feedback> timeline(String user, String password) {
        // Logs in again, so the timeline is read as that person.
        Pessoa p = loginRemote(user, password);
        List<Resposta<LinhaDoTempo>> reply = new ArrayList<>();
        ServiceFactory.newFeedbackRepository().loadTimeline(p, p, FeedbackFilter.TODOS, 0, reply::add);
        // The repository answers through a callback, so the test waits for the first reply.
        waitUntil(() -> !reply.isEmpty());
        return reply.get(0).getDados().getListaDeFeedback();
    }

    // ---- shared with RequestFeedbackTest

    /** Opens the screen in SecondActivity the way MainActivity's tabs 2 and 3 do. */
    static SecondActivity open(Class<? extends Fragment> screen, int requestCode) {
        // Returns the created activity when the controller is not needed.
        return screen(screen, requestCode).get();
    }

    /** The same, with the controller that can recreate the screen. */
    static ActivityController<SecondActivity> screen(Class<? extends Fragment> screen, int requestCode) {
        // A plain activity serves as the caller; launchForResult records the start on it.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        SecondActivity.launchForResult(main, screen, null, new SecondActivity.TransitionOptions(false), requestCode);
        // The recorded intent is launched as a copy through a controller the caller can recreate.
        return controller(SecondActivity.class, delivered(shadowOf(main).getNextStartedActivity()));
    }

    /** The intent as the system hands it over: written to a parcel and read back, so extras are copies. */
    static Intent delivered(Intent intent) {
        // Null passes through, as a finished screen may set no result intent.
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel is rewound before reading, or the read would start at the end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The parcel is recycled once the copy is read.
        parcel.recycle();
        return copy;
    }

    /** Taps the "+" of the recipient strip and waits for the people list. */
    static ListView openPeople(Activity activity) {
        RecyclerView strip = activity.findViewById(R.id.rvPessoasSelecionadas);
        // Position 0 of the strip is the "+" item that opens the list.
        click(strip.findViewHolderForAdapterPosition(0).itemView);
        return list(activity);
    }

    static ListView list(Activity activity) {
        // The list view appears asynchronously; once it does, this waits for the loading footer to
        // go and rows to arrive.
        await(() -> activity.findViewById(R.id.listView) != null);
        ListView list = activity.findViewById(R.id.listView);
        await(() -> list.getFooterViewsCount() == 0 && list.getCount() > 0);
        return list;
    }

    /** Position of the row showing the text. */
    static int row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter, so rows that are not laid out are found
            // too.
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void tap(ListView list, String text) {
        int i = row(list, text);
        // Clicks by position and id with no view, then idles so posted work runs.
        list.performItemClick(null, i, list.getItemIdAtPosition(i));
        ShadowLooper.idleMainLooper();
    }

    static boolean checked(ListView list, String text) {
        // A freshly built row shows its check mark only for picked items.
        return list.getAdapter().getView(row(list, text), null, list).findViewById(R.id.check).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String msg(String key) {
        return Mensagens.getMensagem(key);
    }

    /** Like waitUntil, but lets the main looper's clock run, for animations and delayed posts. */
    static void await(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll first lets 50 ms of main-looper time pass, so delayed posts and animations
            // advance.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
