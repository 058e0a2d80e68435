/*
 * Contract for the activity and feedback-request queries, implemented over the network and from
 * cached files. Each call reports a Resposta through the callback, and the network version sends
 * the date strings to the server unchanged.
 */
package app.feedback.query;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasAtividades;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasSolicitacoes;

public interface FeedbackQuery {
    void markAsRead(String notificationId, ResultCallback<Resposta<Boolean>> callback);
    void loadFeedbackRequests(String lastItemDate, ResultCallback<Resposta<MinhasSolicitacoes>> callback);
    void loadActivities(int filterType, String lastActivityDate, ResultCallback<Resposta<MinhasAtividades>> callback);
    void countUnreadActivities(String userId, ResultCallback<Resposta<Integer>> callback);
}
