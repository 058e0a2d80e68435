/*
 * Shows the terms of responsibility for the person in the session, fetched on a background thread.
 * onCreateView binds the views, creates the handler and hides the text while a thread requests the
 * person's acceptance record. It then sets the toolbar title. The reply reaches the handler as
 * message 0 with the record, or as message 1 on failure. Message 0 renders the term's HTML
 * description, or opens a dialog that goes back when the record holds no term.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.AceiteDoTermoDeResponsabilidade;
import br.com.lg.avaliacaoorganicaapp.R;
import app.cache.MenuHelper;
import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;

public class TermosResponsabilidadeFragment extends Fragment {

    private View viewRaiz;

    private TextView textoTermos;
    private ScrollView scrollTermos;
    private ProgressBar progresso;

    private TermosHandler manipulador;

    private void iniciarCarregamento(){
        scrollTermos.setVisibility(View.GONE);
        // The scroll area stays hidden until the handler receives either reply.
        new CarregarTermosThread().start();
    }

    private void mostrarErro(){
        // Any exception while building or showing the dialog is swallowed, so a failure here
        // leaves the screen as it is.
        try{
            new android.app.AlertDialog.Builder(getContext())
                    .setTitle(Mensagens.getMensagem("termos_responsabilidades_atencao"))
                    .setMessage(Mensagens.getMensagem("termos_responsabilidades_indisponível"))
                    .setNeutralButton(Mensagens.getMensagem("termos_responsabilidades_ok"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing OK leaves the screen through the activity's back handling.
                            getActivity().onBackPressed();
                        }
                    })
                    .create()
                    .show();
        }catch (Exception e){ }
    }

    public void configurarToolbar() {
        // The hosting activity must implement ViewProvider. The toolbar is looked up in the
        // activity's view, not in this fragment's layout.
        Toolbar toolbar = (Toolbar) ((ViewProvider) getActivity()).getView().findViewById(R.id.toolbar);
        MenuHelper.configureMenu(getActivity(), this, true);

        CustomToolbar customToolbar = new CustomToolbar(toolbar);
        customToolbar.setTitle(Mensagens.getMensagem("termos_responsabilidades_titulo"));
        customToolbar.attach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRaiz = inflater.inflate(R.layout.fragment_termos, container, false);

        progresso = (ProgressBar) viewRaiz.findViewById(R.id.pbLoadingTermos);
        textoTermos = (TextView) viewRaiz.findViewById(R.id.tvTermos);
        scrollTermos = (ScrollView) viewRaiz.findViewById(R.id.svTermos);

        // The handler must exist before iniciarCarregamento runs, because the thread's callback
        // posts through it.
        manipulador = new TermosHandler();

        iniciarCarregamento();
        configurarToolbar();

        return viewRaiz;
    }

    public class TermosHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0: // sucesso ao baixar os termos
                    scrollTermos.setVisibility(View.VISIBLE);
                    progresso.setVisibility(View.GONE);
                    AceiteDoTermoDeResponsabilidade aceite = (AceiteDoTermoDeResponsabilidade)msg.obj;

                    // A successful reply without a term counts as unavailable: the progress bar is
                    // already hidden, and the error dialog opens over the empty text.
                    if(aceite.getTermoDeResponsabilidade() != null)
                        textoTermos.setText(Html.fromHtml(aceite.getTermoDeResponsabilidade().getDescricao()));
                    else
                        mostrarErro();
                    break;
                case 1: // erro
                    scrollTermos.setVisibility(View.VISIBLE);
                    progresso.setVisibility(View.GONE);
                    // On failure the scroll area is still shown, holding only the error text
                    // instead of a dialog.
                    textoTermos.setText(Mensagens.getMensagem("termos_responsabilidades_erro"));
                    break;
            }
        }
    }

    public class CarregarTermosThread extends Thread{
        @Override
        public void run() {
            // The person id comes from the session, so a person must be logged in before this
            // screen opens.
            ServiceFactory.newTermoService()
                    .fetchAceite(Sessao.getInstancia().getPessoa().getId(), new ResultCallback<Resposta<AceiteDoTermoDeResponsabilidade>>() {
                        @Override
                        public void onResult(Resposta<AceiteDoTermoDeResponsabilidade> dados) {
                            if(dados.isSucesso()){
                                Message msg = manipulador.obtainMessage(0, dados.getDados());
                                manipulador.sendMessage(msg);
                            }else {
                                // Unsuccessful replies carry no data, so only code 1 is sent.
                                manipulador.sendEmptyMessage(1);
                            }
                        }
                    });
        }
    }
}
