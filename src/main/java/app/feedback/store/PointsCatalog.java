/*
 * Parses the points asset once at class initialization and returns that shared list on every call.
 */
package app.feedback.store;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pontuacao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Catalogo de pontos
 */
public class PointsCatalog {

    /**
     * App.getInstance() must be set when the class is first touched. Callers all receive this same
     * list.
     */
    private static List<Pontuacao> points = new ArrayList<>(
            Arrays.asList(
                    JsonUtil.fromJson(AppFiles.readPointsJson(App.getInstance().getBaseContext())
                            , Pontuacao[].class)
            )
    );

    public static List<Pontuacao> getPoints() {
        return points;
    }

}
