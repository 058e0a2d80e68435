/*
 * Stores term acceptance as the boolean preference TERMO_MOCK_ACEITE and builds an acceptance
 * object from it for the session's person.
 */
package app.feedback.store;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.AceiteDoTermoDeResponsabilidade;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.TermoDeResponsabilidade;

/**
 * Repositorio de aceitacao de termo
 */
public class TermAcceptance {

    /*
     * APIs de Termo de Responsabilidade.
     */
    public static Boolean markTermAccepted() {
        // Any exception from the preference write is caught and reported as false instead of being
        // thrown.
        try {
            AppPreferences.putBoolean(App.getInstance().getBaseContext(), "TERMO_MOCK_ACEITE",
                    true);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static AceiteDoTermoDeResponsabilidade createTermAcceptance() {
        var aceite = new AceiteDoTermoDeResponsabilidade();
        var termo = new TermoDeResponsabilidade();
        // The term is built fresh on each call, with the fixed id "1" and a fixed description.
        termo.setId("1");
        termo.setDescricao("Demonstração dos Termos de uso");

        // Reads false until markTermAccepted has stored true.
        aceite.setAceito(AppPreferences.getBoolean(App.getInstance()
                .getBaseContext(), "TERMO_MOCK_ACEITE", false));
        aceite.setTermoDeResponsabilidade(termo);

        // Requires a session with a person already set.
        aceite.setIdPessoa(Sessao.getInstancia().getPessoa().getId());

        return aceite;
    }


}
