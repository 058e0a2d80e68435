/*
 * Fetches the company configuration and remote images through the asynchronous helpers inherited
 * from HttpRequester. Each method returns the AsyncTask those helpers give back. In the callback,
 * it converts the raw Resposta into a typed one that copies the server's code and message. Success
 * is set by whether a value came out.
 */
package app.feedback.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.net.request.BitmapResponseParser;
import app.net.request.HttpRequester;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Configuracao;

import java.util.HashMap;

public class FeedbackLoader extends HttpRequester {

    public AsyncTask loadConfig(final ResultCallback<Resposta<Configuracao>> callback) {
        // codigoDaEmpresa is read from the session's ambiente, so the session must be set before
        // calling.
        String url = ServiceFactory.buildFeedbackUrl("AutenticacaoFeedback/ObtenhaConfiguracao");
        HashMap<String, String> args = new HashMap<>();
        args.put("codigoDaEmpresa", Sessao.getInstancia().getAmbiente());

        return postForString(url, args, new ResultCallback<Resposta<String>>() {
            @Override
            public void onResult(Resposta<String> data) {
                // If the body does not parse, config is null, and success becomes false while the
                // reply's code and message are kept.
                Configuracao config = JsonUtil.fromJson(data.getDados(), Configuracao.class);
                callback.onResult(new Resposta<>(config != null, data.getCodigo(),
                        data.getMensagem(), config));
            }
        });
    }

    public AsyncTask loadBitmap(String url, final ResultCallback<Resposta<Bitmap>> callback){
        // url is used directly as the request address, with no parameters.
        // BitmapResponseParser turns the body into the Bitmap.
        return getAsync(url, new HashMap<String, String>(0), new ResultCallback<Resposta<Bitmap>>() {
            @Override
            public void onResult(Resposta<Bitmap> data) {
                // Success follows whether the parser produced a Bitmap, not the request's own
                // success flag.
                Bitmap bmResult = data.getDados();
                callback.onResult(new Resposta<>(bmResult != null, data.getCodigo(), data.getMensagem(),
                        bmResult));
            }
        }, new BitmapResponseParser());
    }
}
