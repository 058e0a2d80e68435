/*
 * Shows the comments of one target (idAlvo) in a list and lets the current user (idUsuario) add
 * comments and delete the ones allowed. Loading and sending each run on a new Thread that posts
 * numbered messages to ComentariosHandler, which changes the footer, the adapter and the field on
 * the main thread. The list loads at onStart and again after a successful send or any delete, and
 * the parent fragment is told through OnComentarioEnviadoListener after a send. handler, adapter
 * and listView are created in onCreateView, so no thread may start before it has run.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.cache.NetworkUtils;
import app.net.request.ServiceFactory;
import app.core.ui.dialog.MessageDialog;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Situacao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.TicksDateHelper;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Comentario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;
import com.wafflecopter.charcounttextview.CharCountTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both ids arrive through the constructor and are kept in the arguments, which the system hands
 * back when it recreates the fragment through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class ComentariosFragment extends Fragment {

    private View rootView;
    private ComentariosAdapter adapter;
    private ListView listView;
    private EditText etComentario;
    private View btnEnviar;
    /**
     * Created in onCreateView on the main thread, so worker threads post their UI work here.
     * Codes: 0 loading, show footer; 1 list arrived; 2 comment sent; 3 sending, show footer and
     * scroll; 4 remove footer (load or send failed, or a sent comment reloads).
     */
    public ComentariosHandler handler;
    /**
     * One inflated view that serves as the loading indicator for both loading and sending; it is
     * added and removed through the handler codes.
     */
    public View footerView;
    public boolean carregandoMais;
    /**
     * The parent fragment itself; it is null when there is no parent, and case 2 checks for that
     * before use.
     */
    private OnComentarioEnviadoListener listener;
    private String idAlvo;
    private String idUsuario;

    public interface OnComentarioEnviadoListener {
        void onComentarioEnviado();
    }

    /**
     * Used when the system recreates the fragment; the ids then come from the saved arguments.
     */
    public ComentariosFragment() {
    }

    public ComentariosFragment(String idAlvo, String idUsuario) {
        Bundle args = new Bundle();
        args.putString("KEY_IDALVO", idAlvo);
        args.putString("KEY_IDUSUARIO", idUsuario);
        setArguments(args);
    }

    private void carregarComentarios() {
        new CarregarComentariosThread(idAlvo).start();
    }

    /**
     * A parent that does not implement the interface makes the cast throw, and the exception is
     * thrown again with a message. A null parent casts without error and leaves listener null.
     */
    private void obterListener() {
        try {
            listener = (OnComentarioEnviadoListener) getParentFragment();
        } catch (ClassCastException ex) {
            throw new ClassCastException("Calling Fragment must implement OnUpdateComentariosListener");
        }
    }

    /**
     * Text that is blank after trimming is not sent, but the field is cleared either way. Text
     * that is sent keeps its original spacing; for example, "  oi " goes out unchanged.
     */
    private void configurarBotaoEnviar() {
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!etComentario.getText().toString().trim().isEmpty())
                    new EnviarComentarioThread(idUsuario, idAlvo, etComentario.getText().toString()).start();
                // Clears the field at once, before the send finishes, and case 2 clears it again
                // after success.
                limparComentario();
            }
        });
    }

    private void configurarLista() {
        listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    /**
     * Shows nothing when the text is null or the device is offline.
     */
    private void mostrarMensagem(View view, String texto) {
        if (texto != null && NetworkUtils.isNetworkAvailable())
            Snackbar.make(view, texto, Snackbar.LENGTH_SHORT).show();
    }

    private void limparComentario() {
        etComentario.setText("");
    }

    /**
     * Requires the parent to be FeedbackDialogFragment. The
     * dialog is dismissed before the profile timeline opens.
     */
    private void abrirPerfil(Pessoa pessoa) {
        FeedbackDialogFragment dialog = (FeedbackDialogFragment) getParentFragment();
        dialog.getDialog().dismiss();

        Bundle params = new Bundle();
        params.putSerializable(Pessoa.class.getName(), pessoa);
        params.putBoolean("KEY_EXIBIR_BACK_ARROW", true);

        TimelineFragment.openTimeline(getActivity(), params);
    }

    /**
     * The selection is posted so it runs after the list has handled the footer just added by case
     * 3.
     */
    private void rolarParaFim() {
        if (listView.getCount() > 0)
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(listView.getCount() - 1);
                }
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_comentarios, container, false);
        // Requires arguments set by the two-argument constructor or restored by the system.
        idAlvo = getArguments().getString("KEY_IDALVO");
        idUsuario = getArguments().getString("KEY_IDUSUARIO");
        getActivity().setTitle(Mensagens.getMensagem("timeline_comentarios"));

        // Inflated with no parent because it is attached later through addFooterView.
        footerView = inflater.inflate(R.layout.footer_view, null);
        handler = new ComentariosHandler();
        // Starts empty; the first list arrives through handler code 1.
        adapter = new ComentariosAdapter(new ArrayList<Comentario>());

        etComentario = rootView.findViewById(R.id.etComentario);
        etComentario.setInputType(InputType.TYPE_CLASS_TEXT);
        etComentario.requestFocus();
        btnEnviar = rootView.findViewById(R.id.btEnviarComentario);

        CharCountTextView tvTextCounter = rootView.findViewById(R.id.tvTextCounter);
        tvTextCounter.setEditText(etComentario);
        // The counter and the input filter both use 255, so the counter matches the hard limit,
        // and pasted text longer than that is cut to 255 characters.
        tvTextCounter.setMaxCharacters(255);
        etComentario.setFilters(new InputFilter[] { new InputFilter.LengthFilter(255) });
        tvTextCounter.setCharCountChangedListener(new CharCountTextView.CharCountChangedListener() {
            @Override public void onCountChanged(int countRemaining, boolean hasExceededLimit) { }
        });

        configurarLista();
        configurarBotaoEnviar();
        obterListener();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads every time the fragment starts, including when it becomes visible again after
        // being stopped.
        carregarComentarios();
    }

    private class ComentariosHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    listView.addFooterView(footerView);
                    break;
                case 1:
                    // The whole list is replaced: Arrays.asList wraps the received array as a
                    // fixed-size list that backs the adapter.
                    Comentario[] comentarios = (Comentario[]) msg.obj;
                    listView.removeFooterView(footerView);
                    adapter.atualizarLista(Arrays.asList(comentarios));
                    carregandoMais = false;
                    break;
                case 2:
                    // After a successful send, the sending footer is removed, the list reloads, the
                    // parent is told, and the field is cleared.
                    handler.sendEmptyMessage(4);
                    carregarComentarios();

                    if (listener != null)
                        listener.onComentarioEnviado();

                    limparComentario();
                    break;
                case 3:
                    listView.addFooterView(footerView);
                    rolarParaFim();
                    break;
                case 4:
                    listView.removeFooterView(footerView);
                    break;
            }
        }
    }

    public class CarregarComentariosThread extends Thread {
        private String idAlvo;

        public CarregarComentariosThread(String idAlvo) {
            this.idAlvo = idAlvo;
        }

        @Override
        public void run() {
            // Code 0 goes out before the request, so the footer shows while it runs.
            handler.sendEmptyMessage(0);

            // idAlvo comes from the thread's own field, while idUsuario is read from the enclosing
            // fragment.
            ServiceFactory.newFeedbackRepository().loadComments(idAlvo, idUsuario, new ResultCallback<Resposta<Comentario[]>>() {
                @Override
                public void onResult(Resposta<Comentario[]> resposta) {
                    if (resposta.isSucesso()) {
                        Comentario[] comentarios = resposta.getDados();
                        Message m = handler.obtainMessage(1, comentarios);
                        handler.sendMessage(m);
                    } else {
                        // On failure only the footer is removed, and the list already shown stays
                        // as it was.
                        handler.sendEmptyMessage(4);
                    }
                }
            });
        }
    }

    public class EnviarComentarioThread extends Thread {
        private String idUsuario;
        private String idAlvo;
        private String texto;

        public EnviarComentarioThread(String idUsuario, String idAlvo, String texto) {
            this.idUsuario = idUsuario;
            this.idAlvo = idAlvo;
            this.texto = texto;
        }

        @Override
        public void run() {
            // Code 3 adds the footer and scrolls to the end, so the pending comment's spot is
            // visible during the send.
            handler.sendEmptyMessage(3);

            ServiceFactory.newFeedbackRepository().addComment(idUsuario, idAlvo, texto, new ResultCallback<Resposta<Boolean>>() {
                @Override
                public void onResult(Resposta<Boolean> resposta) {
                    // Success needs both a successful response and true data. Any other result
                    // removes the footer and, when online, shows an error, and the list is not
                    // reloaded.
                    if (resposta.isSucesso() && resposta.getDados()) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(4);
                        if (NetworkUtils.isNetworkAvailable())
                            Snackbar.make(rootView, Mensagens.getMensagem("comentario_erro_enviar"), Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private class ComentariosAdapter extends BaseAdapter {

        /**
         * Replaced as a whole by atualizarLista, never appended to.
         */
        private List<Comentario> comentarios;

        public ComentariosAdapter(List<Comentario> comentarios) {
            this.comentarios = comentarios;
        }

        @Override
        public Comentario getItem(int posicao) {
            return comentarios.get(posicao);
        }

        public void atualizarLista(List<Comentario> comentarios) {
            this.comentarios = comentarios;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return comentarios.size();
        }

        @Override
        public long getItemId(int posicao) {
            // Ids are just positions, so they change whenever the list is reloaded.
            return posicao;
        }

        @Override
        public View getView(int posicao, View contentView, ViewGroup viewGroup) {

            final ComentarioViewHolder holder;
            View view = contentView;
            // A new row inflates its views once and stores them in the holder as the tag. Recycled
            // rows read them back from the tag.
            if (view == null) {
                holder = new ComentarioViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.lista_comentarios_item_lista, viewGroup, false);
                holder.imgFoto = view.findViewById(R.id.imvFoto);
                holder.tvNome = view.findViewById(R.id.tvNome);
                holder.tvComentario = view.findViewById(R.id.tvComentario);
                holder.tvTempo = view.findViewById(R.id.tvTempo);
                holder.btMenu = view.findViewById(R.id.btMenuPopup);
                holder.btAlerta = view.findViewById(R.id.buttonAlert);
                view.setTag(holder);
            } else {
                holder = (ComentarioViewHolder) view.getTag();
            }

            final Comentario comentario = getItem(posicao);
            holder.tvNome.setText(comentario.getPessoa().getNome());
            holder.tvComentario.setText(comentario.getDescricao());
            // The ticks are formatted as a date, then shown as the time elapsed since it.
            String textoTempo = TicksDateHelper.formatarTempoRelativo(TicksDateHelper.ticksToString(comentario.getData()));
            holder.tvTempo.setText(textoTempo);

            FeedbackViews.loadPessoaPhoto(holder.imgFoto, comentario.getPessoa());

            // Status OCULTO: comment hidden by a moderator, only its author sees the alert
            String idAutor = comentario.getPessoa().getId();
            // For any other row the menu shows only when deletion is explicitly TRUE; null or
            // false hides it. The check calls equals on idUsuario, so idUsuario must not be null.
            if (comentario.getStatus() == Situacao.OCULTO.codigo && idUsuario.equals(idAutor)) {
                holder.btMenu.setVisibility(View.GONE);
                holder.btAlerta.setVisibility(View.VISIBLE);
            } else {
                holder.btMenu.setVisibility(Boolean.TRUE.equals(comentario.getPermiteexclusao()) ? View.VISIBLE : View.GONE);
                holder.btAlerta.setVisibility(View.GONE);
            }

            // Attached only to the photo, not to the name or the text.
            View.OnClickListener clickPerfil = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    abrirPerfil(comentario.getPessoa());
                }
            };

            // The listeners are set again on every getView call because recycled holders move
            // between rows; each one captures the comentario of the row now shown.
            holder.btAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog.Builder dialog = new MessageDialog.Builder(getActivity());
                    dialog.setTitle("Ítem oculto");
                    dialog.setMessage("Este ítem foi ocultado por um moderador, só você pode vê-lo.");
                    dialog.setPositiveButton("OK", null);
                    dialog.show();
                }
            });

            holder.btMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(Mensagens.getMensagem("timeline_confirmacao_excluir_titulo"))
                            .setMessage(Mensagens.getMensagem("timeline_confirmacao_excluir_comentario"))
                            .setPositiveButton(Mensagens.getMensagem("timeline_confirmacao_excluir_sim"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list is reloaded whether the delete succeeded or not,
                                    // after the matching message is shown.
                                    ServiceFactory.newFeedbackRepository().deleteComment(idAlvo, comentario.getId(), new ResultCallback<Resposta<Boolean>>() {
                                        @Override
                                        public void onResult(Resposta<Boolean> resposta) {
                                            if (resposta.isSucesso() && resposta.getDados())
                                                mostrarMensagem(rootView, Mensagens.getMensagem("timeline_msg_sucesso_exclusao"));
                                            else
                                                mostrarMensagem(rootView, Mensagens.getMensagem("timeline_msg_falha_exclusao"));

                                            carregarComentarios();
                                        }
                                    });
                                }
                            }).setNegativeButton(Mensagens.getMensagem("timeline_confirmacao_excluir_nao"), null);
                    builder.create().show();
                }
            });

            holder.imgFoto.setOnClickListener(clickPerfil);
            return view;
        }

        /**
         * Caches the six views that a recycled row needs, so findViewById runs only when a row is
         * inflated.
         */
        private class ComentarioViewHolder {
            public ImageView imgFoto;
            public TextView tvNome;
            public TextView tvComentario;
            public TextView tvTempo;
            public View btMenu;
            public View btAlerta;
        }
    }
}
