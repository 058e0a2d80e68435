/*
 * Shows a modal, untitled loading dialog with a transparent window, a spinner tinted with the
 * theme's base color and optional text from the "customLoadingText" argument. showDialog registers
 * it under "DIALOG_TAG" after removing whatever fragment already holds that tag, so a new call
 * replaces an earlier dialog. Cancelling runs the callback from setCancelCallback, and dismiss
 * ignores errors while closing the dialog and removing the fragment.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.cache.ThemeColors;
import br.com.lg.avaliacaoorganicaapp.R;

public class LoadingDialogFragment extends DialogFragment {

    private Runnable cancelCallback;
    private String loadingText;

    @Override
    public void dismiss() {

        // super.dismiss can throw after the activity has saved its state; the exception is dropped
        // so the removal below still runs.
        try {
            super.dismiss();
        } catch (Exception ex) {
            // failures while dismissing are ignored
        }
        try {
            // commitAllowingStateLoss lets the removal go through after state is saved; if the
            // fragment is detached, getActivity() is null and the resulting exception is ignored
            // as well.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            // failures while removing the fragment are ignored
        }
    }

    public void setCancelCallback(Runnable cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void showDialog(FragmentActivity activity) {
        if (activity == null)
            return;

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        if (dialog != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(dialog);
            transaction.commitAllowingStateLoss();
        }

        show(activity.getSupportFragmentManager(), "DIALOG_TAG");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if(cancelCallback != null)
            cancelCallback.run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_loading_dialog, null);

        Bundle bundle = getArguments();
        if(bundle != null) {
            // If arguments exist but lack this key, getString gives null and the label is blank;
            // with no arguments the layout's own text stays.
            loadingText = bundle.getString("customLoadingText");

            TextView tvLoadingText = (TextView) v.findViewById(R.id.tvCustomLoading);
            tvLoadingText.setText(loadingText);
        }

        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // window styling is skipped then.
        if(getDialog() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.CarregandoDialogAnimation;
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getDialog().setCanceledOnTouchOutside(false);
        }

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        int color = ThemeColors.getBaseColor(getContext());
        Drawable drawable = progressBar.getIndeterminateDrawable();
        ThemeColors.tintDrawable(drawable, color);

        return v;
    }
}
