/*
 * Tests app behaviour that runs without a screen of its own: push notifications, launcher
 * shortcuts, session expiry and inactivity, session and preference persistence, branding, message
 * texts, image caches, analytics, reauthentication, the Firebase user agent and the camera file.
 * Each test starts from the fresh session and portal data that AppTest sets up. Several tests go
 * through autoLogin, which stores credentials, launches the start activity and follows the login
 * into MainActivity. Requests run on AsyncTask workers, so each result is awaited with waitUntil,
 * which pumps the main looper and gives up after 60 seconds.
 */
package br.com.lg.avaliacaoorganicaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.UserAgentPublisherImpl;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.feedback.FeedbackApi;
import app.api.feedback.FeedbackFilter;
import app.cache.CacheManager;
import app.cache.ThemeColors;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AesCipher;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ConfigApplier;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.CacheFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.CacheSentimento;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.IntentFotoCamera;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;
import br.com.lg.avaliacaoorganicaapp.Tela.AutenticacaoFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.MainActivity;
import br.com.lg.avaliacaoorganicaapp.Tela.SolicitarFeedbackFragment;
import br.com.lg.avaliacaoorganicaapp.Tela.TelaInicialActivity;

/** The jobs without a screen of their own (§17). */
public class BackgroundJobsTest extends AppTest {

    private static Context app() {
        return App.getInstance();
    }

    /** Starts the app with stored credentials and follows the automatic login into MainActivity. */
    private static MainActivity autoLogin(String usuario, String senha, Intent start) {
        // The portal keys must be stored first, so the start activity knows where to log in. With
        // both user and password stored, it logs in without the form.
        storePortal();
        AppPreferences.putString(app(), "KEY_USUARIO", usuario);
        AppPreferences.putString(app(), "KEY_SENHA", senha);
        TelaInicialActivity first = launch(TelaInicialActivity.class, start);
        // The start activity finishes only after handing over to the next screen. Until then,
        // waitUntil keeps running the looper so the login answer can arrive.
        waitUntil(first::isFinishing);
        // The intent the start activity launched must target MainActivity. It is then opened
        // through MenuTest.openMain.
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return MenuTest.openMain(next);
    }

    @Test
    public void pushNotification() {
        // The intent is limited to this app's package, so only its own receiver gets the push. The
        // "default" extra carries the text that the notification must show.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("default", "Você recebeu um feedback de João Pereira.");
        // The receiver accepts the broadcast only from a sender with this permission.
        shadowOf(App.getInstance()).grantPermissions("com.google.android.c2dm.permission.SEND"); // as the push service holds it
        app().sendBroadcast(push);
        // Runs the receiver, which is queued on the main looper.
        ShadowLooper.idleMainLooper();

        // Exactly one notification may result. Its text must equal the pushed text, and its
        // content intent must open TelaInicialActivity.
        List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Você recebeu um feedback de João Pereira.", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(TelaInicialActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void launcherShortcutStart() {
        // A demo session lets MainActivity open without a portal. Opening it publishes the dynamic
        // shortcuts, and the loop keeps the intent of the one labelled "Solicitar Feedback".
        enterDemo();
        MenuTest.openMain(new Intent(app(), MainActivity.class));
        Intent shortcut = null;
        for (ShortcutInfo info : app().getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if ("Solicitar Feedback".contentEquals(info.getShortLabel())) {
                shortcut = info.getIntent();
            }
        }
        // The session is reset, as on a cold start, and the keep-connected flag is set before the
        // automatic login.
        Sessao.reiniciar();
        AppPreferences.putBoolean(app(), "KEY_MANTER_CONECTADO", true);

        MainActivity main = autoLogin("joao", "joao123", shortcut);
        // Started from the shortcut's intent, MainActivity then opens an activity whose extra,
        // keyed by the Fragment class name, names SolicitarFeedbackFragment.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SolicitarFeedbackFragment.class, opened.getSerializableExtra(Fragment.class.getName()));
        // Once: the flag is spent.
        assertFalse(AppPreferences.getBoolean(app(), "SolicitarFeedback", true));
    }

    @Test
    public void sessionExpiredBroadcastLogsOut() throws Exception {
        // The portal ends the session. getResponseCode makes the request actually go out, so the
        // token is dead before MainActivity opens.
        loginRemote("ana", "ana123");
        MenuTest.portal("/produtos/feedback/AutenticacaoFeedback/FinalizeSessao?idTenant=acme&idSessao="
                + Sessao.getInstancia().getTokenAcesso(), "").getResponseCode();

        // Opened with the dead token, MainActivity must finish and return to TelaInicialActivity.
        MainActivity main = MenuTest.openMain(new Intent(app(), MainActivity.class));
        waitUntil(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TelaInicialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void inactivityTimer() throws Exception {
        Pessoa joao = loginRemote("joao", "joao123");
        String idSessao = Sessao.getInstancia().getTokenAcesso();
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process must be started first, so that the following ON_STOP is a real transition.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);

        // Going to the background saves the session under "sessaoSalva". After the in-memory
        // session is reset, ON_START must restore the same person and the same token.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertNotNull(AppPreferences.getString(app(), "sessaoSalva"));
        Sessao.reiniciar();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertEquals(joao.getId(), Sessao.getInstancia().getPessoa().getId());
        assertEquals(idSessao, Sessao.getInstancia().getTokenAcesso());

        try {
            // After 55 seconds in the background, the portal session must still be alive. The app
            // must then end it and remove the saved copy within waitUntil's 60 seconds.
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            Thread.sleep(55000);
            assertTrue(MenuTest.sessionAlive(idSessao));
            waitUntil(() -> !MenuTest.sessionAlive(idSessao) && AppPreferences.getString(app(), "sessaoSalva") == null);
        } finally {
            // AppTest replaces only the lifecycle's observers, not its state, so the process is
            // left started for later tests.
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
    }

    @Test
    public void sessionPersistence() {
        Pessoa ana = enterDemo();
        // Puts the portal, tenant and environment into the session, so the restore below can be
        // checked against them.
        ConfigApplier.applyServerSettings(PORTAL, "acme", "1");
        Map<String, String> labels = new HashMap<>();
        labels.put("menu_sobre", "Sobre o aplicativo");
        Sessao.getInstancia().setMensagensPersonalizadas(labels);

        // Clearing the preference cache makes the restore read the persisted store rather than
        // memory. Person, token, demo flag, server settings and custom labels must all come back.
        CacheManager.saveSession(app());
        AppPreferences.cache.clear();
        Sessao.reiniciar();
        CacheManager.restoreSession(app());

        Sessao restored = Sessao.getInstancia();
        assertEquals(ana.getId(), restored.getPessoa().getId());
        assertEquals(ana.getNome(), restored.getPessoa().getNome());
        assertNotNull(restored.getTokenAcesso());
        assertTrue(restored.isModoDemonstracao());
        assertEquals(PORTAL, restored.getUrlPortal());
        assertEquals("acme", restored.getTenant());
        assertEquals("1", restored.getAmbiente());
        assertEquals(labels, restored.getMensagensPersonalizadas());
    }

    @Test
    public void encryptedPreferences() {
        // All three types go through AppPreferences, which encrypts them before storing.
        AppPreferences.putString(app(), "KEY_USUARIO", "ana");
        AppPreferences.putInt(app(), "KEY_COR_TEMA_BASE", 42);
        AppPreferences.putBoolean(app(), "KEY_MANTER_CONECTADO", true);

        // The raw default SharedPreferences value is not the plain text, and AesCipher.decrypt
        // must return it.
        String stored = PreferenceManager.getDefaultSharedPreferences(app()).getString("KEY_USUARIO", null);
        assertNotEquals("ana", stored);
        assertEquals("ana", AesCipher.decrypt(stored));
        // With the cache cleared, each getter must read and decrypt the stored value, including
        // the int and the boolean.
        AppPreferences.cache.clear();
        assertEquals("ana", AppPreferences.getString(app(), "KEY_USUARIO"));
        assertEquals(42, AppPreferences.getInt(app(), "KEY_COR_TEMA_BASE", 0));
        assertTrue(AppPreferences.getBoolean(app(), "KEY_MANTER_CONECTADO", false));
    }

    @Test
    public void branding() {
        // With only the portal stored and no credentials, the launcher shows AutenticacaoFragment.
        // By then the portal's colours, texts and logo URL must be stored.
        storePortal();
        TelaInicialActivity start = launch(TelaInicialActivity.class, new Intent(app(), TelaInicialActivity.class));
        waitUntil(() -> fragment(start, AutenticacaoFragment.class) != null);

        assertEquals(Color.rgb(0, 99, 160), ThemeColors.getBaseColor(app()));
        assertEquals(Color.rgb(255, 255, 255), AppPreferences.getInt(app(), "KEY_COR_TEMA_FONTE", 0));
        assertEquals("Sobre o aplicativo", Mensagens.getMensagem("menu_sobre"));
        assertEquals(PORTAL + "/imagens/logo.png", AppPreferences.getString(app(), "KEY_URL_LOGO"));
        // The downloaded logo is kept for the next start.
        waitUntil(() -> app().getFileStreamPath("imgLogo").length() > 0);
    }

    @Test
    public void messageTexts() throws Exception {
        // Loads the default texts from the app's assets, to compare against what the menu shows.
        Map<?, ?> defaults;
        try (InputStreamReader in = new InputStreamReader(app().getAssets().open("Jsons/Strings/strings_default.json"), "UTF-8")) {
            defaults = new Gson().fromJson(in, Map.class);
        }
        MainActivity main = autoLogin("joao", "joao123", new Intent(app(), TelaInicialActivity.class));
        ListView menu = MenuTest.menuList(MenuTest.openMenu(main));

        // Menu row 2 must show the portal's custom label. Row 3, which the portal does not
        // override, must fall back to the default asset text.
        assertEquals("Sobre o aplicativo", ((TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.tvTitulo)).getText().toString());
        assertEquals(defaults.get("menu_sair"), ((TextView) menu.getAdapter().getView(3, null, menu).findViewById(R.id.tvTitulo)).getText().toString());
        // Proves the custom label differs from the default, so the row 2 check cannot pass on the
        // default alone.
        assertNotEquals("Sobre o aplicativo", defaults.get("menu_sobre"));
    }

    @Test
    public void imageCaches() {
        // DataDeCadastro gets a value derived from the current time.
        long now = System.currentTimeMillis() * 10000 + 621355968000000000L;
        Feedback feedback = JsonUtil.fromJson("{\"Id\":\"cache-1\",\"DataDeCadastro\":" + now + "}", Feedback.class);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An id with no cache entry counts as stale.
        assertTrue(CacheManager.isFeedbackCacheStale(app(), "cache-1"));

        // Saving the feedback with its photo makes it fresh and the photo readable. The entry is
        // stored under the id itself as the preference key.
        CacheManager.saveFeedbackCache(app(), feedback, photo);
        assertFalse(CacheManager.isFeedbackCacheStale(app(), "cache-1"));
        assertNotNull(CacheManager.readFeedbackPhoto(app(), "cache-1"));
        CacheFeedback cached = CacheManager.readFeedbackCache(app(), "cache-1");
        // Rewriting the stored entry with an old cache day makes it stale again.
        cached.setDataUltCache("20000101");
        AppPreferences.putString(app(), "cache-1", JsonUtil.toJson(cached));
        assertTrue(CacheManager.isFeedbackCacheStale(app(), "cache-1"));
        // With the engagement flag set, the same old day no longer makes the entry stale.
        cached.setPossuiEngajamento(true);
        AppPreferences.putString(app(), "cache-1", JsonUtil.toJson(cached));
        assertFalse(CacheManager.isFeedbackCacheStale(app(), "cache-1"));
        // Dropping the photo makes the entry stale again and the photo unreadable.
        CacheManager.clearPhotoCache(app(), "cache-1");
        assertTrue(CacheManager.isFeedbackCacheStale(app(), "cache-1"));
        assertNull(CacheManager.readFeedbackPhoto(app(), "cache-1"));

        // Sentiment icons are kept for the day only.
        Sentimento sentimento = JsonUtil.fromJson("{\"Codigo\":\"cache-s\"}", Sentimento.class);
        // Sentiment icons follow the same save, read and stale path under their own code as the
        // key.
        CacheManager.saveSentimentoCache(app(), sentimento, photo);
        assertFalse(CacheManager.isSentimentoCacheStale(app(), "cache-s"));
        assertNotNull(CacheManager.readSentimentoPhoto(app(), "cache-s"));
        CacheSentimento icon = CacheManager.readSentimentoCache(app(), "cache-s");
        icon.setDataUltCache("20000101");
        AppPreferences.putString(app(), "cache-s", JsonUtil.toJson(icon));
        assertTrue(CacheManager.isSentimentoCacheStale(app(), "cache-s"));
    }

    @Test
    public void analytics() throws Exception {
        // Marks the analytics session as not yet started before the login runs.
        Field active = FlurryAgent.class.getDeclaredField("sessionActive");
        active.setAccessible(true);
        active.set(null, false); // the analytics session has not started yet

        autoLogin("joao", "joao123", new Intent(app(), TelaInicialActivity.class));
        // The automatic login must log "Login" and then "Timeline". Every event must carry the
        // portal and the user's name as parameters.
        waitUntil(() -> FlurryAgent.loggedEvents.size() >= 2);

        assertEquals("Login", FlurryAgent.loggedEvents.get(0).name);
        assertEquals("Timeline", FlurryAgent.loggedEvents.get(1).name);
        for (FlurryAgent.LoggedEvent event : FlurryAgent.loggedEvents) {
            assertEquals(PORTAL, event.params.get("Portal"));
            assertEquals("João Pereira", event.params.get("Usuario"));
        }
    }

    @Test
    public void reauthenticationAfterHttpErrors() throws Exception {
        Pessoa ana = loginRemote("ana", "ana123");
        // With the password stored, the app can log in again by itself after the portal ends the
        // session.
        AppPreferences.putString(app(), "KEY_SENHA", "ana123");
        String ended = Sessao.getInstancia().getTokenAcesso();
        MenuTest.portal("/produtos/feedback/AutenticacaoFeedback/FinalizeSessao?idTenant=acme&idSessao=" + ended, "").getResponseCode();

        // The result is ignored. The call only has to meet the ended session, after which a new
        // token for the same person must appear in the session.
        new FeedbackApi().loadTimeline(ana, ana, FeedbackFilter.TODOS, 0, result -> { });
        waitUntil(() -> !ended.equals(Sessao.getInstancia().getTokenAcesso()));
        assertNotNull(Sessao.getInstancia().getTokenAcesso());
        assertEquals(ana.getId(), Sessao.getInstancia().getPessoa().getId());
    }

    @Test
    public void firebaseUserAgentComponent() {
        // Registers an extra library version before the Firebase app starts, so its user agent
        // must list it in name/version form next to the Android component.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("fire-registrada", "3.1");
        FirebaseApp.initializeApp(app(), new FirebaseOptions.Builder().setApplicationId("1:1:android:1").build());

        String userAgent = FirebaseApp.getInstance().get(UserAgentPublisherImpl.class).getUserAgent();
        assertTrue(userAgent, userAgent.contains("fire-android/"));
        assertTrue(userAgent, userAgent.contains("fire-registrada/3.1"));
    }

    @Test
    public void cameraTempFile() throws Exception {
        // Builds the camera intent together with the file it writes to.
        IntentFotoCamera camera = AppPreferences.buildPhotoIntent(app());

        File file = camera.getFile();
        // The name must be "JPEG_", eight digits, six digits and then any digits, ending in
        // ".jpg". The file must sit in the app's external pictures directory.
        assertTrue(file.getName(), file.getName().matches("JPEG_\\d{8}_\\d{6}_\\d*\\.jpg"));
        assertEquals(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.getParentFile());
        // The first of the intent's initial intents is the capture intent. Its output must be a
        // content URI from the app's FileProvider authority, ending in the file's name.
        Intent capture = (Intent) camera.getIntent().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri shared = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", shared.getScheme());
        assertEquals("br.com.lg.avaliacaoorganicaapp.android.fileprovider", shared.getAuthority());
        assertEquals(file.getName(), shared.getLastPathSegment());
    }
}
