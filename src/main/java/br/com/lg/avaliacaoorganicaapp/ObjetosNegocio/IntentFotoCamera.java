/*
 * Keeps an Intent and a File together so both can be handed over as one object; both start null
 * until set.
 */
package br.com.lg.avaliacaoorganicaapp.ObjetosNegocio;

import android.content.Intent;

import java.io.File;

public class IntentFotoCamera {

    private Intent intent;
    private File file;

    public File getFile() {
        return file;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
