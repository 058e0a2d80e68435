/*
 * Shows the logged person's feedback requests or feedback activities in one ListView, switched by
 * two tab buttons. A tab click clears the adapter's list for that tab, sets the shared field tipo,
 * restyles both buttons and starts a LoadActivitiesThread. That thread shows a progress dialog on
 * the UI thread, asks the feedback query service for the matching list, and posts the result as a
 * what==1 message to ActivitiesHandler, which hands it to the adapter and shows a placeholder when
 * it is empty. The adapter, thread and handler all branch on tipo when they run, so tipo must be
 * set before a load starts. Row clicks and row menus open detail, compose or timeline screens
 * through SecondActivity, or call the feedback repository to reactivate a hidden feedback or
 * delete a request, and a successful delete starts a fresh load.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.net.request.ServiceFactory;
import app.cache.NetworkUtils;
import app.cache.StringNormalizer;
import app.cache.ThemeColors;

import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Situacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Atividade;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasAtividades;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.MinhasSolicitacoes;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Solicitacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Tipo;
import br.com.lg.avaliacaoorganicaapp.R;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MinhasAtividadesFragment extends Fragment {
    /**
     * Active tab. SOLICITACAOFEEDBACK makes the adapter, thread and handler use the request list;
     * any other value makes them use the activity list. onCreateView and selectTab assign it
     * before each thread start.
     */
    private Tipo tipo;
    /**
     * Inflated fragment layout. Every findViewById lookup, and every snackbar this fragment shows,
     * goes through this view.
     */
    private View rootView;
    private TextView solicitacoesButton;
    private TextView feedbacksButton;
    /**
     * Looked up again from rootView by the handler each time a returned list is empty, so it holds
     * whatever that lookup last returned.
     */
    private TextView placeholderText;
    private ListView listView;

     /**
      * Rounded-left drawable, tinted once in onCreateView with the theme base color and applied to
      * the requests button when that tab is chosen.
      */
     private Drawable solicitacoesTabBackground;
    private Drawable feedbacksTabBackground;
    /**
     * Container for the empty-requests message. The activities load hides it, and the requests
     * load shows it when its list has no content outside demo mode.
     */
    private View solicitacoesPlaceholderLayout;
    /**
     * Container for the empty-activities message. It is toggled the same way as the requests
     * container, but by the opposite loads.
     */
    private View   atividadesPlaceholderLayout;

   /**
    * Holds the dialog from the most recent showLoadingDialog call. Each call overwrites the field,
    * so dismissLoadingDialog reaches only that latest dialog.
    */
   private LoadingDialogFragment loadingDialog;

    private ImageView imagemTermo;
    private ImageView imagemTermoSolicitacao;
    private TextView solicitacoesPlaceholder;
    private TextView atividadesPlaceholder;
    /**
     * Created in onCreateView before setupList attaches it to the ListView, and used by the
     * handler and selectTab to swap lists.
     */
    private ActivitiesAdapter adapter;
    /**
     * One-slot array holding the BullseyeActivity shown during a load. Each load dismisses and
     * replaces the slot, and the result callback dismisses whatever the slot holds at that moment.
     */
    private final BullseyeActivity[] dialogs = new BullseyeActivity[1];



        /**
         * Shows a short snackbar on the given view. It does nothing for a null message or when
         * NetworkUtils reports no network, so outcome messages are silent offline. For example, a
         * reactivation that succeeds while offline shows no confirmation.
         */
        private void showSnackbar(View rootView, String message) {
            if (message == null || !NetworkUtils.isNetworkAvailable()) {
                return;
            }
            Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
        }

        /**
         * Creates a new cancelable loading dialog and shows it on the host activity. Cancelling
         * the dialog runs the same dismissal as a normal finish. The last item-click listener in
         * getView calls it before fetching a feedback.
         */
        private void showLoadingDialog() {
            loadingDialog = new LoadingDialogFragment();
            loadingDialog.setCancelable(true);
            loadingDialog.setCancelCallback(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                }
            });
            loadingDialog.showDialog(getActivity());
        }

        /**
         * The null check covers a call made before any loading dialog was created.
         */
        private void dismissLoadingDialog() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }

    /**
     * One adapter serves both tabs. It keeps a request list and an activity list, and getCount,
     * getItem and getView pick between them by reading tipo when they run. Changing tipo therefore
     * changes which rows are reported without touching either list.
     */
    private class ActivitiesAdapter extends BaseAdapter {
        /**
         * Caches the five child views of a row. It is stored as the row's tag, so recycled rows
         * skip the findViewById lookups.
         */
        private class ViewHolder {
            ImageView foto;
            TextView titulo;
            TextView textoFeedback;
             View menuButton,privacyContainer;

        }

        private Context context;
        private List<Atividade> atividades;
        private List<Solicitacao> solicitacoes;
        private Pessoa pessoaLogada;
        /**
         * Both lists start empty, so getCount returns 0 before the first load. The logged person
         * is read from the session once here and compared with senders when titles are built.
         */
        public ActivitiesAdapter(Context context) {
            this.context = context;
            this.atividades = new ArrayList<>();
            this.solicitacoes = new ArrayList<>();
            this.pessoaLogada = Sessao.getInstancia().getPessoa();
        }
                /**
                 * Builds an activity row's title by mapping the activity's type code through
                 * Tipo.valueOf and switching on the result. Only the request case checks whether
                 * the logged person sent it; every other case names the sender. A type with no
                 * case leaves text null, and TextView shows an empty title for null.
                 */
                private void setActivityText(TextView titulo, Atividade atividade) {
                    Pessoa remetente = atividade.getRemetente();
                    Destinatario destinatario = atividade.getDestinatario();
                    String nomeRemetente = remetente.getNome();
                    String nomeDestinatario = destinatario.getNome();

                    CharSequence text = null;

                    switch (Tipo.valueOf(atividade.getTipoDeAtividade())) {
                        case SOLICITACAOFEEDBACK:
                            // Relies on Pessoa.equals. When the logged person made the request,
                            // the title reads "Você solicitou um feedback para " followed by the
                            // recipient's name; otherwise it is the sender's name followed by "
                            // solicitou um feedback."
                            if (pessoaLogada.equals(remetente)) {
                                text = TextUtils.concat("Você", " solicitou um feedback para ", nomeDestinatario);
                            } else {
                                text = TextUtils.concat(nomeRemetente, " solicitou um feedback.");
                            }
                            break;
                        case FEEDBACK:
                            text = TextUtils.concat(nomeRemetente, " te marcou em um feedback.");
                            break;
                        case DEACORDO:
                            text = TextUtils.concat(nomeRemetente, " está de acordo com um feedback em que você foi marcado.");
                            break;
                        case APLAUSO:
                            text = TextUtils.concat(nomeRemetente, " aplaudiu um feedback em que você foi marcado.");
                            break;
                        case COMENTARIO:
                            text = TextUtils.concat(nomeRemetente, " comentou um feedback em que você foi marcado.");
                            break;

                        case OCULTADO:
                             text = TextUtils.concat(nomeRemetente, " Você ocultou o feedback da sua timeline.");
                             break;

                    }

                    titulo.setText(text);
                }

        /**
         * Keeps the given list itself, not a copy, and asks the ListView to redraw. selectTab
         * passes a fresh empty list here so old rows disappear while a load runs.
         */
        public void setAtividades(List<Atividade> atividades) {
            this.atividades = atividades;
            notifyDataSetChanged();
        }

        /**
         * Same as setAtividades for the request list. The handler calls it with the loaded list,
         * and selectTab calls it with an empty one.
         */
        public void setSolicitacoes(List<Solicitacao> solicitacoes) {
            this.solicitacoes = solicitacoes;
            notifyDataSetChanged();
        }

        /**
         * Counts the list that matches tipo. For example, with 3 activities and 5 requests held,
         * tipo FEEDBACK gives 3 and tipo SOLICITACAOFEEDBACK gives 5.
         */
        @Override
        public int getCount() {
            List lista;

            switch (tipo) {
                case SOLICITACAOFEEDBACK:
                    lista = solicitacoes;
                    break;
                default:
                    lista = atividades;
                    break;
            }

            return lista.size();
        }

        /**
         * Uses the same selection as getCount. Callers cast the result to Solicitacao on the
         * requests tab and to Atividade otherwise, so the cast follows tipo at call time.
         */
        @Override
        public Object getItem(int position) {
            List list;

            switch (tipo) {
                case SOLICITACAOFEEDBACK:
                    list = solicitacoes;
                    break;
                default:
                    list = atividades;
                    break;
            }

            return list.get(position);
        }

        /**
         * Returns the position as the id. The item-click listeners below pass this id back into
         * getItem as an index.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates or reuses a row, installs a new item-click listener on the whole ListView, then
         * binds the row by tipo. A ListView holds one item-click listener, so each bind replaces
         * it and the one set last handles the next click. Each version looks up the clicked row
         * through getItem(id) rather than capturing this position, so any of them acts on the row
         * actually clicked.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if(view == null){
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(this.context);

                view = inflater.inflate(R.layout.lista_minhas_atividades_item_lista, parent, false);

                holder.foto = (ImageView) view.findViewById(R.id.imvFoto);
                holder.titulo = (TextView) view.findViewById(R.id.tvTitulo);
                holder.textoFeedback = (TextView) view.findViewById(R.id.tvTextoFeedback);
                holder.menuButton = view.findViewById(R.id.btMenuPopup);
                holder.privacyContainer = view.findViewById(R.id.containerPrivacidade);
               // This runs only when the row is inflated. Both branches below set the menu
               // button visibility again on every bind.
               if (Sessao.getInstancia().isModoDemonstracao()){ holder.menuButton.setVisibility(View.GONE);}
                view.setTag(holder);
            }
            else {
                // Recycled row: its holder comes from the tag set at inflation, so every
                // visibility and text below must be set again on each bind.
                holder = (ViewHolder) view.getTag();
            }
            // Item click on the whole ListView. On the activities tab, a request-type activity
            // only gets the requests menu, and any other activity fetches its feedback at once and
            // opens the detail screen. On the requests tab, the requests menu opens for the
            // clicked Solicitacao.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    PopupMenu popupMenu = new PopupMenu(context, view);

                    // Checks tipo when the click happens, not when the listener was created, so a
                    // listener set before a tab switch still picks the right list.
                    if (tipo != Tipo.SOLICITACAOFEEDBACK) {

                        final Atividade clicked = (Atividade) getItem((int) id);
                        // Compares the raw type code with the enum's value. Request-type
                        // activities get the requests menu, which the handler below reads through
                        // its escreverFeedback and ver cases.
                        if (clicked.getTipoDeAtividade() == Tipo.SOLICITACAOFEEDBACK.getValue()) {
                            popupMenu.inflate(R.menu.minhas_atividades_item_solicitacoes_menu_popup);
                        } else {
                            final Bundle bundle = new Bundle();

                            try {


                                // Asynchronous fetch. The callback wraps the returned feedback in
                                // a FeedbackCopy and opens FragmentDetalhesFeedback without the
                                // special transition. Any exception while building or launching it
                                // becomes the retry-later alert.
                                ServiceFactory.newFeedbackRepository().loadFeedback(clicked.getIdFeedback(), new ResultCallback<Resposta<Feedback>>() {
                                    @Override
                                    public void onResult(Resposta<Feedback> result) {
                                        try {


                                            SecondActivity.launchWithFeedback(context, FragmentDetalhesFeedback.class, bundle, new SecondActivity.FeedbackCopy(result.getDados()), new SecondActivity.TransitionOptions(false));

                                        } catch (Exception ex) {


                                        AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                        alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                        alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                        alerta.create().show();
                                    }
                                    }
                                });
                            } catch (Exception ex) {


                                AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                alerta.create().show();

                            }
                        }
                        // Menu handler for activity rows. The Reativar case only builds a
                        // confirmation dialog, and that dialog is shown after the switch.
                        // escreverFeedback and a started ver fetch return early, so the null
                        // alerta is never shown for them.
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                AlertDialog.Builder alerta = null;

                                switch (item.getItemId()) {
                                    case R.id.Reativar: {
                                        final Bundle bundle = new Bundle();


                                        alerta = new AlertDialog.Builder(context)
                                                .setTitle(Mensagens.getMensagem("Atenção"))
                                                .setMessage("Este Feedback está oculto para outras pessoas, ao reativar outras pessoas poderão ve-lo, deseja continuar ?")
                                                .setPositiveButton("Sim, Reativar!", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // Sets the feedback back to Situacao.ATIVO with an
                                                            // empty third argument. Success needs both
                                                            // isSucesso() and a true Boolean in the data, and
                                                            // either result only produces a snackbar.
                                                            ServiceFactory.newFeedbackRepository().changeFeedbackStatus(clicked.getIdFeedback(), Situacao.ATIVO, "", new ResultCallback<Resposta<Boolean>>() {
                                                                @Override
                                                                public void onResult(Resposta<Boolean> result) {

                                                                    if (result.isSucesso() && result.getDados()) {
                                                                        showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_sucesso_reativado"));

                                                                    } else {
                                                                        showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                                    }

                                                                }
                                                            });
                                                        } catch (Exception ex) {

                                                            androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                                            builder_.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                            builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                                            androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                                            alertDialog.show();

                                                        }
                                                    }
                                                })
                                                .setNegativeButton("Cancelar", null);
                                    }
                                    break;

                                    case R.id.escreverFeedback:
                                        Bundle bundle = new Bundle();
                                        // The compose screen receives the sender under the Pessoa
                                        // class name key. No request id is added here, unlike the
                                        // requests-tab compose below.
                                        bundle.putSerializable(Pessoa.class.getName(), clicked.getRemetente());

                                        SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));

                                        return false;
                                    case R.id.ver:
                                        final Bundle detalhesBundle = new Bundle();

                                        try {


                                            ServiceFactory.newFeedbackRepository().loadFeedback(clicked.getIdFeedback(), new ResultCallback<Resposta<Feedback>>() {
                                                @Override
                                                public void onResult(Resposta<Feedback> result) {
                                                    try {

                                                        SecondActivity.launchWithFeedback(context, FragmentDetalhesFeedback.class, detalhesBundle, new SecondActivity.FeedbackCopy(result.getDados()), new SecondActivity.TransitionOptions(false));
                                                    } catch (Exception ex) {

                                                        AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                                        alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                        alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                                        alerta.create().show();


                                                    }
                                                }});
                                            // Returning here skips the alerta.create().show()
                                            // after the switch, because alerta is still null on
                                            // this path.
                                            return false;
                                        }
                                        catch (Exception ex){
                                        // A synchronous failure builds the alert here; the break
                                        // then reaches the shared show call below.
                                        alerta = new AlertDialog.Builder(context);
                                        alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                        alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                    }
                                    break;
                                    // Menu items this switch does not handle, such as
                                    // removerSolicitacao from the requests menu, return before the
                                    // shared show call and so do nothing.
                                    default:
                                        return false;
                                }

                                alerta.create().show();


                                return false;
                            }
                        });

                        popupMenu.show();

                    } else {
                        // Requests tab. getItem returns a Solicitacao here, and its menu offers
                        // compose, timeline and remove.
                        final Solicitacao clicked = (Solicitacao) getItem((int) id);
                        final PopupMenu popupMenu2 = new PopupMenu(context, view);

                        popupMenu2.inflate(R.menu.minhas_atividades_item_solicitacoes_menu_popup);
                        popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                Bundle bundle = null;

                                AlertDialog.Builder alerta = null;

                                switch (item.getItemId()) {
                                    case R.id.escreverFeedback:
                                        bundle = new Bundle();
                                        bundle.putSerializable(Pessoa.class.getName(), clicked.getRemetente());
                                        // Adds the request id next to the sender, which ties the
                                        // compose screen to the request being answered.
                                        bundle.putString("idsolicitacao", clicked.getId());

                                        SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));
                                        break;
                                    case R.id.ver:
                                        bundle = new Bundle();

                                        // Opens the timeline with an empty bundle and
                                        // TransitionOptions(true), unlike the other launches in
                                        // this file, which pass false.
                                        SecondActivity.launchWithExtras(context, TimelineFragment.class, bundle, new SecondActivity.TransitionOptions(true));
                                        break;
                                    case R.id.removerSolicitacao:
                                        bundle = new Bundle();


                                        alerta = new AlertDialog.Builder(context)
                                                .setTitle(Mensagens.getMensagem("Atenção"))
                                                .setMessage("Deseja realmente excluir a solicitação de feedback ?")
                                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Deletes the request on the server. On success a new
                                            // LoadActivitiesThread reloads the list for the
                                            // current tipo, and the confirmation snackbar is
                                            // shown. Any other outcome shows the failure snackbar.
                                            ServiceFactory.newFeedbackRepository().deleteFeedbackRequest(clicked.getId(), new ResultCallback<Resposta<Boolean>>() {
                                                @Override
                                                public void onResult(Resposta<Boolean> result) {

                                                    if (result.isSucesso() && result.getDados()) {
                                                        MinhasAtividadesFragment.LoadActivitiesThread activitiesThread = new MinhasAtividadesFragment.LoadActivitiesThread();

                                                        activitiesThread.start();
                                                        showSnackbar(rootView,Mensagens.getMensagem("solicitacao_excluida"));

                                                    } else {
                                                        showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                    }

                                                }
                                            });
                                        } catch (Exception ex) {

                                            androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                            builder_.setMessage("Não foi possível buscar a solicitação de feedback solicitado, tente novamente mais tarde.");
                                            builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                            androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                            alertDialog.show();

                                        }
                                    }
                                }).setNegativeButton("Cancelar", null)
                            ;
                                        // Only the remove case shows a dialog. The compose and
                                        // timeline cases break out of the switch without touching
                                        // alerta.
                                        alerta.create().show();

                                        break;

                                }



                                return false;
                            }
                        });

                        popupMenu2.show();
                    }

                }
            });

            // Binding starts here. The item is cast by tipo, so getItem and the branch below must
            // agree on which list is active.
            Object item = getItem(position);

            if (tipo == Tipo.SOLICITACAOFEEDBACK) {
                    final Solicitacao solicitacao = (Solicitacao) item;
                    final Pessoa remetente = solicitacao.getRemetente();
                    // Names only the first recipient. The array needs at least one element, or
                    // indexing throws ArrayIndexOutOfBoundsException.
                    Destinatario destinatario =    solicitacao.getDestinatarios()[0];

                    final String nomeRemetente = remetente.getNome();
                    String nomeDestinatario = destinatario.getNome();

                    CharSequence text = null;


                    if (pessoaLogada.equals(remetente)) {
                        text = TextUtils.concat("Você", " solicitou um feedback para ", nomeDestinatario);
                    } else {
                        text = TextUtils.concat(nomeRemetente, " solicitou um feedback.");
                    }


                    holder.titulo.setText(text);
                    FeedbackViews.loadPessoaPhoto(holder.foto, solicitacao.getRemetente());
                    // Hidden first because a recycled row may still show text from an activity.
                    // The description check below shows it again when needed.
                    holder.textoFeedback.setVisibility(View.GONE);
                    // Demo mode hides the row menu. This assignment runs on every bind, so a
                    // recycled row cannot keep a stale visibility.
                    holder.menuButton.setVisibility(Sessao.getInstancia().isModoDemonstracao() ? View.GONE : View.VISIBLE);

                    // Row menu button for a request. It captures this row's solicitacao directly
                    // instead of going through getItem, and offers the same compose, timeline and
                    // remove actions as the item click.
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final PopupMenu popupMenu  = new PopupMenu(context, view);
                            popupMenu.inflate(R.menu.minhas_atividades_item_solicitacoes_menu_popup);


                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Bundle bundle = null;
                                    AlertDialog.Builder alerta = null;
                                    switch (item.getItemId()) {
                                        case R.id.escreverFeedback:
                                            bundle = new Bundle();
                                            bundle.putSerializable(Pessoa.class.getName(), solicitacao.getRemetente());
                                            bundle.putString("idsolicitacao", solicitacao.getId());

                                            SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));
                                            break;
                                        case R.id.ver:
                                            bundle = new Bundle();

                                            SecondActivity.launchWithExtras(context, TimelineFragment.class, bundle, new SecondActivity.TransitionOptions(true));
                                            break;
                                        case R.id.removerSolicitacao:
                                            bundle = new Bundle();


                                            alerta = new AlertDialog.Builder(context)
                                                    .setTitle(Mensagens.getMensagem("Atenção"))
                                                    .setMessage("Deseja realmente excluir a solicitação de feedback ?")
                                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // Same delete flow as the item-click version: a
                                                            // reload and a snackbar on success, and the failure
                                                            // snackbar otherwise.
                                                            ServiceFactory.newFeedbackRepository().deleteFeedbackRequest(solicitacao.getId(), new ResultCallback<Resposta<Boolean>>() {
                                                                @Override
                                                                public void onResult(Resposta<Boolean> result) {

                                                                    if (result.isSucesso() && result.getDados()) {
                                                                        MinhasAtividadesFragment.LoadActivitiesThread activitiesThread = new MinhasAtividadesFragment.LoadActivitiesThread();

                                                                        activitiesThread.start();
                                                                        showSnackbar(rootView,Mensagens.getMensagem("solicitacao_excluida"));

                                                                    } else {
                                                                        showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                                    }

                                                                }
                                                            });
                                                        } catch (Exception ex) {

                                                            androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                                            builder_.setMessage("Não foi possível buscar a solicitação de feedback solicitado, tente novamente mais tarde.");
                                                            builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                                            androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                                            alertDialog.show();

                                                        }
                                                    }
                                                }).setNegativeButton("Cancelar", null)
                                            ;
                                            alerta.create().show();

                                            break;

                                    }

                                    return false;
                                }
                            });


                            popupMenu.show();
                        }
                    });

                    // Descriptions containing "CRIOU" leave the text hidden, and any other
                    // description is shown. getDescricao must not return null, or contains throws.
                    if ( !solicitacao.getDescricao().contains("CRIOU"))
                {
                    holder.textoFeedback.setText(solicitacao.getDescricao());
                    holder.textoFeedback.setVisibility(View.VISIBLE);
                }
                // Request rows never show the privacy container.
                holder.privacyContainer.setVisibility(View.GONE);

                // Replaces the listener set at the top of getView with one that behaves the same
                // way, reading the clicked row through getItem(id).
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        PopupMenu popupMenu = new PopupMenu(context, view);

                        if (tipo != Tipo.SOLICITACAOFEEDBACK) {

                            final Atividade clicked = (Atividade) getItem((int) id);

                            if (clicked.getTipoDeAtividade() == Tipo.SOLICITACAOFEEDBACK.getValue()) {
                                popupMenu.inflate(R.menu.minhas_atividades_item_solicitacoes_menu_popup);
                            } else {
                                final Bundle bundle = new Bundle();

                                try {


                                    // Same immediate fetch as the first listener: the returned
                                    // feedback opens the detail screen, or an alert is shown on
                                    // any exception.
                                    ServiceFactory.newFeedbackRepository().loadFeedback(clicked.getIdFeedback(), new ResultCallback<Resposta<Feedback>>() {
                                        @Override
                                        public void onResult(Resposta<Feedback> result) {
                                            try {


                                                SecondActivity.launchWithFeedback(context, FragmentDetalhesFeedback.class, bundle, new SecondActivity.FeedbackCopy(result.getDados()), new SecondActivity.TransitionOptions(false));

                                            } catch (Exception ex) {


                                                AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                                alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                                alerta.create().show();
                                            }
                                        }
                                    });
                                } catch (Exception ex) {


                                    AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                    alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                    alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                    alerta.create().show();

                                }
                            }
                            // Same activity menu handler as above: Reativar confirms and then
                            // changes status, escreverFeedback opens compose, and ver fetches and
                            // opens details.
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    AlertDialog.Builder alerta = null;

                                    switch (item.getItemId()) {
                                        case R.id.Reativar: {
                                            final Bundle bundle = new Bundle();


                                            alerta = new AlertDialog.Builder(context)
                                                    .setTitle(Mensagens.getMensagem("Atenção"))
                                                    .setMessage("Este Feedback está oculto para outras pessoas, ao reativar outras pessoas poderão ve-lo, deseja continuar ?")
                                                    .setPositiveButton("Sim, Reativar!", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                ServiceFactory.newFeedbackRepository().changeFeedbackStatus(clicked.getIdFeedback(), Situacao.ATIVO, "", new ResultCallback<Resposta<Boolean>>() {
                                                                    @Override
                                                                    public void onResult(Resposta<Boolean> result) {

                                                                        if (result.isSucesso() && result.getDados()) {
                                                                            showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_sucesso_reativado"));

                                                                        } else {
                                                                            showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                                        }

                                                                    }
                                                                });
                                                            } catch (Exception ex) {

                                                                androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                                                builder_.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                                builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                                                androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                                                alertDialog.show();

                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton("Cancelar", null);
                                        }
                                        break;

                                        case R.id.escreverFeedback:
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable(Pessoa.class.getName(), clicked.getRemetente());

                                            SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));

                                            return false;
                                        case R.id.ver:
                                            final Bundle detalhesBundle = new Bundle();

                                            try {


                                                ServiceFactory.newFeedbackRepository().loadFeedback(clicked.getIdFeedback(), new ResultCallback<Resposta<Feedback>>() {
                                                    @Override
                                                    public void onResult(Resposta<Feedback> result) {
                                                        try {

                                                            SecondActivity.launchWithFeedback(context, FragmentDetalhesFeedback.class, detalhesBundle, new SecondActivity.FeedbackCopy(result.getDados()), new SecondActivity.TransitionOptions(false));
                                                        } catch (Exception ex) {

                                                            AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                                            alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                            alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                                            alerta.create().show();


                                                        }
                                                    }});
                                                return false;
                                            }
                                            catch (Exception ex){
                                                alerta = new AlertDialog.Builder(context);
                                                alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                            }
                                            break;
                                        default:
                                            return false;
                                    }

                                    alerta.create().show();


                                    return false;
                                }
                            });

                            popupMenu.show();

                        } else {
                            // Requests-tab branch of this listener. It matches the earlier one,
                            // including the reload after a successful delete.
                            final Solicitacao clicked = (Solicitacao) getItem((int) id);
                            final PopupMenu popupMenu2 = new PopupMenu(context, view);

                            popupMenu2.inflate(R.menu.minhas_atividades_item_solicitacoes_menu_popup);
                            popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Bundle bundle = null;

                                    AlertDialog.Builder alerta = null;

                                    switch (item.getItemId()) {
                                        case R.id.escreverFeedback:
                                            bundle = new Bundle();
                                            bundle.putSerializable(Pessoa.class.getName(), clicked.getRemetente());
                                            bundle.putString("idsolicitacao", clicked.getId());

                                            SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));
                                            break;
                                        case R.id.ver:
                                            bundle = new Bundle();

                                            SecondActivity.launchWithExtras(context, TimelineFragment.class, bundle, new SecondActivity.TransitionOptions(true));
                                            break;
                                        case R.id.removerSolicitacao:
                                            bundle = new Bundle();


                                            alerta = new AlertDialog.Builder(context)
                                                    .setTitle(Mensagens.getMensagem("Atenção"))
                                                    .setMessage("Deseja realmente excluir a solicitação de feedback ?")
                                                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                ServiceFactory.newFeedbackRepository().deleteFeedbackRequest(clicked.getId(), new ResultCallback<Resposta<Boolean>>() {
                                                                    @Override
                                                                    public void onResult(Resposta<Boolean> result) {

                                                                        if (result.isSucesso() && result.getDados()) {
                                                                            MinhasAtividadesFragment.LoadActivitiesThread activitiesThread = new MinhasAtividadesFragment.LoadActivitiesThread();

                                                                            activitiesThread.start();
                                                                            showSnackbar(rootView,Mensagens.getMensagem("solicitacao_excluida"));

                                                                        } else {
                                                                            showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                                        }

                                                                    }
                                                                });
                                                            } catch (Exception ex) {

                                                                androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                                                builder_.setMessage("Não foi possível buscar a solicitação de feedback solicitado, tente novamente mais tarde.");
                                                                builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                                                androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                                                alertDialog.show();

                                                            }
                                                        }
                                                    }).setNegativeButton("Cancelar", null)
                                            ;
                                            alerta.create().show();

                                            break;

                                    }



                                    return false;
                                }
                            });

                            popupMenu2.show();
                        }
                    }
                });



                }
                else {
                    // Activities tab. Each later step overwrites the visibility of photo, menu
                    // button and text, because a recycled row keeps what the previous bind set.
                    final Atividade atividade = (Atividade) item;
                    setActivityText(holder.titulo, atividade);

                    // OCULTADO rows show the menu button and no photo. All other types hide the
                    // menu button and load the sender's photo.
                    if(atividade.getTipoDeAtividade() != Tipo.OCULTADO.getValue())
                    {
                        FeedbackViews.loadPessoaPhoto(holder.foto, atividade.getRemetente());
                        holder.menuButton.setVisibility(View.GONE);
                    }
                    if(atividade.getTipoDeAtividade() == Tipo.OCULTADO.getValue())
                    {
                        holder.menuButton.setVisibility(View.VISIBLE);
                        // Passes no URI to the image loader, so the photo from an earlier bind
                        // does not stay on a hidden-feedback row.
                        ImageLoader.getInstance().displayImage(null, holder.foto);

                        adapter.notifyDataSetChanged();
                    }
                    // DEACORDO and APLAUSO, and values containing "CRIOU", hide the text. A null
                    // valor throws here. The COMENTARIO and SOLICITACAOFEEDBACK check further down
                    // runs after this one and can show the text again.
                    if (atividade.getTipoDeAtividade() == Tipo.APLAUSO.getValue() || atividade.getTipoDeAtividade() == Tipo.DEACORDO.getValue()  || atividade.getValor().contains("CRIOU")) {
                        holder.textoFeedback.setVisibility(View.GONE);
                    } else {
                        holder.textoFeedback.setVisibility(View.VISIBLE);
                         holder.textoFeedback.setText(atividade.getValor());

                        holder.privacyContainer.setVisibility(View.GONE);
                    }

                    // Replaces the item click listener once more. It reads the row through
                    // getItem(id) like the others, and also shows the loading dialog while the
                    // feedback behind an activity is fetched.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            PopupMenu popupMenu = new PopupMenu(context, view);

                            if (tipo != Tipo.SOLICITACAOFEEDBACK) {

                                final Atividade clicked = (Atividade) getItem((int) id);

                                if (clicked.getTipoDeAtividade() == Tipo.SOLICITACAOFEEDBACK.getValue()) {
                                    popupMenu.inflate(R.menu.minhas_atividades_item_solicitacoes_menu_popup);
                                } else {
                                    final Bundle bundle = new Bundle();
                                    // Shows the loading dialog before the asynchronous fetch. It
                                    // is dismissed at the start of the callback, and in the catch
                                    // when the call fails synchronously, so both paths close it.
                                    showLoadingDialog();

                                    try {


                                        ServiceFactory.newFeedbackRepository().loadFeedback(clicked.getIdFeedback(), new ResultCallback<Resposta<Feedback>>() {
                                            @Override
                                            public void onResult(Resposta<Feedback> result) {
                                                dismissLoadingDialog();
                                                try {


                                                    SecondActivity.launchWithFeedback(context, FragmentDetalhesFeedback.class, bundle, new SecondActivity.FeedbackCopy(result.getDados()), new SecondActivity.TransitionOptions(false));

                                                } catch (Exception ex) {


                                                    AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                                    alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                    alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                                    alerta.create().show();
                                                }
                                            }
                                        });
                                    } catch (Exception ex) {

                                        dismissLoadingDialog();
                                        AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                        alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                        alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                        alerta.create().show();

                                    }
                                }
                                // Same activity menu handler as in the earlier listeners.
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        AlertDialog.Builder alerta = null;

                                        switch (item.getItemId()) {
                                            case R.id.Reativar: {
                                                final Bundle bundle = new Bundle();


                                                alerta = new AlertDialog.Builder(context)
                                                        .setTitle(Mensagens.getMensagem("Atenção"))
                                                        .setMessage("Este Feedback está oculto para outras pessoas, ao reativar outras pessoas poderão ve-lo, deseja continuar ?")
                                                        .setPositiveButton("Sim, Reativar!", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    ServiceFactory.newFeedbackRepository().changeFeedbackStatus(clicked.getIdFeedback(), Situacao.ATIVO, "", new ResultCallback<Resposta<Boolean>>() {
                                                                        @Override
                                                                        public void onResult(Resposta<Boolean> result) {

                                                                            if (result.isSucesso() && result.getDados()) {
                                                                                showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_sucesso_reativado"));

                                                                            } else {
                                                                                showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                                            }

                                                                        }
                                                                    });
                                                                } catch (Exception ex) {

                                                                    androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                                                    builder_.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                                    builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                                                    androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                                                    alertDialog.show();

                                                                }
                                                            }
                                                        })
                                                        .setNegativeButton("Cancelar", null);
                                            }
                                            break;

                                            case R.id.escreverFeedback:
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable(Pessoa.class.getName(), clicked.getRemetente());

                                                SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));

                                                return false;
                                            case R.id.ver:
                                                final Bundle detalhesBundle = new Bundle();

                                                try {


                                                    ServiceFactory.newFeedbackRepository().loadFeedback(clicked.getIdFeedback(), new ResultCallback<Resposta<Feedback>>() {
                                                        @Override
                                                        public void onResult(Resposta<Feedback> result) {
                                                            try {

                                                                SecondActivity.launchWithFeedback(context, FragmentDetalhesFeedback.class, detalhesBundle, new SecondActivity.FeedbackCopy(result.getDados()), new SecondActivity.TransitionOptions(false));
                                                            } catch (Exception ex) {

                                                                AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                                                alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                                alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                                                alerta.create().show();


                                                            }
                                                        }});
                                                    return false;
                                                }
                                                catch (Exception ex){
                                                    alerta = new AlertDialog.Builder(context);
                                                    alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                    alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                                }
                                                break;
                                            default:
                                                return false;
                                        }

                                        alerta.create().show();


                                        return false;
                                    }
                                });

                                popupMenu.show();

                            } else {
                                // Requests-tab branch. It refers to LoadActivitiesThread by its
                                // simple name, which resolves to the same inner class as the
                                // qualified name used above.
                                final Solicitacao clicked = (Solicitacao) getItem((int) id);
                                final PopupMenu popupMenu2 = new PopupMenu(context, view);

                                popupMenu2.inflate(R.menu.minhas_atividades_item_solicitacoes_menu_popup);
                                popupMenu2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        Bundle bundle = null;

                                        AlertDialog.Builder alerta = null;

                                        switch (item.getItemId()) {
                                            case R.id.escreverFeedback:
                                                bundle = new Bundle();
                                                bundle.putSerializable(Pessoa.class.getName(), clicked.getRemetente());
                                                bundle.putString("idsolicitacao", clicked.getId());

                                                SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));
                                                break;
                                            case R.id.ver:
                                                bundle = new Bundle();

                                                SecondActivity.launchWithExtras(context, TimelineFragment.class, bundle, new SecondActivity.TransitionOptions(true));
                                                break;
                                            case R.id.removerSolicitacao:
                                                bundle = new Bundle();


                                                alerta = new AlertDialog.Builder(context)
                                                        .setTitle(Mensagens.getMensagem("Atenção"))
                                                        .setMessage("Deseja realmente excluir a solicitação de feedback ?")
                                                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                try {
                                                                    ServiceFactory.newFeedbackRepository().deleteFeedbackRequest(clicked.getId(), new ResultCallback<Resposta<Boolean>>() {
                                                                        @Override
                                                                        public void onResult(Resposta<Boolean> result) {

                                                                            if (result.isSucesso() && result.getDados()) {
                                                                                LoadActivitiesThread activitiesThread = new LoadActivitiesThread();

                                                                                activitiesThread.start();
                                                                                showSnackbar(rootView,Mensagens.getMensagem("solicitacao_excluida"));

                                                                            } else {
                                                                                showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                                            }

                                                                        }
                                                                    });
                                                                } catch (Exception ex) {

                                                                    androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                                                    builder_.setMessage("Não foi possível buscar a solicitação de feedback solicitado, tente novamente mais tarde.");
                                                                    builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                                                    androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                                                    alertDialog.show();

                                                                }
                                                            }
                                                        }).setNegativeButton("Cancelar", null)
                                                ;
                                                alerta.create().show();

                                                break;

                                        }



                                        return false;
                                    }
                                });

                                popupMenu2.show();
                            }

                        }
                    });



                    // The menu button is visible only on OCULTADO rows, as set above, so this
                    // handler runs only for hidden feedbacks in practice. It acts on the captured
                    // atividade rather than on getItem.
                    holder.menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final PopupMenu popupMenu = new PopupMenu(context, view);



                            // A feedback request type gets the requests menu, OCULTADO the menu
                            // with reactivation, and any other type the view-only menu. Only items
                            // in the inflated menu can reach the handler below.
                            popupMenu.inflate(atividade.getTipoDeAtividade() == Tipo.SOLICITACAOFEEDBACK.getValue() ? R.menu.minhas_atividades_item_solicitacoes_menu_popup : atividade.getTipoDeAtividade() == Tipo.OCULTADO.getValue() ? R.menu.minhas_atividades_item_menu_ver_reativar : R.menu.minhas_atividades_item_menu_ver);

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    AlertDialog.Builder alerta = null;


                                    switch (item.getItemId()) {
                                        case R.id.Reativar: {
                                            final Bundle bundle = new Bundle();


                                            alerta = new AlertDialog.Builder(context)
                                                    .setTitle(Mensagens.getMensagem("Atenção"))
                                                    .setMessage("Este Feedback está oculto para outras pessoas, ao reativar outras pessoas poderão ve-lo, deseja continuar ?")
                                                    .setPositiveButton("Sim, Reativar!", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                // Reactivates the feedback of this captured
                                                                // activity. Success and failure only produce
                                                                // snackbars; the list is not reloaded.
                                                                ServiceFactory.newFeedbackRepository().changeFeedbackStatus(atividade.getIdFeedback(), Situacao.ATIVO, "", new ResultCallback<Resposta<Boolean>>() {
                                                                    @Override
                                                                    public void onResult(Resposta<Boolean> result) {

                                                                        if (result.isSucesso() && result.getDados()) {
                                                                            showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_sucesso_reativado"));

                                                                        } else {
                                                                            showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));

                                                                        }

                                                                    }
                                                                });
                                                            } catch (Exception ex) {

                                                                androidx.appcompat.app.AlertDialog.Builder builder_ = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                                                                builder_.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                                builder_.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                                                androidx.appcompat.app.AlertDialog alertDialog = builder_.create();
                                                                alertDialog.show();

                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton("Cancelar", null);
                                        }
                                        break;

                                        case R.id.escreverFeedback:
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable(Pessoa.class.getName(), atividade.getRemetente());

                                            SecondActivity.launchWithExtras(context, EnviarFeedbackFragment2.class, bundle, new SecondActivity.TransitionOptions(false));

                                            return false;
                                        case R.id.ver:
                                            final Bundle detalhesBundle = new Bundle();

                                            try {


                                                // Fetches the feedback and opens the detail screen.
                                                // Any exception during the launch shows the
                                                // retry-later alert.
                                                ServiceFactory.newFeedbackRepository().loadFeedback(atividade.getIdFeedback(), new ResultCallback<Resposta<Feedback>>() {
                                                    @Override
                                                    public void onResult(Resposta<Feedback> result) {
                                                        try {

                                                            SecondActivity.launchWithFeedback(context, FragmentDetalhesFeedback.class, detalhesBundle, new SecondActivity.FeedbackCopy(result.getDados()), new SecondActivity.TransitionOptions(false));
                                                        } catch (Exception ex) {

                                                            AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                                                            alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                            alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                                            alerta.create().show();
                                                        }
                                                    }});
                                                return false;
                                            }
                                            catch (Exception ex){
                                                alerta = new AlertDialog.Builder(context);
                                                alerta.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde.");
                                                alerta.setNeutralButton(Mensagens.getMensagem("sair_ok"), null);
                                            }
                                            break;
                                        default:
                                            return false;
                                    }
                                    // Reached only after break. alerta was set by the Reativar
                                    // case or by a synchronous ver failure, and every other case
                                    // returned earlier.
                                    alerta.create().show();
                                    return false;
                                }
                            });
                            popupMenu.show();
                        }
                    });

                    // Runs after the APLAUSO/DEACORDO/"CRIOU" check and can show the text again.
                    // For example, a COMENTARIO whose valor contains "CRIOU" is hidden there and
                    // shown here, as long as the valor is not blank.
                    if (atividade.getTipoDeAtividade() == Tipo.COMENTARIO.getValue() || atividade.getTipoDeAtividade() == Tipo.SOLICITACAOFEEDBACK.getValue()) {
                        if (!StringNormalizer.isBlank(atividade.getValor())) {
                            holder.textoFeedback.setText(atividade.getValor());
                            holder.textoFeedback.setVisibility(View.VISIBLE);
                        }
                    }
                }


            // Returns the bound row for the ListView to display or recycle.
            return view;
        }
    }

    /**
     * One listener serves both tab buttons. The clicked view decides which tab is selected.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Clears both backgrounds, then styles the chosen tab, swaps in an empty list for it and
        // sets tipo before starting the thread. The thread reads tipo when it runs, so reordering
        // these steps would fetch the previous tab's data.
        private void selectTab(View view) {
            solicitacoesButton.setBackgroundColor(Color.TRANSPARENT);
            feedbacksButton.setBackgroundColor(Color.TRANSPARENT);

            Thread thread;

            if (view.equals(solicitacoesButton)) {
                // Requests tab. Emptying its list first keeps old requests off the screen until
                // the new load arrives.
                adapter.setSolicitacoes(new ArrayList<Solicitacao>());
                tipo = Tipo.SOLICITACAOFEEDBACK;
                view.setBackground(solicitacoesTabBackground);
                // The unselected tab's text takes the theme base color, and the selected tab's
                // text is white to contrast with its tinted background.
                feedbacksButton.setTextColor(ThemeColors.getBaseColor(getContext()));
                solicitacoesButton.setTextColor(Color.WHITE);

                thread = new LoadActivitiesThread();
            } else {
                // Any view other than the requests button is treated as the feedbacks tab and sets
                // tipo to FEEDBACK.
                adapter.setAtividades(new ArrayList<Atividade>());
                tipo =Tipo.FEEDBACK;
                // The feedbacks tab, when chosen, gets the right-rounded drawable.
                view.setBackground(feedbacksTabBackground);
                solicitacoesButton.setTextColor(ThemeColors.getBaseColor(getContext()));
                feedbacksButton.setTextColor(Color.WHITE);

                thread = new LoadActivitiesThread();
            }

            // The load runs on a new thread each time, so clicking the tabs quickly can leave
            // several loads running at once.
            thread.start();
        }

        @Override
        public void onClick(View view) {
            selectTab(view);
        }
    };
  /**
   * Created in onCreateView on the main thread. The no-argument Handler constructor binds to the
   * creating thread's Looper, so handleMessage runs on the UI thread.
   */
  public ActivitiesHandler handler;
    /**
     * Receives loaded lists from LoadActivitiesThread. It acts only on what==1; the what==0
     * message sent when a load starts has no branch here.
     */
    public class ActivitiesHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Object obj = msg.obj;
                String text;

                // The payload type is checked against the current tab. If the tab changed during a
                // load, the payload does not match and the message is dropped. For example, a
                // MinhasSolicitacoes result that arrives after a switch to FEEDBACK fails the
                // MinhasAtividades check and returns.
                if (tipo ==Tipo.SOLICITACAOFEEDBACK) {
                    if (!(obj instanceof MinhasSolicitacoes)) return;

                    MinhasSolicitacoes lista = (MinhasSolicitacoes) obj;
                    adapter.setSolicitacoes(lista.getListaSolicitacoes());

                    // A count of zero or less shows the shared placeholder view with a fixed
                    // no-requests text. The adapter has already received the empty list at this
                    // point.
                    if (lista.getQuantidade() <= 0) {
                        placeholderText = (TextView) rootView.findViewById(R.id.Atividadesplaceholder);
                        placeholderText.setVisibility(View.VISIBLE);

                        text = "Você não possui nenhuma solicitação de feedback";
                        placeholderText.setText(text);
                    }
                } else {
                    if (!(obj instanceof MinhasAtividades)) return;

                    MinhasAtividades lista = (MinhasAtividades) obj;
                    adapter.setAtividades(lista.getListaAtividades());

                    // For an empty activity list the placeholder is only made visible; its text is
                    // the one the thread's callback or the layout set.
                    if (lista.getQuantidade() <= 0) {
                        placeholderText = (TextView) rootView.findViewById(R.id.Atividadesplaceholder);
                        placeholderText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }



    /**
     * Loads the list for the current tab off the UI thread. getActivity() must return an attached
     * activity, because the dialog is posted through runOnUiThread. The service callback updates
     * views and sends the result to the handler.
     */
    public class LoadActivitiesThread extends Thread {
        @Override
        public void run() {
            // Signals that a load has started. The handler ignores what==0.
            handler.sendEmptyMessage(0);

            switch (tipo) {
                case FEEDBACK:

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The BullseyeActivity dialog is shown only outside demo mode. The
                            // result callback dismisses it under the same condition.
                            if(!Sessao.getInstancia().isModoDemonstracao()) {
                                if (dialogs[0] != null) dialogs[0].dismiss();
                                dialogs[0] = new BullseyeActivity(getContext());
                                dialogs[0].setCancelable(false);
                                dialogs[0].requestWindowFeature(Window.FEATURE_NO_TITLE);

                                // A transparent window background without dimming leaves only the
                                // dialog's own content drawn over the list.
                                dialogs[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialogs[0].getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                dialogs[0].show();
                            }
                        }
                    });

                    // Requests the activities for tipo's value with "0" as the second argument.
                    // The result goes through the callback below.
                    ServiceFactory.newFeedbackQuery().loadActivities(tipo.getValue(), "0",new ResultCallback<Resposta<MinhasAtividades>>() {
                        @Override
                        public void onResult(Resposta<MinhasAtividades> result) {
                            if (result.isSucesso()) {
                                // Packs the loaded data as a what==1 message, which is the code
                                // ActivitiesHandler handles.
                                Message message = handler.obtainMessage(1, result.getDados());
                                // A successful activities load hides the requests placeholder left
                                // over from the other tab.
                                solicitacoesPlaceholderLayout.setVisibility(View.GONE);

                                // The empty-list placeholder is shown only when the list has no
                                // content and the app is not in demo mode.
                                if(!result.getDados().listaPossuiConteudo()) {
                                    if (!Sessao.getInstancia().isModoDemonstracao()) {
                                        atividadesPlaceholderLayout.setVisibility(View.VISIBLE);
                                        atividadesPlaceholder.setText(Mensagens.getMensagem("atividade_feedback_vazio"));
                                    }
                                }



                                // Sent after the placeholder decision. The handler's own empty
                                // check can still make the placeholder view visible.
                                handler.sendMessage(message);

                            } else {
                                // On failure the list stays as selectTab left it, which is empty,
                                // and the error snackbar appears only when a network is available.
                                if (NetworkUtils.isNetworkAvailable()) {
                                    Snackbar.make(rootView, Mensagens.getMensagem("atividades_erro_obter_atividades"), Snackbar.LENGTH_SHORT).show();
                                }
                            }
                            if(!Sessao.getInstancia().isModoDemonstracao()) {
                                // Must match the condition under which the dialog was shown.
                                // It is dismissed on every result.
                                dialogs[0].dismiss();
                            }
                        }
                    });
                    break;
                case SOLICITACAOFEEDBACK:

                    // Same dialog setup as the feedback case, posted to the UI thread before the
                    // request.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!Sessao.getInstancia().isModoDemonstracao()) {
                                if (dialogs[0] != null) dialogs[0].dismiss();
                                dialogs[0] = new BullseyeActivity(getContext());
                                dialogs[0].setCancelable(false);
                                dialogs[0].requestWindowFeature(Window.FEATURE_NO_TITLE);

                                dialogs[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialogs[0].getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                dialogs[0].show();
                            }
                        }
                    });

                     // Requests the feedback requests with "0" as the argument. The result flows
                     // to the handler the same way as activities.
                     ServiceFactory.newFeedbackQuery().loadFeedbackRequests("0",new ResultCallback<Resposta<MinhasSolicitacoes>>() {
                        @Override
                        public void onResult(Resposta<MinhasSolicitacoes> result) {
                            if (result.isSucesso()) {
                                Message message = handler.obtainMessage(1, result.getDados());
                                handler.sendMessage(message);
                               // A successful requests load hides the activities placeholder left
                               // over from the other tab.
                               atividadesPlaceholderLayout.setVisibility(View.GONE);

                                // The requests placeholder and its HTML text are shown only when
                                // the list is empty and the app is not in demo mode.
                                if(result.getDados().listaPossuiConteudo() || Sessao.getInstancia().isModoDemonstracao()) {
                                    Message message_ = handler.obtainMessage(1, result.getDados());
                                     handler.sendMessage(message_);
                                } else {
                                     solicitacoesPlaceholderLayout.setVisibility(View.VISIBLE);
                                     // Html.fromHtml turns the <b> tags into bold spans.
                                     // setTextSize with a single float argument uses scaled
                                     // pixels, so the text is 18sp.
                                     solicitacoesPlaceholder.setText(Html.fromHtml("Você <b>não possui</b> nenhuma<b> solicitação</b> de<b> feedback</b>"));
                                    solicitacoesPlaceholder.setTextSize(18);

                                }


                            } else {
                                // Same failure handling as the activities load: a snackbar shown
                                // only when a network is available.
                                if (NetworkUtils.isNetworkAvailable()) {
                                    Snackbar.make(rootView, Mensagens.getMensagem("atividades_erro_obter_atividades"), Snackbar.LENGTH_SHORT).show();
                                }
                            }
                            if(!Sessao.getInstancia().isModoDemonstracao()) {
                                dialogs[0].dismiss();
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Styles the layout's toolbar and installs it as the action bar. The host must be an
     * AppCompatActivity, or the cast throws ClassCastException. The title comes from Mensagens.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ThemeColors.styleToolbar(getActivity(), toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        CustomToolbar customToolbar = new CustomToolbar(toolbar);
        customToolbar.setTitle(Mensagens.getMensagem("atividades_titulo"));
        customToolbar.attach();
    }

    /**
     * Attaches the adapter to the ListView. onCreateView creates the adapter first, so the
     * ListView never receives a null adapter.
     */
    private void setupList() {
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    /**
     * Order matters: tipo, handler and adapter are set, and every view is looked up, before
     * performClick. performClick runs selectTab synchronously, and selectTab uses the buttons,
     * drawables and adapter and starts a thread whose callback touches the placeholders and the
     * handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_minhas_atividades, container, false);
        // Sets the requests tab as the default. performClick below sets the same value again.
        tipo=Tipo.SOLICITACAOFEEDBACK;

        inflater.inflate(R.layout.footer_view, null);
        handler = new ActivitiesHandler();
        adapter  = new ActivitiesAdapter(getContext());
         setupList();

        LottieAnimationView animationView = rootView.findViewById(R.id.animationView);
        // Both tab drawables receive the same base-color tint as the toolbar theme, so the
        // selected tab matches the app color.
        solicitacoesTabBackground =  getResources().getDrawable(R.drawable.bg_borda_redonda_esquerda);
        ThemeColors.tintDrawable(solicitacoesTabBackground, ThemeColors.getBaseColor(getContext()));
        feedbacksTabBackground = getResources().getDrawable(R.drawable.bg_borda_redonda_direita);
        ThemeColors.tintDrawable(feedbacksTabBackground, ThemeColors.getBaseColor(getContext()));
        solicitacoesButton = (TextView)  rootView.findViewById(R.id.btSolicitacoes);
        feedbacksButton = (TextView) rootView.findViewById(R.id.btMeusFeedbacks);

        solicitacoesPlaceholder = (TextView) rootView.findViewById(R.id.solicitacoesplaceholder);
        atividadesPlaceholder = (TextView) rootView.findViewById(R.id.Atividadesplaceholder);
        solicitacoesPlaceholderLayout = rootView.findViewById(R.id.Atividadesplaceholdersolicita);
        atividadesPlaceholderLayout = rootView.findViewById(R.id.Atividadesplaceholderlayout);

        imagemTermo = (ImageView) rootView.findViewById(R.id.imagemtermo);
        imagemTermoSolicitacao  = (ImageView) rootView.findViewById(R.id.imagemtermosolic);
        // Tints the two placeholder images with the theme base color.
        ThemeColors.tintDrawable(imagemTermo.getDrawable(), ThemeColors.getBaseColor(getContext()));
        ThemeColors.tintDrawable(imagemTermoSolicitacao.getDrawable(), ThemeColors.getBaseColor(getContext()));

        solicitacoesButton.setOnClickListener(clickListener);
        feedbacksButton.setOnClickListener(clickListener);
        // Simulates a click on the requests button, which selects that tab and starts the first
        // load before the view is returned.
        solicitacoesButton.performClick();

        // The toolbar is configured after the first load has started; the load does not depend on
        // it.
        setupToolbar();
        return rootView;
    }
}
