/*
 * Shows the privacy options from PrivacidadeHelper, returns the one tapped to the host activity as
 * its result and closes that activity. onCreateView fills the adapter first. It then checks the
 * option passed in the arguments, or the first option when the arguments hold none, and reads
 * whether there are several recipients. With several recipients, rows 2 and 3 are drawn faded and
 * taps outside rows 0 and 1 are ignored. PrivacidadeHandler can replace both the helper's option
 * list and the adapter items from a message carrying a Privacidade array.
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
import app.cache.MenuHelper;
import app.cache.ThemeColors;
import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.PrivacidadeHelper;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Privacidade;
import br.com.lg.avaliacaoorganicaapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelecionarPrivacidadeFragment extends Fragment {

    private View rootView;
    private ListView listView;
    private PrivacidadeAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        // With several recipients only the first two options can be chosen
        if (this.multiplosDestinatarios && position != 0 && position != 1) {
            return;
        }

        // The chosen option goes back under Privacidade's class name, the same key used for the
        // incoming selection, with RESULT_OK before the activity finishes.
        Privacidade privacidade = adapter.getItem(position);
        adapter.setSelected(privacidade);
        Intent intent = new Intent();
        intent.putExtra(Privacidade.class.getName(), privacidade);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    };
    public View footerView;
    public boolean loading;
    /**
     * Set from KEY_MULT_DESTINATARIOS in onCreateView and false when there are no arguments; both
     * the click listener and getView read it.
     */
    public boolean multiplosDestinatarios;

    /**
     * Fills the adapter synchronously, so the items exist before onCreateView applies the
     * selection.
     */
    private void setupList() {
        listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        adapter.setItems(PrivacidadeHelper.getOpcoes());
    }


    public void setupToolbar() {
        Toolbar toolbar = (Toolbar) ((ViewProvider) getActivity()).getView().findViewById(R.id.toolbar);
        MenuHelper.configureMenu(getActivity(), this, true);
        CustomToolbar customToolbar = new CustomToolbar(toolbar);
        customToolbar.setTitle(Mensagens.getMensagem("privacidade_titulo"));
        customToolbar.attach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_selecionar_privacidade, container, false);

        footerView = inflater.inflate(R.layout.footer_view, null);

        new PrivacidadeHandler();
        adapter = new PrivacidadeAdapter(new ArrayList<>());

        setupList();
        Bundle args = getArguments();
        // Without arguments nothing is checked. With arguments but no stored option, selectFirst
        // checks item 0, which works only because setupList ran first.
        if (args != null) {
            Privacidade selected = (Privacidade) args.getSerializable(Privacidade.class.getName());
            if (selected != null) {
                adapter.setSelected(selected);
            } else {
                adapter.selectFirst();
            }
            multiplosDestinatarios = args.getBoolean("KEY_MULT_DESTINATARIOS");
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        setupToolbar();

        return rootView;
    }

    public class PrivacidadeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 adds the footer. Message 1 stores the Privacidade array in
            // PrivacidadeHelper through atualizarOpcoes and shows it as a fixed-size list. Other
            // codes are ignored.
            switch (msg.what) {
                case 0:
                    listView.addFooterView(footerView);
                    break;
                case 1:
                    Privacidade[] opcoes = (Privacidade[]) msg.obj;
                    listView.removeFooterView(footerView);
                    List<Privacidade> privacidades = Arrays.asList(opcoes);
                    PrivacidadeHelper.atualizarOpcoes(privacidades);
                    adapter.setItems(privacidades);
                    loading = false;
                    break;
            }
        }

    }

    private class PrivacidadeAdapter extends BaseAdapter {

        private List<Privacidade> items;
        private Privacidade selected;

        public PrivacidadeAdapter(List<Privacidade> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Privacidade getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lista_selecionar_privacidade_item_lista, parent, false);
            }
            Privacidade privacidade = getItem(position);
            convertView.findViewById(R.id.icone).setBackgroundResource(privacidade.getIconeResource());
            TextView titulo = convertView.findViewById(R.id.tvTitulo);
            TextView descricao = convertView.findViewById(R.id.tvDescricao);

            final View check = convertView.findViewById(R.id.check);
            ThemeColors.tintBackground(check, ThemeColors.getBaseColor(getContext()));
            titulo.setText(privacidade.getNome());
            descricao.setText(privacidade.getDescricao());

            // Matched with equals, so an option received through the arguments is found by
            // equality rather than by reference.
            if (privacidade.equals(selected)) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.INVISIBLE);
            }

            // Only rows 2 and 3 with several recipients drop to 0.4 alpha. The description's alpha
            // is applied once below from descricaoAlpha. The other branch restores full alpha and
            // the standard gray text, which a recycled faded row would otherwise keep.
            float descricaoAlpha = 1;
            if (multiplosDestinatarios && (position == 2 || position == 3)) {
                titulo.setAlpha(0.4f);
                descricaoAlpha = 0.4f;
            } else {
                titulo.setClickable(false);
                descricao.setClickable(false);
                titulo.setAlpha(1);
                descricao.setAlpha(1);
                titulo.setTextColor(getResources().getColor(R.color.cinza_padrao));
                descricao.setTextColor(getResources().getColor(R.color.cinza_padrao));
            }
            descricao.setAlpha(descricaoAlpha);
            return convertView;
        }

        public void setItems(List<Privacidade> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Does nothing on a null or empty list, so it must be called after setItems to have any
         * effect.
         */
        public void selectFirst() {
            if (this.items != null && this.items.size() > 0) {
                this.selected = this.items.get(0);
                notifyDataSetChanged();
            }
        }

        /**
         * Null leaves no row checked.
         */
        public void setSelected(Privacidade selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }
    }
}
