/*
 * Lets the user find a person and return them to the calling activity. It adds a search field to
 * the host's toolbar and a recent-searches bar to the app bar container. Typing is debounced
 * through a Handler before searchPeople calls the people service and replaces the list's adapter
 * with the results. Tapping a result sets it as the activity result with RESULT_OK and finishes.
 * The host must be a SecondActivity that also implements ViewProvider because of the casts, and an
 * empty query is sent once when the view is created.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import app.cache.MenuHelper;
import app.cache.NetworkUtils;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchFragment extends Fragment {
    private View rootView;
    private Fragment callerFragment;

    private EditText searchInput;
    private View recentsBar;
    private ListView resultsList;
    private TextView recentsLabel;

    private void setupSearchBar() {

        MenuHelper.configureMenu(getActivity(), this, true);

        Toolbar toolbar = (Toolbar) ((ViewProvider)getActivity()).getView().findViewById(R.id.toolbar);
        LayoutInflater customInflater = LayoutInflater.from(getContext());

        // Inflated without attaching; it is added to the toolbar last, after the text watcher is
        // installed.
        View searchBar = customInflater.inflate(R.layout.part_pesquisa_toolbar, toolbar, false);
        searchInput = (EditText) searchBar.findViewById(R.id.etSearch);
        searchInput.requestFocus();

        ViewGroup containerAppBarContent = (ViewGroup) ((SecondActivity)getActivity()).findViewById(R.id.containerAppBar);
        recentsBar = LayoutInflater.from(getContext()).inflate(R.layout.part_pesquisa_fragment_barra_appbar, containerAppBarContent, false);

        recentsLabel = (TextView) recentsBar.findViewById(R.id.labelPesquisasRecentes);
        containerAppBarContent.addView(recentsBar);

        // The bar starts hidden. searchPeople only hides it again when a result arrives while it
        // is visible.
        recentsBar.setVisibility(View.GONE);
        addTextWatcher(searchInput, recentsBar);

        toolbar.addView(searchBar);
    }

    /**
     * Needs searchInput and recentsLabel, so it must run after setupSearchBar, as onCreateView
     * does.
     */
    private void applyLabels() {
        Mensagens.setHintMensagem(searchInput, "pesquisa_pesquisar");
        Mensagens.setTextoMensagem(recentsLabel, "pesquisa_pesquisas_recentes");
    }

    private void searchPeople(String query) {
        ServiceFactory.newPessoaService().searchPessoas(query, new ResultCallback<Resposta<Pessoa[]>>() {
            @Override
            public void onResult(Resposta<Pessoa[]> result) {
                // Each success builds a new adapter around a fixed-size list over the returned
                // array. Errors show a snackbar only while the view exists and the network is up.
                if(result.isSucesso()) {
                    PersonAdapter adapter = new PersonAdapter();
                    adapter.setItems(Arrays.asList(result.getDados()));

                    resultsList.setAdapter(adapter);

                    if(recentsBar.getVisibility() == View.VISIBLE)
                        recentsBar.setVisibility(View.GONE);
                } else {
                    if(rootView != null && NetworkUtils.isNetworkAvailable()) {
                        Snackbar.make(rootView, Mensagens.getMensagem("pesquisa_erro_listar_pessoas"), Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private class PersonAdapter extends BaseAdapter {
        private List<Pessoa> people = new ArrayList<>();

        @Override
        public Pessoa getItem(int position) {
            return people.get(position);
        }

        /**
         * Keeps the given list by reference and refreshes the ListView through
         * notifyDataSetChanged.
         */
        public void setItems(List<Pessoa> items) {
            people = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return people.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if(v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.lista_pesquisa_item_lista, parent, false);
            }

            ImageView imageView = (ImageView)v.findViewById(R.id.imvFoto);
            TextView tvName = (TextView)v.findViewById(R.id.tvNome);

            Pessoa person = getItem(position);
            tvName.setText(person.getNome());

            FeedbackViews.loadPessoaPhoto(imageView, person);

            return v;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pesquisa, container, false);
        setupSearchBar();

        resultsList = (ListView) rootView.findViewById(R.id.listView);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Pessoa item = ((PersonAdapter) resultsList.getAdapter()).getItem(position);
                Bundle args = new Bundle();
                args.putSerializable(Pessoa.class.getName(), item);

                Fragment fragment = new TimelineFragment();
                fragment.setArguments(args);

                Intent intent = new Intent();
                // The chosen Pessoa is returned under its class name as extra key.
                intent.putExtra(Pessoa.class.getName(), item);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        applyLabels();

        searchPeople("");
        return  rootView;
    }

    /**
     * lastChange stays null until the first edit; the runnable only runs after afterTextChanged
     * has set it. searchScheduled marks a running check chain so a second one is not started.
     * debounceDelay, in milliseconds, is both the quiet time needed before a search and the wait
     * between checks.
     */
    public Date lastChange;
    public boolean searchScheduled = false;
    public int debounceDelay = 390;

    /**
     * Made on the thread that builds the fragment, normally the main thread, so the checks run on
     * that thread.
     */
    private Handler handler = new Handler();
    /**
     * Latest text in the field, read by the runnable when the search fires.
     */
    String query = "";
    // Re-checks until no text change happened for debounceDelay ms, then runs the search
    private Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            Calendar now = Calendar.getInstance();
            searchScheduled = true;

            // Example: text changes at t=0 and the check reposts for about t=390. There 0+390 <
            // 390 is false under the strict comparison if it lands exactly on time, so it waits
            // until about t=780. If no other edit came, the search then fires.
            if(lastChange.getTime() + (debounceDelay) < now.getTimeInMillis()) {
                // Drops any other queued copy of this runnable before searching.
                handler.removeCallbacks(debounceRunnable);

                // While callerFragment is null, the search is posted through runOnUiThread instead
                // of being called directly.
                if(callerFragment != null) {
                    searchPeople(query);

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchPeople(query);
                        }
                    });
                }
                // Resetting the flag lets the next edit start a new check chain.
                searchScheduled = false;
            } else {
                handler.postDelayed(this, debounceDelay);
            }
        }
    };

    public void updateTimestamp() {
        lastChange = Calendar.getInstance().getTime();
    }

    /**
     * A recheck still pending when the screen goes away is dropped, as it needs the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(debounceRunnable);
    }

    private boolean hasText;
    private void addTextWatcher(EditText editText, final View recentsView) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    updateTimestamp();
                } catch(Exception e) {
                    Log.e("After", (e.getMessage() != null ? e.getMessage() : "afterTextChanged"));
                }

                // The first run right after updateTimestamp never searches, because the change is
                // younger than debounceDelay; it only schedules the next check. query is set below
                // before that check runs, so the search uses the latest text.
                if (!searchScheduled) {
                    debounceRunnable.run();
                }
                if(editable != null) {
                    // hasText is true for one or more characters and keeps its old value when
                    // editable is null.
                    hasText = (editable.toString().length() >= 1);
                }

                query = editable.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
    }
}
