/*
 * Serves the FeedbackQuery calls from the activity JSON files read through AppFiles, answering
 * before each method returns and always with code 200. Requests and activities each come from
 * parsing one file, and the paging arguments are ignored. Marking as read changes nothing.
 */
package app.feedback.query;

import app.feedback.store.AppFiles;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Atividade;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasAtividades;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasSolicitacoes;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Solicitacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Tipo;

public class CachedFeedbackQuery implements FeedbackQuery {

    @Override
    public void markAsRead(String notificationId, ResultCallback<Resposta<Boolean>> callback) {
        // No file is changed, so the item still counts as unread in countUnreadActivities.
        callback.onResult(new Resposta<>(true, 200, "", true));
    }

    @Override
    public void loadFeedbackRequests(String lastItemDate, final ResultCallback<Resposta<MinhasSolicitacoes>> callback) {
        // The file selector is fixed at 4 here, while loadActivities passes the caller's
        // filterType and countUnreadActivities uses the Tipo values.
        String json = AppFiles.readActivitiesJson(App.getInstance().getBaseContext(), 4);
        MinhasSolicitacoes result = JsonUtil.fromJson(json, MinhasSolicitacoes.class);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void loadActivities(int filterType, String lastActivityDate, final ResultCallback<Resposta<MinhasAtividades>> callback) {
        // lastActivityDate is not read, so every call returns the whole file; a missing or
        // unparsable file gives success false.
        String json = AppFiles.readActivitiesJson(App.getInstance().getBaseContext(), filterType);
        MinhasAtividades result = JsonUtil.fromJson(json, MinhasAtividades.class);
        callback.onResult(new Resposta<>(result != null, 200, "", result));
    }

    @Override
    public void countUnreadActivities(String userId, ResultCallback<Resposta<Integer>> callback) {
        // Items with StatusDeLeitura 0 in both activity files count as unread. As in the remote
        // reply, success means the sum is not 0.
        int result = 0;
        MinhasAtividades atividades = JsonUtil.fromJson(AppFiles.readActivitiesJson(App.getInstance().getBaseContext(), Tipo.FEEDBACK.getValue()), MinhasAtividades.class);
        MinhasSolicitacoes solicitacoes = JsonUtil.fromJson(AppFiles.readActivitiesJson(App.getInstance().getBaseContext(), Tipo.SOLICITACAOFEEDBACK.getValue()), MinhasSolicitacoes.class);
        // Either file may be missing or unparsable and is then skipped; for example, two unread
        // activities and one unread request give 3.
        if (atividades != null) {
            for (Atividade a : atividades.getListaAtividades()) {
                if (a.getStatusDeLeitura() == 0) {
                    result++;
                }
            }
        }
        if (solicitacoes != null) {
            for (Solicitacao s : solicitacoes.getListaSolicitacoes()) {
                if (s.getStatusDeLeitura() == 0) {
                    result++;
                }
            }
        }
        callback.onResult(new Resposta<>(result != 0, 200, "", result));
    }
}
