/*
 * Holds the four privacy options, with ids "0" to "3", in one shared static list, and lets callers
 * read them by index or id or refresh their texts and icons after the messages change. Every
 * description comes from Mensagens, so it reflects whichever Sessao messages are loaded when it is
 * read.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Privacidade;
import br.com.lg.avaliacaoorganicaapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrivacidadeHelper {

    /**
     * Descriptions are read from Mensagens once, when this class loads, so Sessao's messages must
     * be loadable by then.
     */
    private static List<Privacidade> opcoes = new ArrayList<>(Arrays.asList(
            new Privacidade("0", "Público", Mensagens.getMensagem("privacidade_msg_publico"), R.drawable.ic_publico1),
            new Privacidade("1", "Time", Mensagens.getMensagem("privacidade_msg_time"), R.drawable.ic_time1),
            new Privacidade("2", "Privado", Mensagens.getMensagem("privacidade_msg_privado"), R.drawable.ic_privado1),
            new Privacidade("3", "Somente o gestor", Mensagens.getMensagem("privacidade_msg_gestor"), R.drawable.ic_somente_gestor1)
    ));

    public static void atualizarOpcoes(List<Privacidade> opcoes) {

        // The list passed in, not necessarily the static one, is updated in place. It must hold at
        // least four entries in the same order as the static list; fewer raise
        // IndexOutOfBoundsException.
        if (opcoes.get(0) != null) {
            opcoes.get(0).setDescricao(Mensagens.getMensagem("privacidade_msg_publico"));
            opcoes.get(0).setIconeResource(R.drawable.ic_publico1);
        }

        if (opcoes.get(1) != null) {
            opcoes.get(1).setDescricao(Mensagens.getMensagem("privacidade_msg_time"));
            opcoes.get(1).setIconeResource(R.drawable.ic_time1);
        }

        if (opcoes.get(2) != null) {
            opcoes.get(2).setDescricao(Mensagens.getMensagem("privacidade_msg_privado"));
            opcoes.get(2).setIconeResource(R.drawable.ic_privado1);
        }

        if (opcoes.get(3) != null) {
            opcoes.get(3).setDescricao(Mensagens.getMensagem("privacidade_msg_gestor"));
            opcoes.get(3).setIconeResource(R.drawable.ic_somente_gestor1);
        }
    }

    public static int getIconePorIndice(int indice) {
        return opcoes.get(indice).getIconeResource();
    }

    /**
     * Returns the live shared list, so any change made through it is seen by every other method
     * here.
     */
    public static List<Privacidade> getOpcoes() {
        return opcoes;
    }

    public static String getNomePorId(int id) {
        // Unknown ids fall back to the first option; for example 2 matches "2" and gives
        // "Privado", while 7 gives "Público". If ids repeat, the last match wins.
        Privacidade privacidade = opcoes.get(0);    //Privacidade padrão
        String idPrivacidade = String.valueOf(id);  //Procurar por referencia

        //Compara o ID com o id de outras opções
        for(int i=0; i<opcoes.size(); i++) {
            if (opcoes.get(i).getId().equals(idPrivacidade)) {
                privacidade = opcoes.get(i);
            }
        }

        return privacidade.getNome();
    }

    public static Privacidade getOpcao(int indice) {
        return opcoes.get(indice);
    }

    public static Privacidade getOpcaoPadrao(){return opcoes.get(0); }
}
