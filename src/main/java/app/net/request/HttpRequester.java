/*
 * Performs HTTP requests with HttpURLConnection, writes URL-encoded form bodies, and hands the
 * response stream to a ResponseParser, wrapping the status code and parsed data in a Resposta.
 * POSTs go through executeAsync to requestWithRetry on an AsyncTask; on any exception that path
 * asks FeedbackService.refreshSession to log in again, then reruns the request once with retry
 * set. GETs go through requestAsync to requestSync, which never refreshes. The static
 * reauthInProgress flag, shared by all instances and threads, limits refreshes to one at a time. A
 * process-wide CookieManager, installed on the first request, carries cookies from one call to the
 * next.
 */
package app.net.request;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.cache.CookieUtils;
import app.cache.NetworkUtils;
import app.cache.UiHelper;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import lib.feedback.shared.core.service.StringResponseParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

// Base class for HTTP requests.
//
// Provides sync and async HTTP GET and POST helpers,
// keeps session cookies for the authentication endpoints,
// and, when a request fails, refreshes the session and retries it once.
public class HttpRequester {

    /**
     * Applies separately to connecting and to reading, so a stalled request can wait up to 15000
     * ms in each phase before failing into the catch block.
     */
    private static int timeoutMillis = 15000;

    /**
     * True from when a failed first attempt starts a refresh until the refresh reply arrives or a
     * first attempt succeeds; while it is set, further failures do not start another refresh.
     */
    private static volatile boolean reauthInProgress = false;

    //Write POST form fields
    private void writeFormBody(URLConnection connection, Map<String, String> fields) throws IOException {

        // A null or empty map writes no body and leaves doOutput unset.
        if (fields == null || fields.size() == 0) {
            return;
        }

        // doOutput must be set before getOutputStream is requested; writing here, before
        // getResponseCode, is what sends the body.
        connection.setDoOutput(true);
        OutputStream os = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(buildQueryString(fields));
        writer.flush();
        writer.close();
        os.close();
    }

    /**
     * Joins the pairs as key=value with '&', URL-encoding each key and value as UTF-8; pair order
     * follows the map's key iteration.
     */
    private String buildQueryString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();

        for (String key : params.keySet()) {
            builder.append("&");
            builder.append(URLEncoder.encode(key, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(params.get(key), "UTF-8"));
        }

        // Every pair is prefixed with '&', so dropping the first character removes the leading
        // one: {usuario="a b"} builds "&usuario=a+b" and returns "usuario=a+b". An empty builder
        // yields "".
        return builder.replace(0, 1, "").toString();
    }

    // Keeps cookies for specific endpoints
    private void keepSessionCookie(String url, HttpsURLConnection connection) {
        // Only replies from authentication endpoints are passed to CookieUtils, and only when it
        // reports a token.
        if (!url.contains("AutenticacaoFeedback")) {
            return;
        }

        if (CookieUtils.hasToken()) {
            CookieUtils.saveSessionCookie(connection);
        }
    }

    //Run a request synchronously and wrap the parsed result in a Resposta;
    //on failure, refresh the session and run it once more in the background: the callback then
    //gets that result and null is returned
    public <T> Resposta<T> requestWithRetry(String method,
                                                     String url,
                                                     Map<String, String> params,
                                                     ResultCallback<Resposta<T>> callback,
                                                     ResponseParser<T> parser,
                                                     boolean retry) {

        // Starts empty; the early and failure exits return it with only the fields set before they
        // were reached.
        Resposta<T> result = new Resposta<>();

        // With no network the user sees a connection error and no request or refresh is tried; the
        // callback still receives this empty result through onPostExecute.
        if (!NetworkUtils.isNetworkAvailable()) {
            UiHelper.showConnectionError();
            return result;
        }

        InputStream is = null;
        HttpsURLConnection conn;

        try {
            // Installing the default CookieManager once lets HttpURLConnection store reply cookies
            // and resend them on later requests, which keeps the server session alive between
            // calls.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager());
            }

            URL queryUrl = new URL(url);

            // The cast needs an https URL; a plain http URL throws here and takes the failure
            // path, including the refresh.
            conn = (HttpsURLConnection) queryUrl.openConnection();
            conn.setReadTimeout(timeoutMillis);
            conn.setConnectTimeout(timeoutMillis);
            conn.setRequestMethod(method);

            // Only POST sends params; for GET they are ignored.
            if (method.equals("POST")) {
                writeFormBody(conn, params);
            }

            // getResponseCode sends the request and reads the status, so the code is kept even
            // though, for 4xx and 5xx replies, the following getInputStream throws and control
            // moves to the catch block.
            int resposta = conn.getResponseCode();
            result.setCodigo(resposta);

            is = conn.getInputStream();

            T dados = null;
            // Other non-error codes leave dados null.
            if (resposta == 200) {
                if (url.contains("AutenticacaoFeedback")) {
                    keepSessionCookie(url, conn);
                }

                dados = parser.parse(is);
            }

            result.setCodigo(resposta);
            result.setDados(dados);

            // A successful first attempt, including the refresh request itself, clears the flag; a
            // successful retry leaves it alone because the refresh callback has already cleared
            // it.
            if (!retry) {
                reauthInProgress = false;
            }

            return result;
        } catch (Exception e) {
            // Only a first attempt starts a refresh, and only when none is pending. The flag is
            // set before refreshSession posts its own request, so if that request fails it comes
            // here and falls through instead of refreshing again.
            if (!retry && !reauthInProgress) {
                reauthInProgress = true;

                FeedbackService service = ServiceFactory.newFeedbackService();
                service.refreshSession(new ResultCallback<Resposta<Boolean>>() {
                    @Override
                    public void onResult(Resposta<Boolean> resultado) {
                        reauthInProgress = false;
                        if (resultado.isSucesso() && resultado.getDados()) {
                            // With retry set to true, a second failure falls through without
                            // another refresh, and its result reaches the original callback
                            // through onPostExecute.
                            executeAsyncWithRetry(method, url, params, callback, parser, true);
                        } else {
                            // When re-login fails, the caller gets the first attempt's result,
                            // carrying any status code recorded before the exception and no data.
                            callback.onResult(result);
                        }
                    }
                });
                e.printStackTrace();
                // Returning null tells onPostExecute not to call the callback, because the refresh
                // callback above delivers the outcome instead.
                return null;
            }

            // Retries, and failures that occur while a refresh is pending, end here and return
            // result to their callback.
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the null return above, so the response stream is
            // always closed once it was opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    //Execute an async request that may refresh the session and retry on failure
    public <T> AsyncTask executeAsync(final String method,
                                      final String url,
                                      final Map<String, String> params,
                                      final ResultCallback<Resposta<T>> callback,
                                      final ResponseParser<T> parser) {

        // retry=false marks a first attempt, which is allowed one refresh on failure.
        return executeAsyncWithRetry(method, url, params, callback, parser, false);
    }

    //Execute an async request; retry marks a request that is already a retry
    @SuppressLint("StaticFieldLeak")
    public <T> AsyncTask executeAsyncWithRetry(final String method,
                                               final String url,
                                               final Map<String, String> params,
                                               final ResultCallback<Resposta<T>> callback,
                                               final ResponseParser<T> parser,
                                               final boolean retry) {

        // doInBackground runs the blocking request off the UI thread; onPostExecute delivers the
        // result back on the UI thread.
        AsyncTask<Void, Void, Resposta<T>> asyncTask = new AsyncTask<Void, Void, Resposta<T>>() {
            @Override
            protected Resposta<T> doInBackground(Void... voids) {
                return requestWithRetry(method, url, params, callback, parser, retry);
            }

            @Override
            protected void onPostExecute(Resposta<T> resultado) {
                // A null result means the refresh path delivers the outcome; skipping it here
                // keeps the callback from running twice.
                if (resultado != null) {
                    callback.onResult(resultado);
                }
            }
        };

        asyncTask.execute();
        return asyncTask;
    }

    //Default sync HTTP request to a URL
    public <T> Resposta<T> requestSync(String method,
                                            String url,
                                            Map<String, String> params,
                                            ResponseParser<T> parser) {

        // Unlike requestWithRetry, this path writes no body, never refreshes the session and never
        // returns null; after an exception it returns whatever was set so far.
        Resposta<T> resposta = new Resposta<>();

        InputStream is = null;

        try {
            // Shares the same process-wide cookie store as the retrying path.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager());
            }

            URL builtUrl = new URL(url);
            // A plain HttpURLConnection cast, so both http and https URLs work here.
            HttpURLConnection conn = (HttpURLConnection) builtUrl.openConnection();
            conn.setReadTimeout(timeoutMillis);
            conn.setConnectTimeout(timeoutMillis);
            conn.setRequestMethod(method);

            int statusCode = conn.getResponseCode();
            resposta.setCodigo(statusCode);

            is = conn.getInputStream();

            T dados = null;
            // As in the retrying path, a 4xx or 5xx reply makes getInputStream throw, so only 200
            // reaches the parser.
            if (statusCode == 200) {
                dados = parser.parse(is);
            }

            resposta.setCodigo(statusCode);
            resposta.setDados(dados);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resposta;
    }

    //Async wrapper for a sync HTTP call
    @SuppressLint("StaticFieldLeak")
    public <T> AsyncTask requestAsync(final String method,
                                      final String url,
                                      final Map<String, String> params,
                                      final ResultCallback<Resposta<T>> callback,
                                      final ResponseParser<T> parser) {

        AsyncTask<Void, Void, Resposta<T>> asyncTask = new AsyncTask<Void, Void, Resposta<T>>() {
            @Override
            protected Resposta<T> doInBackground(Void... voids) {
                return requestSync(method, url, params, parser);
            }

            @Override
            protected void onPostExecute(Resposta<T> resultado) {
                // requestSync never returns null, so the callback runs once for every request,
                // including failed ones.
                callback.onResult(resultado);
            }
        };

        asyncTask.execute();
        return asyncTask;
    }

    //Shorthand for async GET
    public <T> AsyncTask getAsync(String url,
                                  Map<String, String> fields,
                                  ResultCallback<Resposta<T>> callback,
                                  ResponseParser<T> parser) {

        // GET goes through requestAsync, so it gets no session refresh or retry.
        return requestAsync("GET", url, fields, callback, parser);
    }

    //Shorthand for async POST returning string content
    public <T> AsyncTask postForString(String url,
                                   Map<String, String> fields,
                                   ResultCallback<Resposta<String>> callback) {

        // StringResponseParser hands the body to the callback as a String.
        return postAsync(url, fields, callback, new StringResponseParser());
    }

    //Async POST helper
    public <T> AsyncTask postAsync(String url,
                                   Map<String, String> fields,
                                   ResultCallback<Resposta<T>> callback,
                                   ResponseParser<T> parser) {

        // Routing through executeAsync gives each failed POST one refresh and one retry.
        return executeAsync("POST", url, fields, callback, parser);
    }
}
