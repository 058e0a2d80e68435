/*
 * Checks the helpers that screens rely on, mostly by calling their static methods directly without
 * opening any screen. It covers tick values turned into dates and into relative-time labels, and
 * privacy option ids, names and icons. It also covers the feedback URLs and the choice between
 * remote and local services by demo mode, a cleared saved session, a request retried after one
 * dropped connection, and capitalization of names. loginRemote and enterDemo set up the session
 * where a test needs one.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.api.feedback.FeedbackApi;
import app.api.feedback.LocalFeedbackRepository;
import app.cache.CacheManager;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ConfigApplier;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.PrivacidadeHelper;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.TicksDateHelper;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;
import br.com.lg.avaliacaoorganicaapp.Servico.Notificacao.PushRegistrationStub;
import br.com.lg.avaliacaoorganicaapp.Servico.Notificacao.RemotePushRegistration;
import br.com.lg.avaliacaoorganicaapp.Tela.FeedbackViews;

/** Rules the screens rest on: dates in ticks, privacy options, request addresses, the saved session. */
public class RulesTest extends AppTest {

    /**
     * The tick value that ticksToDate turns into millisecond 0 of Unix time; one millisecond is
     * 10000 ticks.
     */
    private static final long EPOCH_TICKS = 621355968000000000L;
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private static String relative(long millisAgo) {
        // For millisAgo = HOUR this takes the current milliseconds minus 3600000, times 10000,
        // plus the offset, then formats that to a date string and then to a label.
        long ticks = (System.currentTimeMillis() - millisAgo) * 10000 + EPOCH_TICKS;
        return TicksDateHelper.formatarTempoRelativo(TicksDateHelper.ticksToString(ticks));
    }

    @Test
    public void ticksAndRelativeTimes() {
        assertEquals(0L, TicksDateHelper.ticksToDate(EPOCH_TICKS).getTime());
        // 1234 ms after the offset, written as 1234 × 10000 ticks, comes back as 1234 ms.
        assertEquals(1234L, TicksDateHelper.ticksToDate(EPOCH_TICKS + 1234 * 10000L).getTime());

        // Labels end in a space. Both 1 hour and 47 hours ago give the today label, while 50 hours
        // gives "2d ".
        assertEquals("Hoje ", relative(HOUR));
        assertEquals("Hoje ", relative(47 * HOUR));
        assertEquals("2d ", relative(50 * HOUR));
        // 30 days and an hour ago still gives a day count.
        assertEquals("30d ", relative(30 * 24 * HOUR + HOUR));
        // At 40 days the helper returns the date string unchanged.
        String old = TicksDateHelper.ticksToString((System.currentTimeMillis() - 40 * 24 * HOUR) * 10000 + EPOCH_TICKS);
        assertEquals(old, TicksDateHelper.formatarTempoRelativo(old));
        // A string that is not a date also passes through unchanged.
        assertEquals("ontem", TicksDateHelper.formatarTempoRelativo("ontem"));
    }

    @Test
    public void privacyIdsNamesAndIcons() {
        String[] names = {"Público", "Time", "Privado", "Somente o gestor"};
        // Ids 0 to 3 map, in order, to the four names, and each option's id is the number as a
        // string.
        for (int id = 0; id < names.length; id++) {
            assertEquals(String.valueOf(id), PrivacidadeHelper.getOpcao(id).getId());
            assertEquals(names[id], PrivacidadeHelper.getNomePorId(id));
        }
        // Icons are looked up by index: 1 gives the team icon and 2 the private icon.
        assertEquals(R.drawable.ic_time1, PrivacidadeHelper.getIconePorIndice(1));
        assertEquals(R.drawable.ic_privado1, PrivacidadeHelper.getIconePorIndice(2));
        assertEquals(Mensagens.getMensagem("privacidade_msg_privado"), PrivacidadeHelper.getOpcao(2).getDescricao());
        // An id outside 0 to 3, here 9, falls back to the first name.
        assertEquals("Público", PrivacidadeHelper.getNomePorId(9));
    }

    @Test
    public void feedbackUrlAndServicesByMode() {
        // Sets portal, tenant and company; the URL is built from the portal, a fixed path prefix,
        // the endpoint, the tenant and the device language.
        ConfigApplier.applyServerSettings("https://portal.example", "acme", "1");
        String idioma = Locale.getDefault().getLanguage();
        assertEquals("https://portal.example/produtos/feedback/Feedback/ObtenhaFeedbackPorID?idTenant=acme&idioma=" + idioma,
                ServiceFactory.buildFeedbackUrl("Feedback/ObtenhaFeedbackPorID"));
        // Once a token is set, it is added as idSessao between the tenant and the language.
        Sessao.getInstancia().setTokenAcesso("s1");
        assertEquals("https://portal.example/produtos/feedback/Pessoa/AlterarFoto?idTenant=acme&idSessao=s1&idioma=" + idioma,
                ServiceFactory.buildFeedbackUrl("Pessoa/AlterarFoto"));

        // Without demo mode the factory returns the remote implementations.
        assertTrue(ServiceFactory.newFeedbackRepository() instanceof FeedbackApi);
        assertTrue(ServiceFactory.newPushRegistration() instanceof RemotePushRegistration);
        // After enterDemo the same factory calls return the local ones, so the choice is made on
        // each call.
        enterDemo();
        assertTrue(ServiceFactory.newFeedbackRepository() instanceof LocalFeedbackRepository);
        assertTrue(ServiceFactory.newPushRegistration() instanceof PushRegistrationStub);
    }

    @Test
    public void clearedSessionIsNotRestored() {
        enterDemo();
        // Saves, then clears, so a restore can only find what clearing left.
        CacheManager.saveSession(App.getInstance());
        CacheManager.clearSession(App.getInstance());

        // Resets the in-memory session, so only stored data could fill it again.
        Sessao.reiniciar();
        CacheManager.restoreSession(App.getInstance());
        // The person stays null, so the clear removed the saved session.
        assertNull(Sessao.getInstancia().getPessoa());
    }

    @Test
    public void requestThatFailsOnceIsAnsweredByItsRetryAfterTheSessionRefresh() {
        loginRemote("ana", "ana123");
        // Stores the password the session refresh in this test logs in with.
        AppPreferences.putString(App.getInstance(), "KEY_SENHA", "ana123");
        // The first connection to the sentiments drops, as a network that goes away for a moment.
        AtomicBoolean dropped = new AtomicBoolean();
        // HttpURLConnection asks the default ResponseCache before each request, so throwing from
        // get makes that connection attempt fail.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // compareAndSet lets only the first request to the sentiments endpoint fail; the
                // retry passes.
                if (uri.getPath().endsWith("Sentimento/ObtenhaLista") && dropped.compareAndSet(false, true)) {
                    throw new IllegalStateException("connection dropped");
                }
                // Null means nothing is cached, so every other request goes to the network.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        List<Resposta<Sentimento[]>> reply = new ArrayList<>();
        ServiceFactory.newFeedbackRepository().loadSentiments(reply::add);
        waitUntil(() -> !reply.isEmpty());
        // Background work is drained, so a second callback would already be in the list.
        waitForBackgroundWork();
        assertTrue(dropped.get());
        // Exactly one reply: the failed attempt is not delivered, and the retry's success is.
        assertEquals(1, reply.size());
        assertTrue(reply.get(0).isSucesso());
    }

    @Test
    public void namesWithEmptyWordsAreCapitalized() {
        // Each space is kept, so the double space stays and a leading space stays; each word is
        // lowered, its first letter raised, and followed by one space, e.g. " ana" becomes " Ana
        // ".
        assertEquals("Ana  Maria ", FeedbackViews.capitalizeWords("ANA  MARIA").toString());
        assertEquals(" Ana ", FeedbackViews.capitalizeWords(" ana").toString());
    }
}
