/*
 * Looks up display text by key from the Sessao singleton, preferring the custom messages over the
 * defaults, and writes it into TextViews.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.text.TextUtils;
import android.widget.TextView;

public class Mensagens {

    public static String getMensagem(String chave) {
        String mensagem = Sessao.getInstancia().getMensagensPersonalizadas().get(chave);

        // A key missing from both maps yields null; an empty custom text still wins over the
        // default.
        if (mensagem == null) {
            mensagem = Sessao.getInstancia().getMensagensPadrao().get(chave);
        }

        return mensagem;
    }

    public static void setHintMensagem(TextView textView, String chave) {
        String mensagem = Mensagens.getMensagem(chave);
        // Null or empty text leaves the view's current hint or text as it was.
        if (!TextUtils.isEmpty(mensagem)) {
            textView.setHint(mensagem);
        }
    }

    public static void setTextoMensagem(TextView textView, String chave) {
        String mensagem = Mensagens.getMensagem(chave);
        if (!TextUtils.isEmpty(mensagem)) {
            textView.setText(mensagem);
        }
    }

    public static void setTextoFormatado(TextView textView, String chave, Object... args) {
        String mensagem = Mensagens.getMensagem(chave);
        if (!TextUtils.isEmpty(mensagem)) {
            // The message is a format pattern; for example "%d itens" with the argument 3 becomes
            // "3 itens".
            mensagem = String.format(mensagem, args);
            textView.setText(mensagem);
        }
    }
}
