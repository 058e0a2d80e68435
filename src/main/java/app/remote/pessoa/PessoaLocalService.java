/*
 * Serves PessoaService from the in-memory PersonRegistry instead of the network. Each call answers
 * synchronously with HTTP 200 and an empty message.
 */
package app.remote.pessoa;

import app.feedback.store.PersonRegistry;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.PessoaPossuiContrato;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class PessoaLocalService implements PessoaService {

    @Override
    public void updatePhoto(String imageBase64, String fileExtension, ResultCallback<Resposta<Boolean>> callback) {
        // Reports a successful update without storing the image anywhere.
        callback.onResult(new Resposta<>(true, HttpURLConnection.HTTP_OK, "", true));
    }

    @Override
    public void searchPessoas(String query_string, ResultCallback<Resposta<Pessoa[]>> callback) {
        // Matching ignores case and looks for the query anywhere in the name: "ana" matches
        // "Mariana". A blank or whitespace-only query returns everyone in the registry.
        String normalizedQuery = query_string.toLowerCase();
        List<Pessoa> source = PersonRegistry.getPeople();
        List<Pessoa> matches = new ArrayList<>();
        if (!normalizedQuery.trim().isEmpty()) {
            for (Pessoa person : source) {
                if (person.getNome().toLowerCase().contains(normalizedQuery)) {
                    matches.add(person);
                }
            }
            source = matches;
        }
        callback.onResult(new Resposta<>(source != null, HttpURLConnection.HTTP_OK, "", source.toArray(new Pessoa[source.size()])));
    }

    @Override
    public void fetchPessoasWithContract(String peopleIdsJson, ResultCallback<Resposta<PessoaPossuiContrato[]>> callback) {
        List<PessoaPossuiContrato> contracts = PersonRegistry.getPersonContracts();
        // The ids in peopleIdsJson are not used: every contract in the registry is returned.
        PessoaPossuiContrato[] result = contracts.toArray(new PessoaPossuiContrato[contracts.size()]);
        callback.onResult(new Resposta<>(result != null, HttpURLConnection.HTTP_OK, "", result));
    }
}
