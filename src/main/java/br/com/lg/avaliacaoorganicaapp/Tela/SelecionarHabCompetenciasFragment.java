/*
 * Fragment that lets the user pick skills and competencies from a list fetched from the feedback
 * service, filtered by a search field placed in the app bar. onCreateView creates the handler and
 * adapter, starts FetchHabCompetenciasThread and reads the initial selection from the arguments.
 * The thread posts messages to HabCompetenciasHandler on the main thread, and the handler fills
 * allItems and the adapter. The selected list is shared by the item click listener, the adapter's
 * check marks and the confirm button. On confirm the selection is returned to the host activity
 * with RESULT_OK. The host is cast to SecondActivity and ViewProvider, so it must be both.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import app.cache.NetworkUtils;
import app.cache.ThemeColors;

import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelecionarHabCompetenciasFragment extends Fragment {

    /**
     * Created in onCreateView on the main thread, so its messages are handled there and may touch
     * the list view.
     */
    public Handler handler;
    private HabCompetenciaAdapter adapter;
    /**
     * Membership is decided by HabCompetencia.equals, both when toggling and when drawing check
     * marks.
     */
    private ArrayList<HabCompetencia> selected;
    public boolean loading;
    private EditText searchField;
    private ListView listView;
    public View footerView;
    private View rootView;
    /**
     * Holds the full fetched list. After loading it is a fixed-size view over the fetched array.
     */
    private List<HabCompetencia> allItems;

    /**
     * The search field is added to the host's containerAppBar, and every text change re-runs
     * filterItems.
     */
    private void setupSearchBar() {

        SecondActivity activity = (SecondActivity)getActivity();

        ViewGroup vgContainerAppbar = (ViewGroup)activity.findViewById(R.id.containerAppBar);

        searchField = (EditText) LayoutInflater
                .from(getContext())
                .inflate(R.layout.part_pesquisa_appbar, vgContainerAppbar, false);

        vgContainerAppbar.addView(searchField);

        searchField.setHint(Mensagens.getMensagem("habilidades_competencias_pesquisar"));

        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                filterItems();
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Tapping toggles the item: a selected item is removed, any other is added.
            HabCompetencia habilidadeCompetencia = (HabCompetencia)parent.getItemAtPosition(position);

            if (selected.contains(habilidadeCompetencia)) {

                selected.remove(habilidadeCompetencia);

            } else {

                selected.add(habilidadeCompetencia);
            }

            // Redraws the rows so the check marks follow the new selection.
            adapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            getActivity().onBackPressed();
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The extra uses the class name as its key, the same key onCreateView reads from the
            // arguments, so a caller can pass the result back in unchanged. Cancel only calls
            // onBackPressed and sets no result here.
            Intent returnIntent = new Intent();

            returnIntent.putExtra(HabCompetencia.class.getName(), selected);

            getActivity().setResult(Activity.RESULT_OK, returnIntent);

            getActivity().finish();
        }
    };

    private void startLoading() {

        listView = (ListView)rootView.findViewById(R.id.listView);

        listView.setAdapter(adapter);

        // The fetch runs off the main thread; results arrive through handler messages 0 and 1.
        new FetchHabCompetenciasThread().start();
    }

    private void filterItems() {

        // Typing before the list has loaded, or after an empty result, changes nothing.
        if (allItems == null || allItems.isEmpty()) {

            return;
        }

        // Case-insensitive substring match that keeps spaces: "lid" matches "Liderança", but "lid
        // " needs a space after "lid". A blank filter shows the whole list.
        String filter = searchField.getText().toString().toLowerCase();

        List<HabCompetencia> filteredItems = new ArrayList<>();

        if (filter.trim().isEmpty()) {

            filteredItems = allItems;

        } else {

            for (HabCompetencia habCompetencia : allItems) {

                if (habCompetencia.getNome().toLowerCase().contains(filter)) {

                    filteredItems.add(habCompetencia);
                }
            }
        }

        adapter.updateItems(filteredItems);
    }

    /**
     * The toolbar is looked up through the host activity's ViewProvider view and gets cancel and
     * confirm buttons with their labels and title.
     */
    public void setupToolbar() {

        ViewProvider viewProvider = (ViewProvider)getActivity();

        Toolbar toolbarView = (Toolbar) viewProvider.getView().findViewById(R.id.toolbar);

        CustomToolbar toolbar = new CustomToolbar(toolbarView);

        toolbar.setLeftButton(Mensagens.getMensagem("habilidades_competencias_cancelar"), backListener);

        toolbar.setRightButton(Mensagens.getMensagem("habilidades_competencias_concluir"), confirmListener);

        toolbar.setTitle(Mensagens.getMensagem("habilidades_competencias_titulo"));

        toolbar.attach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_selecionar_hab_competencias, container, false);

        footerView = inflater.inflate(R.layout.footer_view, null);

        handler = new HabCompetenciasHandler();

        adapter = new HabCompetenciaAdapter(new ArrayList<HabCompetencia>());

        allItems = new ArrayList<>();

        startLoading();

        Bundle bundle = this.getArguments();

        if (bundle != null)  {

            // Arguments may carry a previous selection under the class-name key; when they carry
            // none, an empty list is used.
            selected = (ArrayList<HabCompetencia>)bundle.getSerializable(HabCompetencia.class.getName());
        }

        if (selected == null) {

            selected = new ArrayList<>();
        }

        listView = (ListView)rootView.findViewById(R.id.listView);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);

        setupSearchBar();

        setupToolbar();

        return rootView;
    }

    public class FetchHabCompetenciasThread extends Thread {

        @Override
        public void run() {

            // Message 0 shows the loading footer, message 1 delivers the fetched items (none on
            // failure)
            handler.sendEmptyMessage(0);

            // The callback may run on another thread; each outcome reaches the UI only through
            // handler messages, apart from the error snackbar.
            ServiceFactory.newFeedbackRepository().loadSkills(new ResultCallback<Resposta<HabCompetencia[]>>() {
                @Override
                public void onResult(Resposta<HabCompetencia[]> result) {

                    if (result.isSucesso()) {

                        Message message = handler.obtainMessage(1, result.getDados());

                        handler.sendMessage(message);

                    } else {

                        // An empty list takes the loading footer away. On failure with no
                        // network, nothing is reported here.
                        handler.sendMessage(handler.obtainMessage(1, new HabCompetencia[0]));

                        if (NetworkUtils.isNetworkAvailable())
                            Snackbar.make(rootView, Mensagens.getMensagem("habilidades_competencias_erro_obter"), Snackbar.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public class HabCompetenciasHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Other message codes are ignored.
            switch (msg.what) {

                case 0:
                    // Passing false makes the loading footer non-selectable, so taps on it are not
                    // treated as items.
                    listView.addFooterView(footerView, null, false);

                    break;

                case 1:
                    HabCompetencia[] habsCompetencias = (HabCompetencia[]) msg.obj;

                    listView.removeFooterView(footerView);

                    // The adapter gets the full list, regardless of any text already typed in the
                    // search field.
                    allItems = Arrays.asList(habsCompetencias);

                    adapter.updateItems(allItems);

                    loading = false;

                    break;
            }
        }
    }

    /**
     * Items are replaced wholesale by updateItems. The check view is made INVISIBLE rather than
     * GONE, so unselected rows keep the same layout.
     */
    private class HabCompetenciaAdapter extends BaseAdapter {

        private List<HabCompetencia> items;

        public HabCompetenciaAdapter(List<HabCompetencia> items) {

            this.items = items;
        }

        public void updateItems(List<HabCompetencia> items) {

            this.items = items;

            notifyDataSetChanged();
        }

        public int getCount() {

            return items.size();
        }

        public HabCompetencia getItem(int position) {

            return items.get(position);
        }

        public long getItemId(int position) {

            // Row ids are the positions, so they change whenever the filter changes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused and only inflated when none is available.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.lista_selecionar_hab_competencias_item_lista, parent, false);
            }

            TextView tvNome = (TextView) convertView.findViewById(R.id.tvNome);

            View viewCheck = convertView.findViewById(R.id.check);

            // The check view is tinted with the theme's base colour on every bind, recycled rows
            // included.
            int baseColor = ThemeColors.getBaseColor(getContext());

            ThemeColors.tintBackground(viewCheck, baseColor);

            HabCompetencia habCompetencia = getItem(position);

            tvNome.setText(habCompetencia.getNome());

            if (selected.contains(habCompetencia)) {

                viewCheck.setVisibility(View.VISIBLE);

            } else {

                viewCheck.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
