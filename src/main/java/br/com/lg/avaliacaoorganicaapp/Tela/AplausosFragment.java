/*
 * Lists the people who applauded one feedback in a ListView, with the data fetched on a background
 * thread. onCreateView reads the feedback id from the arguments and builds the handler, the
 * adapter and the list. onStart then starts a thread that asks the feedback repository for the
 * applauses. A successful reply reaches the handler as message 1, which swaps the adapter's list
 * and refreshes the view, while failed replies change nothing. Tapping a row's photo or name
 * closes the parent dialog and opens that person's timeline.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Aplauso;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;
import app.net.request.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment que lista os aplausos de um feedback.
 */
@SuppressLint("ValidFragment")
public class AplausosFragment extends Fragment {

    private View viewRaiz;

    private AplausosAdapter adaptador;
    private ListView listaAplausos;
    /**
     * Read from the "KEY_IDPESSOA" argument in onCreateView, which runs before onStart calls
     * carregarAplausos.
     */
    private String idFeedback;

    private void carregarAplausos() {
        // A new thread is started on every call, so each onStart issues a fresh request.
        CarregarAplausosThread t = new CarregarAplausosThread(idFeedback);
        t.start();
    }

    private void configurarLista() {
        listaAplausos = (ListView) viewRaiz.findViewById(R.id.listView);
        listaAplausos.setAdapter(adaptador);
    }

    /**
     * Abre o fragmento da timeline do usuário em questão
     *
     * @param pessoa Pessoa cuja timeline será aberta.
     */
    private void abrirPerfil(Pessoa pessoa) {
        // This works only when the fragment is nested inside a FeedbackDialogFragment. The parent
        // dialog is dismissed first so the timeline does not open behind it.
        FeedbackDialogFragment pai = ((FeedbackDialogFragment) getParentFragment());
        pai.getDialog().dismiss();

        Bundle argumentos = new Bundle();
        // The person is stored under its class name as the key, next to a flag asking the timeline
        // to show a back arrow.
        argumentos.putSerializable(Pessoa.class.getName(), pessoa);
        argumentos.putBoolean("KEY_EXIBIR_BACK_ARROW", true);

        TimelineFragment.openTimeline(getActivity(), argumentos);
    }

    /**
     * Thread que faz a requisição para carregar a lista de aplausos
     */
    public class CarregarAplausosThread extends Thread {
        private String idFeedback;

        public CarregarAplausosThread(String idFeedback) {
            this.idFeedback = idFeedback;
        }

        @Override
        public void run() {
            ServiceFactory.newFeedbackRepository()
                    .loadApplauses(this.idFeedback, new ResultCallback<Resposta<Aplauso[]>>() {
                        @Override
                        public void onResult(Resposta<Aplauso[]> resposta) {
                            // Unsuccessful replies send nothing, so the list stays as it was
                            // (empty on the first load) and no error is shown.
                            if (resposta.isSucesso()) {
                                // The data goes through the handler instead of touching views
                                // here. The handler was created in onCreateView on the main
                                // thread, so handleMessage runs there.
                                Message msg = manipulador.obtainMessage(1, resposta.getDados());
                                manipulador.sendMessage(msg);
                            }
                        }
                    });
        }
    }

    public View rodapeCarregando;

    /**
     * Dispatches on msg.what: 0 adds the loading footer, 1 carries an Aplauso[] and replaces the
     * list contents, and any other code is ignored.
     */
    private class AplausosHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // mostrar footer: carregando
                    listaAplausos.addFooterView(rodapeCarregando);
                    break;
                case 1: // sucesso ao receber a lista de aplausos
                    // For example, a reply with three applauses gives getCount 3 after the
                    // refresh, and an empty array clears the list.
                    Aplauso[] aplausos = (Aplauso[]) msg.obj;

                    listaAplausos.removeFooterView(rodapeCarregando);
                    // carregar a lista de aplausos
                    adaptador.atualizarItens(Arrays.asList(aplausos));
                    // solicitar a atualização da lista
                    adaptador.notifyDataSetChanged();

                    carregando = false;
                    break;
            }
        }
    }

    public AplausosHandler manipulador;

    public AplausosFragment() {
    }

    /**
     * Construtor. O identificador fica nos argumentos, que o sistema devolve ao recriar o fragmento.
     *
     * @param idFeedback Identificador do feedback cujos aplausos são listados.
     */
    public AplausosFragment(String idFeedback) {
        Bundle argumentos = new Bundle();
        // The key reads "KEY_IDPESSOA" but holds the feedback id, and onCreateView reads it back
        // with the same key.
        argumentos.putString("KEY_IDPESSOA", idFeedback);
        setArguments(argumentos);
    }

    /**
     * Classe responsável por implementar a adaptação da lista de aplausos na tabela
     */
    private class AplausosAdapter extends BaseAdapter {
        private List<Aplauso> itens;

        public AplausosAdapter(List<Aplauso> aplausos) {
            this.itens = aplausos;
        }

        @Override
        public Aplauso getItem(int position) {
            return itens.get(position);
        }

        public void atualizarItens(List<Aplauso> aplausos) {
            this.itens = aplausos;
        }

        @Override
        public int getCount() {
            return itens.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they shift whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the ListView has no recycled view to hand back.
            // Otherwise the old view is reused and rebound below.
            if (convertView == null) {
                LayoutInflater inf = LayoutInflater.from(getContext());

                convertView = inf.inflate(R.layout.lista_aplausos_item_lista,
                        parent, false);
            }

            ImageView imvFoto = (ImageView) convertView
                    .findViewById(R.id.imvFoto);
            TextView tvNome = (TextView) convertView.findViewById(R.id.tvNome);

            final Aplauso aplauso = getItem(position);
            tvNome.setText(aplauso.getPessoa().getNome());

            FeedbackViews.loadPessoaPhoto(imvFoto, aplauso.getPessoa());
            // A new listener is bound on each call, so a recycled row opens the person it shows
            // now, not the one it showed before.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    abrirPerfil(aplauso.getPessoa());
                }
            };
            imvFoto.setOnClickListener(clickListener);
            tvNome.setOnClickListener(clickListener);

            return convertView;
        }
    }

    /**
     * Carrega o layout do fragmento
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRaiz = inflater.inflate(R.layout.fragment_aplausos, container, false);
        // getArguments() must be non-null here. That holds only when the fragment was built with
        // the one-argument constructor or given this key some other way.
        idFeedback = getArguments().getString("KEY_IDPESSOA");

        getActivity().setTitle(Mensagens.getMensagem("timeline_aplausos"));

        rodapeCarregando = inflater.inflate(R.layout.footer_view, null);
        manipulador = new AplausosHandler();
        // The adapter starts empty so the list can show before the request returns.
        adaptador = new AplausosAdapter(new ArrayList<Aplauso>());

        configurarLista();

        return viewRaiz;
    }

    @Override
    public void onStart() {
        super.onStart();
        carregarAplausos();
    }

    public boolean carregando;
}
