/*
 * Plain dialog whose only content is the applause layout.
 */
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
    public AplausoDialog(Context context) {
        super(context);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set in onCreate, so it is inflated only when the dialog is first built.
        setContentView(R.layout.activity_aplauso);
    }
}
