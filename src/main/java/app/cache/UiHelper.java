package app.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Tela.LoadingDialogFragment;

public class UiHelper {

    /**
     * Safe from any thread: the toast is posted to the main thread.
     */
    public static void showConnectionError() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getInstance(), "Sem conexão com a internet.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the dialog at once. On the main thread it is shown now, so a dismiss that follows
     * comes after it; from a worker thread the showing is posted to the main thread.
     */
    public static LoadingDialogFragment showLoadingDialog(final FragmentActivity activity, boolean cancelable) {
        final LoadingDialogFragment dialog = new LoadingDialogFragment();
        dialog.setCancelable(cancelable);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dialog.showDialog(activity);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dialog.showDialog(activity);
                }
            });
        }
        return dialog;
    }

    public static void dismissDialog(LoadingDialogFragment dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
