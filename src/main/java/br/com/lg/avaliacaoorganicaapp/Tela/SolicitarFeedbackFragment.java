/*
 * Screen for asking chosen people for feedback, hosted by SecondActivity. A shared
 * DadosParaSolicitacaoFeedback object, kept in the activity's extras, holds the text, the chosen
 * recipients and their ids. onCreateView creates or restores this object, and onSaveInstanceState
 * saves it. Child fragments (the text form and the people picker) report through actionListener
 * using action names, which update the shared data, the horizontal recipient list, the counter and
 * the toolbar. The send button validates the request, builds JSON in a background task and posts
 * it; on success the activity finishes with RESULT_OK and a message.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lg.avaliacaoorganicaapp.Componentes.CircleImageView;
import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaSolicitacaoFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.SolicitacaoFeedbackJson;
import br.com.lg.avaliacaoorganicaapp.R;
import app.feedback.ListenerRegistry;
import app.feedback.ResultListener;
import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import app.cache.Analytics;
import app.cache.MenuHelper;
import app.cache.NetworkUtils;
import app.cache.UiHelper;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class SolicitarFeedbackFragment extends Fragment {

    private View rootView;
    private View selectionContainer;
    private TextView counterText;
    private CustomToolbar toolbarHelper;
    private LoadingDialogFragment loadingDialog;
    private RecyclerView recyclerPessoas;
    private Pessoa currentPessoa;

    /**
     * Receives actions from registered child fragments; action names not listed here are ignored.
     */
    private ResultListener actionListener = (reg, actionName, data) -> {
        switch (actionName) {
            case "ACAO_LISTA_PESSOAS_SELECIONADAS_ATUALIZADA":
                DadosParaSolicitacaoFeedback feedback = getFeedbackData();
                // This is the picker's full selection, which may include the logged-in person. The
                // ids stored for sending leave that person out, while the temp list keeps everyone
                // for display.
                ArrayList<Destinatario> selected = (ArrayList<Destinatario>) data;
                feedback.setDestinatarios(collectOtherIds(selected));
                feedback.setDestinatariosTemp(selected);

                ((DestinatariosAdapter) recyclerPessoas.getAdapter()).setDestinatarios(getFeedbackData().getDestinatariosTemp());
                int memberCount = getFeedbackData().getDestinatarioList().size();
                // The singular label is used only when the count is exactly one; zero and two or
                // more both use the plural key, so 0 gives "0 " followed by the plural text.
                String labelKey = (memberCount <= 1 && memberCount != 0)
                        ? "solicitar_feedback_pessoa"
                        : "solicitar_feedback_pessoas";
                counterText.setText(memberCount + " " + Mensagens.getMensagem(labelKey));
                break;
            case "ACAO_MOSTRAR_CONTROLES":
                selectionContainer.setVisibility(View.VISIBLE);
                break;
            case "ACAO_ESCONDER_CONTROLES":
                selectionContainer.setVisibility(View.GONE);
                break;
            case "ACAO_LISTA_PESSOAS_ON_ATTACH":
                // Fixes the list's height in pixels at its current value, so removing the add item
                // in selection mode does not resize the list while the picker is shown.
                recyclerPessoas.getLayoutParams().height = recyclerPessoas.getHeight();
                ((DestinatariosAdapter) recyclerPessoas.getAdapter()).setSelectionMode(true);
                setupSelectionToolbar();
                MenuHelper.configureMenu(getActivity(), this, true);
                break;
            case "ACAO_LISTA_PESSOAS_ON_DETACH":
                ((DestinatariosAdapter) recyclerPessoas.getAdapter()).setSelectionMode(false);
                setupDefaultToolbar();
                MenuHelper.configureMenu(getActivity(), this, false);
                break;
        }
    };

    private View.OnClickListener backListener = view -> getActivity().onBackPressed();

    /**
     * The send button is hidden at once so it cannot be pressed again while the request is
     * prepared; it comes back only when validation fails. Text that is blank after trimming is not
     * stored, which leaves validateFeedback to supply the default description.
     */
    private View.OnClickListener sendListener = (view) -> {
        toolbarHelper.showRightButton(false);
        DadosParaSolicitacaoFeedback fb = getFeedbackData();
        String texto = ((TextView) rootView.findViewById(R.id.etTextoFeedback)).getText().toString();
        if (!texto.trim().isEmpty()) {
            fb.setDescricao(texto);
        }
        if (validateFeedback(fb))
        {
            Snackbar.make(view,"Feedback solicitado, ele não será exibido nas atividades.",Snackbar.LENGTH_SHORT).show();
            // The Snackbar appears before the request runs; the outcome of the send is handled in
            // sendFeedback.
            new SendFeedbackTask().execute(fb);
        }
        else
        {
            toolbarHelper.showRightButton(true);
        }
    };

    // --------------------------------------------------------------------------------------
    // VIEW HOLDER
    // --------------------------------------------------------------------------------------

    private class PessoaViewHolder extends RecyclerView.ViewHolder {
        CircleImageView fotoImage;
        TextView nomeText;

        PessoaViewHolder(View itemView) {
            super(itemView);
            fotoImage = itemView.findViewById(R.id.imvFoto);
            nomeText = itemView.findViewById(R.id.tvNome);
        }
    }

    // --------------------------------------------------------------------------------------
    // ADAPTER
    // --------------------------------------------------------------------------------------

    private class DestinatariosAdapter extends RecyclerView.Adapter<PessoaViewHolder> implements Serializable {

        private boolean selectionMode;
        private List<Destinatario> destinatarios = new ArrayList<>(0);
        private EnviarFeedbackFragment2.OnItemClickListener itemClickListener;

        @Override
        public PessoaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.lista_horizontal_pessoa_selecionada_item_lista, parent, false);
            return new PessoaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PessoaViewHolder holder, int position) {
            // Outside selection mode, position 0 is the "add" item
            int offset = (selectionMode) ? 0 :  - 1;
            // Example outside selection mode with three recipients: getItemCount is 4, position 0
            // is the add item, and position 2 reads destinatarios index 1. In selection mode,
            // positions map directly to list indexes.
            int actualPosition = position + offset;

            if (!selectionMode && position == 0)
            {
                holder.fotoImage.setImageResource(R.drawable.ic_addpessoas);
                holder.nomeText.setText(Mensagens.getMensagem("solicitar_feedback_adicionar"));
            }
            else
            {
                Destinatario destinatario = destinatarios.get(actualPosition);
                holder.nomeText.setText(destinatario.getNome());
                FeedbackViews.loadDestinatarioPhoto(holder.fotoImage, destinatario);
            }

            // Passes the adapter position, which counts the add item when not in selection mode.
            // The listener set in onCreateView ignores the position and opens the picker.
            holder.itemView.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return destinatarios.size() + ((!selectionMode) ? 1 : 0);
        }

        void setSelectionMode(boolean selectionMode) {
            // The flag is set before notifying, so getItemCount already reflects the add item at
            // position 0 being removed or restored.
            this.selectionMode = selectionMode;
            if (selectionMode) {
                notifyItemRemoved(0);
            }
            else {
                notifyItemInserted(0);
                // Scrolls back so the restored add item is visible.
                recyclerPessoas.smoothScrollToPosition(0);
            }
        }

        List<Destinatario> getDestinatarios() {
            return destinatarios;
        }

        void setDestinatarios(List<Destinatario> destinatarios) {
            // Keeps the given list itself rather than a copy, so later changes to that list appear
            // after the next notify.
            this.destinatarios = destinatarios;
            notifyDataSetChanged();
        }

        void setOnItemClickListener(EnviarFeedbackFragment2.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }
    }

    // --------------------------------------------------------------------------------------
    // ASYNCTASK
    // --------------------------------------------------------------------------------------

    private class SendFeedbackTask extends AsyncTask<DadosParaSolicitacaoFeedback, Void, String> {

        @Override
        protected String doInBackground(DadosParaSolicitacaoFeedback... params) {
            // Builds the JSON off the main thread; the request itself is started in onPostExecute.
            return new SolicitacaoFeedbackJson(params[0]).obtenhaJson();
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = UiHelper.showLoadingDialog(getActivity(),false);
        }

        @Override
        protected void onPostExecute(String json) {
            // In demonstration mode the loading dialog is closed here; sendFeedback's callback
            // also closes it when the answer arrives.
            if (Sessao.getInstancia().isModoDemonstracao()) {
                UiHelper.dismissDialog(loadingDialog);
            }

            sendFeedback(json);
        }

    }

    // --------------------------------------------------------------------------------------
    // METHODS
    // --------------------------------------------------------------------------------------

    private void showSelectionFragment() {
        // Adds the picker only if it is not already in the container, so repeated taps do not
        // stack copies. The picker gets a copy of the current recipients and is added to the back
        // stack.
        if (!(getChildFragmentManager().findFragmentById(R.id.containerFragment) instanceof SelecionarPessoasFragment)) {
            SelecionarPessoasFragment fragment = new SelecionarPessoasFragment();
            fragment.setSelectedPessoas(new ArrayList<>(((DestinatariosAdapter) recyclerPessoas.getAdapter()).getDestinatarios()));
            fragment.register(actionListener);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.lista_pessoas_enter, 0, 0, R.anim.lista_pessoas_exit);
            transaction.add(R.id.containerFragment, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void updateSelectedLabel() {
        Mensagens.setTextoMensagem((TextView) rootView.findViewById(R.id.tvPessoasSelecionadas),
                "solicitar_feedback_pessoas_selecionadas");
    }

    private void sendFeedback(String json) {

        ServiceFactory.newFeedbackRepository()
                .sendFeedbackRequest(json, new ResultCallback<Resposta<Boolean>>() {
                    @Override
                    public void onResult(Resposta<Boolean> resposta) {
                        // The screen may have been left or recreated while the request ran.
                        if (getActivity() == null)
                            return;
                        // Success needs both a successful answer and a true result; anything else
                        // shows the error message and keeps the screen open.
                        if (resposta.isSucesso() && resposta.getDados()) {

                            Analytics.trackUserEvent(App.getInstance().getApplicationContext(), Analytics.screenRequestedFeedbacks);

                            String msg = Mensagens.getMensagem("solicitacao_feedback_sucesso");

                            Intent it = new Intent();
                            it.putExtra("msgSolicitacaoFeedbackSucesso", msg);

                            // The caller receives the success text under
                            // msgSolicitacaoFeedbackSucesso, along with RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK, it);
                            getActivity().finish();
                        }
                        else {
                            String msg = Mensagens.getMensagem("enviar_solicitacao_feedback_erro");
                            showMessage(msg);
                        }
                        UiHelper.dismissDialog(loadingDialog);
                    }
                });
    }

    private void showMessage(String msg) {
        // Messages are shown only while a network connection is available, and a null message
        // shows nothing.
        if (msg != null && NetworkUtils.isNetworkAvailable()) {
            Snackbar.make(rootView, msg, Snackbar.LENGTH_SHORT).show();
        }
    }

    private DadosParaSolicitacaoFeedback getFeedbackData() {
        // The host must be SecondActivity. The shared object is stored under the class's full name
        // and is placed there in onCreateView before any reader runs.
        SecondActivity activity = (SecondActivity)getActivity();
        return (DadosParaSolicitacaoFeedback) activity.getExtraValue(DadosParaSolicitacaoFeedback.class.getName());
    }

    // Ids of the selected recipients, leaving out the logged-in person
    private ArrayList<String> collectOtherIds(List<Destinatario> selected) {
        // Example: a selection of [A, current person, B] gives [A, B]. Objects.equals lets null
        // ids be compared without error.
        ArrayList<String> ids = new ArrayList<>();
        for (Destinatario d : selected) {
            if (!Objects.equals(d.getId(), currentPessoa.getId())) {
                ids.add(d.getId());
            }
        }
        return ids;
    }

    private boolean validateFeedback(DadosParaSolicitacaoFeedback feedback)
    {
        StringBuilder builder = new StringBuilder();

        // A request with no text gets the default description, so a missing description never
        // blocks sending.
        if (feedback.getDescricao() == null) {
            feedback.setDescricao(Mensagens.getMensagem("solicitar_feedback_descricao"));
        }

        // Only the recipient list is checked. When it is empty, the message is shown in a long
        // Snackbar and false is returned.
        if (feedback.getDestinatarioList() == null || feedback.getDestinatarioList().isEmpty()) {
            if (builder.length() != 0) {
                builder.append("\n");
            }
            builder.append(Mensagens.getMensagem("validar_solicitacao_feedback_sem_destinatario"));
        }

        if (builder.length() == 0) {
            return true;
        }

        Snackbar.make(rootView, builder, Snackbar.LENGTH_LONG).show();
        return false;
    }

    // --------------------------------------------------------------------------------------
    // OVERRIDE METHODS
    // --------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // setupToolbar must run before setupDefaultToolbar, because the latter uses the
        // toolbarHelper it creates.
        rootView = inflater.inflate(R.layout.fragment_solicitar_feedback, container, false);
        selectionContainer = rootView.findViewById(R.id.containerSelecaoPessoas);
        setupToolbar();
        setupDefaultToolbar();

        // Read before any recipient ids are collected, since collectOtherIds compares against this
        // person.
        currentPessoa = Sessao.getInstancia().getPessoa();
        // A new shared object is made when the screen opens. After a recreation the saved one
        // comes back, with the recipients already chosen.
        DadosParaSolicitacaoFeedback feedback = savedInstanceState == null ? new DadosParaSolicitacaoFeedback()
                : (DadosParaSolicitacaoFeedback) savedInstanceState.getSerializable(DadosParaSolicitacaoFeedback.class.getName());
        ((SecondActivity)getActivity()).putExtraValue(DadosParaSolicitacaoFeedback.class.getName(), feedback);

        // The counter and the list must exist before the restore path below calls actionListener,
        // which writes to both.
        counterText = rootView.findViewById(R.id.qtdPessoasSelecionadas);
        recyclerPessoas = rootView.findViewById(R.id.rvPessoasSelecionadas);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerPessoas.setLayoutManager(layoutManager);

        DestinatariosAdapter adapter = new DestinatariosAdapter();
        adapter.setOnItemClickListener(new EnviarFeedbackFragment2.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                showSelectionFragment();
            }
        });
        recyclerPessoas.setAdapter(adapter);

        Bundle bundle = getArguments();
        // A Pessoa in the arguments becomes the first recipient. Arguments without one still leave
        // the shared data with the adapter's empty list. A recreation shows the saved recipients.
        if (savedInstanceState != null) {
            actionListener.onResult(null, "ACAO_LISTA_PESSOAS_SELECIONADAS_ATUALIZADA", feedback.getDestinatarioListTemp());
        } else if (bundle != null) {
            Pessoa pessoa = (Pessoa) bundle.getSerializable(Pessoa.class.getName());
            if (pessoa != null) {
                Destinatario destinatario = new Destinatario(pessoa);
                ArrayList<Destinatario> list = new ArrayList<>(Arrays.asList(destinatario));
                adapter.setDestinatarios(list);
            }

            // The shared data receives the adapter's own list, so both hold the same list object.
            feedback.setDestinatariosTemp(adapter.getDestinatarios());
            feedback.setDestinatarios(collectOtherIds(adapter.getDestinatarios()));
        }

        // Set on every creation, whether new or restored, from the current session.
        feedback.setPessoaAcao(currentPessoa);
        // After recreation the system restores the text form with what was typed.
        if (savedInstanceState == null) {
            // The text form is registered so that it reports its actions to actionListener.
            SolicitarFeedbackFragment2 fragment = new SolicitarFeedbackFragment2();
            fragment.register(actionListener);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.containerFragment,fragment);
            transaction.commit();
        }

        // After recreation, restored child fragments are registered with this instance's listener,
        // and a loading dialog restored with the screen has no request left to close it.
        if (savedInstanceState != null) {
            for (Fragment f : getChildFragmentManager().getFragments()) {
                if (f instanceof ListenerRegistry) {
                    ((ListenerRegistry) f).register(actionListener);
                }
            }
            UiHelper.dismissDialog((LoadingDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_TAG"));
        }

        // Fills the selected-people heading from the message resources.
        updateSelectedLabel();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreateView reads on recreation.
        outState.putSerializable(DadosParaSolicitacaoFeedback.class.getName(), getFeedbackData());
    }

    // --------------------------------------------------------------------------------------
    // TOOLBAR
    // --------------------------------------------------------------------------------------

    public void setupToolbar() {
        // The host activity must implement ViewProvider, and its view must contain a toolbar.
        Toolbar toolbar = ((ViewProvider)getActivity()).getView().findViewById(R.id.toolbar);
        toolbarHelper = new CustomToolbar(toolbar);
        toolbarHelper.attach();
    }

    public void setupDefaultToolbar() {
        CustomToolbar toolbar = toolbarHelper;
        // Default mode: the left button cancels and goes back, and the right button sends.
        toolbar.setLeftButton(Mensagens.getMensagem("solicitar_feedback_cancelar"), backListener);
        toolbar.setRightButton(Mensagens.getMensagem("solicitar_feedback_solicitar"), sendListener);
        toolbar.setTitle(Mensagens.getMensagem("solicitar_feedback_titulo"));
    }

    public void setupSelectionToolbar() {
        CustomToolbar toolbar = toolbarHelper;
        // Selection mode: the left button is hidden, and the right button's done action goes back
        // through the activity's back handling.
        toolbar.showLeftButton(false);
        toolbar.setRightButton(Mensagens.getMensagem("solicitar_feedback_concluir"), backListener);
        toolbar.setTitle(Mensagens.getMensagem("solicitar_feedback_pessoas_selecionadas"));
    }
}
