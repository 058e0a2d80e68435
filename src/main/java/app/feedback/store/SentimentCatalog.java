/*
 * Parses the sentiments asset once. On each loadSentiments call it attaches to every sentiment the
 * bitmap named after its id.
 */
package app.feedback.store;

import android.content.Context;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Catalogo de sentimentos
 */
public class SentimentCatalog {

    private static List<Sentimento> sentiments = new ArrayList<>(
            Arrays.asList(JsonUtil.fromJson(AppFiles.readSentimentsJson(
                    App.getInstance().getBaseContext()), Sentimento[].class)));

    /**
     * Carrega os sentimentos
     *
     * @param ctx contexto
     * @return lista de sentimentos
     */
    public static List<Sentimento> loadSentiments(Context ctx) {
        // Every call reads each image again. A sentiment whose image fails to load gets a null
        // photo, replacing any earlier one.
        for (var s : sentiments) {
            s.setFotoSentimento(AppFiles.loadSentimentImage(ctx, s.getId()));
        }

        return sentiments;
    }

}
