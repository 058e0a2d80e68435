/*
 * Shows the details of one feedback and lets the session user applaud it, agree with it, comment
 * on it or reactivate it. onCreateView reads the feedback from the host activity's intent and
 * fills the title sentence, text, hashtags, score, privacy, counters and photos. The applause and
 * agree buttons start worker threads that call the feedback repository. On success they change the
 * counter on the shared feedback object and send message 3 to RefreshHandler, which closes the
 * progress dialogs and recreates the activity. The static helpers can be used without an instance.
 * They share the static sentiment span, drawable and screen-width size, and they cast every
 * Feedback to SecondActivity.FeedbackCopy, so any other subtype throws ClassCastException.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.feedback.ViewProvider;
import app.net.request.ServiceFactory;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.PrivacidadeHelper;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Situacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Implements FeedbackDialogFragment.OnNotifyCallback so the comment dialog, which gets this
 * fragment as its target, can ask for the comment counter to be refreshed.
 */
public class FragmentDetalhesFeedback extends Fragment
        implements FeedbackDialogFragment.OnNotifyCallback {
    /**
     * Created first in onCreateView, on the main thread, so it runs on the main looper. The
     * applause and agree callbacks post to it, so it must exist before either thread starts.
     */
    public Handler handler;
    ImageView imvFotoEmissor;
    Feedback feedback;
    View btAplausos;
    View btDeAcordo;
    View btMenuPopup;
    View btComentar;
    View privacidadeIcon;
    ImageView imvFotoFeedback;
    TextView pontuacao;
    TextView textView;
    TextView tagsView;
    TextView titleView;
    TextView privacidade;
    TextView tvQntAplausos;
    TextView tvQntDeAcordo;
    TextView tvQntComentario;
    LinearLayout pbLoadingFoto;
    /**
     * Each one-element array is a final holder that the anonymous runnables can write through. The
     * slot keeps only the most recently shown dialog, and a new show overwrites the earlier
     * reference.
     */
    private final AplausoDialog[] applauseDialogs = new AplausoDialog[1];
    private final AgreementDialog[] agreeDialogs = new AgreementDialog[1];
    /**
     * These static fields are shared by every call of showSentimentText, in every instance, and
     * each call overwrites them.
     */
    private static SpannableString sentimentSpan;
    private static Drawable sentimentDrawable;
    /**
     * Read once, at class load, from the system display metrics. It is used as both width and
     * height, so images are square at full screen width; a 1080 px wide screen gives 1080 × 1080.
     */
    private static int MAX_SIZE = Resources.getSystem().getDisplayMetrics().widthPixels;
    private br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar toolbarHelper;
    private View rootView;
    private LoadingDialogFragment dialog;
    /**
     * Does nothing when the fragment is no longer attached to an activity.
     */
    private View.OnClickListener barBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null)
                getActivity().onBackPressed();

        }
    };

    /**
     * Expects v to be a ViewGroup whose child 0 takes a tint and whose child 1 is a TextView; any
     * other layout throws a ClassCastException. Active gives a base-colour background with a white
     * icon and white text. Inactive gives a gray background with primary-text colours.
     */
    private void setStylePostAction(View v, boolean active) {
        app.cache.ThemeColors.tintBackground(v, active ? app.cache.ThemeColors.getBaseColor(getContext()) : getResources().getColor(R.color.cinza_padrao));
        ViewGroup vG = (ViewGroup) v;
        app.cache.ThemeColors.tintBackground(vG.getChildAt(0), active ? Color.WHITE : getResources().getColor(R.color.material_primary_text));
        ((TextView) vG.getChildAt(1)).setTextColor(!active ? getResources().getColor(R.color.material_primary_text) : Color.WHITE);
    }

    /**
     * If the field is empty, it looks up a fragment tagged DIALOG_TAG and caches it before
     * dismissing. With neither present it returns without doing anything. It needs the fragment to
     * be attached, because it calls getActivity() unchecked.
     */
    private void dismissDialog() {
        if (dialog == null)
            if (getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_TAG") != null)
                dialog = (LoadingDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
            else
                return;
        dialog.dismiss();
    }


    /**
     * Shows nothing when text is null or no network is available, so offline results pass
     * silently.
     */
    private void showSnackbar(View v, String text) {
        if (text != null)
            if (app.cache.NetworkUtils.isNetworkAvailable())
                Snackbar.make(v, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Each hashtag is followed by two spaces, so tags #a and #b give "#a  #b  ". An empty list
     * clears the view's text.
     */
    public static void showHashtags(TextView textView, Feedback feedback) {
        StringBuilder builder = new StringBuilder();
        for (HabCompetencia hab : ((SecondActivity.FeedbackCopy) feedback).getHabCompetenciaList())
            builder.append(hab.getHashtag() + "  ");
        textView.setText(builder.toString());
    }

    /**
     * In demo mode, the bitmap already on the feedback is used. Otherwise, if there is an image
     * URL, the cache is read on a background thread and the result is applied on the UI thread
     * through act. With no URL the view is left untouched.
     */
    public static void loadPhoto(ImageView imv, Feedback feedback, LinearLayout loading, Activity act) {

        // In demo mode, the bitmap already held on the feedback is used directly, with no cache or
        // network access.
        if (Sessao.getInstancia().isModoDemonstracao()) {
            imv.setImageBitmap(((SecondActivity.FeedbackCopy) feedback).getFotoDemonstracao());
            imv.setVisibility(View.VISIBLE);
            imv.getLayoutParams().width = MAX_SIZE;
            imv.getLayoutParams().height = MAX_SIZE;
        } else if (!app.cache.StringNormalizer.isNullOrEmpty(((SecondActivity.FeedbackCopy) feedback).getUrlImagem())) {
            // Reading the cached photo is kept off the UI thread. Only the resulting view changes
            // are sent back through act.runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bit = app.cache.CacheManager.readFeedbackPhoto(App.getInstance().getBaseContext(), ((SecondActivity.FeedbackCopy) feedback).getId());
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The cached bitmap is used only when it exists and the cache is not
                            // stale. Otherwise ImageLoader downloads the URL, and its listener
                            // handles the placeholder and the views.
                            if (bit != null && !app.cache.CacheManager.isFeedbackCacheStale(App.getInstance().getBaseContext(), ((SecondActivity.FeedbackCopy) feedback).getId())) {
                                imv.setImageBitmap(bit);
                                imv.setVisibility(View.VISIBLE);
                                imv.getLayoutParams().width = MAX_SIZE;
                                imv.getLayoutParams().height = MAX_SIZE;

                            } else
                                ImageLoader.getInstance().displayImage(((SecondActivity.FeedbackCopy) feedback).getUrlImagem(), imv, new ImageLoadingListener() {
                                    // A successful download is saved to the feedback cache, so the
                                    // next call can be served by the cached branch above.
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        loading.setVisibility(View.GONE);
                                        view.setVisibility(View.VISIBLE);
                                        view.getLayoutParams().width = MAX_SIZE;
                                        view.getLayoutParams().height = MAX_SIZE;
                                        app.cache.CacheManager.saveFeedbackCache(App.getInstance().getBaseContext(), feedback, loadedImage);
                                    }

                                    // While loading, the progress placeholder takes the same
                                    // square size the image will have, and the image view is
                                    // hidden.
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        loading.setVisibility(View.VISIBLE);
                                        loading.getLayoutParams().width = MAX_SIZE;
                                        loading.getLayoutParams().height = MAX_SIZE;
                                        view.setVisibility(View.GONE);
                                    }

                                    // On failure or cancel, both the image and the placeholder are
                                    // hidden, so the feedback shows no photo area.
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        view.setVisibility(View.GONE);
                                        loading.setVisibility(View.GONE);

                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        view.setVisibility(View.GONE);
                                        loading.setVisibility(View.GONE);

                                    }
                                });

                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Builds the sentence: sender in bold, sentiment icon, the sentiment message, receiver in
     * bold, and optionally "and N others". It then sets the sentence on view. A null post returns
     * early and leaves the view as it was.
     */
    public static void showSentimentText(final Context context, final TextView view, Pessoa pessoaEmissor, Feedback post, ImageLoadingListener sentimentListener) {
        if (post == null)
            return;
        // Two spaces; the icon span below covers only the second one (indices 1 to 2), so one
        // plain space separates the sender's name from the icon.
        sentimentSpan = new SpannableString("  ");
        // The sentiment bitmap is taken from the object first and then from the cache, and the
        // cache result is stored back on the sentiment.
        if (((SecondActivity.FeedbackCopy) post).getSentimento().getFotoSentimento() == null)
            ((SecondActivity.FeedbackCopy) post).getSentimento().setFotoSentimento(app.cache.CacheManager.readSentimentoPhoto(context, ((SecondActivity.FeedbackCopy) post).getSentimento().getId()));
        sentimentDrawable = (((SecondActivity.FeedbackCopy) post).getSentimento().getFotoSentimento() == null) ? context.getResources().getDrawable(R.drawable.empty_drawable) : new BitmapDrawable(context.getResources(), ((SecondActivity.FeedbackCopy) post).getSentimento().getFotoSentimento());
        // While no bitmap is found, an empty drawable is used and the sentiment URL is fetched
        // over https. sentimentListener then stores the bitmap and calls this method again. On
        // that call the bitmap is present, so no second load starts.
        if (!app.cache.StringNormalizer.isNullOrEmpty(((SecondActivity.FeedbackCopy) post).getSentimento().getUrlImagem()) && ((SecondActivity.FeedbackCopy) post).getSentimento().getFotoSentimento() == null)
            ImageLoader.getInstance().loadImage(((SecondActivity.FeedbackCopy) post).getSentimento().getUrlImagem().replace("http://", "https://"), sentimentListener);
        // In demo mode, the icon from AppFiles replaces whatever drawable was chosen above.
        if (Sessao.getInstancia().isModoDemonstracao()) {
            sentimentDrawable = new BitmapDrawable(context.getResources(), app.feedback.store.AppFiles.loadSentimentImage(context, ((SecondActivity.FeedbackCopy) post).getSentimento().getId()));
        }
        // The icon is 16 dp square, converted to pixels for the current screen density.
        int size = (int) app.cache.UiHelper.dpToPx(context, 16);
        sentimentDrawable.setBounds(0, 0, size, size);
        ImageSpan span = new ImageSpan(sentimentDrawable, ImageSpan.ALIGN_BASELINE);

        sentimentSpan.setSpan(span, 1, 2, 0);
        // outroDestinatario becomes true only for a non-empty receiver list that lacks the sender.
        // A null or empty list falls back to pessoaEmissor.getDestinatario().
        boolean outroDestinatario = false;
        SpannableString nomeEmissor, nomeDestinatario;
        List<Destinatario> destinatarios = ((SecondActivity.FeedbackCopy) post).getReceptoresList();
        if (destinatarios != null && !destinatarios.isEmpty())
            if (!destinatarios.contains(pessoaEmissor))
                outroDestinatario = true;
        // The first receiver is named unless the sender is among the receivers
        Destinatario destinatario = outroDestinatario ? destinatarios.get(0) : pessoaEmissor.getDestinatario();
        nomeEmissor = new SpannableString(((SecondActivity.FeedbackCopy) post).getEmissor().getNome());
        nomeEmissor.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, nomeEmissor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        String sentimento = " " + Mensagens.getMensagem("timeline_feedback_sentindo") + " " + ((SecondActivity.FeedbackCopy) post).getSentimento().getDescricao() + " " + Mensagens.getMensagem("timeline_feedback_sentindo_com") + " ";
        nomeDestinatario = new SpannableString(destinatario.getNome());
        nomeDestinatario.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, nomeDestinatario.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        CharSequence cs = TextUtils.concat(nomeEmissor, sentimentSpan, sentimento, nomeDestinatario);
        // The extra count is the list size minus one, even when the sender is among the receivers.
        // Four receivers give the plural message formatted with "3"; two give the singular
        // message; one adds nothing.
        if (destinatarios != null)
            if (destinatarios.size() > 1) {
                String stringDest;
                int outroReceptor = destinatarios.size() - 1;
                Boolean plural = outroReceptor > 1;
                if (plural) {
                    String quantidadeReceptores = String.valueOf(outroReceptor);
                    stringDest = String.format(Mensagens.getMensagem("timeline_outras_x_pessoas"), quantidadeReceptores);
                } else
                    stringDest = Mensagens.getMensagem("timeline_outra_pessoa");
                SpannableString receiverSpan = new SpannableString(stringDest);
                cs = TextUtils.concat(cs, " ", Mensagens.getMensagem("timeline_feedback_sentindo_e"), " ", receiverSpan);
            }

        // The highlight colour is made transparent, so touching the sentence shows no selection
        // tint.
        view.setText(cs);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * From Honeycomb on, Activity.recreate() is used. Older versions restart the activity with its
     * own intent. overridePendingTransition(0, 0) is called after both finish and startActivity so
     * that neither transition is animated.
     */
    public static final void recreateActivity(
            Activity activity) {
        final int SDK_INT = android.os.Build.VERSION.SDK_INT;
        if (SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            activity.recreate();

        } else {
            final Intent intent = activity.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }


    /**
     * Re-reads the comment count from this fragment's own feedback object. The counter changes
     * only if that object was updated before the callback.
     */
    @Override
    public void onNotify() {
        tvQntComentario.setText(String.valueOf(((SecondActivity.FeedbackCopy) feedback).getContComentario()));
    }

    // Recreates the activity so the updated counters are shown
    public class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 3 is the code the applause and agree threads send after a successful change; any
            // other code is ignored. The progress dialogs belong to the window the recreate
            // destroys, so they close first; their delayed dismiss then finds them closed.
            // notifyAll must run while holding the tvQntAplausos monitor, or it throws
            // IllegalMonitorStateException.
            if (msg.what == 3) {
                if (applauseDialogs[0] != null) applauseDialogs[0].dismiss();
                if (agreeDialogs[0] != null) agreeDialogs[0].dismiss();
                // Needs the fragment to still be attached, since getActivity() is passed on
                // without a check.
                recreateActivity(getActivity());
                synchronized (tvQntAplausos) {
                    tvQntAplausos.notifyAll();
                }
            }
        }
    }

    /**
     * Builds and shows the dialog on the UI thread, so it can be called from any thread. It is
     * non-cancellable, so it stays until dismissAgreeDialog runs or message 3 closes it.
     */
    public void showAgreeProgress() {
        // Each call creates a new dialog and replaces the one held in agreeDialogs[0].
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                agreeDialogs[0] = new AgreementDialog(getContext());
                agreeDialogs[0].setCancelable(false);
                agreeDialogs[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A transparent window background and no dimming leave only the dialog's own
                // content visible over the screen.
                agreeDialogs[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                agreeDialogs[0].getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                agreeDialogs[0].show();
            }

        });
    }

    /**
     * Same as showAgreeProgress, but for the applause slot. The dialog is non-cancellable and
     * stays until dismissApplauseDialog or message 3 closes it.
     */
    public void showApplauseProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applauseDialogs[0] = new AplausoDialog(getContext());
                applauseDialogs[0].setCancelable(false);
                applauseDialogs[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
                applauseDialogs[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                applauseDialogs[0].getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                applauseDialogs[0].show();
            }

        });
    }

    /**
     * The activity must implement ViewProvider. The toolbar is found in the activity's view, not
     * this fragment's layout, which is why it can run before inflation.
     */
    public void setupToolbar() {
        Toolbar toolbar = ((ViewProvider) getActivity()).getView().findViewById(R.id.toolbar);
        toolbarHelper = new br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar(toolbar);
        toolbarHelper.attach();
    }

    /**
     * Needs setupToolbar to have run first, since it uses toolbarHelper. The left button, labelled
     * with the cancel message, triggers the activity's back behaviour.
     */
    public void setupToolbarButtons() {
        toolbarHelper.setLeftButton(Mensagens.getMensagem("enviar_feedback_cancelar"), barBackClickListener);
    }

    /**
     * Adds or removes the session user's applause. The constructor runs on the creating thread and
     * shows the progress dialog only when adding. run() makes the repository call, whose callback
     * updates the feedback.
     */
    public class ApplauseThread extends Thread {

        private boolean applauding;
        private Feedback feedback;

        public ApplauseThread(boolean applauding, Feedback f) {
            this.applauding = applauding;
            this.feedback = f;
            if (applauding)
                showApplauseProgress();
        }

        @Override
        public void run() {
            // A change counts only when the response succeeded and its data is true. Any other
            // result leaves the counter and flag unchanged.
            if (applauding) {
                ServiceFactory.newFeedbackRepository().addApplause(Sessao.getInstancia().getPessoa().getId(), ((SecondActivity.FeedbackCopy) feedback).getId(), new ResultCallback<Resposta<Boolean>>() {
                    @Override
                    public void onResult(Resposta<Boolean> result) {
                        boolean sucesso = false;
                        if (result.isSucesso()) {
                            sucesso = result.getDados();
                            if (sucesso) {
                                ((SecondActivity.FeedbackCopy) feedback).setContAplauso(((SecondActivity.FeedbackCopy) feedback).getContAplauso() + 1);
                                handler.sendEmptyMessage(3);
                                feedback.setVoceAplaudiu(applauding);
                            }
                        }
                        // The delayed dismiss is posted whether or not the call succeeded, so the
                        // progress dialog cannot stay open after a failure.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissApplauseDialog();
                            }
                        });


                    }
                });
            } else {
                // No progress dialog is shown when removing. On success the counter drops by one,
                // and the callback then closes the fragment's loading dialog field instead.
                ServiceFactory.newFeedbackRepository().removeApplause(Sessao.getInstancia().getPessoa().getId(), ((SecondActivity.FeedbackCopy) feedback).getId(), new ResultCallback<Resposta<Boolean>>() {
                    @Override
                    public void onResult(Resposta<Boolean> result) {
                        boolean sucesso = false;
                        if (result.isSucesso()) {
                            sucesso = result.getDados();
                            if (sucesso) {
                                ((SecondActivity.FeedbackCopy) feedback).setContAplauso(((SecondActivity.FeedbackCopy) feedback).getContAplauso() - 1);
                                handler.sendEmptyMessage(3);
                                ((SecondActivity.FeedbackCopy) feedback).setVoceAplaudiu(applauding);
                            }
                        }
                        app.cache.UiHelper.dismissDialog(dialog);

                    }
                });
            }

        }
    }

    /**
     * Mirrors ApplauseThread for agreement: it shows progress only when adding, changes the agree
     * counter by one on success, and sends message 3.
     */
    public class AgreeThread extends Thread {
        private boolean agreeing;
        private Feedback feedback;

        public AgreeThread(boolean agreeing, Feedback f) {
            this.agreeing = agreeing;
            this.feedback = f;
            if (agreeing)
                showAgreeProgress();
        }

        @Override
        public void run() {
            // Adding closes its progress dialog through dismissAgreeDialog on every result.
            // Removing closes the loading dialog field instead.
            if (agreeing) {
                ServiceFactory.newFeedbackRepository().addAgreement(Sessao.getInstancia().getPessoa().getId(), ((SecondActivity.FeedbackCopy) feedback).getId(), new ResultCallback<Resposta<Boolean>>() {
                    @Override
                    public void onResult(Resposta<Boolean> result) {
                        boolean sucesso = false;
                        if (result.isSucesso()) {
                            sucesso = result.getDados();
                            if (sucesso) {
                                ((SecondActivity.FeedbackCopy) feedback).setContDeAcordo(((SecondActivity.FeedbackCopy) feedback).getContDeAcordo() + 1);
                                handler.sendEmptyMessage(3);
                                ((SecondActivity.FeedbackCopy) feedback).setVoceEstaDeAcordo(agreeing);
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissAgreeDialog();
                            }
                        });

                    }
                });
            } else {
                ServiceFactory.newFeedbackRepository().removeAgreement(Sessao.getInstancia().getPessoa().getId(), ((SecondActivity.FeedbackCopy) feedback).getId(), new ResultCallback<Resposta<Boolean>>() {
                    @Override
                    public void onResult(Resposta<Boolean> result) {
                        boolean sucesso = false;
                        if (result.isSucesso()) {
                            sucesso = result.getDados();
                            if (sucesso) {
                                ((SecondActivity.FeedbackCopy) feedback).setContDeAcordo(((SecondActivity.FeedbackCopy) feedback).getContDeAcordo() - 1);
                                handler.sendEmptyMessage(3);
                                ((SecondActivity.FeedbackCopy) feedback).setVoceEstaDeAcordo(agreeing);
                            }
                        }
                        app.cache.UiHelper.dismissDialog(dialog);
                    }
                });
            }

        }
    }


    /**
     * The steps run in order: the handler is created before any thread can post to it, the toolbar
     * is set up, the layout is inflated, and any leftover loading dialog is dismissed. Then the
     * views are bound, the feedback is read, and the views are filled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        handler = new FragmentDetalhesFeedback.RefreshHandler();
        setupToolbar();
        setupToolbarButtons();
        rootView = inflater.inflate(R.layout.activity_detalhes_publicacao, container, false);
        dismissDialog();
        titleView = rootView.findViewById(R.id.tvTitulo);
        textView = rootView.findViewById(R.id.tvTexto);
        tagsView = rootView.findViewById(R.id.tvCompetencias);
        imvFotoEmissor = rootView.findViewById(R.id.imvFoto);
        imvFotoFeedback = rootView.findViewById(R.id.imvFotoFeedback);
        btAplausos = rootView.findViewById(R.id.btAplausos);
        btDeAcordo = rootView.findViewById(R.id.btDeAcordo);
        btMenuPopup = rootView.findViewById(R.id.btMenuPopup);
        btComentar = rootView.findViewById(R.id.btComentar);
        View containerInfoInteracoes = rootView.findViewById(R.id.containerInfoInteracoes);
        pontuacao = rootView.findViewById(R.id.tvPontuacao);
        privacidadeIcon = rootView.findViewById(R.id.imgPrivacidade);
        privacidade = rootView.findViewById(R.id.tvPrivacidade);
        tvQntAplausos = rootView.findViewById(R.id.tvQuantidadeAplausos);
        tvQntDeAcordo = rootView.findViewById(R.id.tvQuantidadeDeAcordo);
        tvQntComentario = rootView.findViewById(R.id.tvQuantidadeComentarios);
        TextView tvTempoEspaco = rootView.findViewById(R.id.tvTempoEspaco);
        TextView tvQtdFeedbacksDados = rootView.findViewById(R.id.tvQtdFeedbacksDados);
        TextView tvQtdFeedbacksRecebidos = rootView.findViewById(R.id.tvQtdFeedbacksRecebidos);
        pbLoadingFoto = rootView.findViewById(R.id.pbLoadingFoto);
        // The feedback comes from the host activity's intent under "feedback". The rest of this
        // method dereferences it, so the intent must carry a FeedbackCopy.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null)
            feedback = (Feedback) bundle.getSerializable("feedback");
        // When the sentiment icon finishes loading, it is stored on the sentiment and the title
        // sentence is rebuilt. notifyAll, inside the listener's own monitor, wakes any thread
        // waiting on this listener. The other callbacks do nothing, so a failed load keeps the
        // empty drawable.
        ImageLoadingListener sentimentListener = new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((SecondActivity.FeedbackCopy) feedback).getSentimento().setFotoSentimento(loadedImage);
                showSentimentText(getContext(), titleView, ((SecondActivity.FeedbackCopy) feedback).getEmissor(), feedback, this);
                synchronized (this) {
                    notifyAll();
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        };

        // The dialog gets the feedback, the session person's id and the current counts as strings,
        // and opens with the keyboard shown. Request code 10 and this fragment as target let the
        // dialog call back onNotify.
        btComentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackDialogFragment dialog = new FeedbackDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putSerializable("KEY_FEEDBACK", feedback);
                arguments.putString("KEY_IDPESSOA", Sessao.getInstancia().getPessoa().getId());
                dialog.setArguments(arguments);
                dialog.setArguments(arguments);
                dialog.setCounts(String.valueOf(((SecondActivity.FeedbackCopy) feedback).getContAplauso()), String.valueOf(((SecondActivity.FeedbackCopy) feedback).getContDeAcordo()), String.valueOf(((SecondActivity.FeedbackCopy) feedback).getContComentario()));
                dialog.setShowKeyboard(true);
                dialog.setTargetFragment(FragmentDetalhesFeedback.this, 10);
                dialog.show(getActivity().getSupportFragmentManager(),
                        FeedbackDialogFragment.class.getName());
            }
        });

        // The popup has a single handled item, Reativar. It asks the repository to set the
        // feedback to ATIVO with an empty third argument and reports the result in a snackbar,
        // which appears only when a network is available.
        btMenuPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupReativarMenu = new PopupMenu(getContext(), view);
                popupReativarMenu.inflate(R.menu.minhas_atividades_item_menu_reativar);
                popupReativarMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem _item) {
                         if (_item.getItemId() == R.id.Reativar){
                             Bundle bundle = new Bundle();
                            try {
                                ServiceFactory.newFeedbackRepository().changeFeedbackStatus(feedback.getId(), Situacao.ATIVO, "", new ResultCallback<Resposta<Boolean>>() {
                                    @Override
                                    public void onResult(Resposta<Boolean> result) {
                                        boolean sucesso = false;
                                        if (result.isSucesso())
                                            sucesso = result.getDados();
                                        if (sucesso)
                                            showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_sucesso_reativado"));
                                        else
                                            showSnackbar(rootView,Mensagens.getMensagem("timeline_msg_falha_reativar"));
                                    }
                                });

                            } catch (Exception e) {
                                // Only an exception thrown while starting the call reaches this
                                // alert. Failures reported through the callback show the failure
                                // snackbar instead.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext()); builder.setMessage("Não foi possível buscar o feedback solicitado, tente novamente mais tarde."); builder.setPositiveButton(Mensagens.getMensagem("sair_ok"), null);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();}
                        }


                        // The listener returns false for every item, including the handled one.
                        return false;
                    }
                });
                popupReativarMenu.show();
            }
        });
        btDeAcordo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles from the current flag: an agreeing user removes the agreement, and
                // anyone else adds one.
                boolean agree = !((SecondActivity.FeedbackCopy) feedback).isVoceEstaDeAcordo();
                new AgreeThread(agree, feedback).start();
            }
        });
        btAplausos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as agreement: if the user already applauded, the applause is
                // removed; otherwise it is added.
                boolean applause = !((SecondActivity.FeedbackCopy) feedback).isVoceAplaudiu();
                new ApplauseThread(applause, feedback).start();
            }
        });
        // The plain description is set first. Because feedback is non-null here, the call below
        // always replaces it with the full sentence.
        titleView.setText(((SecondActivity.FeedbackCopy) feedback).getSentimento().getDescricao());
        textView.setText(((SecondActivity.FeedbackCopy) feedback).getTexto());
        showSentimentText(getContext(), titleView, ((SecondActivity.FeedbackCopy) feedback).getEmissor(), feedback, sentimentListener);
        showHashtags(tagsView, feedback);
        // A non-zero score is shown as "+N" followed by the points message, so a value of 5 gives
        // "+5 " and the message. A zero score shows the score's description instead.
        if (feedback.getPontuacao().getValor() != 0)
            pontuacao.setText(String.format("+%d " + Mensagens.getMensagem("pontos_pontos"), feedback.getPontuacao().getValor()));
        else
            pontuacao.setText(feedback.getPontuacao().getDescricao());

        // The sender photo is loaded only when the feedback has a sender.
        if (feedback.getEmissor() != null)
            FeedbackViews.loadPessoaPhoto(imvFotoEmissor, feedback.getEmissor());
        privacidade.setText(PrivacidadeHelper.getNomePorId(((SecondActivity.FeedbackCopy) feedback).getPrivacidade()));
        privacidadeIcon.setBackgroundResource(PrivacidadeHelper.getIconePorIndice(((SecondActivity.FeedbackCopy) feedback).getPrivacidade()));
        tvQntAplausos.setText(String.valueOf(((SecondActivity.FeedbackCopy) feedback).getContAplauso()));
        tvQntDeAcordo.setText(String.valueOf(((SecondActivity.FeedbackCopy) feedback).getContDeAcordo()));
        tvQntComentario.setText(String.valueOf(((SecondActivity.FeedbackCopy) feedback).getContComentario()));
        // Each button is tinted by whether the session user has already applauded or agreed.
        setStylePostAction(btAplausos, ((SecondActivity.FeedbackCopy) feedback).isVoceAplaudiu());
        setStylePostAction(btDeAcordo, ((SecondActivity.FeedbackCopy) feedback).isVoceEstaDeAcordo());
        // Runs last, with the host activity passed so the cache result can be applied on the UI
        // thread.
        loadPhoto(imvFotoFeedback, feedback, pbLoadingFoto, getActivity());
        return rootView;
    }

    void dismissAgreeDialog() {

        // The dismiss runs 2000 ms later, so the dialog stays on screen for at least 2 seconds
        // after a result that changes nothing. A success closes it at once, before message 3
        // recreates the activity.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // The slot is read when the runnable runs, so it dismisses whichever
                        // dialog is held there 2000 ms later.
                        agreeDialogs[0].dismiss();
                    }
                },
                2000);
    }

    /**
     * Like dismissAgreeDialog, the dismiss is delayed 2000 ms. The new Handler binds to the
     * calling thread's looper, which is the main thread when reached through the posted runnable.
     */
    void dismissApplauseDialog() {

        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // Reads applauseDialogs[0] at run time, so a dialog shown in the meantime
                        // is the one closed.
                        applauseDialogs[0].dismiss();
                    }
                },
                2000);
    }
}
