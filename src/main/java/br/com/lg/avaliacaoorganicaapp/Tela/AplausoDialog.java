package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import br.com.lg.avaliacaoorganicaapp.R;

/**
 * Um simples Dialog que exibe o layout de aplauso.
 *
 */
public final class AplausoDialog extends Dialog {
    public AplausoDialog(Context paramContext) {
        super(paramContext);
    }
    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_aplauso);
    }
}
