/*
 * Shows a plain dialog whose content is the activity_acordo layout, set when the dialog is
 * created; it adds no behavior of its own.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import br.com.lg.avaliacaoorganicaapp.R;

public final class AgreementDialog extends Dialog {

    public AgreementDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_acordo);
    }
}
