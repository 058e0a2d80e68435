/*
 * Defines person operations that report asynchronously through a callback carrying a Resposta.
 * PessoaLocalService and PessoaRemoteService implement it.
 */
package app.remote.pessoa;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.PessoaPossuiContrato;

public interface PessoaService {

    /**
     * The image is passed as Base64 text together with its file extension.
     */
    void updatePhoto(String imageBase64, String fileExtension, ResultCallback<Resposta<Boolean>> callback);
    void searchPessoas(String query_string, ResultCallback<Resposta<Pessoa[]>> callback);
    /**
     * peopleIdsJson is a JSON-encoded list of person ids.
     */
    void fetchPessoasWithContract(String peopleIdsJson, ResultCallback<Resposta<PessoaPossuiContrato[]>> callback);
}
