/*
 * Forwards each feedback operation of the repository contract to a remote service as an HTTP POST
 * and turns the string reply into a typed result for the caller. Every method takes the same path:
 * it builds the endpoint URL from a relative service path with ServiceFactory, puts string form
 * fields into a map, calls the inherited postForString, and in that callback converts the reply's
 * data string to a Boolean or, through JsonUtil, to a business object or array. The reply's code
 * and message are copied unchanged into the new Resposta, and the success flag is set from whether
 * the conversion produced a non-null value. Only the timeline load reads the reply code: on 403 it
 * sets a flag and sends a local broadcast instead of calling back. No method has to be called
 * before another, and the only shared state is that flag.
 */
package app.api.feedback;

import android.util.Log;

import app.cache.AppEvent;
import app.cache.LocalBroadcasts;
import app.net.request.HttpRequester;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Situacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Aplauso;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Comentario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DeAcordo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.LinhaDoTempo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pontuacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;

import java.util.HashMap;

/**
 * Each public method makes one request and, through the callback it hands to postForString,
 * reports back to its caller with a Resposta of the requested type. Keeping that callback shape
 * matters, because callers read success, code and message from it.
 */
public class FeedbackApi extends HttpRequester implements FeedbackRepository {

    /**
     * Holds whether the most recent timeline reply came back with code 403. Only loadTimeline
     * writes it, and it stays false until the first timeline reply arrives.
     */
    private boolean sessionExpired;

    /**
     * Tells the rest of the app that the session expired by sending a local broadcast rather than
     * a callback. It uses the application context taken from the App singleton, so it does not
     * depend on any screen still being alive.
     */
    private void notifySessionExpired(){
        Log.d("sender", "sessaoExpirada403");
        HashMap<String, String> params = new HashMap<>();
        // The event carries one extra, keyed "sessaoExpirada403", whose value is the text "true".
        params.put("sessaoExpirada403", String.valueOf(true));
        LocalBroadcasts.sendBroadcast(App.getInstance().getApplicationContext(), AppEvent.SessaoExpirada, params);
    }

    /**
     * Sends a comment by one person on one feedback. The result is true only if the server's data
     * text reads "true", ignoring case.
     */
    @Override
    public void addComment(final String senderId, final String feedbackId, final String commentText, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Comentario/Comentar");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idPessoa", senderId);
        params.put("idFeedback", feedbackId);
        params.put("descricao", commentText);
        // The anonymous callback captures the final caller callback, so the caller is answered
        // from within the request's own completion.
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try {
                    // Boolean.valueOf on a String never throws and never returns null: "TRUE"
                    // gives true, while "false", "1", "" or null all give false. The catch
                    // therefore only matters if reading the data itself fails.
                    value = Boolean.valueOf(result.getDados());
                }catch (Exception ex){
                    value = null;
                }
                // The success flag comes from whether a Boolean was produced, not from the
                // Boolean's value. A reply of "false" still gives success true with the value
                // false, so callers must check both.
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Fetches the people who agreed with a feedback. The data string is parsed as a JSON array of
     * DeAcordo.
     */
    @Override
    public void loadAgreements(final String feedbackId, final ResultCallback<Resposta<DeAcordo[]>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("DeAcordo/ObtenhaListaDeQuemEstaDeAcordo");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                DeAcordo[] agreements = JsonUtil.fromJson(result.getDados(), DeAcordo[].class);
                // A null parse result gives success false and a null array. The server's code and
                // message are still passed through, so the caller can show them.
                callback.onResult(new Resposta<DeAcordo[]>(agreements != null, result.getCodigo(), result.getMensagem(), agreements));
            }
        });
    }

    /**
     * Hides or shows a feedback, sending the numeric code of the Situacao along with the activity
     * id.
     */
    @Override
    public void changeFeedbackStatus(final String feedbackId, final Situacao status, final String activityId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Feedback/OcultaMostraFeedback");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idFeedback", feedbackId);
        // Reads status.codigo directly, so a null status throws here before any request is sent.
        // The code goes out as its decimal text, for example 2 becomes "2".
        params.put("statusVisibilidade", String.valueOf(status.codigo));
        params.put("idAtividade", activityId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch (Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Registers a feedback request. The caller has already serialized it to JSON, and that text is
     * posted as a single form field.
     */
    @Override
    public void sendFeedbackRequest(final String feedbackRequestJson, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("SolicitacaoDeFeedback/CadastreSolicitacaoDeFeedback");
        final HashMap<String, String> params = new HashMap<>();
        params.put("jsonSolicitacaoDeFeedback", feedbackRequestJson);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch (Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Fetches one feedback by id and parses the data string as a single Feedback object. Success
     * means the parse gave a non-null object.
     */
    @Override
    public void loadFeedback(final String feedbackId, final ResultCallback<Resposta<Feedback>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Feedback/ObtenhaFeedbackPorID");
        HashMap<String, String> params = new HashMap<>();
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Feedback feedback = JsonUtil.fromJson(result.getDados(), Feedback.class);
                callback.onResult(new Resposta<Feedback>(feedback != null, result.getCodigo(), result.getMensagem(), feedback));
            }
        });
    }

    /**
     * Withdraws a person's applause from a feedback. It uses the same Boolean conversion and
     * success rule as addComment.
     */
    @Override
    public void removeApplause(final String personId, final String feedbackId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Aplauso/ExcluirAplauso");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idPessoa", personId);
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try {
                    value = Boolean.valueOf(result.getDados());
                } catch (Exception ex) {
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Lists the applause on a feedback, parsed as a JSON array of Aplauso.
     */
    @Override
    public void loadApplauses(final String feedbackId, final ResultCallback<Resposta<Aplauso[]>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Aplauso/ObtenhaListaDeAplausos");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Aplauso[] applauses = JsonUtil.fromJson(result.getDados(), Aplauso[].class);
                callback.onResult(new Resposta<Aplauso[]>(applauses != null, result.getCodigo(), result.getMensagem(), applauses));
            }
        });
    }

    /**
     * Loads one page of the timeline for the selected person, as seen by the logged person. The
     * date of the last feedback already loaded marks where the page starts, and the filter selects
     * the kind of search.
     */
    @Override
    public void loadTimeline(final Pessoa loggedPerson, final Pessoa selectedPerson, final FeedbackFilter filter, final long lastFeedbackDate, final ResultCallback<Resposta<LinhaDoTempo>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Feedback/ObtenhaListaDeFeedbackPorPessoa");
        final HashMap<String, String> params = new HashMap<>();
        // getId is called on both people right away, so either person being null throws before the
        // request goes out.
        params.put("idPessoaLogada", loggedPerson.getId());
        params.put("idPessoaSelecionada", selectedPerson.getId());
        // The filter is sent as its toString text, so the server relies on that text form.
        // Changing toString on FeedbackFilter changes the request.
        params.put("tipoDeBusca", filter.toString());
        // The long is sent as plain decimal text, for example 1500 becomes "1500", with no date
        // formatting.
        params.put("dataDoUltimoFeedbackBuscado", String.valueOf(lastFeedbackDate));
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                // 403: session expired; broadcast it instead of calling back
                if (result.getCodigo() == 403){
                    // The caller's callback is never invoked on this path, so any loading state it
                    // holds must be cleared by whoever listens for the SessaoExpirada broadcast.
                    sessionExpired = true;
                    notifySessionExpired();
                    return;
                }else{
                    // Any reply other than 403 resets the flag, so it always reflects only the
                    // latest timeline reply.
                    sessionExpired = false;
                }
                // Reached only for replies other than 403. A null parse gives success false, and
                // the server's code and message still reach the caller.
                LinhaDoTempo timeline = JsonUtil.fromJson(result.getDados(), LinhaDoTempo.class);
                callback.onResult(new Resposta<LinhaDoTempo>(timeline != null, result.getCodigo(), result.getMensagem(), timeline));
            }
        });
    }

    /**
     * Creates a feedback from caller-supplied JSON, posted as the form field "jsonFeedback", the
     * same field updateFeedback uses.
     */
    @Override
    public void publishFeedback(final String jsonFeedback, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Feedback/CadastreFeedback");
        final HashMap<String, String> params = new HashMap<>();
        params.put("jsonFeedback", jsonFeedback);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch (Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Fetches the list of Sentimento entries, a call that takes no input.
     */
    @Override
    public void loadSentiments(final ResultCallback<Resposta<Sentimento[]>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Sentimento/ObtenhaLista");
        // No form fields are sent. postForString is given null rather than an empty map, so any
        // change here must keep what that method expects for a null argument.
        final HashMap<String, String> params = null;
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Sentimento[] value = JsonUtil.fromJson(result.getDados(), Sentimento[].class);
                callback.onResult(new Resposta<Sentimento[]>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Records that a person agrees with a feedback. It is the reverse of removeAgreement, which
     * posts the same two fields to another path.
     */
    @Override
    public void addAgreement(final String personId, final String feedbackId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("DeAcordo/Concordar");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idPessoa", personId);
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch(Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Fetches the list of Pontuacao entries, again with a null parameter map, and parses the reply
     * as a JSON array.
     */
    @Override
    public void loadScores(final ResultCallback<Resposta<Pontuacao[]>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Pontuacao/ObtenhaLista");
        final HashMap<String, String> params = null;
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Pontuacao[] value = JsonUtil.fromJson(result.getDados(), Pontuacao[].class);
                callback.onResult(new Resposta<Pontuacao[]>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Lists a feedback's comments. The person id is sent as well, so the server can tailor the
     * list to that person.
     */
    @Override
    public void loadComments(final String feedbackId, final String personId, final ResultCallback<Resposta<Comentario[]>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Comentario/ObtenhaListaDeComentarios");
        HashMap<String, String> params = new HashMap<>();
        params.put("idFeedback", feedbackId);
        params.put("idPessoa", personId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Comentario[] comments = JsonUtil.fromJson(result.getDados(), Comentario[].class);
                callback.onResult(new Resposta<Comentario[]>(comments != null, result.getCodigo(), result.getMensagem(), comments));
            }
        });
    }

    /**
     * Fetches the list of HabCompetencia entries, with no form fields, parsed as a JSON array.
     */
    @Override
    public void loadSkills(final ResultCallback<Resposta<HabCompetencia[]>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("CompetenciaFeedback/ObtenhaLista");
        HashMap<String, String> params = null;
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                HabCompetencia[] value = JsonUtil.fromJson(result.getDados(), HabCompetencia[].class);
                callback.onResult(new Resposta<HabCompetencia[]>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Adds a person's applause to a feedback. It mirrors removeApplause, which posts the same
     * idPessoa and idFeedback fields.
     */
    @Override
    public void addApplause(final String personId, final String feedbackId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Aplauso/Aplaudir");
        HashMap<String, String> params = new HashMap<>();
        params.put("idPessoa", personId);
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch(Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Removes a person's agreement with a feedback. The result follows the same Boolean rule as
     * every other write call.
     */
    @Override
    public void removeAgreement(final String personId, final String feedbackId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("DeAcordo/ExcluirDeAcordo");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idPessoa", personId);
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch(Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Deletes a feedback request by its own id, sent as "idSolicitacao".
     */
    @Override
    public void deleteFeedbackRequest(final String requestId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("SolicitacaoDeFeedback/ExcluirSolicitacaoDeFeedback");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idSolicitacao", requestId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch(Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Deletes a comment on a feedback.
     */
    @Override
    public void deleteComment(final String feedbackId, final String commentId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Comentario/Excluir");
        final HashMap<String, String> params = new HashMap<>();
        // Only the comment id is posted, so the server identifies the comment by that id alone.
        params.put("idComentario", commentId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch(Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Replaces a feedback with the caller's JSON. The field name matches publishFeedback, and only
     * the endpoint path differs.
     */
    @Override
    public void updateFeedback(final String feedbackJson, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Feedback/AtualizeFeedback");
        final HashMap<String, String> params = new HashMap<>();
        params.put("jsonFeedback", feedbackJson);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch(Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

    /**
     * Deletes a feedback by id. As with the other write calls, the caller should check the
     * returned value and not just the success flag, since a "false" reply still counts as success.
     */
    @Override
    public void deleteFeedback(final String feedbackId, final ResultCallback<Resposta<Boolean>> callback) {
        final String url = ServiceFactory.buildFeedbackUrl("Feedback/ExcluaFeedback");
        final HashMap<String, String> params = new HashMap<>();
        params.put("idFeedback", feedbackId);
        postForString(url, params, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> result) {
                Boolean value;
                try{
                    value = Boolean.valueOf(result.getDados());
                }catch(Exception ex){
                    value = null;
                }
                callback.onResult(new Resposta<Boolean>(value != null, result.getCodigo(), result.getMensagem(), value));
            }
        });
    }

}
