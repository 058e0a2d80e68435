/*
 * Shows the About screen: it inflates the layout, writes a fixed version string, titles the
 * toolbar and fills the subtitle, version label and body from message keys formatted with the app
 * name.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.feedback.ViewProvider;
import app.cache.MenuHelper;

import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.R;

public class SobreFragment extends Fragment {
    private View rootView;

    private void configurarTextos() {
        TextView tvSubTitulo = (TextView) rootView.findViewById(R.id.tvSubTitulo);
        // The app_name and android string resources fill the placeholders of the message stored
        // under "sobre_subtitulo".
        Mensagens.setTextoFormatado(tvSubTitulo,
                "sobre_subtitulo", getString(R.string.app_name), getString(R.string.android));

        TextView tvVersao = (TextView) rootView.findViewById(R.id.tvLabelVersao);
        Mensagens.setTextoMensagem(tvVersao, "sobre_versao");

        TextView tvSobreTexto = (TextView) rootView.findViewById(R.id.tvSobreTexto);
        Mensagens.setTextoFormatado(tvSobreTexto,
                "sobre_texto", getString(R.string.app_name));
    }

    public void configurarToolbar() {
        // The hosting activity must implement ViewProvider; the toolbar is taken from its view.
        Toolbar toolbar = (Toolbar) ((ViewProvider) getActivity()).getView().findViewById(R.id.toolbar);
        String title = Mensagens.getMensagem("sobre_titulo");
        MenuHelper.configureMenu(getActivity(), this,true);

        CustomToolbar toolbarHelper = new CustomToolbar(toolbar);
        toolbarHelper.setTitle(title);
        toolbarHelper.attach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_sobre, container, false);

        // The version is a literal in code, not read from the installed package, so it changes
        // only when this line is edited.
        String version = "2020.12.14.1";

        TextView tvVersao = (TextView) rootView.findViewById(R.id.tvVersao);
        tvVersao.setText(version);

        configurarToolbar();
        configurarTextos();

        return rootView;
    }
}
