/*
 * Hosts one fragment picked by the caller. The static launch helpers pack the fragment class, an
 * argument Bundle and a TransitionOptions into an Intent aimed at this activity. onCreate reads
 * them back, shows or removes the app bar, plays the enter animation and puts a new instance of
 * the fragment into the container. finish plays the exit animations from the same
 * TransitionOptions extra, and back navigation pops the hosted fragment's child back stack before
 * closing the activity. FeedbackCopy carries a feedback snapshot inside the Intent, and a
 * per-instance map lets code running in this activity share arbitrary values.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import app.cache.ThemeColors;
import app.cache.UiHelper;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pontuacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Privacidade;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;
import br.com.lg.avaliacaoorganicaapp.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecondActivity extends AppCompatActivity
        implements ViewProvider {

    /**
     * Travels as a Serializable Intent extra keyed by its own class name, and both onCreate and
     * finish read it back under that key. Its fields default to false and 0, so the no-arg
     * constructor means the app bar is shown and no animations play.
     */
    public static class TransitionOptions implements Serializable {
        /**
         * Gates both overridePendingTransition calls, and only setAnimations sets it to true, so
         * the four animation ids are ignored until that method is called.
         */
        boolean animate;
        /**
         * Animation resource ids: enterAnim and exitAnim are applied in onCreate when the activity
         * opens, and finishEnterAnim and finishExitAnim are applied in finish when it closes.
         */
        int enterAnim, exitAnim, finishEnterAnim, finishExitAnim;
        /**
         * When true, onCreate removes the appBarLayout view instead of installing the toolbar as
         * the action bar.
         */
        boolean hideAppBar;

        public TransitionOptions() {
        }

        public TransitionOptions(boolean hideAppBar) {
            this.hideAppBar = hideAppBar;
        }

        /**
         * Returns this so it can be chained onto a constructor, e.g. new
         * TransitionOptions(true).setAnimations(a, b, c, d) hides the app bar and enables both
         * animation pairs.
         */
        public TransitionOptions setAnimations(int enterAnim, int exitAnim, int finishEnterAnim, int finishExitAnim) {
            this.animate = true;
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.finishEnterAnim = finishEnterAnim;
            this.finishExitAnim = finishExitAnim;
            return this;
        }
    }

    /**
     * Keeps a field-by-field snapshot of a Feedback in its own fields and overrides the accessors
     * to read and write those fields. Several accessor pairs share one field:
     * getCompetencia/getHabCompetenciaList, getDestinatario/getReceptoresList,
     * getPonto/getPontuacao, getDescricao/getTexto and getEmissor/getRemetente. Setting either
     * member of a pair therefore changes what the other returns.
     */
    public static class FeedbackCopy extends Feedback {

        private List<HabCompetencia> habCompetencias;
        private int aplausos;
        private int comentarios;
        private int acordos;
        private long dataAtualizacao;
        private long dataFeedback;
        private String descricao;
        private List<Destinatario> destinatarios;
        /**
         * Transient, so the bitmap is dropped when the copy is serialized into the Intent; a copy
         * read back from the extras has it as null.
         */
        private transient Bitmap fotoDemonstracao;
        private String feedbackId;
        private Pontuacao pontuacao;
        private int privacidade;
        private Pessoa remetente;
        private Sentimento sentimento;
        private String urlImagem;
        private boolean aplaudiu;
        private boolean estaDeAcordo;

        /**
         * Every value is read once through the source's getters. Lists and object references are
         * assigned, not cloned, so until the copy is serialized it shares them with f.
         */
        public FeedbackCopy(Feedback f) {
            this.habCompetencias = f.getCompetencia();
            this.aplausos = f.getContAplauso();
            this.comentarios = f.getContComentario();
            this.acordos = f.getContDeAcordo();
            this.dataAtualizacao = f.getDataDeAtualizacao();
            this.dataFeedback = f.getDataFeedback();
            this.descricao = f.getDescricao();
            this.destinatarios = f.getDestinatario();
            this.fotoDemonstracao = f.getFotoDemonstracao();
            this.feedbackId = f.getId();
            this.pontuacao = f.getPonto();
            this.privacidade = f.getPrivacidade();
            this.remetente = f.getRemetente();
            this.sentimento = f.getSentimento();
            this.urlImagem = f.getUrlImagem();
            this.aplaudiu = f.isVoceAplaudiu();
            this.estaDeAcordo = f.isVoceEstaDeAcordo();
            this.remetente = f.getRemetente();
        }

        @Override
        public List<HabCompetencia> getCompetencia() {
            return habCompetencias;
        }

        @Override
        public int getContAplauso() {
            return aplausos;
        }

        @Override
        public int getContComentario() {
            return comentarios;
        }

        @Override
        public int getContDeAcordo() {
            return acordos;
        }

        @Override
        public boolean isPossuiEngajamento() {
            // Sums the three counters through this copy's getters. For example, 0 applause, 0
            // agreements and 2 comments gives 2 > 0, so the result is true; all three at zero
            // gives false.
            return getContAplauso() + getContDeAcordo() + getContComentario() > 0;
        }

        @Override
        public long getDataDeAtualizacao() {
            return dataAtualizacao;
        }

        @Override
        public long getDataFeedback() {
            return dataFeedback;
        }

        @Override
        public String getDescricao() {
            return descricao;
        }

        @Override
        public List<Destinatario> getDestinatario() {
            return destinatarios;
        }

        @Override
        public Pessoa getEmissor() {
            return remetente;
        }

        @Override
        public Bitmap getFotoDemonstracao() {
            return fotoDemonstracao;
        }

        @Override
        public List<HabCompetencia> getHabCompetenciaList() {
            return habCompetencias;
        }

        @Override
        public String getId() {
            return feedbackId;
        }

        @Override
        public Pontuacao getPonto() {
            return pontuacao;
        }

        @Override
        public Pontuacao getPontuacao() {
            return pontuacao;
        }

        @Override
        public int getPrivacidade() {
            return privacidade;
        }

        @Override
        public List<Destinatario> getReceptoresList() {
            return destinatarios;
        }

        @Override
        public Pessoa getRemetente() {
            return remetente;
        }

        @Override
        public Sentimento getSentimento() {
            return sentimento;
        }

        @Override
        public String getTexto() {
            return descricao;
        }

        @Override
        public String getUrlImagem() {
            return urlImagem;
        }

        @Override
        public boolean isVoceAplaudiu() {
            return aplaudiu;
        }

        @Override
        public boolean isVoceEstaDeAcordo() {
            return estaDeAcordo;
        }

        @Override
        public void setCompetencia(List<HabCompetencia> competencia) {
            this.habCompetencias = competencia;
        }

        @Override
        public void setContAplauso(int contAplauso) {
            this.aplausos = contAplauso;
        }

        @Override
        public void setContComentario(int contComentario) {
            this.comentarios = contComentario;
        }

        @Override
        public void setContDeAcordo(int contDeAcordo) {
            this.acordos = contDeAcordo;
        }

        @Override
        public void setDataDeAtualizacao(long dataDeAtualizacao) {
            this.dataAtualizacao = dataDeAtualizacao;
        }

        @Override
        public void setDataFeedback(long dataFeedback) {
            this.dataFeedback = dataFeedback;
        }

        @Override
        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        @Override
        public void setDestinatario(List<Destinatario> destinatario) {
            this.destinatarios = destinatario;
        }

        @Override
        public void setEmissor(Pessoa emissor) {
            this.remetente = emissor;
        }

        @Override
        public void setFotoDemonstracao(Bitmap fotoDemonstracao) {
            this.fotoDemonstracao = fotoDemonstracao;
        }

        @Override
        public void setHabCompetenciaList(List<HabCompetencia> habCompetenciaList) {
            this.habCompetencias = habCompetenciaList;
        }

        @Override
        public void setId(String id) {
            this.feedbackId = id;
        }

        @Override
        public void setPonto(Pontuacao ponto) {
            this.pontuacao = ponto;
        }

        @Override
        public void setPontuacao(Pontuacao pontuacao) {
            this.pontuacao = pontuacao;
        }

        @Override
        public void setPrivacidade(int privacidade) {
            this.privacidade = privacidade;
        }

        @Override
        public void setReceptoresList(List<Destinatario> receptoresList) {
            this.destinatarios = receptoresList;
        }

        @Override
        public void setRemetente(Pessoa remetente) {
            this.remetente = remetente;
        }

        @Override
        public void setSentimento(Sentimento sentimento) {
            this.sentimento = sentimento;
        }

        @Override
        public void setTexto(String texto) {
            this.descricao = texto;
        }

        @Override
        public void setUrlImagem(String urlImagem) {
            this.urlImagem = urlImagem;
        }

        @Override
        public void setVoceAplaudiu(boolean voceAplaudiu) {
            this.aplaudiu = voceAplaudiu;
        }

        @Override
        public void setVoceEstaDeAcordo(boolean voceEstaDeAcordo) {
            this.estaDeAcordo = voceEstaDeAcordo;
        }
    }

    /**
     * Scratch storage behind putExtraValue and getExtraValue. It is not written to the saved
     * instance state, so it starts empty again whenever the activity is recreated.
     */
    private Map<String, Object> values = new HashMap<>();

    /**
     * A null bundle is replaced with an empty one, so the nested Bundle extra is never null. The
     * result is delivered to activity.onActivityResult with this requestCode.
     */
    public static void launchForResult(Activity activity, Class<? extends Fragment> fragment, Bundle bundle, TransitionOptions transitionOptions, int requestCode) {

        if (bundle == null) {
            bundle = new Bundle();
        }
        Intent intent = buildIntent(activity, fragment, bundle);
        intent.putExtra(TransitionOptions.class.getName(), transitionOptions);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses no arguments and a default TransitionOptions, meaning the app bar is shown and no
     * animations play.
     */
    public static void launch(Context context, Class<? extends Fragment> fragment) {
        launchWithArgs(context, fragment, null);
    }

    public static void launchWithArgs(Context context, Class<? extends Fragment> fragment, Bundle bundle) {
        launchWithExtras(context, fragment, bundle, new TransitionOptions());
    }

    /**
     * Besides nesting bundle under the Bundle key, it copies the Pessoa entry and "idsolicitacao"
     * to top-level extras. onCreate hands the whole extras to the fragment as its arguments, so
     * these two values are readable there without first unwrapping the nested Bundle.
     */
    public static void launchWithExtras(Context context, Class<? extends Fragment> fragment, Bundle bundle, TransitionOptions transitionOptions) {
        Intent intent = buildIntent(context, fragment, bundle);
        intent.putExtra(TransitionOptions.class.getName(), transitionOptions);

        if (bundle != null) {
            // A key missing from bundle still produces an extra, with a null value.
            intent.putExtra(Pessoa.class.getName(), bundle.getSerializable(Pessoa.class.getName()));
            intent.putExtra("idsolicitacao", bundle.getString("idsolicitacao"));
        }
        context.startActivity(intent);
    }

    /**
     * The snapshot is stored under "feedback", the key onCreate reads back as a FeedbackCopy.
     */
    public static void launchWithFeedback(Context context, Class<? extends Fragment> fragment, Bundle bundle, FeedbackCopy feedback, TransitionOptions transitionOptions) {

        Intent intent = buildFeedbackIntent(context, fragment, bundle);
        intent.putExtra("feedback", feedback);


        intent.putExtra(TransitionOptions.class.getName(), transitionOptions);
        context.startActivity(intent);
    }

    /**
     * Flattens a fixed list of keys from bundle into top-level extras; any key that is absent
     * becomes a null extra. Because startActivityForResult is called on the fragment, the result
     * goes to that fragment's onActivityResult.
     */
    public static void launchFromFragment(Fragment fragment, Class<? extends Fragment> fragmentClass, Bundle bundle, TransitionOptions transitionOptions, int requestCode) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        Intent intent = buildIntent(fragment.getContext(), fragmentClass, bundle);
        intent.putExtra(TransitionOptions.class.getName(), transitionOptions);
        intent.putExtra(Pessoa.class.getName(), bundle.getSerializable(Pessoa.class.getName()));
        intent.putExtra(Privacidade.class.getName(), bundle.getSerializable(Privacidade.class.getName()));
        intent.putExtra("KEY_MULT_DESTINATARIOS", bundle.getSerializable("KEY_MULT_DESTINATARIOS"));
        intent.putExtra("KEY_TEXT_FEEDBACK", bundle.getSerializable("KEY_TEXT_FEEDBACK"));
        intent.putExtra(DadosParaFeedback.class.getName(), bundle.getSerializable(DadosParaFeedback.class.getName()));
        intent.putExtra(Pontuacao.class.getName(), bundle.getSerializable(Pontuacao.class.getName()));
        intent.putExtra(Sentimento.class.getName(), bundle.getSerializable(Sentimento.class.getName()));
        intent.putExtra(HabCompetencia.class.getName(), bundle.getSerializable(HabCompetencia.class.getName()));

        fragment.startActivityForResult(intent, requestCode);

    }


    /**
     * The fragment class is stored as a Serializable under Fragment's class name and the bundle
     * under Bundle's class name. onCreate reads the class back with the same key.
     */
    private static Intent buildIntent(Context context, Class<? extends Fragment> fragment, Bundle bundle) {
        Intent intent = new Intent(context, SecondActivity.class);
        intent.putExtra(Fragment.class.getName(), fragment);
        intent.putExtra(Bundle.class.getName(), bundle);
        return intent;
    }

    private static Intent buildFeedbackIntent(Context context, Class<? extends Fragment> fragment, Bundle bundle) {
        Intent intent = new Intent(context, SecondActivity.class);
        intent.putExtra(Fragment.class.getName(), fragment);
        intent.putExtra(Bundle.class.getName(), bundle);
        return intent;
    }

    public void putExtraValue(String name, Object value) {
        values.put(name, value);
    }

    /**
     * The cast is unchecked: asking for the wrong T fails with a ClassCastException at the
     * caller's assignment, and a missing name returns null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtraValue(String name) {
        return (T) values.get(name);
    }

    @Override
    public void finish() {
        // overridePendingTransition is called after super.finish so the finish pair applies to
        // this closing transition.
        super.finish();
        TransitionOptions o = (TransitionOptions) getIntent().getSerializableExtra(TransitionOptions.class.getName());
        if (o.animate) {
            overridePendingTransition(o.finishEnterAnim, o.finishExitAnim);
        }
    }

    @Override
    public View getView() {
        // Returns null once onCreate has removed the app bar because hideAppBar was set.
        return findViewById(R.id.appBarLayout);
    }


    @Override
    public void onBackPressed() {
        // Looks up the fragment that onCreate placed in the container, so nested screens inside it
        // close one at a time before the activity itself does.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerFragment);
        FragmentManager fm = fragment.getChildFragmentManager();

        //se o topo da pilha de render fragment NÃO é algum outro fragment da propia tela/activy então ele desempilha a tela
        if (!fm.popBackStackImmediate()) {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        // Read before the savedInstanceState check, so the app bar choice and the enter animation
        // are applied again when the activity is recreated.
        TransitionOptions transitionOptions =
                (TransitionOptions) getIntent().getSerializableExtra(TransitionOptions.class.getName());
        FeedbackCopy feedbackCopy = (FeedbackCopy) getIntent().getSerializableExtra("feedback");

        if (transitionOptions != null) {
            if (!transitionOptions.hideAppBar) {
                Toolbar toolbar = findViewById(R.id.toolbar);
                // Installing the toolbar as the action bar is what routes its home button to
                // onOptionsItemSelected.
                setSupportActionBar(toolbar);
                ThemeColors.styleToolbar(this, toolbar);
            } else {
                ViewGroup root = findViewById(R.id.root);
                root.removeView(root.findViewById(R.id.appBarLayout));
            }

            if (transitionOptions.animate) {
                overridePendingTransition(transitionOptions.enterAnim, transitionOptions.exitAnim);
            }
        }

        // On a recreate the system restores the fragment itself.
        if (savedInstanceState != null) {
            return;
        }

        Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) getIntent().getSerializableExtra(Fragment.class.getName());
        // The whole extras are passed on, including the nested Bundle, the TransitionOptions, the
        // fragment class and any flattened keys.
        Bundle bundle = getIntent().getExtras();

        try {
            // newInstance needs a public no-arg constructor on the fragment class.
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(bundle);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Uses the same container id that onBackPressed searches.
            ft.replace(R.id.containerFragment, fragment);
            ft.commit();

        } catch (Exception ex) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button goes through onBackPressed, so it pops the child back stack
            // first just like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the activity leaves the foreground.
        UiHelper.hideKeyboard(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A session refresh is requested only when the session has no permission and demo mode is
        // off; the callback ignores the answer.
        if (!Sessao.getInstancia().isPossuiPermissao() && !Sessao.getInstancia().isModoDemonstracao()) {
            ServiceFactory.newFeedbackService().refreshSession(new ResultCallback<Resposta<Boolean>>() {
                @Override
                public void onResult(Resposta<Boolean> resposta) {

                }
            });
        }
    }
}
