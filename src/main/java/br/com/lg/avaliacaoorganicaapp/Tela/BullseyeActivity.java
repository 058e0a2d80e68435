/*
 * Dialog that, when created, shows the activity_bullseye layout as its content and adds nothing
 * else.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import br.com.lg.avaliacaoorganicaapp.R;

public final class BullseyeActivity extends Dialog {

	public BullseyeActivity(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bullseye);
	}
}
