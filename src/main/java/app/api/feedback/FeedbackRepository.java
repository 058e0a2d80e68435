package app.api.feedback;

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

/**
 * Feedback operations used by the screens. Every method reports through a ResultCallback carrying
 * a Resposta with a success flag, a code, a message and the data. Implementations may answer
 * synchronously, so callers should not assume the callback runs later.
 */
public interface FeedbackRepository {
    /// Requisição que carrega um feedback específico pelo seu Id
    /// feedbackId: Id do feedback que se deseja carregar
    void loadFeedback(String feedbackId, ResultCallback<Resposta<Feedback>> callback);

    /// Retira o aplauso de uma pessoa em um feedback
    void removeApplause(String personId, String feedbackId, ResultCallback<Resposta<Boolean>> callback);

    /// Obtém a lista de pessoas que deram aplausos em um feedback
    void loadApplauses(String feedbackId, ResultCallback<Resposta<Aplauso[]>> callback);

    /// Carrega a lista de feedbacks exibida na página inicial ("Home").
    void loadTimeline(Pessoa loggedUser, Pessoa scope, FeedbackFilter filter,
                             long lastDate, ResultCallback<Resposta<LinhaDoTempo>> callback);

    /// Publica um feedback, enviado como JSON
    void publishFeedback(String feedbackJson, ResultCallback<Resposta<Boolean>> callback);

    /// Carrega a lista de sentimentos associadas a um aplauso
    void loadSentiments(ResultCallback<Resposta<Sentimento[]>> callback);

    /// Adiciona a concordância de uma pessoa a um feedback
    void addAgreement(String personId, String feedbackId, ResultCallback<Resposta<Boolean>> callback);

    /// Carrega a lista de valores associados a um feedback
    void loadScores(ResultCallback<Resposta<Pontuacao[]>> callback);

    /// Obtém a lista de comentários associados a um feedback
    void loadComments(String feedbackId, String personId,
                             ResultCallback<Resposta<Comentario[]>> callback);

    /// Carrega a lista de competências disponíveis no sistema
    void loadSkills(ResultCallback<Resposta<HabCompetencia[]>> callback);

    /// Dá o aplauso de uma pessoa a um feedback
    void addApplause(String personId, String feedbackId, ResultCallback<Resposta<Boolean>> callback);

    /// Retira a concordância de uma pessoa em um feedback
    void removeAgreement(String personId, String feedbackId, ResultCallback<Resposta<Boolean>> callback);

    /// Exclui uma solicitação de feedback
    void deleteFeedbackRequest(String requestId, ResultCallback<Resposta<Boolean>> callback);

    /// Exclui um comentário realizado
    void deleteComment(String feedbackId, String commentId, ResultCallback<Resposta<Boolean>> callback);

    /// Atualiza um feedback específico, enviado como JSON
    void updateFeedback(String feedbackJson, ResultCallback<Resposta<Boolean>> callback);

    /// Exclui um feedback específico
    void deleteFeedback(String feedbackId, ResultCallback<Resposta<Boolean>> callback);

    /// Adiciona o comentário de uma pessoa a um feedback
    void addComment(String personId, String feedbackId, String text,
                           ResultCallback<Resposta<Boolean>> callback);

    /// Obtém a lista de concordâncias de um feedback
    void loadAgreements(String feedbackGuid, ResultCallback<Resposta<DeAcordo[]>> callback);

    /// Oculta ou mostra um feedback, alterando a sua situação
    void changeFeedbackStatus(String feedbackId, Situacao status, String activityId,
                               ResultCallback<Resposta<Boolean>> callback);

    /// Envia uma solicitação de feedback, enviada como JSON
    void sendFeedbackRequest(String feedbackRequestJson, ResultCallback<Resposta<Boolean>> callback);
}
