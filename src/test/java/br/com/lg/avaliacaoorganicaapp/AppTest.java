package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.arch.core.internal.FastSafeIterableMap;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.feedback.store.AppFiles;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ConfigApplier;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Autenticacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;
import portal.PortalServer;

/** Shared set-up: the stand-in portal runs in-process and each test starts with a fresh session. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String PORTAL = "https://localhost:" + PortalServer.PORT;

    /** Each test class starts from the portal's seed data. */
    @BeforeClass
    public static void startPortal() throws IOException {
        PortalServer.start();
        HttpURLConnection reset = (HttpURLConnection) new URL(PORTAL + "/reset").openConnection();
        reset.setRequestMethod("POST");
        assertEquals(204, reset.getResponseCode());
    }

    @Before
    public void resetSession() throws ReflectiveOperationException {
        // Receivers and file roots of earlier tests' apps are static in these libraries.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppPreferences.cache.clear();
        Sessao.reiniciar();
        FlurryAgent.loggedEvents.clear();
        // The image loader is set up by the launcher activity, as the app does on start.
        if (!ImageLoader.getInstance().isInited()) {
            Robolectric.buildActivity(TelaInicialActivity.class).setup();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Bodies of the portal's 200 answers by path, kept through the JDK's response cache hook. */
    private static final Map<String, List<String>> replies = new ConcurrentHashMap<>();

    /** Requests that {@link #hold} keeps waiting; let go at the latest when the test ends. */
    private static CountDownLatch held = new CountDownLatch(0);

    /** Lets the test's background requests answer within the test that made them. */
    @After
    public void finishBackgroundWork() throws ReflectiveOperationException {
        held.countDown();
        held.countDown();
        waitForBackgroundWork();
        ResponseCache.setDefault(null);
        replies.clear();
        // The process lifecycle outlives the test's App: only the next App's listener may hear it.
        Field observers = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        observers.setAccessible(true);
        observers.set(ProcessLifecycleOwner.get().getLifecycle(), new FastSafeIterableMap<>());
    }

    /**
     * Waits until the app's AsyncTasks have answered. While one task hands over to the next, the
     * pool may look idle for a moment, but the serial executor still holds the next one.
     */
    protected static void waitForBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> {
            try {
                Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
                active.setAccessible(true);
                return active.get(AsyncTask.SERIAL_EXECUTOR) == null && pool.getActiveCount() == 0
                        && ShadowLooper.shadowMainLooper().isIdle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the main looper until the condition holds; AsyncTasks finish on worker threads. Tasks
     * run one at a time, so that a message which a later task of the same idle hides is still seen.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        while (true) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                if (condition.getAsBoolean()) {
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps each body that the portal answers, as the app reads it, until the test ends. */
    protected static void recordReplies() {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                ByteArrayOutputStream body = new ByteArrayOutputStream() {
                    @Override
                    public void close() {
                        replies.computeIfAbsent(uri.getPath(), path -> new CopyOnWriteArrayList<>())
                                .add(new String(toByteArray(), StandardCharsets.UTF_8));
                    }
                };
                return new CacheRequest() {
                    @Override
                    public OutputStream getBody() {
                        return body;
                    }

                    @Override
                    public void abort() {
                    }
                };
            }
        });
    }

    /**
     * Holds the request on one endpoint of the feedback API before it leaves, as a slow network
     * would. The latch's count drops from 2 to 1 when the request is held; one more countDown
     * lets it go.
     */
    protected static CountDownLatch hold(String endpoint) {
        CountDownLatch latch = held = new CountDownLatch(2);
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
                if (uri.getPath().equals("/produtos/feedback/" + endpoint)) {
                    latch.countDown();
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        return latch;
    }

    /** The bodies answered so far on one endpoint of the feedback API, oldest first. */
    protected static List<String> replies(String endpoint) {
        return replies.getOrDefault("/produtos/feedback/" + endpoint, Collections.emptyList());
    }

    /** Stores what the portal screen stores after the company alias was found. */
    protected static void storePortal() {
        App app = App.getInstance();
        AppPreferences.putString(app, "KEY_ALIAS", "acme");
        AppPreferences.putString(app, "KEY_PORTAL", PORTAL);
        AppPreferences.putString(app, "KEY_TENANT", "acme");
        AppPreferences.putString(app, "KEY_EMPRESA", "1");
    }

    /** Logs in through the portal as the login screen does, without its screen. */
    protected static Pessoa loginRemote(String usuario, String senha) {
        storePortal();
        ConfigApplier.applyServerSettings(PORTAL, "acme", "1");
        AppPreferences.putString(App.getInstance(), "KEY_USUARIO", usuario);
        final List<Resposta<Autenticacao>> reply = new ArrayList<>();
        ServiceFactory.newFeedbackService().authenticate(usuario, senha, reply::add);
        waitUntil(() -> !reply.isEmpty());
        Autenticacao autenticacao = reply.get(0).getDados();
        Sessao.getInstancia().setPessoa(autenticacao.getPessoa());
        Sessao.getInstancia().setTokenAcesso(autenticacao.getIdSessao());
        Sessao.getInstancia().setPossuiPermissao(true);
        return autenticacao.getPessoa();
    }

    /** Builds the demo session as "Ver demonstração" does, without its screen. */
    protected static Pessoa enterDemo() {
        Autenticacao autenticacao = JsonUtil.fromJson(AppFiles.readAuthJson(App.getInstance()), Autenticacao.class);
        Sessao.getInstancia().setPessoa(autenticacao.getPessoa());
        Sessao.getInstancia().setTokenAcesso(autenticacao.getIdSessao());
        Sessao.getInstancia().setModoDemonstracao(true);
        return autenticacao.getPessoa();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    /** Starts the activity as {@link #launch} does, with the controller that can recreate or close it. */
    protected static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** The TextView under the view that shows exactly the text, or null. */
    protected static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row whose view with the id shows the text, scrolled on screen (as its own adapter builds it while the list is not laid out). */
    protected static View rowWith(ListView list, int id, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            TextView t = v.findViewById(id);
            if (t != null && text.contentEquals(t.getText())) {
                list.setSelection(i);
                ShadowLooper.idleMainLooper();
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                return shown != null ? shown : v;
            }
        }
        return null;
    }

    /** Whether the app's loading dialog is up. */
    protected static boolean loading(FragmentActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        return dialog != null && dialog.isAdded();
    }

    /** Taps the view as a user can: only when it is shown. */
    protected static void click(View view) {
        assertTrue(view.isShown());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
