/*
 * Lets the user pick people from a searchable list and reports each change of the selection to one
 * registered ResultListener. On attach it inserts a search field into the host activity's app bar
 * container and grows it from zero height, and on detach it shrinks that field and clears the
 * container. Typing stamps lastChangeTime and starts debounceRunnable, which reposts itself on
 * handler until the text has been quiet for debounceDelay ms and then calls loadPessoas with the
 * latest query. The first load, with an empty query, runs from onCreateView. Results replace the
 * adapter items, and taps toggle Destinatario entries in selectedPessoas, which the adapter reads
 * to draw each row's check mark.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.feedback.ListenerRegistry;
import app.feedback.ResultListener;
import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import app.cache.NetworkUtils;
import app.cache.ThemeColors;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SelecionarPessoasFragment extends Fragment implements ListenerRegistry {

    /**
     * When true, a new selection first clears selectedPessoas, so at most one person stays
     * selected; read from KEY_SINGLE_SELECT_LIST in onCreateView and false when there are no
     * arguments.
     */
    private boolean singleSelect;

    private Fragment targetFragment;
    private boolean hasText;
    private EditText searchField;
    private View rootView;
    private ListView listView;
    /**
     * Read by the adapter for check marks and sent as the payload of every selection update; it
     * must not be null, since clicks and getView call contains on it.
     */
    private List<Destinatario> selectedPessoas = new ArrayList<>();
    private ResultListener actionListener;

    /**
     * Must be set before debounceRunnable first runs, because the runnable compares it with the
     * current time; afterTextChanged stamps it before starting the runnable.
     */
    public Date lastChangeTime;
    /**
     * Stays true from the first debounceRunnable run until a search is started, so keystrokes in
     * between only move lastChangeTime instead of starting a second repost chain.
     */
    public boolean searching = false;
    /**
     * Serves as both the quiet time and the repost interval, so a search starts somewhat more than
     * debounceDelay and at most about twice debounceDelay after the last keystroke.
     */
    public int debounceDelay = 390;

    /**
     * Built with the fragment, so it posts to the looper of the thread that creates the fragment;
     * debounceRunnable repeats through it.
     */
    private Handler handler = new Handler();
    /**
     * Updated on every edit; debounceRunnable reads it only when it finally searches.
     */
    String query = "";

    /**
     * An equal Destinatario already in the list is removed; otherwise the list is cleared in
     * single-select mode and the new one is added, so toggling depends on Destinatario equality.
     * Example with singleSelect on and A selected: tapping B leaves only B, and tapping B again
     * leaves an empty list. The live list itself, not a copy, is sent as the payload.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        Pessoa pessoa = (Pessoa) parent.getItemAtPosition(position);
        Destinatario destinatario = new Destinatario(pessoa);
        if (selectedPessoas.contains(destinatario)) {
            selectedPessoas.remove(destinatario);
        } else {
            if (singleSelect) {
                selectedPessoas.clear();
            }
            selectedPessoas.add(destinatario);
        }
        ((PessoasAdapter) listView.getAdapter()).notifyDataSetChanged();
        dispatchAction("ACAO_LISTA_PESSOAS_SELECIONADAS_ATUALIZADA", selectedPessoas);
    };

    /**
     * Requires the activity to implement ViewProvider with a containerAppBar in its view; the
     * field lives in that container outside this fragment's layout, so onDetach has to remove it.
     */
    private void setupSearchField() {
        ViewGroup containerView = (ViewGroup) ((ViewProvider) getActivity()).getView().findViewById(R.id.containerAppBar);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        searchField = (EditText) inflater.inflate(R.layout.part_pesquisa_appbar, containerView, false);
        searchField.setHint(Mensagens.getMensagem("pessoas_pesquisar"));
        containerView.addView(searchField);

        // Runs once after layout, when getHeight holds the real height, and animates the layout
        // height from 0 up to it over 150 ms. The listener removes itself so later frames draw
        // normally, and returning false cancels this first draw so the field does not flash at
        // full height.
        searchField.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                searchField.getViewTreeObserver().removeOnPreDrawListener(this);
                ValueAnimator animator = new ValueAnimator();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        searchField.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                        searchField.requestLayout();
                    }
                });
                animator.setIntValues(0, searchField.getHeight());
                animator.setDuration(150).start();
                return false;
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("Verificando", String.valueOf(start));
                Log.d("Verificando2", String.valueOf(count));
                Log.d("Verificando3", String.valueOf(after));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // On the run started just below, this stamp is brand new, so the delay check fails
                // and the runnable posts itself rather than searching at once; query is therefore
                // assigned in time for the later run.
                try {
                    updateLastChangeTime();
                } catch (Exception e) {
                    Log.e("After", e.getMessage() != null ? e.getMessage() : "afterTextChanged");
                }


                if (!searching) {
                    debounceRunnable.run();
                }
                if (s != null) {
                    hasText = s.toString().length() >= 1;
                }
                query = s.toString();
            }
        });
    }

    public void updateLastChangeTime() {
        lastChangeTime = Calendar.getInstance().getTime();
    }

    // Re-posts itself until no text change happened for debounceDelay ms, then searches.
    private Runnable debounceRunnable = new Runnable() {
        @Override
        public void run() {
            Calendar c = Calendar.getInstance();

            searching = true;

            // The check is strict. With a delay of 390 and a last edit at t=200, a run at t=390
            // sees 590 < 390 fail and reposts; at t=780, 590 < 780 passes and the search starts.
            if (lastChangeTime.getTime() + debounceDelay < c.getTimeInMillis()) {
                // Drops any other queued copy of this runnable, so only one search follows the
                // quiet period.
                handler.removeCallbacks(this);
                // Both branches end in loadPessoas with the current query; without targetFragment
                // the call is routed through the activity's UI thread, which needs the fragment to
                // still be attached.
                if (targetFragment != null) {
                    loadPessoas(query);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadPessoas(query);
                        }
                    });
                }


                // Cleared as soon as the search is started, not when results arrive, so the next
                // keystroke opens a new chain.
                searching = false;
            } else {
                handler.postDelayed(this, debounceDelay);
            }

        }
    };

    /**
     * Treats the container's first child as the search field and shrinks it from its current
     * height to 0 over 150 ms, then removes every view in the container when the animation ends.
     */
    private void animateOutSearchField() {
        final ViewGroup containerView = (ViewGroup) ((ViewProvider) getActivity()).getView().findViewById(R.id.containerAppBar);
        final View child = containerView.getChildAt(0);
        ValueAnimator animator = new ValueAnimator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                child.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                child.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                containerView.removeAllViews();
            }
        });
        animator.setIntValues(child.getHeight(), 0);
        animator.setDuration(150).start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Sent before the search field exists; like every action, it is dropped if no listener has
        // been registered yet.
        dispatchAction("ACAO_LISTA_PESSOAS_ON_ATTACH", null);
        setupSearchField();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_selecionar_pessoas, container, false);

        Bundle args = getArguments();
        if (args != null) {
            singleSelect = args.getBoolean("KEY_SINGLE_SELECT_LIST");
        }

        listView = rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(new PessoasAdapter());
        // The adapter starts empty; this unfiltered load fills it when the service callback
        // arrives.
        loadPessoas("");
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener hears of the detach before the pending search is cancelled and the field is
        // animated away.
        dispatchAction("ACAO_LISTA_PESSOAS_ON_DETACH", null);
        // A search still waiting for its debounce would run without an activity.
        handler.removeCallbacks(debounceRunnable);
        animateOutSearchField();
    }

    /**
     * On success the returned array replaces the whole adapter list as a fixed-size list. On
     * failure a short Snackbar is shown only while the network is available, and in every failure
     * case the previous rows stay.
     */
    public void loadPessoas(String query) {
        ServiceFactory.newPessoaService().searchPessoas(query, new ResultCallback<Resposta<Pessoa[]>>() {
            @Override
            public void onResult(Resposta<Pessoa[]> resposta) {
                if (resposta.isSucesso()) {
                    ((PessoasAdapter) listView.getAdapter()).setItems(Arrays.asList(resposta.getDados()));
                } else if (NetworkUtils.isNetworkAvailable()) {
                    Snackbar.make(rootView, Mensagens.getMensagem("pesquisa_erro_listar_pessoas"), Snackbar.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Copies the listener into a local once, so the null check and the call see the same value.
     */
    public void dispatchAction(String acao, Object payload) {
        ResultListener listener = actionListener;
        if (listener != null) {
            listener.onResult(this, acao, payload);
        }
    }

    /**
     * Holds a single listener: a later registration replaces the earlier one, and null stops
     * dispatching.
     */
    @Override
    public void register(ResultListener listener) {
        actionListener = listener;
    }

    /**
     * Stores the caller's list itself, so taps change that list. It does not redraw, so rows
     * already shown keep their old marks until the adapter next refreshes.
     */
    public void setSelectedPessoas(List<Destinatario> destinatarios) {
        selectedPessoas = destinatarios;
    }

    /**
     * getItemId returns the row position, so ids change whenever setItems swaps the list.
     */
    private class PessoasAdapter extends BaseAdapter {
        private List<Pessoa> items;

        public PessoasAdapter() {
            items = new ArrayList<>(0);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Pessoa getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a PessoaViewHolder kept in the view tag, so lookups and the
         * check tint happen only when a row is first inflated. INVISIBLE keeps the check's space,
         * so the row layout is the same whether the row is selected or not.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PessoaViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lista_selecionar_pessoas_item_lista, parent, false);
                viewHolder = new PessoaViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.imvFoto);
                viewHolder.name = (TextView) convertView.findViewById(R.id.tvNome);
                viewHolder.check = convertView.findViewById(R.id.check);

                ThemeColors.tintBackground(viewHolder.check, ThemeColors.getBaseColor(getContext()));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PessoaViewHolder) convertView.getTag();
            }

            Pessoa pessoa = getItem(position);
            viewHolder.name.setText(pessoa.getNome());
            if (selectedPessoas.contains(new Destinatario(pessoa))) {
                viewHolder.check.setVisibility(View.VISIBLE);
            } else {
                viewHolder.check.setVisibility(View.INVISIBLE);
            }

            FeedbackViews.loadPessoaPhoto(viewHolder.image, pessoa);

            return convertView;
        }

        public void setItems(List<Pessoa> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        class PessoaViewHolder {
            ImageView image;
            TextView name;
            View check;
        }
    }
}
