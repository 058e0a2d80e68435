package app.cache;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;

import java.net.CookieHandler;
import java.net.CookieManager;

import javax.net.ssl.HttpsURLConnection;

public class CookieUtils {

    /**
     * True once the configuration has given a balancing cookie (Sessao.cookieParaBalanceamento).
     */
    public static boolean hasToken() {
        return !StringNormalizer.isEmpty(Sessao.getCookieParaBalanceamento());
    }

    /**
     * Stores the reply's Set-Cookie headers in the default cookie handler, so later requests send
     * them. Failures are ignored.
     */
    public static void saveSessionCookie(HttpsURLConnection connection) {
        try {
            CookieHandler.getDefault().put(connection.getURL().toURI(), connection.getHeaderFields());
        } catch (Exception e) {
        }
    }

    public static void clearCookies() {
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }
}
