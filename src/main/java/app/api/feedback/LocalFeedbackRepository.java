/*
 * Answers every FeedbackRepository call from local data before the method returns, so each
 * callback runs synchronously. Timeline JSON is read through AppFiles, and the rest comes from the
 * applause, agreement and comment stores and the catalogs. loadTimeline parses the file and hands
 * the parsed feedback list to the image loader and the stores, and loadFeedback reuses
 * loadTimeline to find one feedback by id. Store-backed methods report code 200 with success
 * meaning the result is not null. Publishing, updating, deleting, status changes and feedback
 * requests touch no store and report success with code -1 and the message "Sucesso".
 */
package app.api.feedback;

import app.feedback.store.AgreementStore;
import app.feedback.store.AppFiles;
import app.feedback.store.ApplauseStore;
import app.feedback.store.CommentStore;
import app.feedback.store.CompetenceCatalog;
import app.feedback.store.FeedbackImageLoader;
import app.feedback.store.PointsCatalog;
import app.feedback.store.SentimentCatalog;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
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

import java.util.List;

public class LocalFeedbackRepository implements FeedbackRepository {
    @Override
    public void loadFeedback(final String feedbackId, final ResultCallback<Resposta<Feedback>> callback) {
        // Looked up in the logged person's TODOS timeline file, loaded as loadTimeline does.
        Pessoa pessoa = Sessao.getInstancia().getPessoa();
        loadTimeline(pessoa, pessoa, FeedbackFilter.TODOS, 0, new ResultCallback<Resposta<LinhaDoTempo>>() {
            @Override
            public void onResult(Resposta<LinhaDoTempo> timeline) {
                // The loop has no break, so if several feedbacks share the id, the last one in the
                // list is returned.
                Feedback result = null;
                // A failed load means getDados is null, because loadTimeline sets success to data
                // != null, so the list is read only on success.
                if (timeline.isSucesso()) {
                    for (Feedback f : timeline.getDados().getListaDeFeedback()) {
                        if (f.getId().equals(feedbackId)) {
                            result = f;
                        }
                    }
                }
                // Success means a match was found; an unknown id gives success false, code 200 and
                // null data.
                callback.onResult(new Resposta<>(result != null, 200, "", result));
            }
        });
    }

    @Override
    public void removeApplause(String personId, String feedbackId,
                               final ResultCallback<Resposta<Boolean>> callback) {
        // ApplauseStore takes feedbackId before personId, the reverse of this method's parameters.
        // Success is only result != null, so a non-null false is still reported as success with
        // false as data.
        Boolean result = ApplauseStore.removeApplause(feedbackId, personId);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void loadApplauses(String feedbackId, ResultCallback<Resposta<Aplauso[]>> callback) {
        List<Aplauso> applauses = ApplauseStore.listByFeedback(feedbackId);
        // toArray never returns null, so success here is always true; an empty list gives an empty
        // array rather than a failure.
        Aplauso[] result = applauses.toArray(new Aplauso[applauses.size()]);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void loadTimeline(Pessoa loggedUser, Pessoa scope, FeedbackFilter filter, long lastDate,
                             final ResultCallback<Resposta<LinhaDoTempo>> callback) {
        // The file depends only on scope and filter; loggedUser and lastDate are not read, so
        // every call yields the whole file rather than a page.
        String json = AppFiles.readHomeJson(App.getInstance().getBaseContext(), scope, filter);
        LinhaDoTempo data = JsonUtil.fromJson(json, LinhaDoTempo.class);
        // The four steps run only when parsing produced an object, and each receives the same list
        // object, so they see the feedbacks before the callback does.
        if (data != null) {
            FeedbackImageLoader.loadFeedbackImages(App.getInstance().getBaseContext(), data.getListaDeFeedback());
            ApplauseStore.refreshApplauseState(data.getListaDeFeedback());
            AgreementStore.refreshAgreementState(data.getListaDeFeedback());
            CommentStore.loadComments(data.getListaDeFeedback());
        }
        // A missing or unparsable file gives success false, code 200 and null data.
        callback.onResult(new Resposta<>(data != null, 200, "", data));
    }

    @Override
    public void publishFeedback(String feedbackJson, ResultCallback<Resposta<Boolean>> callback) {
        // Reports success with code -1 and the message "Sucesso" without touching any store.
        // updateFeedback and deleteFeedback do the same.
        callback.onResult(new Resposta<>(true, -1, "Sucesso", true));
    }

    @Override
    public void loadSentiments(ResultCallback<Resposta<Sentimento[]>> callback) {
        // SentimentCatalog receives the App instance itself, while the AppFiles calls receive its
        // base context.
        List<Sentimento>sentiments = SentimentCatalog.loadSentiments(App.getInstance());
        Sentimento[] result = sentiments.toArray(new Sentimento[sentiments.size()]);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void addAgreement(String personId, String feedbackId,
                            final ResultCallback<Resposta<Boolean>> callback) {
        // AgreementStore takes feedbackId first, so the arguments are swapped relative to this
        // method's signature.
        Boolean result = AgreementStore.giveAgreement(feedbackId, personId);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void loadScores(final ResultCallback<Resposta<Pontuacao[]>> callback) {
        List<Pontuacao> data = PointsCatalog.getPoints();
        Pontuacao[] result = data.toArray(new Pontuacao[data.size()]);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void loadComments(String feedbackId, String personId,
                             ResultCallback<Resposta<Comentario[]>> callback) {
        // personId is not used; comments are listed by feedback only.
        List<Comentario> data = CommentStore.listByFeedback(feedbackId);
        Comentario[] result = data.toArray(new Comentario[data.size()]);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void loadSkills(ResultCallback<Resposta<HabCompetencia[]>> callback) {
        List<HabCompetencia> skills = CompetenceCatalog.getCompetences();
        HabCompetencia[] result = skills.toArray(new HabCompetencia[skills.size()]);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void addApplause(String personId, String feedbackId,
                                    final ResultCallback<Resposta<Boolean>> callback) {
        // Same argument swap as removeApplause: ApplauseStore takes feedbackId before personId.
        Boolean result = ApplauseStore.giveApplause(feedbackId, personId);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void removeAgreement(String personId, String feedbackId,
                               final ResultCallback<Resposta<Boolean>> callback) {
        // AgreementStore again takes feedbackId first; a non-null false result still counts as
        // success.
        Boolean result = AgreementStore.removeAgreement(feedbackId, personId);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void deleteFeedbackRequest(String requestId, ResultCallback<Resposta<Boolean>> callback) {
        // Like publishFeedback, nothing local changes, so the request remains wherever it is read
        // from.
        callback.onResult(new Resposta<>(true, -1, "Sucesso", true));
    }

    @Override
    public void deleteComment(String feedbackId, String commentId,
                            ResultCallback<Resposta<Boolean>> callback) {
        // CommentStore is not touched, so loadComments keeps returning the comment after this
        // reports success.
        callback.onResult(new Resposta<>(true, -1, "Sucesso", true));
    }

    @Override
    public void updateFeedback(String feedbackJson, ResultCallback<Resposta<Boolean>> callback) {
        callback.onResult(new Resposta<>(true, -1, "Sucesso", true));
    }

    @Override
    public void deleteFeedback(String feedbackId, ResultCallback<Resposta<Boolean>> callback) {
        callback.onResult(new Resposta<>(true, -1, "Sucesso", true));
    }

    @Override
    public void addComment(String personId, String feedbackId, String text,
                           final ResultCallback<Resposta<Boolean>> callback) {
        // Unlike the applause and agreement stores, CommentStore.addComment takes personId before
        // feedbackId, matching this method's order.
        Boolean result = CommentStore.addComment(personId, feedbackId, text);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void loadAgreements(String feedbackGuid, ResultCallback<Resposta<DeAcordo[]>> callback) {
        // feedbackGuid is the same feedback id that the other methods receive as feedbackId.
        List<DeAcordo> agreements = AgreementStore.listByFeedback(feedbackGuid);
        DeAcordo[] result = agreements.toArray(new DeAcordo[agreements.size()]);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void changeFeedbackStatus(String feedbackId, Situacao status, String activityId,
                               ResultCallback<Resposta<Boolean>> callback) {
        // status and activityId are ignored; the feedback keeps the situation stored in its
        // timeline file.
        callback.onResult(new Resposta<>(true, -1, "Sucesso", true));
    }

    @Override
    public void sendFeedbackRequest(String feedbackRequestJson, ResultCallback<Resposta<Boolean>> callback) {
        // The request JSON is discarded and success is reported with code -1.
        callback.onResult(new Resposta<>(true, -1, "Sucesso", true));
    }
}
