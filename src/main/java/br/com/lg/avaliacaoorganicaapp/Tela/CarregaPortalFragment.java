/*
 * Takes a portal alias typed by the user, turns it into server settings, loads the remote
 * configuration and then opens the authentication screen on top of this one; a demo button skips
 * all of this. iniciarLogin reuses the portal, tenant and company saved in AppPreferences unless
 * one of the first two is empty or the alias changed, in which case fetchClient resolves the
 * alias, saves the results and applies them first. Both paths then call carregarConfiguracao,
 * which opens AutenticacaoFragment on success or clears the saved server keys on failure. The
 * loading dialog from exibirDialogo stays up during the requests, and cancelling it stops both
 * tasks through cancelarTarefas.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cache.NetworkUtils;
import app.cache.ThemeColors;
import app.cache.UiHelper;
import app.feedback.store.AppFiles;
import app.net.request.ServiceFactory;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ConfigApplier;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ImageFileStorage;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Autenticacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.ClienteFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Configuracao;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;

public class CarregaPortalFragment extends Fragment {

    private View rootView;
    private EditText etPortal;
    private LoadingDialogFragment progressDialog;
    /**
     * Set only when the alias has to be resolved over the network; kept so that cancelling the
     * dialog can stop the request.
     */
    private AsyncTask clienteTask;
    /**
     * Set by every carregarConfiguracao call, whichever branch of iniciarLogin led to it.
     */
    private AsyncTask configTask;

    /**
     * A null field means that task was never started, and tasks already cancelled are skipped;
     * cancel(true) also asks for the running thread to be interrupted.
     */
    private void cancelarTarefas() {
        if (configTask != null && !configTask.isCancelled())
            configTask.cancel(true);

        if (clienteTask != null && !clienteTask.isCancelled())
            clienteTask.cancel(true);
    }

    /**
     * The configuration is fetched with whatever server settings were applied just before, so it
     * must run after applyServerSettings.
     */
    private void carregarConfiguracao() {
        configTask = ServiceFactory.newFeedbackLoader().loadConfig(
                new ResultCallback<Resposta<Configuracao>>() {
                    @Override
                    public void onResult(Resposta<Configuracao> resposta) {
                        if (resposta.isSucesso()) {
                            abrirAutenticacao(resposta.getDados());
                        } else {
                            // When the device is offline no message is shown here, but the keys
                            // are still cleared.
                            if (NetworkUtils.isNetworkAvailable())
                                Snackbar.make(rootView, Mensagens.getMensagem("login_iniciar"), Snackbar.LENGTH_SHORT).show();

                            // An empty KEY_PORTAL or KEY_TENANT makes the next iniciarLogin take
                            // the fetchClient branch, so the next attempt looks the alias up
                            // again. KEY_ALIAS is kept, so the field is still prefilled.
                            AppPreferences.putString(getContext(), "KEY_PORTAL", null);
                            AppPreferences.putString(getContext(), "KEY_TENANT", null);
                            AppPreferences.putString(getContext(), "KEY_EMPRESA", null);
                            fecharDialogo();
                        }
                    }
                });
    }

    private void exibirLogo() {
        ImageView imvLogo = rootView.findViewById(R.id.imvLogoLG);
        imvLogo.setImageResource(R.drawable.logo_lg);
    }

    /**
     * Runs from the start button and from the keyboard GO action, so both follow the same path.
     */
    private void iniciarLogin() {
        UiHelper.hideKeyboard(getActivity());
        String alias = etPortal.getText().toString();

        // Only a zero-length alias is rejected. No dialog is opened and no request is made, and an
        // alias of only spaces passes through.
        if(android.text.TextUtils.isEmpty(alias)) {
            Snackbar.make(rootView, Mensagens.getMensagem("login_informe_portal"), Snackbar.LENGTH_SHORT).show();
            return;
        }

        exibirDialogo();

        String oldAlias = AppPreferences.getString(getContext(), "KEY_ALIAS");
        String portal = AppPreferences.getString(getContext(), "KEY_PORTAL");
        String tenant = AppPreferences.getString(getContext(), "KEY_TENANT");
        String empresa = AppPreferences.getString(getContext(), "KEY_EMPRESA");

        // Stays false when no alias was ever saved, so on first use only the empty portal or
        // tenant forces the lookup. Example: saved "abc" and typed "abd" gives true, and the
        // client is fetched again even though a portal is cached.
        boolean novoAlias = oldAlias != null && !oldAlias.equals(alias);

        if (android.text.TextUtils.isEmpty(portal) || android.text.TextUtils.isEmpty(tenant) || novoAlias) {
            clienteTask = ServiceFactory.newFeedbackCloudLoader().fetchClient(getContext(), alias, new ResultCallback<ClienteFeedback>() {
                @Override
                public void onResult(ClienteFeedback cliente) {

                    if (cliente == null) {
                        if (NetworkUtils.isNetworkAvailable())
                            Snackbar.make(rootView, Mensagens.getMensagem("login_cliente_indisponivel"), Snackbar.LENGTH_SHORT).show();

                        fecharDialogo();
                        return;
                    }

                    String portal = "https://" + cliente.getPortal().replaceAll("http[s]?://", "");
                    cliente.setPortal(portal);

                    // Compares the saved alias with the client id the server returned, not with
                    // the typed text. Because that id is what gets saved, later novoAlias checks
                    // compare the typed text against the id.
                    boolean mudouAlias = !TextUtils.equals(AppPreferences.getString(getContext(), "KEY_ALIAS"), cliente.getClienteID());
                    if (mudouAlias)
                        limparLogoEmCache();

                    AppPreferences.putString(getContext(), "KEY_ALIAS", cliente.getClienteID());
                    AppPreferences.putString(getContext(), "KEY_PORTAL", cliente.getPortal());
                    AppPreferences.putString(getContext(), "KEY_TENANT", cliente.getTenant());
                    AppPreferences.putString(getContext(), "KEY_EMPRESA", cliente.getEmpresa());

                    // Applied before carregarConfiguracao, in the same order as the cached branch
                    // below.
                    ConfigApplier.applyServerSettings(cliente.getPortal(), cliente.getTenant(), cliente.getEmpresa());

                    carregarConfiguracao();
                }
            });
        } else {
            // All three values came from the preferences, so no lookup request is made.
            ConfigApplier.applyServerSettings(portal, tenant, empresa);
            carregarConfiguracao();
        }
    }

    /**
     * progressDialog stays null until exibirDialogo first runs.
     */
    private void fecharDialogo() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void limparLogoEmCache() {
        // Saving null leaves the "imgLogo" file empty (compressing null fails and is caught), so
        // the next load finds no cached logo.
        ImageFileStorage.saveBitmap(null, Bitmap.CompressFormat.JPEG, ImageFileStorage.getCacheFile("imgLogo"), getContext());
    }

    /**
     * Each login attempt builds a new dialog. Cancelling it both hides it and stops any running
     * request.
     */
    private void exibirDialogo() {
        progressDialog = new LoadingDialogFragment();
        progressDialog.setCancelable(true);
        progressDialog.setCancelCallback(new Runnable() {
            @Override
            public void run() {
                fecharDialogo();
                cancelarTarefas();
            }
        });
        progressDialog.showDialog(getActivity());
    }

    /**
     * Called only when the configuration loaded successfully. The configuration is applied before
     * the logo is shown again and before the next screen opens.
     */
    private void abrirAutenticacao(Configuracao configuracao) {
        ConfigApplier.applyConfiguration(getContext(), configuracao);

        exibirLogo();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The back stack entry lets Back remove AutenticacaoFragment and show this screen again.
        // The four animations are enter, exit, pop enter and pop exit.
        ft.addToBackStack(null);
        ft.setCustomAnimations(R.anim.slide_up_enter, R.anim.slide_up_exit, R.anim.slide_down_enter, R.anim.slide_down_exit);
        // add, not replace, keeps this fragment and its view under the new one.
        ft.add(R.id.container, new AutenticacaoFragment());
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_carrega_portal, container, false);

        etPortal = rootView.findViewById(R.id.etPortal);

        // Demo mode starts a session from the stored authentication JSON instead of a server
        // login. It then starts MainActivity and finishes the host activity, so Back does not
        // return here.
        rootView.findViewById(R.id.btVerDemonstracao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String json = AppFiles.readAuthJson(getContext());
                Autenticacao autenticacao = JsonUtil.fromJson(json, Autenticacao.class);

                Sessao.reiniciar();

                Sessao.getInstancia().setPessoa(autenticacao.getPessoa());
                Sessao.getInstancia().setTokenAcesso(autenticacao.getIdSessao());
                Sessao.getInstancia().setModoDemonstracao(true);

                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        TextView btIniciar = rootView.findViewById(R.id.btIniciar);
        btIniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is reset only on this button; the GO key path below calls
                // iniciarLogin without resetting it.
                Sessao.reiniciar();
                iniciarLogin();
            }
        });

        ThemeColors.styleWhiteText(getContext(), btIniciar);

        etPortal.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only GO starts the login; returning false for any other action keeps the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    iniciarLogin();
                    return true; // consume.
                }

                return false; // default action
            }
        });

        // Filled only on first creation, so a recreated view keeps the text the field restored on
        // its own.
        if (savedInstanceState == null)
            etPortal.setText(AppPreferences.getString(getContext(), "KEY_ALIAS"));

        exibirLogo();

        return rootView;
    }
}
