/*
 * Drives the timeline screens end to end in Robolectric against the portal at PORTAL, and against
 * the demo files on the demo path. Tests sign in through the base class and launch MainActivity or
 * SecondActivity. They then poll with waitUntil until the ListView adapter holds rows, because
 * loads run off the main thread and report back through the main looper. Position 0 of the list is
 * the profile header, so feedbacks skips it and position adds one to its index. row scrolls a
 * position into view before returning its child. Tests that change data post a fresh feedback
 * carrying a random tag. They reach the portal directly through ServiceFactory's feedback
 * repository and the blocking call helper, then check both the screen and the portal's answers.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.api.feedback.FeedbackFilter;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Situacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Aplauso;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DeAcordo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.LinhaDoTempo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.Tela.AplausoDialog;
import br.com.lg.avaliacaoorganicaapp.Tela.EnviarFeedbackFragment2;
import br.com.lg.avaliacaoorganicaapp.Tela.FeedbackDialogFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.RecipientDialogFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SearchFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.SecondActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.SolicitarFeedbackFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.TimelineFragment;

/**
 * §5 Timeline, remote against the stand-in portal (and the demo files where they run another
 * path). Seed people: ana 1, joao 2, marcia 3 (terms not accepted), carlos 4 (no contract).
 * Feedbacks a test changes are created fresh by it.
 */
public class TimelineTest extends AppTest {

    @Test
    public void ownTimeline() {
        Pessoa ana = loginRemote("ana", "ana123");
        MainActivity main = openMain();
        View header = row(main, 0);
        // The expected name ends with a space because that is how the header text is built. The
        // two counters must show exactly the strings the login returned for this person.
        assertEquals("Ana Souza ", text(header, R.id.tvNome));
        assertEquals("Analista de RH", text(header, R.id.tvCargo));
        assertEquals(ana.getFeedbacksDados(), text(header, R.id.tvQtdFeedbacksDados));
        assertEquals(ana.getFeedbacksRecebidos(), text(header, R.id.tvQtdFeedbacksRecebidos));
        // On one's own timeline the send-feedback button is gone.
        assertEquals(View.GONE, header.findViewById(R.id.btEnviarFeedback).getVisibility());
        // Seed feedback 1: ana to joão, 10 points, public, with a picture.
        View row = row(main, position(main, "Ótima apresentação na reunião de resultados!"));
        assertTrue(text(row, R.id.tvTitulo).startsWith("Ana Souza  está"));
        assertTrue(text(row, R.id.tvTitulo).contains("João Pereira"));
        assertEquals("+10 " + Mensagens.getMensagem("pontos_pontos"), text(row, R.id.tvPontuacao));
        assertEquals("Público", text(row, R.id.tvPrivacidade));
        assertEquals("#Comunicacao  ", text(row, R.id.tvCompetencias));
        // Opening one's own timeline logs the Timeline event, not the visit to another profile.
        assertTrue(events().contains("Timeline"));
        assertFalse(events().contains("Visita a outros perfis"));
    }

    @Test
    public void ownTimelineOfPersonWithoutTermsShowsPlaceholder() {
        loginRemote("marcia", "marcia123");
        // launch is used here instead of openMain, because openMain waits for more than one row
        // and this timeline holds only the header.
        MainActivity main = launch(MainActivity.class, new Intent(App.getInstance(), MainActivity.class));
        waitUntil(() -> main.findViewById(R.id.termoplaceholderlayout) != null
                && main.findViewById(R.id.termoplaceholderlayout).getVisibility() == View.VISIBLE);
        String placeholder = text(main.getWindow().getDecorView(), R.id.termoplaceholder);
        assertTrue(placeholder, placeholder.startsWith("Márcia Lima não aceitou"));
        // The count minus the header row is 0, so no feedback is listed beneath the placeholder.
        assertEquals(0, list(main).getAdapter().getCount() - 1);
    }

    @Test
    public void expiredSessionOnTimelineLogsOut() {
        loginRemote("ana", "ana123");
        // The portal refuses this token, so the first timeline load ends the screen, which
        // finishes and starts TelaInicialActivity.
        Sessao.getInstancia().setTokenAcesso("expirada");
        MainActivity main = launch(MainActivity.class, new Intent(App.getInstance(), MainActivity.class));
        waitUntil(main::isFinishing);
        assertEquals(TelaInicialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filterReceivedSent() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        // Tapping the sent button turns that filter off and leaves only received feedback, so no
        // row may have id 1 as its sender.
        click(row(main, 0).findViewById(R.id.btFeedbacksEnviados));
        waitUntil(() -> list(main).getAdapter().getCount() > 1);
        for (Feedback f : feedbacks(main)) {
            assertNotEquals("1", f.getEmissor().getId());
        }
        // Turning off the only filter left turns the other one back on.
        click(row(main, 0).findViewById(R.id.btFeedbacksRecebidos));
        waitUntil(() -> list(main).getAdapter().getCount() > 1);
        // The underlines show which filter is on, and after the second tap every row must have id
        // 1 as its sender.
        assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.btFeedbacksEnviadosUnderline).getVisibility());
        assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.btFeedbacksRecebidosUnderline).getVisibility());
        for (Feedback f : feedbacks(main)) {
            assertEquals("1", f.getEmissor().getId());
        }
    }

    @Test
    public void pageFurther() {
        String tag = tag();
        Pessoa carlos = loginRemote("carlos", "carlos123");
        // Eleven new feedbacks sharing one tag ensure there is more than one page of 10, whatever
        // the seed data already holds.
        for (int i = 0; i < 11; i++) {
            post(carlos, "4", 2, tag + " página " + i);
        }
        MainActivity main = openMain();
        // The first load brings exactly one page of 10.
        assertEquals(10, feedbacks(main).size());
        // A page that fails twice shows the error and leaves paging open for the next scroll.
        Sessao.getInstancia().setUrlPortal(PORTAL + "/fora");
        // Selecting position 10 scrolls to the last loaded feedback row. That asks for the next
        // page from the broken URL.
        list(main).setSelection(10);
        waitUntil(() -> find(main.getWindow().getDecorView(), Mensagens.getMensagem("timeline_erro_carregar_feedback")) != null);
        // After the failure loadingMore must be back to false, or no later scroll could request a
        // page.
        assertFalse(timeline(main).loadingMore);
        Sessao.getInstancia().setUrlPortal(PORTAL);
        // Each page request shows the loading dialog; after a page under 10 none is made.
        List<Integer> pages = new ArrayList<>();
        // Further pages are requested, up to five. If a scroll leaves the same latest dialog, no
        // request went out and the loop stops. Example: with 33 feedbacks in all, the loop records
        // 10, 10 and 3, then breaks on the next scroll.
        while (pages.size() < 5) {
            int before = feedbacks(main).size();
            Dialog loading = ShadowDialog.getLatestDialog();
            list(main).setSelection(before);
            waitUntil(() -> !timeline(main).loadingMore);
            // The same dialog object as before the scroll means that no page request, and so no
            // loading dialog, followed it.
            if (ShadowDialog.getLatestDialog() == loading) {
                break;
            }
            pages.add(feedbacks(main).size() - before);
        }
        assertFalse(pages.isEmpty());
        // Every recorded page but the last must be full, and the last must be short, which is what
        // ends paging.
        for (int i = 0; i < pages.size() - 1; i++) {
            assertEquals(10, (int) pages.get(i));
        }
        assertTrue(pages.get(pages.size() - 1) < 10);
        // HashSet.add returns false on a repeated id, so duplicates across pages fail here. All 11
        // tagged feedbacks must also have been reached.
        Set<String> ids = new HashSet<>();
        int mine = 0;
        for (Feedback f : feedbacks(main)) {
            assertTrue(ids.add(f.getId()));
            mine += f.getTexto().startsWith(tag) ? 1 : 0;
        }
        assertEquals(11, mine);
    }

    @Test
    public void anotherPersonsTimeline() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        // On the root timeline the action bar has no up arrow.
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // The sender's photo on seed feedback 2 (joão to ana and márcia).
        click(row(main, position(main, "Valeu pela ajuda com o processo seletivo.")).findViewById(R.id.imvFoto));
        // Tapping the sender's photo pushes that person's timeline as one back-stack entry and
        // turns the up arrow on.
        View header = waitForHeader(main, "João Pereira ");
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // On another person's profile both the request and send buttons show, and the change-photo
        // link is gone. The visit is logged as its own event.
        assertTrue(header.findViewById(R.id.btSolicitarFeedback).isShown());
        assertTrue(header.findViewById(R.id.btEnviarFeedback).isShown());
        assertEquals(View.GONE, header.findViewById(R.id.tvAlterarFoto).getVisibility());
        assertTrue(events().contains("Visita a outros perfis"));
    }

    @Test
    public void anotherPersonsTimelineFromTimelineInSecondActivity() {
        loginRemote("ana", "ana123");
        // The intent Activities "ver" builds (SecondActivity.launchWithExtras) for one's own timeline.
        SecondActivity own = launch(SecondActivity.class, new Intent(App.getInstance(), SecondActivity.class)
                .putExtra(Fragment.class.getName(), TimelineFragment.class)
                .putExtra(SecondActivity.TransitionOptions.class.getName(), new SecondActivity.TransitionOptions(true)));
        // Inside SecondActivity the photo tap starts another SecondActivity instead of pushing a
        // fragment, so the next started intent is launched by hand.
        waitUntil(() -> list(own).getAdapter().getCount() > 1);
        click(row(own, position(own, "Valeu pela ajuda com o processo seletivo.")).findViewById(R.id.imvFoto));
        SecondActivity joao = launch(SecondActivity.class, shadowOf(own).getNextStartedActivity());
        waitForHeader(joao, "João Pereira ");
        assertTrue((joao.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void backRightAfterOpeningATimeline() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        // The sentiment icon of João's first feedback, shown on screen, arrives only after Back.
        ImageLoader.getInstance().pause();
        // The loader is paused, so the header shows and binding row 1 queues its icon request.
        // Back then leaves before the picture arrives.
        openTimelineOf(main, new Pessoa("2", "João Pereira"), "João Pereira ");
        row(main, 1);
        Feedback shown = feedbacks(main).get(0);
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        ImageLoader.getInstance().resume();
        // Resuming the loader must still fill the feedback's sentiment picture, and the back stack
        // must be empty again.
        waitUntil(() -> shown.getSentimento().getFotoSentimento() != null);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void openOneFeedbackAlone() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        // The full row count is kept to check that Back restores the same list.
        int count = list(main).getAdapter().getCount();
        click(row(main, position(main, "Ótima apresentação na reunião de resultados!")).findViewById(R.id.imvFotoFeedback));
        // Tapping the feedback's picture replaces the list with that feedback alone. Row 0 is then
        // the feedback itself, with no header.
        waitUntil(() -> list(main).getAdapter().getCount() == 1);
        assertEquals("Ótima apresentação na reunião de resultados!", text(row(main, 0), R.id.tvTexto));
        assertTrue((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Shown alone already: the picture opens nothing more.
        click(row(main, 0).findViewById(R.id.imvFotoFeedback));
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // After Back the whole list is loaded again until it reaches its earlier count.
        waitUntil(() -> list(main).getAdapter().getCount() == count);
        // With that picture in the cache, another row's sentiment icon is still the sentiment's own.
        int at = position(main, "Seu protótipo ficou excelente.");
        // position returns an adapter index, so at - 1 is the matching index in feedbacks.
        byte[] png = download(feedbacks(main).get(at - 1).getSentimento().getUrlImagem());
        int want = centre(BitmapFactory.decodeByteArray(png, 0, png.length));
        // The icon is an ImageSpan in the title. Its centre pixel must match the downloaded
        // picture within a summed RGB difference under 24, which allows for scaling. For example,
        // (10, 20, 30) against (15, 25, 35) sums to 15 and passes.
        waitUntil(() -> {
            Spanned title = (Spanned) ((TextView) row(main, at).findViewById(R.id.tvTitulo)).getText();
            Drawable icon = title.getSpans(0, title.length(), ImageSpan.class)[0].getDrawable();
            int shown = icon instanceof BitmapDrawable ? centre(((BitmapDrawable) icon).getBitmap()) : 0;
            return Math.abs(Color.red(shown) - Color.red(want)) + Math.abs(Color.green(shown) - Color.green(want))
                    + Math.abs(Color.blue(shown) - Color.blue(want)) < 24;
        });
    }

    private static int centre(Bitmap bitmap) {
        // A null bitmap gives 0 instead of throwing, so a polling check keeps waiting. For a 64 by
        // 64 bitmap the pixel read is (32, 32).
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void searchPeople() throws InterruptedException {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        // The search field starts a SecondActivity holding SearchFragment for a result. That
        // intent is then run with its own controller so it can be torn down by hand.
        click(main.findViewById(R.id.etSearch));
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchFragment.class, searchIntent.getSerializableExtra(Fragment.class.getName()));
        ActivityController<SecondActivity> controller = Robolectric.buildActivity(SecondActivity.class, searchIntent).setup();
        SecondActivity search = controller.get();
        ListView people = search.findViewById(R.id.listView);
        waitUntil(() -> people.getAdapter() != null && people.getAdapter().getCount() > 0);
        int joao = -1;
        // Keeps the index of the row whose person name matches. A later match overwrites an
        // earlier one.
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            if ("João Pereira".equals(((Pessoa) people.getAdapter().getItem(i)).getNome())) {
                joao = i;
            }
        }
        // A letter typed just before leaving searches nothing once the screen is gone.
        ((EditText) search.findViewById(R.id.etSearch)).setText("J");
        // Picking a person finishes the search screen. Destroying it at once, then sleeping and
        // advancing the looper a second, gives any search started by the typed letter time to run
        // after the screen is gone.
        people.performItemClick(null, joao, joao);
        assertTrue(search.isFinishing());
        controller.pause().stop().destroy();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The search's result intent goes back to MainActivity, which must then open that person's
        // timeline.
        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitForHeader(main, "João Pereira ");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void changeOwnPhoto() throws Exception {
        Pessoa carlos = loginRemote("carlos", "carlos123");
        MainActivity main = openMain();
        // The first byte 0x89 starts the PNG signature, so the current photo is a PNG. After the
        // upload the stored file must start with 0xFF, as a JPEG does.
        assertEquals((byte) 0x89, download(carlos.getUrlFoto())[0]);
        click(row(main, 0).findViewById(R.id.tvAlterarFoto));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The gallery lists the user's own pictures.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // A 40 by 40 solid red JPEG in the cache directory is handed back as if it had been picked
        // in the gallery.
        File picked = new File(main.getCacheDir(), "escolhida.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> download(carlos.getUrlFoto())[0] == (byte) 0xFF);
        // The header shows the new picture.
        waitUntil(() -> {
            Drawable shown = ((ImageView) row(main, 0).findViewById(R.id.imvFoto)).getDrawable();
            int center = shown instanceof BitmapDrawable ? centre(((BitmapDrawable) shown).getBitmap()) : 0;
            // JPEG is lossy, so the centre is tested as roughly red with thresholds instead of for
            // an exact colour.
            return Color.red(center) > 200 && Color.green(center) < 60 && Color.blue(center) < 60;
        });

        // Refused by the portal (no session): the error snackbar.
        Sessao.getInstancia().setTokenAcesso("expirada");
        // A second pick, sent with the refused token, must bring up the error text on screen.
        click(row(main, 0).findViewById(R.id.tvAlterarFoto));
        chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> findShown(main.getWindow().getDecorView(), Mensagens.getMensagem("alterar_foto_perfil_erro")) != null);
    }

    @Test
    public void requestFeedbackFromThisPerson() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        // openTimelineOf calls the fragment directly, without a photo tap, and waits for the
        // header to carry that name.
        View header = openTimelineOf(main, new Pessoa("2", "João Pereira"), "João Pereira ");
        click(header.findViewById(R.id.btSolicitarFeedback));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The request form opens in a SecondActivity holding SolicitarFeedbackFragment, with the
        // person already filled in.
        assertEquals(SolicitarFeedbackFragment.class, intent.getSerializableExtra(Fragment.class.getName()));
        SecondActivity form = launch(SecondActivity.class, intent);
        assertNotNull(findShown(form.getWindow().getDecorView(), "João Pereira"));
    }

    @Test
    public void sendFeedbackToThisPersonChecksContract() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        View header = openTimelineOf(main, new Pessoa("2", "João Pereira"), "João Pereira ");
        click(header.findViewById(R.id.btEnviarFeedback));
        // The send intent starts only after the contract check below finishes, so it is polled for
        // instead of read at once.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EnviarFeedbackFragment2.class, intent.getSerializableExtra(Fragment.class.getName()));
        SecondActivity form = launch(SecondActivity.class, intent);
        assertNotNull(findShown(form.getWindow().getDecorView(), "João Pereira"));

        // Carlos has no active contract: an alert, and no form.
        header = openTimelineOf(main, new Pessoa("4", "Carlos Eduardo Santos"), "Carlos Eduardo Santos ");
        click(header.findViewById(R.id.btEnviarFeedback));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Mensagens.getMensagem("timeline_msg_colaborador_sem_contrato_descricao"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No intent is queued, because the alert took the place of the form.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void applaudAndUnapplaud() {
        String text = tag() + " aplauso";
        // The sender posts to himself, then the login with id 2 views it, so the feedback starts
        // with no applause.
        createFeedback("carlos", "carlos123", "4", 0, text);
        loginRemote("joao", "joao123");
        MainActivity main = openMain();
        openTimelineOf(main, new Pessoa("4", "Carlos Eduardo Santos"), "Carlos Eduardo Santos ");
        int pos = position(main, text);
        Feedback feedback = (Feedback) list(main).getAdapter().getItem(pos);
        click(row(main, pos).findViewById(R.id.btAplausos));
        // The animation is an AplausoDialog shown at once. Both the count and the portal's list
        // must update, and two seconds of looper time then close it.
        Dialog animation = ShadowDialog.getLatestDialog();
        assertTrue(animation instanceof AplausoDialog && animation.isShowing());
        waitUntil(() -> "1".equals(text(row(main, pos), R.id.tvQuantidadeAplausos)));
        assertTrue(applauses(feedback.getId()).contains("2"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(animation.isShowing());

        // A second tap takes the applause back: the count returns to 0, id 2 leaves the portal's
        // list, and the Feedback object's flag is cleared.
        click(row(main, pos).findViewById(R.id.btAplausos));
        waitUntil(() -> "0".equals(text(row(main, pos), R.id.tvQuantidadeAplausos)));
        assertFalse(applauses(feedback.getId()).contains("2"));
        assertFalse(feedback.isVoceAplaudiu());
    }

    @Test
    public void agreeAndUnagree() {
        String text = tag() + " de acordo";
        createFeedback("carlos", "carlos123", "4", 0, text);
        loginRemote("joao", "joao123");
        MainActivity main = openMain();
        openTimelineOf(main, new Pessoa("4", "Carlos Eduardo Santos"), "Carlos Eduardo Santos ");
        int pos = position(main, text);
        Feedback feedback = (Feedback) list(main).getAdapter().getItem(pos);
        click(row(main, pos).findViewById(R.id.btDeAcordo));
        waitUntil(() -> "1".equals(text(row(main, pos), R.id.tvQuantidadeDeAcordo)));
        assertTrue(agreements(feedback.getId()).contains("2"));
        // Agreeing must not also record an applause.
        assertTrue(applauses(feedback.getId()).isEmpty());
        // Lets the animation end before the second tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        click(row(main, pos).findViewById(R.id.btDeAcordo));
        waitUntil(() -> "0".equals(text(row(main, pos), R.id.tvQuantidadeDeAcordo)));
        assertFalse(agreements(feedback.getId()).contains("2"));
    }

    @Test
    public void applaudOrAgreeRefusedByPortalClosesTheAnimation() {
        String text = tag() + " apagado";
        String id = createFeedback("carlos", "carlos123", "4", 0, text);
        loginRemote("joao", "joao123");
        MainActivity main = openMain();
        openTimelineOf(main, new Pessoa("4", "Carlos Eduardo Santos"), "Carlos Eduardo Santos ");
        int pos = position(main, text);
        // Its sender deletes it meanwhile: the portal answers false.
        loginRemote("carlos", "carlos123");
        // The deletion is made as the sender through the repository. The viewer then signs in
        // again, and their open list still shows the row.
        assertTrue(TimelineTest.<Boolean>call(cb -> ServiceFactory.newFeedbackRepository().deleteFeedback(id, cb)));
        loginRemote("joao", "joao123");
        // From here the portal's replies are recorded so that each action's false answer can be
        // awaited by its service path.
        recordReplies();
        // Each entry holds the button id, the id of the count view and the service path whose
        // reply is awaited.
        Object[][] buttons = {{R.id.btAplausos, R.id.tvQuantidadeAplausos, "Aplauso/Aplaudir"}, {R.id.btDeAcordo, R.id.tvQuantidadeDeAcordo, "DeAcordo/Concordar"}};
        for (Object[] button : buttons) {
            click(row(main, pos).findViewById((int) button[0]));
            Dialog animation = ShadowDialog.getLatestDialog();
            assertTrue(animation.isShowing());
            waitUntil(() -> replies((String) button[2]).contains("false"));
            // After the false reply, pending background work and two seconds of looper time must
            // close the animation and leave the count at 0.
            waitForBackgroundWork();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertFalse(animation.isShowing());
            assertEquals("0", text(row(main, pos), (int) button[1]));
        }
    }

    @Test
    public void openInteractionsAndComments() {
        String text = tag() + " comentários";
        createFeedback("carlos", "carlos123", "4", 2, text);
        // There is no new login, so this is the sender's own timeline.
        MainActivity main = openMain();
        int pos = position(main, text);
        click(row(main, pos).findViewById(R.id.btComentar));
        FeedbackDialogFragment dialog = fragment(main, FeedbackDialogFragment.class);
        assertNotNull(dialog);
        // The comment button opens the interactions dialog on its third page, index 2.
        assertEquals(2, ((ViewPager) dialog.getView().findViewById(R.id.viewPager)).getCurrentItem());
        TextView comment = dialog.getView().findViewById(R.id.etComentario);
        comment.setText("Anotado.");
        click(dialog.getView().findViewById(R.id.btEnviarComentario));
        // The list is told, and the row shows the new count.
        waitUntil(() -> "1".equals(text(row(main, pos), R.id.tvQuantidadeComentarios)));
        // The dialog is closed, then opened again from the interactions summary, where the new
        // count of 1 must show.
        click(dialog.getView().findViewById(R.id.btBack));

        click(row(main, pos).findViewById(R.id.containerInfoInteracoes));
        dialog = fragment(main, FeedbackDialogFragment.class);
        assertNotNull(dialog);
        assertNotNull(findShown(dialog.getView(), "1"));
    }

    @Test
    public void seeAllRecipients() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        TextView title = row(main, position(main, "Valeu pela ajuda com o processo seletivo.")).findViewById(R.id.tvTitulo);
        Spanned sentence = (Spanned) title.getText();
        // The phrase for the other recipients is a clickable span in the title. Only a span that
        // starts exactly at that phrase is clicked, not others covering the same character.
        int at = sentence.toString().indexOf(Mensagens.getMensagem("timeline_outra_pessoa"));
        assertTrue(at > 0);
        for (ClickableSpan span : sentence.getSpans(at, at + 1, ClickableSpan.class)) {
            if (sentence.getSpanStart(span) == at) {
                span.onClick(title);
            }
        }
        // Lets the dialog fragment's transaction commit before it is looked up.
        ShadowLooper.idleMainLooper();
        RecipientDialogFragment dialog = fragment(main, RecipientDialogFragment.class);
        assertNotNull(findShown(dialog.getView(), "Ana Souza"));
        assertNotNull(findShown(dialog.getView(), "Márcia Lima"));
    }

    @Test
    public void retribuir() {
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        // The menu's retribuir item opens the send form addressed to the feedback's sender, id 2.
        menu(main, position(main, "Valeu pela ajuda com o processo seletivo."), R.id.retribuir);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("2", ((Pessoa) intent.getSerializableExtra(Pessoa.class.getName())).getId());
        SecondActivity form = launch(SecondActivity.class, intent);
        assertNotNull(findShown(form.getWindow().getDecorView(), "João Pereira"));
        String ok = Mensagens.getMensagem("timeline_feedback_publicar_sucesso");
        // Returning RESULT_OK with msgFeedbackSucesso must show that text on the main screen.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("msgFeedbackSucesso", ok));
        ShadowLooper.idleMainLooper();
        assertNotNull(findShown(main.getWindow().getDecorView(), ok));
    }

    @Test
    public void editSentFeedback() {
        // Seed feedback 1 has applause: it cannot be edited.
        loginRemote("ana", "ana123");
        MainActivity main = openMain();
        menu(main, position(main, "Ótima apresentação na reunião de resultados!"), R.id.editar);
        assertEquals(Mensagens.getMensagem("timeline_alerta_editar_feedback_com_interacao"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Without interactions the form opens pre-filled, with the feedback's own privacy (Time).
        String text = tag() + " editar";
        createFeedback("carlos", "carlos123", "4", 1, text);
        // A new MainActivity is launched because createFeedback switched the login to the sender.
        main = openMain();
        menu(main, position(main, text), R.id.editar);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The edit intent carries DadosParaFeedback with the feedback's own privacy: id 1, which
        // the form labels Time.
        assertEquals("1", ((DadosParaFeedback) intent.getSerializableExtra(DadosParaFeedback.class.getName())).getPrivacidade().getId());
        SecondActivity form = launch(SecondActivity.class, intent);
        View decor = form.getWindow().getDecorView();
        assertEquals(text, text(decor, R.id.etTextoFeedback));
        assertEquals("Time", text(decor.findViewById(R.id.btPrivacidade), R.id.tvPrivacidade));
    }

    @Test
    public void deleteSentFeedback() {
        String text = tag() + " excluir";
        // createFeedback leaves the sender signed in, which is what puts the delete item in the
        // row's menu.
        createFeedback("carlos", "carlos123", "4", 2, text);
        MainActivity main = openMain();
        menu(main, position(main, text), R.id.excluir);
        // Confirms the alert. The success message shows, then the list reloads without the deleted
        // text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> findShown(main.getWindow().getDecorView(), Mensagens.getMensagem("timeline_msg_sucesso_exclusao")) != null);
        waitUntil(() -> !timeline(main).loadingMore);
        assertEquals(-1, position(main, text));
    }

    @Test
    public void deleteRefusedByPortalShowsFailure() {
        String text = tag() + " já excluído";
        String id = createFeedback("carlos", "carlos123", "4", 2, text);
        MainActivity main = openMain();
        // The feedback is deleted directly, so the confirmed delete from the menu is refused.
        assertTrue(TimelineTest.<Boolean>call(cb -> ServiceFactory.newFeedbackRepository().deleteFeedback(id, cb)));
        menu(main, position(main, text), R.id.excluir);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> findShown(main.getWindow().getDecorView(), Mensagens.getMensagem("timeline_msg_falha_exclusao")) != null);
    }

    @Test
    public void hideReceivedFeedback() {
        String text = tag() + " ocultar";
        // The feedback goes to id 4, so after that login it sits on the receiver's own timeline
        // with the hide item.
        createFeedback("joao", "joao123", "4", 2, text);
        loginRemote("carlos", "carlos123");
        MainActivity main = openMain();
        menu(main, position(main, text), R.id.ocultar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> findShown(main.getWindow().getDecorView(), Mensagens.getMensagem("timeline_msg_sucesso_ocultar")) != null);
        // containeroculto becomes visible once the hide succeeds.
        assertEquals(View.VISIBLE, main.findViewById(R.id.containeroculto).getVisibility());
        waitUntil(() -> !timeline(main).loadingMore);
        assertEquals(-1, position(main, text));
    }

    @Test
    public void hiddenItemNotice() {
        String text = tag() + " oculto pelo moderador";
        String id = createFeedback("joao", "joao123", "4", 2, text);
        loginRemote("carlos", "carlos123");
        // The receiver sets the status to OCULTO. The sender then sees the row without its
        // three-dot menu and with an alert icon that opens a notice.
        assertTrue(TimelineTest.<Boolean>call(cb -> ServiceFactory.newFeedbackRepository().changeFeedbackStatus(id, Situacao.OCULTO, "", cb)));

        loginRemote("joao", "joao123");
        MainActivity again = openMain();
        View row = row(again, position(again, text));
        assertEquals(View.GONE, row.findViewById(R.id.ic_trespontos).getVisibility());
        click(row.findViewById(R.id.ic_alert));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ítem oculto", shadowOf(notice).getTitle().toString());
        assertTrue(notice.isShowing());
    }

    @Test
    public void demoTimelineAndAgree() {
        Pessoa demo = enterDemo();
        MainActivity main = openMain();
        // The demo person's own name heads the list.
        assertEquals(demo.getNome() + " ", text(row(main, 0), R.id.tvNome));
        // The demo agreement and applause stores answer (G.1 #2).
        int pos = 1;
        // Skips feedbacks already agreed with or applauded, so both taps add instead of taking
        // back. pos is a row index, so pos - 1 indexes feedbacks.
        while (feedbacks(main).get(pos - 1).isVoceEstaDeAcordo() || feedbacks(main).get(pos - 1).isVoceAplaudiu()) {
            pos++;
        }
        int at = pos;
        int rows = list(main).getAdapter().getCount();
        String id = feedbacks(main).get(at - 1).getId();
        // The counts are read before the taps so that each can be expected to rise by exactly one.
        int agreed = Integer.parseInt(text(row(main, at), R.id.tvQuantidadeDeAcordo));
        int applauded = Integer.parseInt(text(row(main, at), R.id.tvQuantidadeAplausos));
        click(row(main, at).findViewById(R.id.btDeAcordo));
        waitUntil(() -> Integer.parseInt(text(row(main, at), R.id.tvQuantidadeDeAcordo)) == agreed + 1);
        click(row(main, at).findViewById(R.id.btAplausos));
        waitUntil(() -> Integer.parseInt(text(row(main, at), R.id.tvQuantidadeAplausos)) == applauded + 1);
        // The sent filter reads another file: only the demo person's own feedbacks.
        click(row(main, 0).findViewById(R.id.btFeedbacksRecebidos));
        waitUntil(() -> list(main).getAdapter().getCount() > 1);
        for (Feedback f : feedbacks(main)) {
            assertEquals(demo.getId(), f.getEmissor().getId());
        }
        // Both filters again: the list is read anew and the row keeps the agreement and the applause.
        click(row(main, 0).findViewById(R.id.btFeedbacksRecebidos));
        // Waiting for the same row count and the same id at this index makes sure the reloaded
        // list is the one checked for both flags and counts.
        waitUntil(() -> list(main).getAdapter().getCount() == rows && id.equals(feedbacks(main).get(at - 1).getId()));
        assertTrue(feedbacks(main).get(at - 1).isVoceEstaDeAcordo());
        assertTrue(feedbacks(main).get(at - 1).isVoceAplaudiu());
        assertEquals(agreed + 1, Integer.parseInt(text(row(main, at), R.id.tvQuantidadeDeAcordo)));
        assertEquals(applauded + 1, Integer.parseInt(text(row(main, at), R.id.tvQuantidadeAplausos)));
    }

    // ---- helpers

    private static MainActivity openMain() {
        // Returns only once the adapter holds more than the header row, so callers can index
        // feedback rows at once. A timeline with only the header keeps this waiting.
        MainActivity main = launch(MainActivity.class, new Intent(App.getInstance(), MainActivity.class));
        waitUntil(() -> list(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getCount() > 1);
        return main;
    }

    private static View openTimelineOf(MainActivity main, Pessoa pessoa, String name) {
        // Calls the fragment directly, then waits for the header to carry the given name.
        timeline(main).openTimelineOf(pessoa);
        return waitForHeader(main, name);
    }

    private static View waitForHeader(Activity main, String name) {
        // Polls until there is a feedback row and row 0's name equals the expected text, trailing
        // space included.
        waitUntil(() -> list(main).getAdapter().getCount() > 1 && name.equals(text(row(main, 0), R.id.tvNome)));
        return row(main, 0);
    }

    private static TimelineFragment timeline(FragmentActivity activity) {
        return fragment(activity, TimelineFragment.class);
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static List<Feedback> feedbacks(Activity activity) {
        List<Feedback> items = new ArrayList<>();
        // Starts at 1 to skip the header, so feedbacks.get(i) is adapter item i + 1.
        for (int i = 1; i < list(activity).getAdapter().getCount(); i++) {
            items.add((Feedback) list(activity).getAdapter().getItem(i));
        }
        return items;
    }

    private static int position(Activity activity, String texto) {
        // Returns the adapter position of the first exact text match, or -1 if none matches. A
        // match at feedbacks index 0 gives position 1.
        List<Feedback> items = feedbacks(activity);
        for (int i = 0; i < items.size(); i++) {
            if (texto.equals(items.get(i).getTexto())) {
                return i + 1;
            }
        }
        return -1;
    }

    /** Scrolls the row into view and returns its view. */
    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        // setSelection only asks the list to scroll. Idling runs the layout, and the wait checks
        // that the position lies between the first and last visible ones before the child is
        // picked by offset. Position 12 with first visible 10 returns child 2.
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        waitUntil(() -> list.getChildCount() > 0 && position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the row's menu and picks an item. */
    private static void menu(Activity activity, int position, int item) {
        click(row(activity, position).findViewById(R.id.ic_trespontos));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is passed straight to the popup's listener rather than tapped. The looper is
        // then idled so that any dialog or intent it posts is in place.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        ShadowLooper.idleMainLooper();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search, in child order, for a TextView with exactly this text that isShown
     * reports as displayed. Returns null if none is found.
     */
    private static View findShown(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> events() {
        List<String> names = new ArrayList<>();
        // Names of the logged Flurry events, in logging order.
        for (FlurryAgent.LoggedEvent e : FlurryAgent.loggedEvents) {
            names.add(e.name);
        }
        return names;
    }

    private static String tag() {
        // Eight hex characters of a random UUID keep each test's texts distinct in the shared
        // portal data.
        return "Teste " + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Logs in as the sender, who stays logged in, and posts a new feedback; returns its id. */
    private static String createFeedback(String user, String pass, String to, int privacy, String text) {
        Pessoa sender = loginRemote(user, pass);
        post(sender, to, privacy, text);
        // The sender's sent filter, page 0, is searched for the exact text. If the feedback is not
        // on that page, the AssertionError names the text.
        LinhaDoTempo own = call(cb -> ServiceFactory.newFeedbackRepository().loadTimeline(sender, sender, FeedbackFilter.DADO, 0, cb));
        for (Feedback f : own.getListaDeFeedback()) {
            if (text.equals(f.getTexto())) {
                return f.getId();
            }
        }
        throw new AssertionError(text);
    }

    private static void post(Pessoa sender, String to, int privacy, String text) {
        // The JSON is built by concatenation, so text must hold no quotes or backslashes. Each
        // post uses score id 2, sentiment FELIZ, one competence and no image.
        String json = "{\"IdRemetente\":\"" + sender.getId() + "\",\"Descricao\":\"" + text + "\",\"Privacidade\":\"" + privacy
                + "\",\"IdPontuacao\":\"2\",\"CodigoSentimento\":\"FELIZ\",\"ListaIdDestinatarios\":[\"" + to
                + "\"],\"ListaCodigoCompetencias\":[\"1\"],\"ExtensaoImagem\":\"0\"}";
        assertTrue(TimelineTest.<Boolean>call(cb -> ServiceFactory.newFeedbackRepository().publishFeedback(json, cb)));
    }

    /**
     * Turns a callback request into a blocking call. The callback appends the reply to a list and
     * waitUntil polls until it is there. Only the first reply's data is returned.
     */
    private static <T> T call(Consumer<ResultCallback<Resposta<T>>> request) {
        List<Resposta<T>> reply = new ArrayList<>();
        request.accept(reply::add);
        waitUntil(() -> !reply.isEmpty());
        return reply.get(0).getDados();
    }

    private static List<String> applauses(String feedbackId) {
        List<String> ids = new ArrayList<>();
        // Ids of the people who applauded, read straight from the portal.
        for (Aplauso a : TimelineTest.<Aplauso[]>call(cb -> ServiceFactory.newFeedbackRepository().loadApplauses(feedbackId, cb))) {
            ids.add(a.getPessoa().getId());
        }
        return ids;
    }

    private static List<String> agreements(String feedbackId) {
        List<String> ids = new ArrayList<>();
        // Ids of the people who agreed, read straight from the portal.
        for (DeAcordo a : TimelineTest.<DeAcordo[]>call(cb -> ServiceFactory.newFeedbackRepository().loadAgreements(feedbackId, cb))) {
            ids.add(a.getPessoa().getId());
        }
        return ids;
    }

    private static byte[] download(String url) {
        // Reads the whole response body. Any failure to connect or read is rethrown as an
        // AssertionError.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
