/*
 * Hosts the feedback composition flow: a toolbar with cancel and publish actions, a horizontal
 * strip of chosen recipients, and a child container that first holds the form fragment and can
 * then show a person picker over it. The shared DadosParaFeedback lives in the SecondActivity
 * extras. onCreateView creates or replaces it, onSaveInstanceState saves it, and every other
 * method reads it through getDadosFeedback. Child fragments report back through actionListener
 * with string keys, which switch the strip and toolbar between normal and selection mode.
 * Publishing validates the data, builds the JSON on a background task, then calls the publish or
 * the update service depending on whether an existing feedback was passed in.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.app.AlertDialog;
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

import app.feedback.ListenerRegistry;
import app.feedback.ResultListener;
import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import app.cache.Analytics;
import app.cache.CacheManager;
import app.cache.MenuHelper;
import app.cache.NetworkUtils;
import app.cache.StringNormalizer;
import app.cache.UiHelper;

import br.com.lg.avaliacaoorganicaapp.Componentes.CircleImageView;
import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.FeedbackJson;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.PessoaPossuiContrato;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Representa o fluxo de envio de feedback.<br>
 *
 */
public class EnviarFeedbackFragment2 extends Fragment
{
  private RecyclerView pessoasRecyclerView;
  private CustomToolbar toolbarController;
  private TextView qtdPessoasTextView;
  private Pessoa pessoaLogada;
  /**
   * Shared by the contract check, the publish task and the service callbacks: whichever step shows
   * the dialog stores it here, and a later callback dismisses it.
   */
  private LoadingDialogFragment loadingDialog;
  /**
   * Set only when a DadosParaFeedback argument is received; after a successful update it selects
   * which cached photo is removed.
   */
  private String idFeedback;
  private View rootView;
  private View containerSelecaoPessoas;
  /**
   * True only when onCreateView received a DadosParaFeedback argument; makes enviarFeedback call
   * update instead of publish.
   */
  private boolean isEditando;
  /**
   * Receives events from the child fragments it is registered on, the form and the person picker;
   * the key names the event, and result carries data only for the list update.
   */
  private ResultListener actionListener = new ResultListener()
  {
    @Override
    public void onResult(ListenerRegistry registry, String key, Object result)
    {
      switch (key)
      {
        case "ACAO_ESCONDER_CONTROLES":
        {
          containerSelecaoPessoas.setVisibility(View.GONE);
          break;
        }
        case "ACAO_MOSTRAR_CONTROLES":
        {
          containerSelecaoPessoas.setVisibility(View.VISIBLE);
          break;
        }
        case "ACAO_LISTA_PESSOAS_ON_ATTACH":
        {
          // Fixes the strip's height at its current pixel size before the add item is removed, so
          // the layout height no longer follows the content.
          pessoasRecyclerView.getLayoutParams().height = pessoasRecyclerView.getHeight();
          ((PessoasSelecionadasAdapter) pessoasRecyclerView.getAdapter()).setModoSelecao(true);
          // Selection-mode toolbar: its Concluir button runs concluirListener, which checks
          // contracts before confirming the picker's choice.
          configurarToolbarSelecao();
          MenuHelper.configureMenu(getActivity(), EnviarFeedbackFragment2.this, false);

          break;
        }
        case "ACAO_LISTA_PESSOAS_ON_DETACH":
        {
          ((PessoasSelecionadasAdapter) pessoasRecyclerView.getAdapter()).setModoSelecao(false);
          configurarToolbarPadrao();
          MenuHelper.configureMenu(getActivity(), EnviarFeedbackFragment2.this, false);

          atualizarPessoasSelecionadas();
          break;
        }
        case "ACAO_LISTA_PESSOAS_SELECIONADAS_ATUALIZADA":
        {
          // The picker sends its current choice as an ArrayList of Destinatario; it becomes the
          // temporary list and is shown at once, while the confirmed list stays untouched.
          getDadosFeedback().setPessoaListTemp((ArrayList<Destinatario>) result);
          atualizarPessoasTemporarias();
          break;
        }
        default:
          break;
      }
    }
  };

  private View.OnClickListener cancelarListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      getActivity().onBackPressed();
    }
  };

  private View.OnClickListener concluirListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Collects the ids of the temporarily selected people for the contract check; only those the
      // service reports as holding a contract are kept.
      List<String> idsPessoas = new ArrayList<>();
      List<Destinatario> pessoas = getDadosFeedback().getPessoaListTemp();

      for (Destinatario pessoa : pessoas)
      {
        idsPessoas.add(pessoa.getId());
      }
      loadingDialog = UiHelper.showLoadingDialog(getActivity(), false);

      ServiceFactory.newPessoaService().fetchPessoasWithContract(JsonUtil.toJson(idsPessoas), new ResultCallback<Resposta<PessoaPossuiContrato[]>>()
      {
        @Override
        public void onResult(Resposta<PessoaPossuiContrato[]> result)
        {
          // The screen may have been left or recreated while the request ran.
          if (getActivity() == null)
          {
            return;
          }
          if (result.isSucesso())
          {
            // sb gathers the names of people without a contract, one per line, while
            // destinatariosSelecionados gathers those with one.
            StringBuilder sb = new StringBuilder();
            List<Destinatario> destinatariosSelecionados = new ArrayList<>();

            // indexOf localiza o item que equivale ao Destinatario ou Pessoa informado
            @SuppressWarnings("serial")
            List<PessoaPossuiContrato> pessoasContrato = new ArrayList<PessoaPossuiContrato>(Arrays.asList(result.getDados()))
            {
              @Override
              public int indexOf(Object o)
              {
                // Matching relies on PessoaPossuiContrato.equals accepting a Destinatario or
                // Pessoa; any other argument returns -1 without comparing.
                if (o instanceof Destinatario || o instanceof Pessoa)
                {
                  for (int i = 0; i < size(); i++)
                  {
                    if (get(i).equals(o))
                    {
                      return i;
                    }
                  }
                }
                return -1;
              }
            };

            for (Destinatario pessoa : getDadosFeedback().getPessoaListTemp())
            {
              // A person missing from the response is neither kept nor named in the warning, so
              // they drop out of the selection without notice.
              if (pessoasContrato.indexOf(pessoa) >= 0)
              {
                if (pessoasContrato.get(pessoasContrato.indexOf(pessoa)).isPossuiContrato())
                {
                  destinatariosSelecionados.add(pessoa);
                }
                else
                {
                  sb.append(pessoa.getNome());
                  sb.append("\n");
                }
              }
            }
            if (sb.length() > 0)
            {
              // Drops the trailing newline: names A and B build "A\nB\n", which is shown as
              // "A\nB".
              mostrarDialogo(null, sb.substring(0, sb.length() - 1), null, null);
            }
            getDadosFeedback().setPessoaListTemp(destinatariosSelecionados);
          }
          // Runs on failure too; in that case the temporary list is promoted unchanged, without
          // the contract filter.
          getDadosFeedback().updateListPessoasSelecionadasFromTemp();
          getActivity().onBackPressed();
          UiHelper.dismissDialog(loadingDialog);
        }
      });
    }
  };
  private View.OnClickListener publicarListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // Hide the publish button while the feedback is validated and sent, so a second tap cannot
      // start another send. It is shown again on validation failure and when publishing or
      // updating fails.
      toolbarController.showRightButton(false);
      if (validarFeedback(getDadosFeedback()))
      {
        // The task shows the loading dialog, builds the JSON off the main thread, then passes it
        // to enviarFeedback.
        new PublicarFeedbackTask().execute(getDadosFeedback());
      }
      else
      {
        toolbarController.showRightButton(true);
      }
    }
  };

  /**
   * Sends the JSON through update when editing and through publish otherwise; publish is skipped
   * when the fragment has no activity. On success both paths finish the activity with RESULT_OK,
   * and on failure they bring back the publish button and show a snackbar.
   */
  private void enviarFeedback(String jsonFeedback)
  {
    if (isEditando)
    {
      ServiceFactory.newFeedbackRepository().updateFeedback(jsonFeedback, new ResultCallback<Resposta<Boolean>>()
      {
        @Override
        public void onResult(Resposta<Boolean> result)
        {
          // The screen may have been left or recreated while the request ran.
          if (getActivity() == null)
          {
            return;
          }
          // Success needs both a successful response and a true payload; a successful response
          // carrying false counts as a failure.
          if ((result.isSucesso()) && (result.getDados().booleanValue()))
          {
            Analytics.trackUserEvent(App.getInstance().getApplicationContext(), Analytics.screenSentFeedbacks);
            String msg = Mensagens.getMensagem("timeline_feedback_atualizar_sucesso");
            // Removes the cached photo of the edited feedback, the one onCreateView loaded when
            // the feedback had an image URL.
            CacheManager.clearPhotoCache(getContext(), idFeedback);
            Intent intent = new Intent();
            intent.putExtra("msgFeedbackSucesso", msg);
            // The caller reads the success text from "msgFeedbackSucesso".
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
          }
          else
          {
            toolbarController.showRightButton(true);
            mostrarSnackbar(Mensagens.getMensagem("enviar_feedback_erro_atualizar"));
          }
          UiHelper.dismissDialog(loadingDialog);
        }
      });
    }
    else if (getActivity() != null)
    {
      ServiceFactory.newFeedbackRepository().publishFeedback(jsonFeedback, new ResultCallback<Resposta<Boolean>>()
      {
        @Override
        public void onResult(Resposta<Boolean> result)
        {
          // The screen may have been left or recreated while the request ran.
          if (getActivity() == null)
          {
            return;
          }
          if ((result.isSucesso()) && (result.getDados().booleanValue()))
          {
            String msg = Mensagens.getMensagem("timeline_feedback_publicar_sucesso");
            Intent intent = new Intent();
            intent.putExtra("msgFeedbackSucesso", msg);
            getActivity().setResult(Activity.RESULT_OK, intent);
            UiHelper.dismissDialog(loadingDialog);
            getActivity().finish();
          }
          else
          {
            toolbarController.showRightButton(true);
            mostrarSnackbar(Mensagens.getMensagem("enviar_feedback_erro_publicar"));
            UiHelper.dismissDialog(loadingDialog);
          }
        }
      });
    }
  }

  /**
   * Shows the contract warning: a fixed header line followed by texto. A null titulo falls back to
   * the default attention title.
   */
  private void mostrarDialogo(String titulo, String texto, View.OnClickListener listenerA, View.OnClickListener listenerB)
  {
    StringBuilder msg = new StringBuilder().append(Mensagens.getMensagem("enviar_feedback_contrato_vencido")).append("\n").append(texto);
    new AlertDialog.Builder(getContext()).setTitle(titulo != null ? titulo : Mensagens.getMensagem("validar_feedback_atencao")).setMessage(msg.toString())
      .setNeutralButton(Mensagens.getMensagem("sair_ok"), null).create().show();
  }

  private void mostrarSnackbar(String erro)
  {
    // Nothing is shown when erro is null or no network is available.
    if ((erro != null) && (NetworkUtils.isNetworkAvailable()))
    {
      Snackbar.make(rootView, erro, Snackbar.LENGTH_SHORT).show();
    }
  }

  /**
   * Recupera o objeto que contem todos os dados do feedback sendo enviado
   *
   * @return Objeto contendo os dados do feedback que podem ser reutilizados nas demais classes
   */
  private DadosParaFeedback getDadosFeedback()
  {
    // Reads the object stored under the class name in the SecondActivity extras; the cast requires
    // the host to be SecondActivity. onCreateView stores an object there before any other read.
    return (DadosParaFeedback) ((SecondActivity) getActivity()).getExtraValue(DadosParaFeedback.class.getName());
  }

  /**
   * Tarefa que gera o JSON do feedback em background e depois o envia.
   */
  private class PublicarFeedbackTask extends AsyncTask<DadosParaFeedback, Void, String>
  {

    /**
     * Cria o JSON que será enviado para o backend.
     */
    @Override
    protected String doInBackground(DadosParaFeedback... dadosFeedback)
    {
      // Only the first argument is used; publicarListener always executes the task with exactly
      // one.
      return new FeedbackJson(dadosFeedback[0]).obtenhaJson();
    }

    @Override
    protected void onPostExecute(String jsonFeedback)
    {
      enviarFeedback(jsonFeedback);
      // In demonstration mode the dialog is dismissed as soon as the send call returns, without
      // waiting for its callback.
      if (Sessao.getInstancia().isModoDemonstracao())
      {
        UiHelper.dismissDialog(loadingDialog);
      }
    }

    @Override
    protected void onPreExecute()
    {
      // Runs on the main thread before doInBackground, so the dialog is up while the JSON is
      // built.
      loadingDialog = UiHelper.showLoadingDialog(getActivity(), false);
    }

  }

  /**
   * Valida os dados obrigatórios do feedback: texto, destinatários, pontuação, sentimento e habilidades/competências.
   *
   * @param dados Dados do feedback a validar
   * @return true se os dados são válidos; caso contrário exibe um aviso com as pendências e retorna false
   */
  private boolean validarFeedback(DadosParaFeedback dados)
  {
    // Each missing item appends its message, with a newline only when text already holds one;
    // missing text and score give two lines, with no leading or trailing break.
    StringBuilder text = new StringBuilder();
    if ((dados.getTexto() == null) || (dados.getTexto().trim().isEmpty()))
    {
      text.append(Mensagens.getMensagem("validar_feedback_em_branco"));
    }
    if ((dados.getPessoaList() == null) || (dados.getPessoaList().isEmpty()))
    {
      if (text.length() != 0)
      {
        text.append("\n");
      }
      text.append(Mensagens.getMensagem("validar_feedback_sem_destinatario"));
    }
    if (dados.getPontuacao() == null)
    {
      if (text.length() != 0)
      {
        text.append("\n");
      }
      text.append(Mensagens.getMensagem("validar_feedback_sem_pontuacao"));
    }
    if (dados.getSentimento() == null)
    {
      if (text.length() != 0)
      {
        text.append("\n");
      }
      text.append(Mensagens.getMensagem("validar_feedback_sem_sentimento"));
    }
    if ((dados.getHabCompetenciaList() == null) || (dados.getHabCompetenciaList().isEmpty()))
    {
      if (text.length() != 0)
      {
        text.append("\n");
      }
      text.append(Mensagens.getMensagem("validar_feedback_sem_hab_competencia"));
    }

    // An empty text means every check passed.
    if (text.length() == 0)
    {
      return true;
    }
    new AlertDialog.Builder(getContext()).setTitle(Mensagens.getMensagem("sair_aviso")).setMessage(text.toString()).setNeutralButton(Mensagens.getMensagem("sair_ok"), null)
      .create().show();

    return false;
  }

  /**
   * Opens the person picker over the form unless it is already showing, so taps on the strip while
   * it is open do nothing.
   */
  private void abrirListaPessoas()
  {
    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.containerFragment);
    if ((fragment instanceof SelecionarPessoasFragment))
    {
      return;
    }

    SelecionarPessoasFragment lista = new SelecionarPessoasFragment();
    // The picker gets a copy of the strip's list, because the adapter keeps and returns the very
    // list it was given.
    lista.setSelectedPessoas(new ArrayList<>(((PessoasSelecionadasAdapter) pessoasRecyclerView.getAdapter()).getPessoas()));
    lista.register(actionListener);

    Bundle args = new Bundle();
    // Privacy ids "2" and "3" switch the picker to single selection; any other id allows several.
    args.putBoolean("KEY_SINGLE_SELECT_LIST",
      getDadosFeedback().getPrivacidade().getId().equals("2") || getDadosFeedback().getPrivacidade().getId().equals("3"));
    lista.setArguments(args);

    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    // Enter animation when the picker is added and exit animation when it is popped; the back
    // stack entry lets back navigation remove it.
    transaction.setCustomAnimations(R.anim.lista_pessoas_enter, 0, 0, R.anim.lista_pessoas_exit);
    transaction.add(R.id.containerFragment, lista);
    transaction.addToBackStack(null);
    transaction.commit();
  }

  /**
   * Shows the confirmed list in the strip and updates the count label.
   */
  private void atualizarPessoasSelecionadas()
  {
    PessoasSelecionadasAdapter adapter = (PessoasSelecionadasAdapter) pessoasRecyclerView.getAdapter();
    adapter.setPessoas(getDadosFeedback().getPessoaList());
    // Zero and more than one use the plural key, exactly one the singular: a size of 1 gives "1 "
    // followed by the enviar_feedback_pessoa text.
    int size = getDadosFeedback().getPessoaList().size();
    // "12 Pessoas"
    qtdPessoasTextView.setText(size + " " + Mensagens.getMensagem(size > 1 ? "enviar_feedback_pessoas" : size == 0 ? "enviar_feedback_pessoas" : "enviar_feedback_pessoa"));
  }

  /**
   * Same as atualizarPessoasSelecionadas, but shows the temporary list the picker is editing.
   */
  private void atualizarPessoasTemporarias()
  {
    PessoasSelecionadasAdapter adapter = (PessoasSelecionadasAdapter) pessoasRecyclerView.getAdapter();
    adapter.setPessoas(getDadosFeedback().getPessoaListTemp());
    int size = getDadosFeedback().getPessoaListTemp().size();
    qtdPessoasTextView.setText(size + " " + Mensagens.getMensagem(size > 1 ? "enviar_feedback_pessoas" : size == 0 ? "enviar_feedback_pessoas" : "enviar_feedback_pessoa"));
  }

  private void atualizarTextoSelecionadas()
  {
    TextView tvPessoasSelecionadas = (TextView) rootView.findViewById(R.id.tvPessoasSelecionadas);
    Mensagens.setTextoMensagem(tvPessoasSelecionadas, "enviar_feedback_pessoas_selecionadas");
  }

  /**
   * Uses toolbarController, so configurarToolbar must have run first.
   */
  public void configurarToolbarSelecao()
  {
    CustomToolbar tb = toolbarController;
    tb.setLeftButton(Mensagens.getMensagem("enviar_feedback_cancelar"), cancelarListener);
    tb.setRightButton(Mensagens.getMensagem("enviar_feedback_concluir"), concluirListener);
    tb.setTitle(Mensagens.getMensagem("enviar_feedback_pessoas_selecionadas"));
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_enviar_feedback, container, false);

    containerSelecaoPessoas = rootView.findViewById(R.id.containerSelecaoPessoas);
    // configurarToolbar creates toolbarController, which configurarToolbarPadrao uses right after.
    configurarToolbar();
    configurarToolbarPadrao();
    pessoaLogada = Sessao.getInstancia().getPessoa();

    qtdPessoasTextView = (TextView) rootView.findViewById(R.id.qtdPessoasSelecionadas);

    pessoasRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvPessoasSelecionadas);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    pessoasRecyclerView.setLayoutManager(layoutManager);
    PessoasSelecionadasAdapter adapter = new PessoasSelecionadasAdapter();
    adapter.setItemClickListener(new OnItemClickListener()
    {
      @Override
      public void onItemClick(int position)
      {
        abrirListaPessoas();
      }
    });
    pessoasRecyclerView.setAdapter(adapter);

    // A fresh, empty form is stored first so getDadosFeedback has a value; an editing argument or
    // saved state replaces it further down.
    DadosParaFeedback feedback = new DadosParaFeedback();
    ((SecondActivity) getActivity()).putExtraValue(DadosParaFeedback.class.getName(), feedback);

    Bundle arguments = getArguments();
    if (arguments != null)
    {
      // A person argument starts a new feedback with that single recipient, placed in the
      // temporary list and then promoted to the confirmed one.
      if (arguments.containsKey(Pessoa.class.getName()) && arguments.getSerializable(Pessoa.class.getName()) != null)
      {
        Pessoa pessoaSelecionada = (Pessoa) arguments.getSerializable(Pessoa.class.getName());
        Destinatario novoDestinatario = new Destinatario(pessoaSelecionada);
        feedback.setPessoaListTemp(new ArrayList<>(Arrays.asList(new Destinatario[]{novoDestinatario})));
        feedback.updateListPessoasSelecionadasFromTemp();
        atualizarPessoasSelecionadas();
      }
      else if (arguments.containsKey(DadosParaFeedback.class.getName()))
      {
        // A DadosParaFeedback argument means editing an existing feedback: its cached photo is
        // loaded when it has an image URL, and it replaces the fresh object.
        DadosParaFeedback dados = (DadosParaFeedback) arguments.getSerializable(DadosParaFeedback.class.getName());
        if (!StringNormalizer.isNullOrEmpty(dados.getUrlImagem()))
        {
          dados.setFoto(CacheManager.readFeedbackPhoto(getContext(), dados.getIdFeedback()));
        }
        ((SecondActivity) getActivity()).putExtraValue(DadosParaFeedback.class.getName(), dados);
        dados.updateListPessoasSelecionadasFromTemp();
        atualizarPessoasSelecionadas();

        isEditando = true;
        idFeedback = dados.getIdFeedback();
      }
    }

    // The sender is always the logged-in person, including when editing.
    getDadosFeedback().setIdRemetente(pessoaLogada.getId());

    if (arguments != null)
    {
      // getString returns null when the key is absent, so a feedback without a request gets a null
      // request id.
      getDadosFeedback().setIdSolicitacaoDeFeedback(arguments.getString("idsolicitacao"));
    }

    // After recreation the system restores the form itself.
    if (savedInstanceState == null)
    {
      // Only on first creation does the form fragment go into the container, with actionListener
      // registered on it.
      EnviarFeedbackFragment inicial = new EnviarFeedbackFragment();
      inicial.register(actionListener);

      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.add(R.id.containerFragment, inicial);
      transaction.commit();
    }
    // Child fragments restored after recreation were created without this listener, so it is
    // registered again on each of them. The saved form data comes back in place of the new one,
    // and a loading dialog restored with the screen has no request left to close it.
    if (savedInstanceState != null)
    {
      for (Fragment fragment : getChildFragmentManager().getFragments())
      {
        if ((fragment instanceof ListenerRegistry))
        {
          ((ListenerRegistry) fragment).register(actionListener);
        }
      }
      ((SecondActivity) getActivity()).putExtraValue(DadosParaFeedback.class.getName(), savedInstanceState.getSerializable(DadosParaFeedback.class.getName()));
      atualizarPessoasSelecionadas();
      UiHelper.dismissDialog((LoadingDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_TAG"));
    }

    atualizarTextoSelecionadas();
    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saves the shared form object so that onCreateView can put it back into the activity extras
    // after recreation.
    outState.putSerializable(DadosParaFeedback.class.getName(), getDadosFeedback());
  }

  /**
   * Wraps the activity's toolbar, found through ViewProvider, in a CustomToolbar and keeps it in
   * toolbarController for later button changes.
   */
  public void configurarToolbar()
  {
    ViewProvider activity = (ViewProvider) getActivity();
    Toolbar toolbar = (Toolbar) activity.getView().findViewById(R.id.toolbar);
    CustomToolbar tb = toolbarController = new CustomToolbar(toolbar);
    tb.attach();
  }

  /**
   * Normal toolbar: Cancelar goes back, and Publicar validates and sends.
   */
  public void configurarToolbarPadrao()
  {
    CustomToolbar tb = toolbarController;
    tb.setLeftButton(Mensagens.getMensagem("enviar_feedback_cancelar"), cancelarListener);
    tb.setRightButton(Mensagens.getMensagem("enviar_feedback_publicar"), publicarListener);
    tb.setTitle(Mensagens.getMensagem("enviar_feedback_titulo"));
  }

  /**
   * Holds the photo and name views of one strip item.
   */
  private class PessoaViewHolder extends RecyclerView.ViewHolder
  {
    CircleImageView fotoView;
    TextView nomeTextView;

    public PessoaViewHolder(View itemView)
    {
      super(itemView);
      fotoView = (CircleImageView) itemView.findViewById(R.id.imvFoto);
      nomeTextView = (TextView) itemView.findViewById(R.id.tvNome);
    }

  }

  /**
   * Feeds the horizontal recipient strip. Outside selection mode an add item sits at position 0,
   * while in selection mode only people are shown. A click on any item reports its adapter
   * position to itemClickListener.
   */
  private class PessoasSelecionadasAdapter extends RecyclerView.Adapter<EnviarFeedbackFragment2.PessoaViewHolder> implements Serializable
  {
    private List<Destinatario> pessoas = new ArrayList<>(0);
    private OnItemClickListener itemClickListener;
    private boolean modoSelecao;

    @Override
    public void onBindViewHolder(PessoaViewHolder holder, final int position)
    {
      // While modoSelecao is false, position 0 holds the add item and people shift right
      // by one. With 3 people there are 4 items, and position 2 shows pessoas[1].
      final int offset = modoSelecao ? 0 : -1;
      if ((!modoSelecao) && (position == 0))
      {
        holder.fotoView.setImageResource(R.drawable.ic_addpessoas);
        holder.nomeTextView.setText(Mensagens.getMensagem("enviar_feedback_adicionar"));
      }
      else
      {
        Destinatario pessoa = pessoas.get(position + offset);
        holder.nomeTextView.setText(pessoa.getNome());

        FeedbackViews.loadDestinatarioPhoto(holder.fotoView, pessoa);
      }
      // The click passes the adapter position, which counts the add item; the fragment's listener
      // ignores it and opens the picker.
      holder.itemView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          if (itemClickListener != null)
          {
            itemClickListener.onItemClick(position);
          }
        }
      });
    }

    @Override
    public EnviarFeedbackFragment2.PessoaViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View view = inflater.inflate(R.layout.lista_horizontal_pessoa_selecionada_item_lista, parent, false);
      return new EnviarFeedbackFragment2.PessoaViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
      // Keep this in step with the offset in onBindViewHolder: there is one extra item only while
      // modoSelecao is false.
      return pessoas.size() + (modoSelecao ? 0 : 1);
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list show after the
     * next notify.
     */
    public void setPessoas(List<Destinatario> pessoas)
    {
      this.pessoas = pessoas;
      notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener)
    {
      this.itemClickListener = itemClickListener;
    }

    /**
     * Notifies only the removal or insertion of the add item at position 0 instead of a full
     * refresh; when the item comes back, the strip scrolls to the start to show it.
     */
    public void setModoSelecao(boolean modoSelecao)
    {
      this.modoSelecao = modoSelecao;
      if (modoSelecao)
      {
        notifyItemRemoved(0);
      }
      else
      {
        notifyItemInserted(0);
        pessoasRecyclerView.smoothScrollToPosition(0);
      }
    }

    public List<Destinatario> getPessoas()
    {
      return pessoas;
    }
  }

  /**
   * position is the adapter position, which includes the add item when it is present.
   */
  interface OnItemClickListener
  {
    void onItemClick(int position);
  }
}
