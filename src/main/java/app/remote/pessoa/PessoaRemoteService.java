/*
 * Implements PessoaService over HTTP. Each method posts form fields to a feedback-service path
 * through the inherited postForString. The response data string is converted to the requested
 * type, and the response code and message are passed through to the caller's callback.
 */
package app.remote.pessoa;

import app.net.request.HttpRequester;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.PessoaPossuiContrato;

import java.util.HashMap;

public class PessoaRemoteService extends HttpRequester implements PessoaService {

    @Override
    public void updatePhoto(String imageBase64, String fileExtension, ResultCallback<Resposta<Boolean>> callback) {
        String url = ServiceFactory.buildFeedbackUrl("Pessoa/AlterarFoto");
        HashMap<String, String> form = new HashMap<>();
        form.put("conteudoImagem", imageBase64);
        form.put("extensaoImagem", fileExtension);
        // The callback runs when postForString delivers its response. The outer callback is
        // completed only from inside it.
        this.postForString(url, form, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> response) {
                // Boolean.valueOf(String) gives true only for "true", ignoring case, and false for
                // anything else including null. So the success flag is true only when the server
                // answered true.
                Boolean updated = null;
                try {
                    updated = Boolean.valueOf(response.getDados());
                } catch (Exception e) {
                }
                callback.onResult(new Resposta<Boolean>(Boolean.TRUE.equals(updated), response.getCodigo(), response.getMensagem(), updated));
            }
        });
    }

    @Override
    public void searchPessoas(String query_string, ResultCallback<Resposta<Pessoa[]>> callback) {
        String url = ServiceFactory.buildFeedbackUrl("Pessoa/ObtenhaListaDePessoas");
        HashMap<String, String> form = new HashMap<>();
        form.put("termoDaBusca", query_string);
        this.postForString(url, form, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> response) {
                // The data is parsed as a JSON array of people. A null parse result turns the
                // success flag false while the code and message still come from the server.
                Pessoa[] people = JsonUtil.fromJson(response.getDados(), Pessoa[].class);
                callback.onResult(new Resposta<Pessoa[]>(people != null, response.getCodigo(), response.getMensagem(), people));
            }
        });
    }

    @Override
    public void fetchPessoasWithContract(String peopleIdsJson, ResultCallback<Resposta<PessoaPossuiContrato[]>> callback) {
        String url = ServiceFactory.buildFeedbackUrl("Feedback/VerifiquePessoasQuePossuiContratoAtivo");
        HashMap<String, String> form = new HashMap<>();
        // The people ids go to the server as a single JSON string field, not as separate form
        // entries.
        form.put("jsonListaIdPessoa", peopleIdsJson);
        this.postForString(url, form, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> response) {
                // Success depends only on whether the JSON parsed to a non-null array, not on the
                // HTTP code.
                PessoaPossuiContrato[] result = JsonUtil.fromJson(response.getDados(), PessoaPossuiContrato[].class);
                callback.onResult(new Resposta<PessoaPossuiContrato[]>(result != null, response.getCodigo(), response.getMensagem(), result));
            }
        });
    }
}
