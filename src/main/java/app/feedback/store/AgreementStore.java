package app.feedback.store;

import app.cache.StringNormalizer;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DeAcordo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repositorio de concordancias
 */
public class AgreementStore {

    /**
     * One list shared by every caller. refreshAgreementState replaces the entries read from each
     * feedback's file and keeps the agreements added by giveAgreement.
     */
    private static List<DeAcordo> agreements = new ArrayList<>();

    /**
     * Permite dar concordancia em um feedback por uma pessoa
     *
     * @param idFeedback id do feedback
     * @param pessoaId   id da pessoa
     * @return se conseguiu dar concordancia
     */
    public static boolean giveAgreement(String idFeedback, String pessoaId) {
        // findPerson returns null for an unknown id. The agreement is then matched and stored with
        // a null person instead of being rejected.
        var pessoa = PersonRegistry.findPerson(pessoaId);
        // DeAcordo equality decides what counts as a repeat, so the same person agreeing twice
        // with one feedback returns false.
        if (agreements.indexOf(new DeAcordo(idFeedback, pessoa, 0L)) > -1) {
            return false;
        }

        agreements.add(new DeAcordo(idFeedback, pessoa, 0L));
        return true;
    }

    /**
     * Permite remover a concordancia em um feedback dado uma pessoa
     *
     * @param idFeedback id do feedback
     * @param pessoaId   id da pessoa
     * @return se conseguiu remover a concordancia
     */
    public static boolean removeAgreement(String idFeedback, String pessoaId) {
        var pessoa = PersonRegistry.findPerson(pessoaId);
        // Removes only the first match. A refresh replaces the entries it read from JSON before,
        // so they are not added twice.
        var index = agreements.indexOf(new DeAcordo(idFeedback, pessoa, 0L));
        if (index > -1) {
            agreements.remove(index);
            return true;
        }

        return false;
    }

    /**
     * Permite listar todas as concordancias de um feedback
     *
     * @param feedbackId id do feedback
     * @return lista de concordancias
     */
    public static List<DeAcordo> listByFeedback(String feedbackId) {
        // Builds a new list on each call, in insertion order, so callers can change it without
        // affecting the store.
        var list = new ArrayList<DeAcordo>();
        for (var acordo : agreements) {
            if (acordo.getIdFeedback().equals(feedbackId)) {
                list.add(acordo);
            }
        }

        return list;
    }

    /**
     * Atualiza as concordancias a partir dos feedbacks
     *
     * @param feedbackList listagem de feedbacks
     */
    public static void refreshAgreementState(List<Feedback> feedbackList) {
        for (var f : feedbackList) {
            var json = AppFiles.readAgreementsJson(App.getInstance().getBaseContext(), f.getId());
            // Read on every pass, so a session without a person yields a null person here.
            var pessoa = Sessao.getInstancia().getPessoa();
            var agreement = new DeAcordo(f.getId(), pessoa, 0L);
            boolean agreementInJson = false;
            // A missing asset comes back as an empty string, so that feedback just adds no
            // agreements.
            if (!StringNormalizer.isEmpty(json)) {
                var list = Arrays.asList(JsonUtil.fromJson(json, DeAcordo[].class));
                agreements.removeAll(list);
                agreements.addAll(list);
                agreementInJson = list.indexOf(agreement) > -1;
            }

            boolean voceEstaDeAcordo = agreements.indexOf(agreement) > -1;
            if (voceEstaDeAcordo) {
                f.setVoceEstaDeAcordo(voceEstaDeAcordo);
                // concordancia ainda nao contada no JSON
                if (!agreementInJson) {
                    // Counts the session person's agreement when it was found in the store but not
                    // in this feedback's file, e.g. 2 becomes 3.
                    f.setContDeAcordo(f.getContDeAcordo() + 1);
                }
            }
        }

    }

}
