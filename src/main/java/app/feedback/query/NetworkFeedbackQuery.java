/*
 * Sends each FeedbackQuery call as a POST to a URL from ServiceFactory.buildFeedbackUrl through
 * the inherited postForString. Every method reads the session person's id, so the session must
 * hold a person first. Each reply becomes a typed Resposta that keeps the server's code and
 * message. Success is decided by the parsed value: a JSON parse for the lists,
 * Boolean.parseBoolean for marking as read, and a sum of five counters for the unread count.
 */
package app.feedback.query;

import app.net.request.HttpRequester;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasAtividades;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasSolicitacoes;

import java.util.HashMap;

import org.json.JSONObject;

public class NetworkFeedbackQuery extends HttpRequester implements FeedbackQuery {
    @Override
    public void markAsRead(String notificationId, final ResultCallback<Resposta<Boolean>> callback) {
        String url = ServiceFactory.buildFeedbackUrl("Atividades/UpdateStatusLido");
        HashMap<String, String> args = new HashMap<>();
        // notificationId is not sent; the request carries only the acting person's id.
        args.put("idPessoaAcao", Sessao.getInstancia().getPessoa().getId());
        postForString(url, args, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> data) {
                boolean result;
                try {
                    // parseBoolean gives true only for the text "true" with case ignored; null or
                    // any other body gives false.
                    result = Boolean.parseBoolean(data.getDados());
                } catch (Exception ex) {
                    result = false;
                }
                // The parsed flag is also the success flag, so a false reply is reported as a
                // failure.
                callback.onResult(new Resposta<>(result, data.getCodigo(),
                        data.getMensagem(), result));
            }
        });
    }

    @Override
    public void loadFeedbackRequests(String lastItemDate, final ResultCallback<Resposta<MinhasSolicitacoes>> callback) {
        String url = ServiceFactory.buildFeedbackUrl("SolicitacaoDeFeedback/ObtenhaListaDeSolicitacoesPorPessoa");
        HashMap<String, String> args = new HashMap<>();
        args.put("idPessoaLogada", Sessao.getInstancia().getPessoa().getId());
        // lastItemDate is sent as given, and the page size is fixed at 15 here but 10 in
        // loadActivities.
        args.put("dataDoUltimoItemBuscado", lastItemDate);
        args.put("qtdDeItensRetornado", "15");
        postForString(url, args, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> data) {
                MinhasSolicitacoes result = JsonUtil.fromJson(data.getDados(), MinhasSolicitacoes.class);
                callback.onResult(new Resposta<>(result != null, data.getCodigo(),
                        data.getMensagem(), result));
            }
        });
    }

    @Override
    public void loadActivities(int filterType, String lastActivityDate, final ResultCallback<Resposta<MinhasAtividades>> callback) {
        String url = ServiceFactory.buildFeedbackUrl(
                "Atividades/ConsulteListaPorDemandaDeAtividadesSobreMeusFeedbacks");
        HashMap<String, String> args = new HashMap<>();
        args.put("idPessoaLogada", Sessao.getInstancia().getPessoa().getId());
        args.put("dataDoUltimoAtividadesBuscado", lastActivityDate);
        args.put("qtdDeItensRetornados", "10");
        // filterType is sent as its decimal text, for example "2".
        args.put("tipoDeAtividade", String.valueOf(filterType));

        postForString(url, args, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> data) {
                MinhasAtividades result = JsonUtil.fromJson(data.getDados(), MinhasAtividades.class);
                callback.onResult(new Resposta<>(result != null, data.getCodigo(),
                        data.getMensagem(), result));
            }
        });
    }

    @Override
    public void countUnreadActivities(String userId, final ResultCallback<Resposta<Integer>> callback) {
        String url = ServiceFactory.buildFeedbackUrl("Atividades/ConsulteQuantidadeDeAtividadesComStatusNaoLido");
        HashMap<String, String> args = new HashMap<>();
        // userId is not sent; the count is requested for the session person.
        args.put("idPessoaAcao", Sessao.getInstancia().getPessoa().getId());
        postForString(url, args, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> data) {
                int result;
                try {
                    JSONObject jsonObject = new JSONObject(data.getDados());
                    // All five keys must be present as integers, or getInt throws and the count
                    // falls back to 0. For example, 2 feedbacks, 1 request and 3 applauses, with
                    // the others 0, give 6.
                    result = jsonObject.getInt("QuantidadeFeedbacksNaoLidos")
                            + jsonObject.getInt("QuantidadeSolicitacoesDeFeedbackNaoLidas")
                            + jsonObject.getInt("QuantidadeAplausosNaoLidas")
                            + jsonObject.getInt("QuantidadeDeAcordoNaoLidos")
                            + jsonObject.getInt("QuantidadeDeComentariosNaoLidos");

                } catch (Exception ex) {
                    result = 0;
                }
                // A count of 0, whether real or from a parse failure, reports success false.
                callback.onResult(new Resposta<>(result != 0, data.getCodigo(), data.getMensagem(), result));
            }
        });
    }
}
