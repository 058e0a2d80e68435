package app.feedback.store;

import app.cache.StringNormalizer;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Aplauso;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repositorio de aplausos
 */
public class ApplauseStore {

    /**
     * One list shared by every caller. refreshApplauseState replaces the entries read from each
     * feedback's file and keeps the applauses added by giveApplause.
     */
    private static List<Aplauso> applauses = new ArrayList<>();

    /**
     * Permite dar um aplauso em um feedback dado uma pessoa
     *
     * @param idFeedback id do feedback
     * @param pessoaId   id da pessoa
     * @return se conseguiu aplaudir
     */
    public static boolean giveApplause(String idFeedback, String pessoaId) {
        // findPerson returns null for an unknown id. The applause is then matched and stored with
        // a null person instead of being rejected.
        var pessoa = PersonRegistry.findPerson(pessoaId);
        // Aplauso equality decides what counts as a repeat, so a second applause by the same
        // person on the same feedback returns false.
        if (applauses.indexOf(new Aplauso(idFeedback, pessoa, 0L)) > -1) {
            return false;
        }

        applauses.add(new Aplauso(idFeedback, pessoa, 0L));
        return true;
    }

    /**
     * Permite remover o aplauso em um feedback dado uma pessoa
     *
     * @param idFeedback id do feedback
     * @param pessoaId   id da pessoa
     * @return se conseguiu remover o aplauso
     */
    public static boolean removeApplause(String idFeedback, String pessoaId) {
        var pessoa = PersonRegistry.findPerson(pessoaId);
        // Removes only the first match. A refresh replaces the entries it read from JSON before,
        // so they are not added twice.
        var index = applauses.indexOf(new Aplauso(idFeedback, pessoa, 0L));
        if (index > -1) {
            applauses.remove(index);
            return true;
        }

        return false;
    }

    /**
     * Permite listar todos os aplausos de um feedback
     *
     * @param feedbackId id do feedback
     * @return lista de aplausos
     */
    public static List<Aplauso> listByFeedback(String feedbackId) {
        // Builds a new list on each call, in insertion order, so callers can change it without
        // affecting the store.
        var list = new ArrayList<Aplauso>();
        for (var aplauso : applauses) {
            if (aplauso.getIdFeedback().equals(feedbackId)) {
                list.add(aplauso);
            }
        }

        return list;
    }

    /**
     * Atualiza os aplausos a partir dos feedbacks
     *
     * @param feedbackList listagem de feedbacks
     */
    public static void refreshApplauseState(List<Feedback> feedbackList) {
        for (var f : feedbackList) {
            var json = AppFiles.readApplausesJson(App.getInstance().getBaseContext(), f.getId());
            var pessoa = Sessao.getInstancia().getPessoa();
            var applause = new Aplauso(f.getId(), pessoa, 0L);
            boolean applauseInJson = false;
            // A missing asset comes back as an empty string, so that feedback just adds no
            // applauses.
            if (!StringNormalizer.isEmpty(json)) {
                var list = Arrays.asList(JsonUtil.fromJson(json, Aplauso[].class));
                applauses.removeAll(list);
                applauses.addAll(list);
                applauseInJson = list.indexOf(applause) > -1;
            }

            boolean voceAplaudiu = applauses.indexOf(applause) > -1;
            if (voceAplaudiu) {
                f.setVoceAplaudiu(voceAplaudiu);
                // aplauso ainda nao contado no JSON
                if (!applauseInJson) {
                    // Counts the session person's applause when it was found in the store but not
                    // in this feedback's file, e.g. 4 becomes 5.
                    f.setContAplauso(f.getContAplauso() + 1);
                }
            }
        }
    }

}
