package app.feedback.store;

import app.cache.StringNormalizer;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Comentario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repositorio de Comentarios
 */
public class CommentStore {

    /**
     * One list shared by every caller. loadComments replaces its contents, so comments added with
     * addComment are lost on the next load.
     */
    private static List<Comentario> comments = new ArrayList<>();

    /**
     * Permite adicionar um comentario em um feedback
     *
     * @param idFeedback id do feedback
     * @param pessoaId   id da pessoa
     * @param texto      texto
     * @return flag de sucesso
     */
    public static Boolean addComment(String pessoaId, String idFeedback, String texto) {
        // An unknown person id gives null, which is stored as the author without error.
        var pessoa = PersonRegistry.findPerson(pessoaId);
        comments.add(new Comentario(idFeedback, pessoa, 0L, texto));

        // Always true. The ids and text are not checked.
        return true;
    }

    /**
     * Permite listar todos os comentarios de um feedback
     *
     * @param feedbackId id do feedback
     * @return lista de comentarios
     */
    public static List<Comentario> listByFeedback(String feedbackId) {
        var list = new ArrayList<Comentario>();
        for (var c : comments) {
            if (c.getIdFeedback().equals(feedbackId)) {
                list.add(c);
            }
        }

        return list;
    }

    /**
     * Atualiza os comentarios a partir dos feedbacks
     *
     * @param feedbackList listagem de feedbacks
     */
    public static void loadComments(List<Feedback> feedbackList) {
        // Cleared first so the list holds only comments from the files of the given feedbacks.
        comments.clear();

        for (var f : feedbackList) {
            var json = AppFiles.readCommentsJson(App.getInstance().getBaseContext(), f.getId());
            // A feedback with no comments file contributes nothing.
            if (!StringNormalizer.isEmpty(json)) {
                var list = Arrays.asList(JsonUtil.fromJson(json, Comentario[].class));
                comments.addAll(list);
            }
        }
    }

}
