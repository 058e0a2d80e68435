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
 * synchronously, so callers should not assume the callback runs later. In loadTimeline the last
 * date is a long, while loadComments takes its start date as a string.
 */
public interface FeedbackRepository {
    /// Requisição que carrega um feedback específico pelo seu Id
    /// feedbackId: Id do feedback que se deseja carregar
    void loadFeedback(String feedbackId, ResultCallback<Resposta<Feedback>> callback);

    /// Conclui uma submissão de um feedback
    void answerFeedback(String solicitationId, String requester, ResultCallback<Resposta<Boolean>> callback);

    /// Obtém a lista de pessoas que deram aplausos em um feedback
    void loadApplauses(String feedbackId, ResultCallback<Resposta<Aplauso[]>> callback);

    /// Carrega a lista de feedbacks exibida na página inicial ("Home").
    void loadTimeline(Pessoa loggedUser, Pessoa scope, FeedbackFilter filter,
                             long lastDate, ResultCallback<Resposta<LinhaDoTempo>> callback);

    /// Conclui uma ação que necessite de confirmação
    void confirmAction(String confirmationGuid, ResultCallback<Resposta<Boolean>> callback);

    /// Carrega a lista de sentimentos associadas a um aplauso
    void loadSentiments(ResultCallback<Resposta<Sentimento[]>> callback);

    /// Dar um aplauso a uma determinada pessoa
    void addApplause(String applauseGuid, String recipient, ResultCallback<Resposta<Boolean>> callback);

    /// Carrega a lista de valores associados a um feedback
    void loadScores(ResultCallback<Resposta<Pontuacao[]>> callback);

    /// Obtém a lista de comentários associados a uma submissão
    void loadComments(String submissionGuid, String startDate,
                             ResultCallback<Resposta<Comentario[]>> callback);

    /// Carrega a lista de competências disponíveis no sistema
    void loadSkills(ResultCallback<Resposta<HabCompetencia[]>> callback);

    /// Adiciona uma concordância a um feedback
    void addAgreement(String guid, String initiatorId, ResultCallback<Resposta<Boolean>> callback);

    /// Retirar um aplauso
    void removeApplause(String applauseGuid, String id, ResultCallback<Resposta<Boolean>> callback);

    /// Deletar um feedback
    void deleteFeedback(String feedbackGuid, ResultCallback<Resposta<Boolean>> callback);

    /// Edita um comentário realizado
    void editComment(String commentId, String newText, ResultCallback<Resposta<Boolean>> callback);

    /// Arquiva um feedback específico
    void archiveFeedback(String feedbackGuid, ResultCallback<Resposta<Boolean>> callback);

    /// Esconde um feedback específico
    void hideFeedback(String feedbackGuid, ResultCallback<Resposta<Boolean>> callback);

    /// Adiciona um comentário a uma submissão
    void addComment(String submissionGuid, String message, String replyTo,
                           ResultCallback<Resposta<Boolean>> callback);

    /// Obtém a lista de concordâncias de um feedback
    void loadAgreements(String feedbackGuid, ResultCallback<Resposta<DeAcordo[]>> callback);

    /// Denuncia uma submissão de feedback
    void reportFeedback(String feedbackId, Situacao situation, String explanation,
                               ResultCallback<Resposta<Boolean>> callback);

    /// Cancela um feedback específico
    void cancelFeedback(String feedbackGuid, ResultCallback<Resposta<Boolean>> callback);
}
