/*
 * Tests people search, the interactions dialog and the recipients dialog of a timeline feedback,
 * against the repositories that ServiceFactory returns. Most tests call timeline with recipient
 * ids. That call publishes a feedback with unique text, finds its server id in the session
 * person's given-feedback timeline, and adds an applause, an agreement and a comment from three
 * other people before building MainActivity. The fields it sets (ana, text, id, controller) are
 * read by the later steps and helpers. Dialogs are reached by clicking views in the timeline row
 * whose text equals text. Lists are read through texts, which builds every adapter row, and
 * replies arrive asynchronously, so checks poll with waitUntil.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.api.feedback.FeedbackFilter;
import app.net.request.ServiceFactory;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.LinhaDoTempo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.Tela.AplausosFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.ComentariosFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.DeAcordoFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.FeedbackDialogFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.RecipientDialogFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SecondActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.TimelineFragment;

/**
 * People search (§6), the interactions dialog (§7) and the recipients dialog (§8). The dialogs are
 * opened from Ana's own timeline on a new feedback of hers, which Márcia applauds, Carlos agrees
 * with and João comments on.
 */
public class InteractionsTest extends AppTest {

    /**
     * Session person set by timeline; deleteOwnComment uses it as the author of an extra comment.
     */
    private Pessoa ana;
    /**
     * Text of the feedback published by timeline, and the key row uses to find its timeline row.
     * It stays unset when timeline gets no recipients, so row can only be used after a publishing
     * call.
     */
    private String text;
    /**
     * Server id of the published feedback, matched by text; reactions and the deletion in
     * writeACommentOnADeletedFeedbackShowsTheError target it.
     */
    private String id;
    /**
     * Kept so interactionsComeBackWhenTheScreenIsRecreated can recreate the activity and fetch the
     * new instance through controller.get().
     */
    private ActivityController<MainActivity> controller;

    /** Ana sends a new feedback to the given people; the others react to it; then her timeline opens. */
    private MainActivity timeline(String... to) {
        ana = loginRemote("ana", "ana123");
        // With no recipients nothing is published or reacted to; findAPerson uses this form
        // because it needs only the search field.
        if (to.length > 0) {
            // System.nanoTime makes the text differ on each call, so the lookup below cannot match
            // a feedback published earlier on the same server.
            text = "Bom trabalho na entrega " + System.nanoTime();
            List<Resposta<?>> reply = new ArrayList<>();
            // Recipients are joined into a JSON string array, e.g. to = {"2", "3"} gives
            // ["2","3"].
            ServiceFactory.newFeedbackRepository().publishFeedback("{\"IdRemetente\":\"1\",\"ListaIdDestinatarios\":[\"" + String.join("\",\"", to) + "\"],\"Descricao\":\""
                    + text + "\",\"Privacidade\":\"0\",\"IdPontuacao\":\"2\",\"CodigoSentimento\":\"FELIZ\",\"ListaCodigoCompetencias\":[\"1\"]}", reply::add);
            // The timeline is loaded into the same list as the publish reply, and the loop below
            // reads the entry at index 1 as the LinhaDoTempo.
            ServiceFactory.newFeedbackRepository().loadTimeline(ana, ana, FeedbackFilter.DADO, 0, reply::add);
            waitUntil(() -> reply.size() == 2);
            // Only page 0 of the given-feedback timeline is scanned; the last feedback whose text
            // matches sets id.
            for (Feedback f : ((LinhaDoTempo) reply.get(1).getDados()).getListaDeFeedback()) {
                if (text.equals(f.getTexto())) {
                    id = f.getId();
                }
            }
            // Ids 3, 4 and 2 are the people the applause, agreement and comment lists are later
            // expected to show.
            ServiceFactory.newFeedbackRepository().addApplause("3", id, reply::add);
            ServiceFactory.newFeedbackRepository().addAgreement("4", id, reply::add);
            ServiceFactory.newFeedbackRepository().addComment("2", id, "Obrigado, Ana!", reply::add);
            // Five replies means both earlier calls and all three reactions have answered. Without
            // this wait the dialog could load before the reactions are stored.
            waitUntil(() -> reply.size() == 5);
        }
        // The activity is built only after seeding, so its first timeline load already carries the
        // reactions.
        controller = controller(MainActivity.class, new Intent(App.getInstance(), MainActivity.class));
        return controller.get();
    }

    @Test
    public void findAPerson() {
        MainActivity main = timeline();
        waitUntil(() -> main.findViewById(R.id.etSearch) != null);
        click(main.findViewById(R.id.etSearch));
        // Clicking the search field starts SecondActivity for a result. The test launches that
        // activity itself from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        SecondActivity search = launch(SecondActivity.class, intent);
        ListView list = search.findViewById(R.id.listView);
        // Four people are listed before any filter is typed.
        waitUntil(() -> texts(list, R.id.tvNome).size() == 4);

        ((EditText) search.findViewById(R.id.etSearch)).setText("mar");
        // Each poll advances the main looper by 100 ms, so filter work posted with a delay can
        // run; polling alone would not move the clock.
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return texts(list, R.id.tvNome).size() == 1;
        });
        assertEquals("Márcia Lima", texts(list, R.id.tvNome).get(0));

        // Clicking row 0 picks the single filtered person, who is handed back as a Serializable
        // extra keyed by the Pessoa class name.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertEquals("3", ((Pessoa) shadowOf(search).getResultIntent().getSerializableExtra(Pessoa.class.getName())).getId());
        assertTrue(search.isFinishing());
    }

    @Test
    public void applauseList() {
        MainActivity main = timeline("2");
        // Opening from the interactions summary lands on page 2, the comments, as commentList
        // asserts.
        FeedbackDialogFragment dialog = interactions(main, R.id.containerInfoInteracoes);
        ((TabLayout) dialog.getView().findViewById(R.id.tabLayout)).getTabAt(0).select();
        // Selecting tab 0 and idling lets the ViewPager create the applause page. That page is two
        // away from the starting page, so it is not created beforehand.
        ShadowLooper.idleMainLooper();
        ListView list = page(dialog, AplausosFragment.class);
        // equals, not contains: the list must hold exactly the one person who applauded.
        waitUntil(() -> texts(list, R.id.tvNome).equals(List.of("Márcia Lima")));

        openProfile(main, dialog, list, "Márcia Lima");
    }

    @Test
    public void agreementList() {
        MainActivity main = timeline("2");
        FeedbackDialogFragment dialog = interactions(main, R.id.containerInfoInteracoes);
        // No tab is selected here. With the ViewPager default of one page kept off screen on each
        // side, the agreement page (1) already exists beside the starting page (2).
        ListView list = page(dialog, DeAcordoFragment.class);
        waitUntil(() -> texts(list, R.id.tvNome).equals(List.of("Carlos Eduardo Santos")));

        openProfile(main, dialog, list, "Carlos Eduardo Santos");
    }

    @Test
    public void commentList() {
        MainActivity main = timeline("2");
        FeedbackDialogFragment dialog = interactions(main, R.id.containerInfoInteracoes);
        assertEquals(2, ((ViewPager) dialog.getView().findViewById(R.id.viewPager)).getCurrentItem());
        ListView list = page(dialog, ComentariosFragment.class);
        waitUntil(() -> texts(list, R.id.tvComentario).equals(List.of("Obrigado, Ana!")));
        // rowWith locates the row by its comment text; the same row must then show the commenter's
        // name and a non-empty elapsed-time label.
        View row = rowWith(list, R.id.tvComentario, "Obrigado, Ana!");
        assertEquals("João Pereira", ((TextView) row.findViewById(R.id.tvNome)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.tvTempo)).getText().toString().isEmpty());
    }

    @Test
    public void interactionsComeBackWhenTheScreenIsRecreated() {
        FeedbackDialogFragment dialog = interactions(timeline("2"), R.id.containerInfoInteracoes);
        ((TabLayout) dialog.getView().findViewById(R.id.tabLayout)).getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        // Tab 0 was selected before recreation, so both the applause page and its neighbour, the
        // agreement page, are expected back without selecting them again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // The dialog is found by its tag, the class name, in the recreated activity's fragment
        // manager; the old reference belongs to the destroyed activity.
        FeedbackDialogFragment again = (FeedbackDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(FeedbackDialogFragment.class.getName());
        waitUntil(() -> texts(page(again, AplausosFragment.class), R.id.tvNome).equals(List.of("Márcia Lima")));
        waitUntil(() -> texts(page(again, DeAcordoFragment.class), R.id.tvNome).equals(List.of("Carlos Eduardo Santos")));
        ((TabLayout) again.getView().findViewById(R.id.tabLayout)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        waitUntil(() -> texts(page(again, ComentariosFragment.class), R.id.tvComentario).equals(List.of("Obrigado, Ana!")));
    }

    @Test
    public void writeAComment() {
        MainActivity main = timeline("2");
        FeedbackDialogFragment dialog = interactions(main, R.id.btComentar);
        ListView list = page(dialog, ComentariosFragment.class);
        waitUntil(() -> texts(list, R.id.tvComentario).contains("Obrigado, Ana!"));
        // Tab 2's custom view holds the comment count in tvTitulo; it starts at "1" for the seeded
        // comment.
        TextView tabCount = (TextView) ((TabLayout) dialog.getView().findViewById(R.id.tabLayout)).getTabAt(2).getCustomView().findViewById(R.id.tvTitulo);
        assertEquals("1", tabCount.getText().toString());

        EditText field = dialog.getView().findViewById(R.id.etComentario);
        field.setText("Parabéns!");
        click(dialog.getView().findViewById(R.id.btEnviarComentario));
        // The new comment is appended after the existing one, so the expected order is oldest
        // first.
        waitUntil(() -> texts(list, R.id.tvComentario).equals(List.of("Obrigado, Ana!", "Parabéns!")));

        assertEquals("2", tabCount.getText().toString());
        // Sending also refreshes the comment count on the feedback's timeline row outside the
        // dialog.
        assertEquals("2", ((TextView) row(main).findViewById(R.id.tvQuantidadeComentarios)).getText().toString());
        assertEquals("", field.getText().toString());
        // No footer view may remain on the list once the send has finished.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void writeACommentOnADeletedFeedbackShowsTheError() {
        MainActivity main = timeline("2");
        FeedbackDialogFragment dialog = interactions(main, R.id.btComentar);
        ListView list = page(dialog, ComentariosFragment.class);
        waitUntil(() -> texts(list, R.id.tvComentario).contains("Obrigado, Ana!"));

        List<Object> reply = new ArrayList<>();
        // The feedback is deleted behind the open dialog, so the next send fails on the server.
        ServiceFactory.newFeedbackRepository().deleteFeedback(id, reply::add);
        waitUntil(() -> !reply.isEmpty());
        ((EditText) dialog.getView().findViewById(R.id.etComentario)).setText("Ainda existe?");
        click(dialog.getView().findViewById(R.id.btEnviarComentario));
        View decor = dialog.getDialog().getWindow().getDecorView();
        // The error is searched for in the dialog's own window, not the activity's, since the
        // dialog draws in a separate window.
        waitUntil(() -> find(decor, Mensagens.getMensagem("comentario_erro_enviar")) != null);
        assertEquals(0, list.getFooterViewsCount());
        // A failed send leaves the list exactly as it was and no footer behind.
        assertEquals(List.of("Obrigado, Ana!"), texts(list, R.id.tvComentario));
    }

    @Test
    public void deleteOwnComment() {
        MainActivity main = timeline("2");
        List<Object> reply = new ArrayList<>();
        // A comment authored by the session person, so its row offers the popup menu that other
        // people's comments hide.
        ServiceFactory.newFeedbackRepository().addComment(ana.getId(), id, "Vou apagar", reply::add);
        waitUntil(() -> !reply.isEmpty());
        FeedbackDialogFragment dialog = interactions(main, R.id.btComentar);
        ListView list = page(dialog, ComentariosFragment.class);
        waitUntil(() -> texts(list, R.id.tvComentario).contains("Vou apagar"));

        assertEquals(View.GONE, rowWith(list, R.id.tvComentario, "Obrigado, Ana!").findViewById(R.id.btMenuPopup).getVisibility());
        View menu = rowWith(list, R.id.tvComentario, "Vou apagar").findViewById(R.id.btMenuPopup);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(menu);
        // The popup's action asks for confirmation in an AlertDialog; its positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View decor = dialog.getDialog().getWindow().getDecorView();
        waitUntil(() -> find(decor, Mensagens.getMensagem("timeline_msg_sucesso_exclusao")) != null);
        waitUntil(() -> texts(list, R.id.tvComentario).equals(List.of("Obrigado, Ana!")));
    }

    @Test
    public void closeTheInteractionsDialog() {
        MainActivity main = timeline("2");
        FeedbackDialogFragment dialog = interactions(main, R.id.containerInfoInteracoes);
        click(dialog.getView().findViewById(R.id.btBack));
        // The back button removes the dialog fragment, so a lookup by its tag finds nothing.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(FeedbackDialogFragment.class.getName()));
    }

    @Test
    public void listRecipients() {
        MainActivity main = timeline("2", "3");
        RecipientDialogFragment dialog = recipients(main);
        ListView list = dialog.getView().findViewById(R.id.listView);
        // Recipients "2" and "3" are listed in this order by name.
        assertEquals(List.of("João Pereira", "Márcia Lima"), texts(list, R.id.tvNome));
        click(dialog.getView().findViewById(R.id.btBack));
        assertNull(main.getSupportFragmentManager().findFragmentByTag(RecipientDialogFragment.class.getName()));

        // The dialog is opened again to check that tapping a recipient opens that person's
        // profile.
        dialog = recipients(main);
        openProfile(main, dialog, dialog.getView().findViewById(R.id.listView), "Márcia Lima");
    }

    /** Taps the "outra pessoa" link in the sentence of the new feedback, as a touch finds it: the first link at that offset. */
    private RecipientDialogFragment recipients(MainActivity main) {
        // The row's title is a Spanned sentence whose "outra pessoa" phrase carries the
        // ClickableSpan.
        TextView title = row(main).findViewById(R.id.tvTitulo);
        Spanned sentence = (Spanned) title.getText();
        // One is added so the zero-width query falls inside the phrase. A span that ends exactly
        // where the phrase starts would also touch the phrase's first offset; e.g. a phrase at 10
        // is queried at 11.
        int offset = sentence.toString().indexOf(Mensagens.getMensagem("timeline_outra_pessoa")) + 1;
        ClickableSpan link = sentence.getSpans(offset, offset, ClickableSpan.class)[0];
        // The span is clicked directly, with the title as its view, as a touch on it would. Idling
        // then commits the dialog transaction.
        link.onClick(title);
        ShadowLooper.idleMainLooper();
        return (RecipientDialogFragment) main.getSupportFragmentManager().findFragmentByTag(RecipientDialogFragment.class.getName());
    }

    /** Taps the name in a person list of a dialog: the dialog closes and that person's timeline opens. */
    private static void openProfile(MainActivity main, DialogFragment dialog, ListView list, String name) {
        // The click goes to the name view inside the row, which holds the listener that opens the
        // profile.
        click(rowWith(list, R.id.tvNome, name).findViewById(R.id.tvNome));
        assertFalse(dialog.isAdded());
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.containerFragment);
        assertTrue(shown instanceof TimelineFragment);
        // The profile timeline receives the person as a Serializable argument keyed by the Pessoa
        // class name.
        assertEquals(name, ((Pessoa) shown.getArguments().getSerializable(Pessoa.class.getName())).getNome());
    }

    private FeedbackDialogFragment interactions(MainActivity main, int button) {
        // button is a view id inside the feedback's timeline row: either the interactions summary
        // or the comment button.
        click(row(main).findViewById(button));
        return (FeedbackDialogFragment) main.getSupportFragmentManager().findFragmentByTag(FeedbackDialogFragment.class.getName());
    }

    private static ListView page(FeedbackDialogFragment dialog, Class<? extends Fragment> type) {
        // Pages are child fragments of the dialog; only ones the ViewPager has created are found,
        // otherwise an AssertionError is thrown.
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The timeline row of the new feedback, built by the list's own adapter once it has loaded. */
    private View row(Activity a) {
        // shownList is evaluated again on each poll and on return, because the fragment in the
        // container can be replaced while loading.
        waitUntil(() -> shownList(a) != null && rowWith(shownList(a), R.id.tvTexto, text) != null);
        return rowWith(shownList(a), R.id.tvTexto, text);
    }

    /** The list of the timeline now shown; one being replaced may still be on screen. */
    private static ListView shownList(Activity a) {
        Fragment shown = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.containerFragment);
        // Returns null until the fragment is added and has a view, so callers can poll without a
        // NullPointerException.
        return shown == null || !shown.isAdded() || shown.getView() == null ? null : shown.getView().findViewById(R.id.listView);
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is built fresh with no convertView, reading the adapter's data rather than
        // laid-out children. A null adapter yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView t = adapter.getView(i, null, list).findViewById(id);
            // Rows without the requested view, such as footer rows that a ListView adapter
            // includes, are skipped.
            if (t != null) {
                texts.add(t.getText().toString());
            }
        }
        return texts;
    }
}
