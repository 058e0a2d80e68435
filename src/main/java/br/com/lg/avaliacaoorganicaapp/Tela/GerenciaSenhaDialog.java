/*
 * Dialog that shows a password-management web page in a WebView, with a progress view that hides
 * once a page has loaded. It closes itself as soon as navigation reaches the main page. setUrl
 * must be called before showDialog, since the page is loaded when the view is created. The URL is
 * saved in the instance state so that a recreated dialog reloads the same page. Cancelling runs
 * cancelAction when it is set.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import br.com.lg.avaliacaoorganicaapp.R;

public class GerenciaSenhaDialog extends DialogFragment {

    private String url;
    private Runnable cancelAction;
    /**
     * The class name is the fragment tag, which lets showDialog find an instance that is already
     * showing.
     */
    private final String dialogTag = GerenciaSenhaDialog.class.getName();

    private void setupWebView(WebView webView, final View progressBar) {

        // From API 11 the WebView is drawn with a software layer.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebViewClient(new WebViewClient() {

            // Runs after every page load, so the progress view stays hidden for the rest of the
            // flow.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                super.onReceivedSslError(view, handler, error);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Reaching the main page means the password flow is over, so the dialog closes
                if(url.toLowerCase().contains("principal2.aspx")) {

                    if (getActivity() != null) {

                        dismiss();
                    }

                    // Returning false lets the WebView itself go on loading the main page while
                    // the dialog closes.
                    return false;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Any exception from either step is swallowed. The second step also removes the fragment with
     * commitAllowingStateLoss, and if getActivity() is null the resulting exception is caught and
     * nothing more happens.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception ex) {

        }
        try {


            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            transaction.remove(this);

            transaction.commitAllowingStateLoss();

        } catch (Exception ex) {

        }
    }

    public void setUrl(String url) {

        this.url = url;
    }

    /**
     * A null activity does nothing. An earlier dialog with the same tag is removed before this one
     * is shown.
     */
    public void showDialog(FragmentActivity activity) {

        if (activity == null) {

            return;
        }

        GerenciaSenhaDialog existingDialog = (GerenciaSenhaDialog) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);

        if (existingDialog != null) {

            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

            transaction.remove(existingDialog);

            transaction.commitAllowingStateLoss();
        }

        show(activity.getSupportFragmentManager(), dialogTag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

        // Runs on cancel, e.g. the back key; outside touches are turned off in onCreateView, so
        // they do not cancel.
        if (cancelAction != null) {

            cancelAction.run();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A dialog the system recreates gets back the address it was showing.
        if (savedInstanceState != null) {

            url = savedInstanceState.getString("url");
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_NoActionBar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putString("url", url);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent; the dialog window hosts the returned view.
        View v = inflater.inflate(R.layout.popup_webview_gerencia_senha_dialog, null);

        // Sets the window animations and a white background, and stops taps outside the dialog
        // from closing it.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.LoginWebViewGerenciaSenhaAnimation;

        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.white);

        getDialog().setCanceledOnTouchOutside(false);

        WebView webView = (WebView) v.findViewById(R.id.webView);

        setupWebView(webView, v.findViewById(R.id.progressBar));

        // setUrl must be called before the view is created, because the page loads here. After a
        // recreation the saved address is used.
        webView.loadUrl(url);

        return v;
    }
}
