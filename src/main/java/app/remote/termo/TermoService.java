/*
 * Defines saving and fetching a person's acceptance of the responsibility term, each reported
 * asynchronously through a Resposta callback. TermoLocalService and TermoRemoteService implement
 * it.
 */
package app.remote.termo;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.AceiteDoTermoDeResponsabilidade;

public interface TermoService {

    void saveAceite(String termId, String personId, ResultCallback<Resposta<Boolean>> callback);
    void fetchAceite(String personId, ResultCallback<Resposta<AceiteDoTermoDeResponsabilidade>> callback);
}
