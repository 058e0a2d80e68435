/*
 * Parses the competences asset once, when the class is first initialized, and hands out that
 * single list on every call.
 */
package app.feedback.store;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompetenceCatalog {

    /**
     * App.getInstance() must be ready at first use. getCompetences returns this same ArrayList, so
     * one caller's change is seen by every later caller.
     */
    private static List<HabCompetencia> competences = new ArrayList<>(
            Arrays.asList(JsonUtil.fromJson(
                    AppFiles.readCompetencesJson(App.getInstance().getBaseContext()), HabCompetencia[].class)
            ));

    /**
     * Fornece as competencias cadastradas no sistema
     *
     * @return lista de competencias
     */
    public static List<HabCompetencia> getCompetences() {
        return competences;
    }

}
