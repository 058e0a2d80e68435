/*
 * Lets the user pick one sentiment from a list that loads in the background, narrow it with a
 * search field placed in the app bar, and hand the choice back to the calling activity.
 * onCreateView creates the handler and adapter, then configurarLista starts
 * CarregarSentimentosThread, whose messages reach SentimentosHandler on the UI thread, where the
 * full list is stored and passed to the adapter. Each edit to the search field rebuilds a filtered
 * list from that stored full list and gives it to the adapter, so the full list stays available
 * for later queries. A tap marks the row, puts the entry in a result Intent and finishes the
 * activity.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import app.cache.CacheManager;
import app.cache.MenuHelper;
import app.cache.NetworkUtils;
import lib.base.app.core.util.StringUtils;
import app.cache.ThemeColors;

import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelecionarSentimentoFragment extends Fragment {
    // Mensagem 0: carregamento iniciado (exibe o rodape); mensagem 1: sentimentos recebidos
    public class SentimentosHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Passing false as the last argument makes the footer non-selectable, so a tap
                    // on the loading row never reaches itemClickListener.
                    listView.addFooterView(footerView, null, false);
                    break;
                case 1:
                    Sentimento[] sentimentos = (Sentimento[]) msg.obj;
                    listView.removeFooterView(footerView);
                    // Arrays.asList wraps the received array in a fixed-size list; later code only
                    // reads it, because filtering builds separate lists.
                    SelecionarSentimentoFragment.this.sentimentos =    Arrays.asList(sentimentos);
                    adapter.atualizarLista(SelecionarSentimentoFragment.this.sentimentos);
                    carregando = false;
                    break;
            }
        }
    }

    /**
     * Message 0 shows the loading footer before the request; message 1 carries the array, empty
     * on failure.
     */
    public class CarregarSentimentosThread extends Thread {
        @Override
        public void run() {
            // Message 0 is queued before the request even starts, and the handler works through
            // its queue in order, so case 1 removes a footer that is already in place.
            handler.sendEmptyMessage(0);

            ServiceFactory.newFeedbackRepository().loadSentiments(new ResultCallback<Resposta<Sentimento[]>>() {
                @Override
                public void onResult(Resposta<Sentimento[]> resposta) {
                    if (resposta.isSucesso()) {
                        // obtainMessage(1, obj) sets what to 1 and obj to the array, which case 1
                        // casts back to Sentimento[].
                        Message msg = handler.obtainMessage(1, resposta.getDados());
                        handler.sendMessage(msg);
                    } else {
                        // An empty list takes the loading footer away. The failure text is shown
                        // only while a network is available.
                        handler.sendMessage(handler.obtainMessage(1, new Sentimento[0]));
                        if (NetworkUtils.isNetworkAvailable())
                            Snackbar.make(viewRaiz, Mensagens.getMensagem(
                                    "sentimentos_erro_listar"),
                                    Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private List<Sentimento> sentimentos;
    public SentimentosHandler handler;
    private ListView listView;
    private SentimentoAdapter adapter;
    private View viewRaiz;
    public View footerView;
    public boolean carregando;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter's current list, which is the filtered one while a
            // query is active; the non-selectable footer never produces a position here.
            Sentimento sentimentoSelecionado = adapter.getItem(position);
            adapter.selecionar(sentimentoSelecionado);

            Intent intent = new Intent();
            // The extra key is the Sentimento class name, the same key onCreateView uses to read a
            // preselected entry from the fragment arguments.
            intent.putExtra(Sentimento.class.getName(), sentimentoSelecionado);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    };

    private EditText campoPesquisa;

    private void configurarPesquisa() {
        // The activity must be a SecondActivity with a containerAppBar view; the search field is
        // inflated without attaching and then added, so it gets that container's layout params.
        ViewGroup containerAppBar = (ViewGroup) ((SecondActivity) getActivity())
                .findViewById(R.id.containerAppBar);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layoutPesquisa = inflater.inflate(
                R.layout.part_pesquisa_appbar, containerAppBar, false);

        containerAppBar.addView(layoutPesquisa);

        // The root view of part_pesquisa_appbar is cast straight to EditText, so that layout's
        // root must be an EditText.
        campoPesquisa = (EditText) layoutPesquisa;
        campoPesquisa.setHint(Mensagens.getMensagem("sentimentos_pesquisar"));

        campoPesquisa.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after every change to the text, typed or pasted.
                filtrarSentimentos();
            }
        });
    }

    private void configurarLista() {
        listView = (ListView) viewRaiz.findViewById(R.id.listView);
        // The adapter is attached before the loading thread starts, so the handler always finds it
        // set when the results arrive.
        listView.setAdapter(adapter);

        Thread thread = new CarregarSentimentosThread();
        thread.start();
    }

    /**
     * Filters the stored full list by description and passes the result to the adapter.
     */
    private void filtrarSentimentos() {
        // Before loading completes, or after a failed load, the list is empty, and the adapter
        // keeps whatever it is already showing.
        if (sentimentos == null || sentimentos.isEmpty())
            return;

        // The query and each description are both lowercased, which makes the substring match
        // case-insensitive: "fel" matches "Feliz".
        String textoPesquisa = campoPesquisa.getText().toString().toLowerCase();

        List<Sentimento> sentimentosFiltrados = new ArrayList<>();

        // A query made only of spaces restores the full list; a query that is not blank is used
        // untrimmed, so "a " matches only descriptions that contain "a" followed by a space.
        if (textoPesquisa.trim().isEmpty())
            sentimentosFiltrados = sentimentos;
        else {
            for (Sentimento sentimento : sentimentos) {
                String descricao = sentimento.getDescricao().toLowerCase();

                if (descricao.contains(textoPesquisa))
                    sentimentosFiltrados.add(sentimento);
            }
        }

        adapter.atualizarLista(sentimentosFiltrados);
    }

    public void configurarToolbar() {
        // The activity must implement ViewProvider; the toolbar is looked up in the view it
        // returns, not in this fragment's layout.
        Toolbar toolbar = (Toolbar) ((ViewProvider) getActivity()).getView()
                .findViewById(R.id.toolbar);

        String title = Mensagens.getMensagem("sentimentos_titulo");

        MenuHelper.configureMenu(getActivity(), this,true);

        CustomToolbar toolbarHelper = new CustomToolbar(toolbar);
        toolbarHelper.setTitle(title);
        toolbarHelper.attach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        viewRaiz = inflater.inflate(R.layout.fragment_selecionar_sentimento, container, false);
        // The footer is inflated without a parent because the ListView takes it only as a footer.
        footerView = inflater.inflate(R.layout.footer_view, null);
        // Created here on the UI thread, so handleMessage runs on that thread and the background
        // thread changes the views only through messages.
        handler = new SentimentosHandler();
        adapter = new SentimentoAdapter(getContext(), new ArrayList<Sentimento>());
        // Starts empty so filtrarSentimentos does nothing until the handler stores the loaded
        // list.
        sentimentos = new ArrayList<>();

        // Must run before setOnItemClickListener below, because configurarLista is what assigns
        // listView.
        configurarLista();

        Bundle args = getArguments();

        if (args != null) {
            // An entry passed in the arguments is preselected; getView compares rows to it with
            // equals, so its row shows the check once the list arrives.
            Sentimento sentimento = (Sentimento) args.getSerializable(Sentimento.class.getName());

            if (sentimento != null)
                adapter.selecionar(sentimento);
        }

        listView.setOnItemClickListener(itemClickListener);

        configurarPesquisa();
        configurarToolbar();

        return viewRaiz;
    }

    /**
     * Holds the list currently shown, either the full or a filtered one, and the single selected
     * entry.
     */
    private class SentimentoAdapter extends BaseAdapter {
        private List<Sentimento> itens = new ArrayList<>(0);
        private Sentimento selecionado;

        public SentimentoAdapter(Context context, List<Sentimento> itens) {
            this.itens = itens;
        }

        @Override
        public int getCount() {
            return itens.size();
        }

        @Override
        public Sentimento getItem(int position) {
            return itens.get(position);
        }

        /**
         * Keeps the given list reference as it is, without copying it, and redraws.
         */
        public void atualizarLista(List<Sentimento> itens) {
            this.itens = itens;
            notifyDataSetChanged();
        }

        public void selecionar(Sentimento sentimento) {
            selecionado = sentimento;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every view in the row is reset below on each bind,
            // including the check's visibility.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.lista_selecionar_sentimento_item_lista, parent, false);

            Sentimento sentimento = getItem(position);

            ImageView icone = (ImageView) convertView.findViewById(R.id.vIcone);
            Bitmap imagem;

            // Icon order: with no URL, use the bitmap already on the entity or the default
            // drawable; with a URL, download it when the cache is stale, otherwise read the cached
            // photo.
            if (StringUtils.isNullOrEmpty(sentimento.getUrlImagem())) {
                if (sentimento.getFotoSentimento() == null)
                    imagem = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sentimento);
                else
                    imagem = sentimento.getFotoSentimento();

                icone.setImageBitmap(imagem);
            } else {
                // Baixa a imagem novamente quando o cache local nao pode ser usado
                if (CacheManager.isSentimentoCacheStale(getContext(), sentimento.getId())) {
                    ImageLoader.getInstance().displayImage(sentimento.getUrlImagem().replace(
                            "http://", "https://"), icone,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    // Any exception while setting the fallback icon is caught and
                                    // ignored, including one from getResources when the fragment
                                    // is no longer attached.
                                    try {
                                        icone.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sentimento));
                                    } catch (Exception ex) {
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    // Keeps the downloaded bitmap on the entity and saves it to
                                    // the cache, so later binds can take the cached branch.
                                    sentimento.setFotoSentimento(bitmap);
                                    CacheManager.saveSentimentoCache(getContext(),
                                            sentimento, bitmap);
                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {
                                    icone.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sentimento));
                                }
                            });
                } else {
                    // The cached photo is also stored on the entity before it is shown.
                    Bitmap photo = CacheManager.readSentimentoPhoto(getContext(),
                            sentimento.getId());
                    sentimento.setFotoSentimento(photo);
                    imagem = sentimento.getFotoSentimento();
                    icone.setImageBitmap(imagem);
                }
            }


            TextView nome = (TextView) convertView.findViewById(R.id.tvNome);
            View check = convertView.findViewById(R.id.check);

            // The check is tinted with the theme base color on every bind, including for recycled
            // rows.
            ThemeColors.tintBackground(check, ThemeColors.getBaseColor(getContext()));

            nome.setText(sentimento.getDescricao());

            // INVISIBLE rather than GONE keeps the check's space, so row layout is the same
            // whether or not it is selected.
            if (sentimento.equals(selecionado))
                check.setVisibility(View.VISIBLE);
            else
                check.setVisibility(View.INVISIBLE);

            return convertView;
        }
    }
}
