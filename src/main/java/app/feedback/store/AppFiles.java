/*
 * Reads named assets through AssetResources and returns their text, or a Bitmap for the two image
 * loaders. Every method catches IOException and returns its starting value, which is "" for the
 * JSON readers and null for the image loaders, so callers must check for empty or null. The
 * per-feedback readers build file names from a fixed prefix plus the upper-cased id, and the
 * stores parse what they return. The home reader builds its name from the person's name and the
 * filter.
 */
package app.feedback.store;

import android.content.Context;
import android.graphics.Bitmap;

import app.api.feedback.FeedbackFilter;
import app.cache.StringNormalizer;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AssetResources;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Tipo;

import java.io.IOException;

/**
 * Repositorio de arquivo
 */
public class AppFiles {

    /*
     * Arquivos no Asset.
     */
    public static String readAuthJson(Context ctx) {
        // Starts empty, so a missing or unreadable asset gives "" rather than null. The stores
        // test this with StringNormalizer.isEmpty before parsing.
        String json = "";
        try {
            json = AssetResources.loadStringAsset(ctx, AssetResources.MOCK_JSON_DIR, "DTOAUTENTICACAO.json");
        } catch (IOException ignored) {
        }

        return json;
    }

    public static String readCompetencesJson(Context ctx) {
        String json = "";
        try {
            json = AssetResources.loadStringAsset(ctx, AssetResources.MOCK_JSON_DIR, "LISTADECOMPETENCIAS.json");
        } catch (IOException ignored) {
        }

        return json;
    }

    /**
     * The id keeps its case here, unlike the other readers. For example, id "3" reads
     * SENTIMENTO3.png from MOCK_SENTIMENTOS_DIR, and a failed load returns null.
     */
    public static Bitmap loadSentimentImage(Context ctx, String id) {
        Bitmap img = null;
        try {
            img = AssetResources.loadBitmapAsset(ctx, AssetResources.MOCK_SENTIMENTOS_DIR, "SENTIMENTO" + id + ".png");
        } catch (IOException ignored) {
        }

        return img;
    }

    public static Bitmap loadFeedbackImage(Context ctx, String id) {
        Bitmap img = null;
        try {
            // The id is upper-cased, so "ab12" reads AB12.jpg. A null id throws
            // NullPointerException, which the IOException catch does not handle.
            img = AssetResources.loadBitmapAsset(ctx, AssetResources.MOCK_FEEDBACKS_DIR, id.toUpperCase() + ".jpg");
        } catch (IOException ignored) {
        }

        return img;
    }

    public static String readActivitiesJson(Context ctx, int tipoSolicitacao) {
        String json = "";
        try {
            String file, dir;
            // Only the value of Tipo.SOLICITACAOFEEDBACK picks the solicitations file. Any other
            // value, including an unknown type, falls through to the feedbacks file. Both branches
            // use the same directory.
            if (tipoSolicitacao == Tipo.SOLICITACAOFEEDBACK.getValue()) {
                dir = AssetResources.MOCK_JSON_DIR;
                file = "LISTAMINHASATIVIDADES_SOLICITACOES.json";
            } else {
                dir = AssetResources.MOCK_JSON_DIR;
                file = "LISTAMINHASATIVIDADES_FEEDBACKS.json";
            }

            json = AssetResources.loadStringAsset(ctx, dir, file);
        } catch (IOException ignored) {
        }

        return json;
    }

    public static String readAgreementsJson(Context ctx, String id) {
        String json = "";
        try {
            // Per-feedback file read by AgreementStore.refreshAgreementState. For example, id "f1"
            // gives LISTADEACORDO_F1.json.
            json = AssetResources.loadStringAsset(ctx, AssetResources.MOCK_JSON_DIR,
                    "LISTADEACORDO_" + id.toUpperCase() + ".json");
        } catch (IOException ignored) {
        }

        return json;
    }

    public static String readApplausesJson(Context ctx, String idFeedback) {
        String json = "";
        try {
            // Read by ApplauseStore.refreshApplauseState, with the same upper-casing rule as the
            // agreements file.
            json = AssetResources.loadStringAsset(ctx,
                    AssetResources.MOCK_JSON_DIR, "LISTADEAPLAUSOS_" + idFeedback.toUpperCase() + ".json");
        } catch (IOException ignored) {
        }

        return json;
    }

    public static String readCommentsJson(Context ctx, String idFeedback) {
        String json = "";
        try {
            // Read by CommentStore.loadComments for each feedback in its list.
            json = AssetResources.loadStringAsset(ctx,
                    AssetResources.MOCK_JSON_DIR, "LISTADECOMENTARIOS_" + idFeedback.toUpperCase() + ".json");
        } catch (IOException ignored) {
        }

        return json;
    }

    public static String readPeopleJson(Context ctx) {
        String json = "";
        try {
            json = AssetResources.loadStringAsset(ctx, AssetResources.MOCK_JSON_DIR, "LISTADEPESSOAS.json");
        } catch (IOException ignored) {
        }

        return json;
    }

    public static String readPointsJson(Context ctx) {
        String json = "";
        try {
            json = AssetResources.loadStringAsset(ctx, AssetResources.MOCK_JSON_DIR, "LISTADEPONTOS.json");
        } catch (IOException ignored) {
        }

        return json;
    }

    public static String readSentimentsJson(Context ctx) {
        var json = "";
        try {
            json = AssetResources.loadStringAsset(ctx, AssetResources.MOCK_JSON_DIR, "LISTADESENTIMENTOS.json");
        } catch (IOException ignored) {
        }

        return json;
    }

    /**
     * Carrega a home page
     *
     * @param ctx     Contexto
     * @param pessoa  pessoa
     * @param filtro  Filtro home page
     * @return home do json
     */
    public static String readHomeJson(Context ctx, Pessoa pessoa, FeedbackFilter filtro) {
        String json = "";
        try {
            // The name comes from StringNormalizer.normalize, then spaces are removed and the
            // result is upper-cased. If normalize returns "ab cd", the file is DTOHOME_ABCD_
            // followed by filtro.toString() and ".json". The filter's toString output is therefore
            // part of the file name.
            json = AssetResources.loadStringAsset(ctx,
                    AssetResources.MOCK_JSON_DIR, "DTOHOME_" + StringNormalizer.normalize(pessoa.getNome()).replace(" ", "").toUpperCase() + "_" + filtro.toString() + ".json");
        } catch (IOException ignored) {
        }

        return json;
    }

}
