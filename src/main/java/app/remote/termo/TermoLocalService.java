/*
 * Answers TermoService calls from the local TermAcceptance store, synchronously, with HTTP 200 and
 * an empty message.
 */
package app.remote.termo;

import app.feedback.store.TermAcceptance;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.AceiteDoTermoDeResponsabilidade;

import java.net.HttpURLConnection;

public class TermoLocalService implements TermoService {

    @Override
    public void saveAceite(String termId, String personId, ResultCallback<Resposta<Boolean>> callback) {
        // termId and personId are not used. The success flag is true whenever markTermAccepted
        // returns any non-null value, even false.
        Boolean saved = TermAcceptance.markTermAccepted();
        callback.onResult(new Resposta<>(saved != null, HttpURLConnection.HTTP_OK, "", saved));
    }

    @Override
    public void fetchAceite(String personId, ResultCallback<Resposta<AceiteDoTermoDeResponsabilidade>> callback) {
        // The acceptance record comes from createTermAcceptance, whatever personId was passed.
        AceiteDoTermoDeResponsabilidade acceptance = TermAcceptance.createTermAcceptance();
        callback.onResult(new Resposta<>(acceptance != null, HttpURLConnection.HTTP_OK, "", acceptance));
    }
}
