/*
 * Shows who agreed with one feedback as a list of people, each with a name and a photo.
 * onCreateView reads the feedback id from the arguments and attaches an empty adapter. onStart
 * then starts a FetchDeAcordoThread, which asks the feedback repository for the agreements. On
 * success the callback posts message 1 to a Handler created on the main thread, and that handler
 * puts the array into the adapter. Tapping a person's photo or name closes the enclosing dialog
 * and opens that person's timeline.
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

import app.net.request.ServiceFactory;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DeAcordo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the DeAcordo entries of the given feedback and opens a person's timeline when
 * the photo or name is tapped.
 */
@SuppressLint("ValidFragment")
public class DeAcordoFragment extends Fragment {

    private ListView listView;
    public View footerView;
    public boolean loading;
    private DeAcordoAdapter adapter;
    /**
     * Built with the no-argument Handler constructor inside onCreateView, so it is bound to the
     * main thread's looper. Results reach the ListView on that thread, whatever thread the
     * repository callback runs on.
     */
    public DeAcordoMessageHandler handler;
    private String idFeedback;
    private View rootView;

    public DeAcordoFragment() {
    }

    /**
     * The feedback id is kept in the arguments, which the system hands back when it recreates the
     * fragment through the no-argument constructor.
     */
    public DeAcordoFragment(String idFeedback) {
        Bundle args = new Bundle();
        args.putString("KEY_ENDPOINT", idFeedback);
        setArguments(args);
    }

    /**
     * Each call starts a new thread. idFeedback must already hold the id; onCreateView reads it,
     * and it runs before onStart.
     */
    private void fetchDeAcordo() {
        new FetchDeAcordoThread(this.idFeedback).start();
    }

    /**
     * Needs rootView inflated and adapter built, so onCreateView calls it only after both exist.
     */
    private void attachAdapter() {
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    private void openPerfil(Pessoa pessoa) {
        // Only valid while this fragment is nested in a FeedbackDialogFragment. The dialog is
        // dismissed before the timeline opens.
        FeedbackDialogFragment dialogFragment = (FeedbackDialogFragment) getParentFragment();
        dialogFragment.getDialog().dismiss();
        Bundle extras = new Bundle();
        extras.putSerializable(Pessoa.class.getName(), pessoa);
        extras.putBoolean("KEY_EXIBIR_BACK_ARROW", true);
        TimelineFragment.openTimeline(getActivity(), extras);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_deacordo, container, false);
        // Reads the same key that the one-argument constructor writes.
        idFeedback = getArguments().getString("KEY_ENDPOINT");
        getActivity().setTitle(Mensagens.getMensagem("timeline_de_acordo"));
        footerView = inflater.inflate(R.layout.footer_view,null);
        handler = new DeAcordoMessageHandler();
        // The adapter starts empty, so the list shows no rows until the first successful response
        // arrives.
        adapter = new DeAcordoAdapter(new ArrayList<>());
        attachAdapter();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment fetches again. The new result
        // replaces the list rather than adding to it.
        fetchDeAcordo();
    }



    public class FetchDeAcordoThread extends Thread {

        private String idFeedback;

        public FetchDeAcordoThread(String idFeedback) {
            this.idFeedback = idFeedback;
        }

        @Override
        public void run() {
            ServiceFactory.newFeedbackRepository().loadAgreements(this.idFeedback, new ResultCallback<Resposta<DeAcordo[]>>() {
                @Override
                public void onResult(Resposta<DeAcordo[]> result) {
                    // A failed response posts nothing, so the list keeps whatever it showed
                    // before.
                    if (result.isSucesso()) {
                        // what = 1 selects the handler's branch that fills the list, and obj
                        // carries the DeAcordo array.
                        Message message = handler.obtainMessage(1, result.getDados());
                        handler.sendMessage(message);
                    }
                }
            });
        }
    }

    private class DeAcordoMessageHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    // Adiciona o footer.
                    listView.addFooterView(footerView);
                }
                break;
                case 1: {
                    // Adiciona itens na lista.
                    DeAcordo[] deacordoList = (DeAcordo[]) message.obj;
                    listView.removeFooterView(footerView);
                    // Arrays.asList wraps the array as a fixed-size list. setItems swaps the whole
                    // list and tells the ListView to redraw.
                    adapter.setItems(Arrays.asList(deacordoList));
                    loading = false;
                }
                break;
            }
        }
    }

    private class DeAcordoAdapter extends BaseAdapter {

        private List<DeAcordo> items;

        public DeAcordoAdapter(List<DeAcordo> items) {
            this.items = items;
        }

        @Override
        public DeAcordo getItem(int position) {
            return this.items.get(position);
        }

        public void setItems(List<DeAcordo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids do not follow an item across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the child views are looked up and rebound for every position,
            // even when convertView is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.lista_deacordo_item_lista, parent, false);
            }

            ImageView imgFoto = (ImageView) convertView.findViewById(R.id.imvFoto);
            TextView tvNome = (TextView) convertView.findViewById(R.id.tvNome);

            final DeAcordo item = this.getItem(position);

            tvNome.setText(item.getPessoa().getNome());
            FeedbackViews.loadPessoaPhoto(imgFoto, item.getPessoa());

            // A new listener is built on each bind so that it captures this row's item. A recycled
            // row therefore opens its current person, not the one it showed before.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPerfil(item.getPessoa());
                }
            };

            imgFoto.setOnClickListener(clickListener);
            tvNome.setOnClickListener(clickListener);
            return convertView;
        }
    }
}
