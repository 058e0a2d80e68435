/*
 * Shows the available scores in a list, returns the one tapped to the host activity as its result
 * and closes that activity. onCreateView builds a PontuacaoHandler on the UI thread and an empty
 * adapter. setupList then starts LoadPontuacoesThread, which sends message 0 to show a loading
 * footer and later message 1 with the loaded array. PontuacaoHandler applies both messages to the
 * ListView on its own thread. A score passed in the arguments under Pontuacao's class name is
 * checked when the rows are drawn.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import app.cache.MenuHelper;
import app.cache.NetworkUtils;
import app.cache.ThemeColors;
import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pontuacao;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelecionarPontuacaoFragment extends Fragment {

    private View rootView;
    private ListView listView;
    private PontuacaoAdapter adapter;
    /**
     * The tapped score is checked and then put in the result Intent under Pontuacao's class name,
     * the same key the arguments use, before the activity finishes with RESULT_OK.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        Pontuacao pontuacao = adapter.getItem(position);
        adapter.setSelected(pontuacao);
        Intent intent = new Intent();
        intent.putExtra(Pontuacao.class.getName(), pontuacao);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    };
    /**
     * Must exist before setupList runs, because the load thread sends to it as soon as it starts.
     */
    public PontuacaoHandler handler;
    public View footerView;

    /**
     * Cleared once message 1 has put the loaded items in place.
     */
    public boolean loading;

    /**
     * Needs adapter and handler built already; every call starts another load thread.
     */
    private void setupList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        LoadPontuacoesThread loadPontuacoes = new LoadPontuacoesThread();
        loadPontuacoes.start();
    }


    /**
     * Requires the activity to implement ViewProvider with a toolbar in its view, and puts the
     * localized scores title on that toolbar.
     */
    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) ((ViewProvider) getActivity()).getView().findViewById(R.id.toolbar);
        MenuHelper.configureMenu(getActivity(), this, true);
        CustomToolbar customToolbar = new CustomToolbar(toolbar);
        customToolbar.setTitle(Mensagens.getMensagem("pontos_titulo"));
        customToolbar.attach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_selecionar_pontuacao, container, false);

        // Inflated without a parent so it can be attached to the list and removed again while
        // loading.
        footerView = inflater.inflate(R.layout.footer_view, null);

        handler = new PontuacaoHandler();
        adapter = new PontuacaoAdapter(new ArrayList<>());

        setupList();
        Bundle args = getArguments();
        // If there are no arguments or no stored score, no row is checked.
        if (args != null) {
            Pontuacao selected = (Pontuacao) args.getSerializable(Pontuacao.class.getName());
            if (selected != null) {
                adapter.setSelected(selected);
            }
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        setupToolbar();

        return rootView;
    }

    /**
     * Posts 0 first so the footer is added on the handler's thread. Results, or an empty list on
     * failure, are handed over as message 1 instead of touching the list from this thread.
     */
    public class LoadPontuacoesThread extends Thread {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            ServiceFactory.newFeedbackRepository().loadScores(new ResultCallback<Resposta<Pontuacao[]>>() {
                @Override
                public void onResult(Resposta<Pontuacao[]> resposta) {
                    if (resposta.isSucesso()) {
                        Message msg = handler.obtainMessage(1, resposta.getDados());
                        handler.sendMessage(msg);
                    } else {
                        // An empty list takes the loading footer away.
                        handler.sendMessage(handler.obtainMessage(1, new Pontuacao[0]));
                        // If the network is down, a failure shows no message; the empty array
                        // still clears the footer.
                        if (NetworkUtils.isNetworkAvailable())
                            Snackbar.make(rootView, Mensagens.getMensagem("pontos_erro_listar"), Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public class PontuacaoHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 adds the footer as a non-selectable row. Message 1 removes it and replaces
            // all rows with the array as a fixed-size list. Other codes are ignored.
            switch (msg.what) {
                case 0:
                    listView.addFooterView(footerView, null, false);
                    break;
                case 1:
                    Pontuacao[] pontuacoes = (Pontuacao[]) msg.obj;
                    listView.removeFooterView(footerView);
                    adapter.setItems(Arrays.asList(pontuacoes));
                    loading = false;
                    break;
            }
        }

    }

    /**
     * A row is checked when its score equals selected, so a score from the arguments is found by
     * equality rather than by reference.
     */
    private class PontuacaoAdapter extends BaseAdapter {

        private List<Pontuacao> items;
        private Pontuacao selected;

        public PontuacaoAdapter(List<Pontuacao> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Pontuacao getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lista_selecionar_pontuacao_item_lista, parent, false);
            }
            TextView pontos = convertView.findViewById(R.id.tvPontos);
            TextView labelPontos = convertView.findViewById(R.id.tvLabelPontos);
            final View check = convertView.findViewById(R.id.check);
            ThemeColors.tintBackground(check, ThemeColors.getBaseColor(getContext()));

            Pontuacao pontuacao = getItem(position);
            // Zero points show no point text, and the label falls back to pontos_desenvolvimento
            // when the description is null or empty. Any other value, for example 5, shows "+5 "
            // plus the pontos_pontos text, with pontos_reconhecimento as the fallback. A non-empty
            // description is always used as the label.
            pontos.setText(pontuacao.getValor() == 0 ? "" : "+" + String.valueOf(pontuacao.getValor()) + " " + Mensagens.getMensagem("pontos_pontos"));
            labelPontos.setText(pontuacao.getValor() == 0 ? (pontuacao.getDescricao() == null || pontuacao.getDescricao().isEmpty() ? Mensagens.getMensagem("pontos_desenvolvimento") : pontuacao.getDescricao()) : (pontuacao.getDescricao() == null || pontuacao.getDescricao().isEmpty() ? Mensagens.getMensagem("pontos_reconhecimento") : pontuacao.getDescricao()));

            if (pontuacao.equals(selected)) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        public void setItems(List<Pontuacao> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Only moves the check mark and redraws; returning a result is left to the click listener.
         */
        public void setSelected(Pontuacao selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }
    }
}
