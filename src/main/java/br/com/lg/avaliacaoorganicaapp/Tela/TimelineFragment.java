/*
 * Shows one person's feedback timeline in a ListView, or a single feedback when one is passed in
 * the arguments. onCreateView reads the logged user from the session and the target person and
 * feedback from the arguments, then builds the toolbar and the list; onResume either reloads from
 * the server or wraps the single feedback in a LinhaDoTempo. Loads run in LoadTimelineThread,
 * whose results reach TimelineHandler as messages that replace, append or just redraw the
 * adapter's data. The scroll listener asks for further pages keyed by the last row's date, and the
 * fields loadingMore and endReached keep it from starting duplicate or useless requests. Row
 * actions (applause, agreement, comments, edit, delete, hide) call the feedback repository and
 * then redraw or reload the list, while showSent and showReceived choose the filter used by every
 * load.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.lg.avaliacaoorganicaapp.Componentes.CircleImageView;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.JsonUtil;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.PrivacidadeHelper;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.ResultCallback;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Resposta;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Situacao;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.TicksDateHelper;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.IntentFotoCamera;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.LinhaDoTempo;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.PessoaPossuiContrato;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import app.net.request.ServiceFactory;
import app.api.feedback.FeedbackFilter;
import app.cache.Analytics;
import app.cache.BitmapEncoder;
import app.cache.MenuHelper;
import app.cache.NetworkUtils;
import app.cache.StringNormalizer;
import app.cache.ThemeColors;
import app.cache.UiHelper;
import app.core.ui.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * onNotify only redraws the list; the FeedbackDialogFragment instances opened from the rows
 * receive this fragment as their target with request code 10.
 */
public class TimelineFragment extends Fragment implements FeedbackDialogFragment.OnNotifyCallback {

    /**
     * Shared by applause removal, agreement removal, the contract check and the photo upload: each
     * stores its loading dialog here and dismisses it in its own callback, so a second overlapping
     * request replaces the reference held by the first.
     */
    private LoadingDialogFragment requestDialog;
    /**
     * Slot 0 holds the most recent applause animation dialog: showApplauseDialog fills it on the
     * UI thread, and dismissApplauseDialogLater dismisses whatever it holds two seconds after the
     * server replies.
     */
    private final AplausoDialog[] applauseDialogs = new AplausoDialog[1];
    /**
     * Slot 0 holds the most recent agreement animation dialog, filled by showAgreeDialog and
     * dismissed by dismissAgreeDialogLater.
     */
    private final AgreementDialog[] agreeDialogs = new AgreementDialog[1];
    /**
     * Set only after a successful hide; reloadTimeline sets it to GONE again, while
     * reloadTimelineQuietly leaves it as it is.
     */
    View hiddenContainer;

    /**
     * Pins the font scale at 1.1 whatever the system setting is: scaledDensity becomes 1.1 times
     * density (density 2.0 gives 2.2), and the changed configuration is pushed into the context's
     * resources so later sp sizes use it. Needs the fragment to be attached, since getActivity and
     * getContext are used without null checks.
     */
    public void applyFontScale(Configuration configuration) {
        configuration.fontScale = 1.1f;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Refreshes the metrics object from the real display before scaledDensity is overwritten,
        // so only the font-related field departs from the device values.
        wm.getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // Copies the current densityDpi back into the configuration so that updateConfiguration
        // changes only the font scale.
        configuration.densityDpi = getResources().getDisplayMetrics().densityDpi;
        getContext().getResources().updateConfiguration(configuration, metrics);
    }

    /**
     * Cached views of the profile header row, stored as the tag of its convertView so a recycled
     * header row skips every findViewById call.
     */
    private class ProfileViewHolder {

        CircleImageView profilePhoto;
        TextView nameText;
        TextView roleText;
        View requestButton;
        View sendFeedbackButton;
        View receivedButton;
        View receivedUnderline;
        View sentButton;
        View sentUnderline;
        TextView sentCountText;
        TextView receivedCountText;
        TextView changePhotoText;
    }

    /**
     * Cached views of one feedback row, stored as the row's tag and reused when the ListView hands
     * back a recycled convertView.
     */
    private class FeedbackViewHolder {

        ImageView photo;
        ImageView feedbackImage;
        TextView titleText;
        TextView bodyText;
        TextView competenciesText;
        View menuButton;
        View menuIcon;
        View alertIcon;
        View applauseButton;
        View agreeButton;
        View commentButton;
        View interactionContainer;
        TextView scoreText;
        View privacyIcon;
        TextView privacyText;
        TextView applauseCountText;
        TextView agreeCountText;
        TextView commentCountText;
        TextView timeSpanText;
        LinearLayout loadingPhoto;
    }

    /**
     * Backs the list with a LinhaDoTempo: position 0 is the profile header unless the fragment is
     * in single-feedback mode, and every other position maps to the feedback list through
     * realPosition. setTimeline replaces the data and addFeedbacks appends a page; both redraw the
     * list.
     */
    private class TimelineAdapter extends BaseAdapter {

        /**
         * May be null; getCount then returns 0, getItem returns null, and addFeedbacks drops pages
         * until setTimeline installs a list.
         */
        private LinhaDoTempo timeline;

        public TimelineAdapter(LinhaDoTempo timeline) {
            this.timeline = timeline;
        }

        /**
         * Shifts past the header; with a header, list position 3 is feedback index 2, while in
         * single-feedback mode positions are used as they are.
         */
        private int realPosition(int position) {
            return position - ((hasHeader()) ? 1 : 0);
        }

        /**
         * Expects item to be a ViewGroup whose child 0 is the icon and child 1 a TextView. Active
         * paints the button in the theme base color with a white icon and text, inactive in the
         * default gray with the primary text color. It runs on every bind so a recycled row does
         * not keep the previous feedback's state.
         */
        private void applyInteractionColors(View item, boolean active) {
            int base = getResources().getColor(R.color.cinza_padrao);
            ThemeColors.tintBackground(item, active ? ThemeColors.getBaseColor(getContext()) : base);

            ViewGroup background = (ViewGroup) item;
            ThemeColors.tintBackground(background.getChildAt(0), active ? Color.WHITE : getResources().getColor(R.color.material_primary_text));

            TextView scoreText = (TextView) background.getChildAt(1);
            scoreText.setTextColor(active ? Color.WHITE : getResources().getColor(R.color.material_primary_text));
        }

        /**
         * Derived from the view type count so header presence always follows singleFeedbackMode
         * through getViewTypeCount.
         */
        private boolean hasHeader() {
            return getViewTypeCount() == 2;
        }

        /**
         * Inflates or reuses a feedback row and binds the feedback at this position. Every
         * listener and every visibility is set again on each call, because a recycled row still
         * carries listeners and states bound to the feedback it showed before.
         */
        private View getFeedbackView(int position, View convertView, ViewGroup parent) {

            final Feedback feedback = getItem(position);
            FeedbackViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lista_feedbacks_item_lista, parent, false);
                holder = new FeedbackViewHolder();

                holder.titleText = (TextView) convertView.findViewById(R.id.tvTitulo);
                holder.photo = (ImageView) convertView.findViewById(R.id.imvFoto);
                holder.feedbackImage = (ImageView) convertView.findViewById(R.id.imvFotoFeedback);
                holder.bodyText = (TextView) convertView.findViewById(R.id.tvTexto);
                holder.competenciesText = (TextView) convertView.findViewById(R.id.tvCompetencias);
                holder.menuButton = convertView.findViewById(R.id.btMenuPopup);
                holder.menuIcon = convertView.findViewById(R.id.ic_trespontos);
                holder.alertIcon = convertView.findViewById(R.id.ic_alert);
                holder.applauseButton = convertView.findViewById(R.id.btAplausos);
                holder.agreeButton = convertView.findViewById(R.id.btDeAcordo);
                holder.commentButton = convertView.findViewById(R.id.btComentar);
                holder.interactionContainer = convertView.findViewById(R.id.containerInfoInteracoes);
                holder.scoreText = (TextView) convertView.findViewById(R.id.tvPontuacao);
                holder.privacyIcon = convertView.findViewById(R.id.imgPrivacidade);
                holder.privacyText = (TextView) convertView.findViewById(R.id.tvPrivacidade);
                holder.applauseCountText = (TextView) convertView.findViewById(R.id.tvQuantidadeAplausos);
                holder.agreeCountText = (TextView) convertView.findViewById(R.id.tvQuantidadeDeAcordo);
                holder.commentCountText = (TextView) convertView.findViewById(R.id.tvQuantidadeComentarios);
                holder.timeSpanText = (TextView) convertView.findViewById(R.id.tvTempoEspaco);

                // Set only when the row is inflated, since the theme base color does not vary
                // between rows.
                holder.competenciesText.setTextColor(ThemeColors.getBaseColor(getContext()));
                TextView sentCounter = (TextView) convertView.findViewById(R.id.tvQtdFeedbacksDados);
                TextView receivedCounter = (TextView) convertView.findViewById(R.id.tvQtdFeedbacksRecebidos);
                holder.loadingPhoto = (LinearLayout) convertView.findViewById(R.id.pbLoadingFoto);
                convertView.setTag(holder);
            } else {
                holder = (FeedbackViewHolder) convertView.getTag();
            }

            // The sender photo is loaded only when the feedback has a sender.
            if (feedback.getEmissor() != null) {
                FeedbackViews.loadPessoaPhoto(holder.photo, feedback.getEmissor());
            }

            // Opens the list of recipients; the cast needs getReceptoresList to return an
            // ArrayList at runtime, or a ClassCastException is thrown on tap.
            View.OnClickListener onRecipientsClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    RecipientDialogFragment recipientsDialog = new RecipientDialogFragment();
                    Bundle params = new Bundle();
                    params.putSerializable(Destinatario.class.getName(), (ArrayList<Destinatario>) feedback.getReceptoresList());
                    recipientsDialog.setArguments(params);
                    recipientsDialog.show(getActivity().getSupportFragmentManager(), RecipientDialogFragment.class.getName());
                }
            };

            // Opens the sender's timeline; openTimelineOf ignores the tap when the sender is the
            // person already shown.
            View.OnClickListener onSenderClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    TimelineFragment.this.openTimelineOf(feedback.getEmissor());
                }
            };

            // Opens the timeline of the first recipient only, rebuilt as a Pessoa from its id,
            // name and photo URL; the recipient list must be non-empty.
            View.OnClickListener openRecipientTimeline = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Pessoa pessoa = new Pessoa(feedback.getReceptoresList().get(0).getId(), feedback.getReceptoresList().get(0).getNome());
                    pessoa.setUrlFoto(feedback.getReceptoresList().get(0).getUrlFoto());
                    TimelineFragment.this.openTimelineOf(pessoa);
                }
            };

            final TextView titleView = holder.titleText;
            // When onLoadingComplete gets a bitmap, it is stored as the feedback's sentiment photo.
            // The title is rebound, passing this same object again, and the list refreshes so the
            // recycled row redraws.
            ImageLoadingListener onFeedbackImageLoaded = new ImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    feedback.getSentimento().setFotoSentimento(loadedImage);
                    FeedbackViews.bindFeedbackText(titleView.getContext(), titleView, person, feedback, onRecipientsClick, this, onSenderClickListener, openRecipientTimeline);
                    notifyDataSetChanged();
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) 
{
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) 
{
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) 
{
                }
            };

            // The title is built from the timeline owner, the feedback, the three click handlers
            // and the image listener, which rebinds this same title once the sentiment image
            // arrives.
            FeedbackViews.bindFeedbackText(getContext(), holder.titleText, person, feedback, onRecipientsClick, onFeedbackImageLoaded, onSenderClickListener, openRecipientTimeline);
            FeedbackViews.showHashtags(holder.competenciesText, feedback);
            // With an image URL the image is loaded and a tap opens this feedback alone in a new
            // timeline with a back arrow; without one the image view is hidden.
            if (!StringNormalizer.isEmpty(feedback.getUrlImagem())) {

                FeedbackViews.loadFeedbackImage(holder.feedbackImage, feedback, holder.loadingPhoto, getActivity());
                holder.feedbackImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) 
{
                        // Inside single-feedback mode a tap on the image does nothing, so the
                        // feedback already shown is not opened again.
                        if (!singleFeedbackMode) {
                            Bundle params = new Bundle();
                            params.putSerializable(Feedback.class.getName(), feedback);
                            params.putBoolean("KEY_EXIBIR_BACK_ARROW", true);
                            openTimeline(getActivity(), params);
                        }
                    }
                });
            } else {

                holder.feedbackImage.setVisibility(View.GONE);
            }

            // A non-zero score is shown as a plus sign, the value and the localized points word,
            // so a value of 5 gives "+5 " followed by the message for pontos_pontos; a zero score
            // shows the score's description.
            if (feedback.getPontuacao().getValor() != 0) {

                holder.scoreText.setText(String.format("+%d " + Mensagens.getMensagem("pontos_pontos"), feedback.getPontuacao().getValor()));
            } else {

                holder.scoreText.setText(feedback.getPontuacao().getDescricao());
            }

            // Both the label and the icon are derived from the same privacy value of the feedback
            // through PrivacidadeHelper.
            holder.privacyText.setText(PrivacidadeHelper.getNomePorId(feedback.getPrivacidade()));
            holder.privacyIcon.setBackgroundResource(PrivacidadeHelper.getIconePorIndice(feedback.getPrivacidade()));
            holder.applauseCountText.setText(String.valueOf(feedback.getContAplauso()));
            holder.agreeCountText.setText(String.valueOf(feedback.getContDeAcordo()));
            holder.commentCountText.setText(String.valueOf(feedback.getContComentario()));
            holder.bodyText.setText(feedback.getTexto());
            // Applause and agreement buttons take the active colors when the logged user has
            // already applauded or agreed.
            applyInteractionColors(holder.applauseButton, feedback.isVoceAplaudiu());
            applyInteractionColors(holder.agreeButton, feedback.isVoceEstaDeAcordo());

            // The feedback date in ticks is turned into a date string and then into relative time
            // text.
            String time = TicksDateHelper.ticksToString(feedback.getDataFeedback());
            time = TicksDateHelper.formatarTempoRelativo(time);
            holder.timeSpanText.setText(time);
            // isSentByMe uses Pessoa equality; isReceivedByMe wraps the logged user in a
            // Destinatario and relies on Destinatario equality inside contains.
            final boolean isSentByMe = loggedUser.equals(feedback.getEmissor());
            boolean isReceivedByMe = feedback.getReceptoresList().contains(new Destinatario(loggedUser));

            // The overflow menu appears only for feedbacks the user sent or received; when both
            // hold, the sent-feedback menu resource is the one inflated.
            if (isSentByMe || isReceivedByMe) {

                holder.menuButton.setVisibility(View.VISIBLE);
                holder.menuIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        PopupMenu menu = new PopupMenu(getActivity(), view);
                        menu.inflate(isSentByMe ? R.menu.timeline_item_menu_popup_feedback_enviado : R.menu.timeline_item_menu_popup_feedback_recebido);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                SecondActivity.TransitionOptions transitionOptions;
                                Bundle params = new Bundle();
                                switch (item.getItemId()) {

                                    // Reply opens the send screen addressed to the sender with
                                    // request code 1, so onActivityResult case 1 shows the success
                                    // message that comes back.
                                    case R.id.retribuir:
                                        params.putSerializable(Pessoa.class.getName(), feedback.getEmissor());
                                        transitionOptions = new SecondActivity.TransitionOptions(false);
                                        SecondActivity.launchFromFragment(TimelineFragment.this, EnviarFeedbackFragment2.class, params, transitionOptions, 1);
                                        break;
                                    case R.id.editar:
                                        // A feedback with engagement cannot be edited and only
                                        // gets the warning; otherwise its fields are copied into
                                        // DadosParaFeedback and the send screen opens in edit mode
                                        // with request code 1.
                                        if (feedback.isPossuiEngajamento()) {

                                            showInteractionAlert(true);
                                        } else {

                                            DadosParaFeedback dadosParaFeedback = new DadosParaFeedback();
                                            dadosParaFeedback.setIdFeedback(feedback.getId());
                                            dadosParaFeedback.setPessoaListTemp(feedback.getReceptoresList());
                                            dadosParaFeedback.setTexto(feedback.getTexto());
                                            dadosParaFeedback.setHabCompetenciaList(feedback.getHabCompetenciaList());
                                            // The stored privacy id is converted to the option
                                            // object the send screen expects.
                                            dadosParaFeedback.setPrivacidade(PrivacidadeHelper.getOpcao(feedback.getPrivacidade()));
                                            dadosParaFeedback.setPontuacao(feedback.getPontuacao());
                                            dadosParaFeedback.setSentimento(feedback.getSentimento());

                                            dadosParaFeedback.setUrlImagem(feedback.getUrlImagem());
                                            params.putSerializable(DadosParaFeedback.class.getName(), dadosParaFeedback);
                                            transitionOptions = new SecondActivity.TransitionOptions(false);
                                            SecondActivity.launchFromFragment(TimelineFragment.this, EnviarFeedbackFragment2.class, params, transitionOptions, 1);
                                        }
                                        break;
                                    // Deletion asks for confirmation first; the negative button
                                    // passes a null listener, so it only closes the dialog.
                                    case R.id.excluir:
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                                        alertDialog.setTitle(Mensagens.getMensagem("timeline_confirmacao_excluir_titulo"))
                                                .setMessage(Mensagens.getMensagem("timeline_confirmacao_excluir_mensagem"))
                                                .setPositiveButton(Mensagens.getMensagem("timeline_confirmacao_excluir_sim"), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                        ServiceFactory.newFeedbackRepository().deleteFeedback(feedback.getId(), new ResultCallback<Resposta<Boolean>>() {

                                                            @Override
                                                            public void onResult(Resposta<Boolean> resposta) {

                                                                // The success message needs both a successful
                                                                // response and a true payload; the Boolean is
                                                                // unboxed only after isSucesso passes, so a
                                                                // successful response must carry a non-null value.
                                                                // The timeline reloads in both cases, which also
                                                                // hides hiddenContainer.
                                                                String mensagem = (resposta.isSucesso() && resposta.getDados()) ? "timeline_msg_sucesso_exclusao": "timeline_msg_falha_exclusao";
                                                                showSnackbar(rootView, Mensagens.getMensagem(mensagem));
                                                                reloadTimeline();
                                                            }
                                                        });
                                                    }
                                                })
                                                .setNegativeButton(Mensagens.getMensagem("timeline_confirmacao_excluir_nao"), null)
                                                .create()
                                                .show();
                                        break;
                                    // Hiding reuses the delete dialog's title and yes/no labels
                                    // with its own confirmation message.
                                    case R.id.ocultar:
                                        alertDialog = new AlertDialog.Builder(getContext());
                                        alertDialog.setTitle(Mensagens.getMensagem("timeline_confirmacao_excluir_titulo"))
                                                .setMessage(Mensagens.getMensagem("timeline_msg_confirmacao_ocultar_feedback"))
                                                .setPositiveButton(Mensagens.getMensagem("timeline_confirmacao_excluir_sim"), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                        // Sets the feedback status to OCULTO, passing an
                                                        // empty string as the third argument.
                                                        ServiceFactory.newFeedbackRepository().changeFeedbackStatus(feedback.getId(), Situacao.OCULTO, "", new ResultCallback<Resposta<Boolean>>() {

                                                            @Override
                                                            public void onResult(Resposta<Boolean> resposta) {

                                                                if (resposta.isSucesso() && resposta.getDados()) {

                                                                    showSnackbar(rootView, Mensagens.getMensagem("timeline_msg_sucesso_ocultar"));
                                                                    // The hidden-item notice is looked up in the root
                                                                    // view and shown; reloadTimelineQuietly is used next
                                                                    // so the notice stays visible.
                                                                    hiddenContainer = rootView.findViewById(R.id.containeroculto);
                                                                    if (hiddenContainer != null) {
                                                                        hiddenContainer.setVisibility(View.VISIBLE);
                                                                    }
                                                                } else {
                                                                    showSnackbar(rootView, Mensagens.getMensagem("timeline_msg_falha_ocultar"));
                                                                }
                                                                reloadTimelineQuietly();
                                                            }
                                                        });
                                                    }
                                                })
                                                .setNegativeButton(Mensagens.getMensagem("timeline_confirmacao_excluir_nao"), null)
                                                .create()
                                                .show();
                                        break;
                                }

                                return false;
                            }
                        });
                        menu.show();
                    }
                });
            } else {

                // Rows for feedbacks the user neither sent nor received get no menu, including
                // recycled rows that showed one before.
                holder.menuButton.setVisibility(View.GONE);
            }

            // A feedback the user sent with status OCULTO swaps the menu icon for an alert icon.
            // Its dialog says a moderator hid it and only the user can see it.
            if (isSentByMe && feedback.getStatus() == Situacao.OCULTO.codigo) {

                holder.menuIcon.setVisibility(View.GONE);
                holder.alertIcon.setVisibility(View.VISIBLE);
                holder.alertIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        MessageDialog.Builder dialog = new MessageDialog.Builder(getActivity());
                        dialog.setTitle("Ítem oculto");
                        dialog.setMessage("Este ítem foi ocultado por um moderador, só você pode vê-lo.");
                        dialog.setPositiveButton("OK", null);
                        dialog.show();
                    }
                });
            } else {

                // Restores the menu icon and hides the alert icon, since a recycled row may still
                // show the alert from another feedback.
                holder.alertIcon.setVisibility(View.GONE);
                holder.menuIcon.setVisibility(View.VISIBLE);
            }

            // The toggle direction is the opposite of the current flag. The thread constructor
            // runs here on the UI thread, so the applause animation appears before the request
            // starts; the count and flag change only when the server confirms.
            holder.applauseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    boolean adicionar = !feedback.isVoceAplaudiu();
                    new ToggleApplauseThread(adicionar, feedback).start();
                }
            });
            // Same toggle as applause, for agreement: adding shows the agreement animation,
            // removing shows a loading dialog outside demo mode.
            holder.agreeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    boolean adicionar = !feedback.isVoceEstaDeAcordo();
                    new ToggleAgreeThread(adicionar, feedback).start();
                }
            });
            // Opens the interactions dialog with the feedback, the logged user's id and the
            // current counts as strings; this fragment is its target with request code 10, through
            // which onNotify redraws the list.
            holder.interactionContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    FeedbackDialogFragment dialogFragment = new FeedbackDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_FEEDBACK", feedback);
                    bundle.putString("KEY_IDPESSOA", loggedUser.getId());
                    dialogFragment.setArguments(bundle);
                    dialogFragment.setCounts(String.valueOf(feedback.getContAplauso()), String.valueOf(feedback.getContDeAcordo()), String.valueOf(feedback.getContComentario()));
                    dialogFragment.setTargetFragment(TimelineFragment.this, 10);
                    dialogFragment.show(getActivity().getSupportFragmentManager(), FeedbackDialogFragment.class.getName());
                }
            });
            // Same dialog as the interaction container, but asked to show the keyboard at once for
            // writing a comment.
            holder.commentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    FeedbackDialogFragment dialogFragment = new FeedbackDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_FEEDBACK", feedback);
                    bundle.putString("KEY_IDPESSOA", loggedUser.getId());
                    dialogFragment.setArguments(bundle);
                    dialogFragment.setCounts(String.valueOf(feedback.getContAplauso()), String.valueOf(feedback.getContDeAcordo()), String.valueOf(feedback.getContComentario()));
                    dialogFragment.setShowKeyboard(true);
                    dialogFragment.setTargetFragment(TimelineFragment.this, 10);
                    dialogFragment.show(getActivity().getSupportFragmentManager(), FeedbackDialogFragment.class.getName());
                }
            });
            // The sender photo opens the sender's timeline, like the sender name in the title.
            holder.photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    TimelineFragment.this.openTimelineOf(feedback.getEmissor());
                }
            });
            // Repeats applyFontScale's steps on the live configuration object after each feedback
            // row bind, keeping the 1.1 font scale in force while rows are created.
            getResources().getConfiguration().fontScale = 1.1f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = getResources().getConfiguration().fontScale * metrics.density;
            getResources().getConfiguration().densityDpi = getResources().getDisplayMetrics().densityDpi;
            getContext().getResources().updateConfiguration(getResources().getConfiguration(), metrics);
            return convertView;
        }

        /**
         * Builds the header with photo, name, role, counters and the sent/received toggles. Click
         * handlers are attached only when the view is inflated; they read fragment fields such as
         * person, showSent and showReceived at click time.
         */
        private View getProfileView(int position, View convertView, ViewGroup parent) {

            final LinhaDoTempo timelineData = this.getTimeline();
            ProfileViewHolder holder = null;

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.lista_feedbacks_item_perfil, parent, false);

                holder = new ProfileViewHolder();
                holder.profilePhoto = (CircleImageView) convertView.findViewById(R.id.imvFoto);
                holder.nameText = (TextView) convertView.findViewById(R.id.tvNome);
                holder.roleText = (TextView) convertView.findViewById(R.id.tvCargo);
                holder.requestButton = convertView.findViewById(R.id.btSolicitarFeedback);
                holder.sendFeedbackButton = convertView.findViewById(R.id.btEnviarFeedback);
                holder.receivedButton = convertView.findViewById(R.id.btFeedbacksRecebidos);
                holder.receivedUnderline = convertView.findViewById(R.id.btFeedbacksRecebidosUnderline);
                holder.sentButton = convertView.findViewById(R.id.btFeedbacksEnviados);
                holder.sentUnderline = convertView.findViewById(R.id.btFeedbacksEnviadosUnderline);
                holder.sentCountText = (TextView) convertView.findViewById(R.id.tvQtdFeedbacksDados);
                holder.receivedCountText = (TextView) convertView.findViewById(R.id.tvQtdFeedbacksRecebidos);
                holder.changePhotoText = (TextView) convertView.findViewById(R.id.tvAlterarFoto);
                ThemeColors.setThemeTextColor(holder.nameText);
                ThemeColors.setThemeTextColor(holder.sentCountText);
                ThemeColors.setThemeTextColor(holder.receivedCountText);
                ThemeColors.applyThemeBackground(holder.receivedUnderline);
                ThemeColors.applyThemeBackground(holder.sentUnderline);

                TextView countLabel = (TextView) convertView.findViewById(R.id.tvLabelFeedbacksDados);
                Mensagens.setTextoMensagem(countLabel, "timeline_feedbacks_enviados");
                countLabel = (TextView) convertView.findViewById(R.id.tvLabelFeedbacksRecebidos);
                Mensagens.setTextoMensagem(countLabel, "timeline_feedbacks_recebidos");

                // On another person's profile the photo gets a themed border and the request and
                // send buttons are shown; on the user's own profile those buttons are hidden and
                // changing the photo is offered instead.
                if (!person.equals(loggedUser)) {

                    holder.profilePhoto.setBorderColor(ThemeColors.getBaseColor(getContext()));
                    // The border is 3 dp converted to pixels and truncated to int, e.g. 6 px at
                    // density 2.0.
                    holder.profilePhoto.setBorderWidth((int) (UiHelper.dpToPx(getContext(), 3.0f)));
                    holder.requestButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            Bundle params = new Bundle();
                            params.putSerializable(Pessoa.class.getName(), person);
                            SecondActivity.launchWithArgs(getContext(), SolicitarFeedbackFragment.class, params);
                        }
                    });
                    holder.sendFeedbackButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // Sending goes through the contract check, which opens the send screen
                            // or shows a warning depending on the server's answer.
                            TimelineFragment.this.checkContractBeforeFeedback();
                        }
                    });
                    ThemeColors.tintBackground(holder.requestButton, ThemeColors.getBaseColor(getContext()));
                    ThemeColors.tintBackground(holder.sendFeedbackButton, ThemeColors.getBaseColor(getContext()));
                    holder.changePhotoText.setVisibility(View.GONE);
                } else {

                    holder.requestButton.setVisibility(View.GONE);
                    holder.sendFeedbackButton.setVisibility(View.GONE);
                    // The current photo URL is kept so that, after a successful upload,
                    // onActivityResult can evict the old bitmap from the image loader's memory
                    // cache.
                    photoUrl = loggedUser.getUrlFoto();
                    holder.changePhotoText.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {

                            IntentFotoCamera camera = AppPreferences.buildPhotoIntent(getContext());
                            // The target file is kept because the camera result intent may come
                            // back without a data URI; request code 2 routes the result to the
                            // upload in onActivityResult.
                            photoFile = camera.getFile();
                            Intent intent = camera.getIntent();
                            startActivityForResult(intent, 2);
                        }
                    });
                }
                // Final copy of the holder for the listeners below, which toggle the underlines
                // and recolor the counters of this header.
                final ProfileViewHolder clickHolder = holder;
                // Toggles the received filter; the underline visibility mirrors showReceived. Both
                // filters can never end up off: switching received off while sent is off turns
                // sent back on. With both on, a tap leaves only sent; the list then reloads with
                // the new filter.
                holder.receivedButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (clickHolder.receivedUnderline.getVisibility() == View.VISIBLE) {

                            showReceived = false;
                            if (!showSent) {

                                showSent = true;
                                clickHolder.sentUnderline.setVisibility(showSent ? View.VISIBLE : View.INVISIBLE);
                            }
                        } else {

                            showReceived = true;
                        }

                        clickHolder.receivedUnderline.setVisibility(showReceived ? View.VISIBLE : View.INVISIBLE);
                        updateCounters(clickHolder.sentCountText, clickHolder.receivedCountText);
                        reloadTimeline();
                    }
                });
                // Mirror of the received toggle: with only sent shown, a tap turns sent off and
                // forces received back on, so the next load uses the received filter.
                holder.sentButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (clickHolder.sentUnderline.getVisibility() == View.VISIBLE) {

                            showSent = false;
                            if (!showReceived) {

                                showReceived = true;
                                clickHolder.receivedUnderline.setVisibility(showReceived ? View.VISIBLE : View.INVISIBLE);
                            }
                        } else {

                            showSent = true;
                        }

                        clickHolder.sentUnderline.setVisibility(showSent ? View.VISIBLE : View.INVISIBLE);
                        updateCounters(clickHolder.sentCountText, clickHolder.receivedCountText);
                        reloadTimeline();
                    }
                });

                convertView.setTag(holder);
            } else {

                holder = (ProfileViewHolder) convertView.getTag();
            }

            // Counters are written only when the timeline has content; on the user's own profile
            // the counts are also stored on loggedUser as strings.
            if (timelineData.listaPossuiConteudo()) {

                holder.sentCountText.setText(String.valueOf(timelineData.getQtdFeedbackDado()));
                holder.receivedCountText.setText(String.valueOf(timelineData.getQtdFeedbackRecebido()));

                if (loggedUser.equals(person)) {

                    loggedUser.setFeedbacksDados(String.valueOf(timelineData.getQtdFeedbackDado()));
                    loggedUser.setFeedbacksRecebidos(String.valueOf(timelineData.getQtdFeedbackRecebido()));
                }
            }

            // personName is the input capitalizeName reads; a name like "MARIA SILVA" is shown as
            // "Maria Silva " with a trailing space.
            personName = person.getNome();
            StringBuilder sb = capitalizeName();
            holder.nameText.setText(sb);
            holder.roleText.setText(person.getCargo());
            FeedbackViews.loadPessoaPhoto(holder.profilePhoto, person);
            return convertView;
        }

        /**
         * The counter of each active filter takes the theme text color and an inactive one turns
         * light gray.
         */
        private void updateCounters(TextView sentCountText, TextView receivedCountText) {

            if (showSent) {

                ThemeColors.setThemeTextColor(sentCountText);
            } else {

                ThemeColors.applyTextColor(sentCountText, Color.LTGRAY);
            }

            if (showReceived) {

                ThemeColors.setThemeTextColor(receivedCountText);
            } else {

                ThemeColors.applyTextColor(receivedCountText, Color.LTGRAY);
            }
        }

        /**
         * Empty pages and a null timeline are ignored; otherwise the page is appended through
         * LinhaDoTempo and the list is redrawn.
         */
        public void addFeedbacks(List<Feedback> feedbacks) {

            if (timeline == null) {
                return;
            }
            if (!feedbacks.isEmpty()) {

                timeline.addListaDeFeedback(feedbacks);
                notifyDataSetChanged();
            }
        }

        /**
         * Must not be called for the header position: realPosition would give -1 there.
         */
        @Override
        public Feedback getItem(int position) {

            if (timeline == null) {
                return null;
            }
            return timeline.getListaDeFeedback().get(realPosition(position));
        }

        public LinhaDoTempo getTimeline() {
            return timeline;
        }

        /**
         * Feedback count plus one for the header, e.g. 10 feedbacks give 11 rows, or 10 in
         * single-feedback mode.
         */
        @Override
        public int getCount() {

            if (timeline == null) {
                return 0;
            }
            return timeline.getListaDeFeedback().size() + (hasHeader() ? 1 : 0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Type 0 is the header, only at position 0 when there is a header; all other rows are type
         * 1.
         */
        @Override
        public int getItemViewType(int position) {
            return (position == 0 && hasHeader()) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return (getItemViewType(position) == 0) ? getProfileView(position, convertView, parent) : getFeedbackView(position, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            // singleFeedbackMode is set in onCreateView before setupListView hands the adapter to
            // the ListView, which reads this count when the adapter is set.
            return (singleFeedbackMode == false) ? 2 : 1;
        }

        /**
         * A null timeline is replaced by an empty LinhaDoTempo so later appends and counts have a
         * list to work on.
         */
        public void setTimeline(LinhaDoTempo timeline) {

            if (timeline == null) {
                this.timeline = new LinhaDoTempo();
            } else {
                this.timeline = timeline;
            }
            notifyDataSetChanged();
        }
    }

    private TimelineAdapter adapter;
    private boolean showReceived = true;
    private boolean showSent = true;
    /**
     * Passed to the adapter's constructor in onCreateView.
     */
    private LinhaDoTempo timeline;
    private ListView listView;
    private View rootView;
    private TextView termText;
    private View termLayout;
    private ImageView termImage;
    /**
     * Scratch input for capitalizeName, overwritten before each call.
     */
    private String personName;
    private boolean showBackArrow;
    /**
     * When present in the arguments, the fragment runs in single-feedback mode and shows only this
     * feedback.
     */
    private Feedback feedback;

    /**
     * Loads one page of the timeline for person with the filter derived from showSent and
     * showReceived. An offset of 0 asks for the first page and posts what=1 to replace the data;
     * any other offset asks for the page after that date and posts what=2 to append.
     */
    public class LoadTimelineThread extends Thread {

        private long offsetDate = 0;

        public LoadTimelineThread(long offsetDate) {
            this.offsetDate = offsetDate;
        }

        public void run() {

            // The loading dialog is created only while the fragment is attached; later callbacks
            // check slot 0 for null before some dismiss calls for this reason.
            if (getActivity() != null && getContext() != null) {
                showLoadingDialog();
            }

            // what=0 falls through to the handler's default branch and changes nothing.
            handler.sendEmptyMessage(0);
            FeedbackFilter filter = null;
            if (showSent && showReceived) {
                filter = FeedbackFilter.TODOS;
            } else if (showSent) {
                filter = FeedbackFilter.DADO;
            } else if (showReceived) {
                filter = FeedbackFilter.RECEBIDO;
            } else {

                // The empty timeline has fewer than 10 feedbacks, so the handler also sets
                // endReached.
                Message message = handler.obtainMessage(1, new LinhaDoTempo());
                handler.sendMessage(message);
                return;
            }
            // Final copy so the retry callback can repeat the request with the same filter.
            final FeedbackFilter retryFilter = filter;

            ServiceFactory.newFeedbackRepository().loadTimeline(loggedUser, person, filter, offsetDate, new ResultCallback<Resposta<LinhaDoTempo>>() {

                @Override
                public void onResult(final Resposta<LinhaDoTempo> resposta) {
                    if (resposta.isSucesso()) {
                        // Each successful load records a timeline view, plus a second event when
                        // the timeline belongs to someone else.
                        Analytics.trackUserEvent(App.getInstance().getApplicationContext(), Analytics.screenTimeline);
                        // Compared by id, so the own timeline counts as such also when person
                        // came from the arguments.
                        if (!loggedUser.equals(person)) {
                            Analytics.trackUserEvent(App.getInstance().getApplicationContext(), Analytics.screenOtherProfiles);
                        }
                        // When the terms are not accepted and the app is not in demo mode, the
                        // placeholder text is shown instead of the list. No handler message is
                        // posted in this case.
                        if (!resposta.getDados().isTermoResponsabilidadeAceito() && !Sessao.getInstancia().isModoDemonstracao()) {

                            termLayout.setVisibility(View.VISIBLE);
                            personName = person.nome;
                            StringBuilder sb = capitalizeName();
                            // The terms image is tinted in the theme color and the text starts
                            // with the capitalized name, whose trailing space separates it from
                            // the HTML that follows.
                            ThemeColors.tintDrawable(termImage.getDrawable(), ThemeColors.getBaseColor(getContext()));
                            termText.setText(Html.fromHtml(sb + "<b>não aceitou</b> " + " os <b> Termos de Uso</b> " + " e está inativo(a) no aplicativo, não sendo possível" + "<b> exibir seus feedbacks.</b>"));
                            termText.setTextSize(18);
                            loadingDialog[0].dismiss();
                        } else if (resposta.isSucesso()) {
                            // offsetDate 0 posts what=1 to replace the list, any other value
                            // what=2 to append the page.
                            Message message = handler.obtainMessage(offsetDate == 0 ? 1 : 2, resposta.getDados());
                            handler.sendMessage(message);
                            // The dialog slot is null when the thread started while the fragment
                            // was detached, so there is nothing to dismiss.
                            if (loadingDialog[0] == null) {
                                return;
                            }
                            loadingDialog[0].dismiss();
                        } else {

                            // Snackbar.make throws IllegalArgumentException when the view has no
                            // suitable parent; the catch then also skips the dismiss that follows
                            // it.
                            try {
                                showSnackbar(rootView, Mensagens.getMensagem("timeline_erro_carregar_feedback"));
                                loadingDialog[0].dismiss();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A failed response is retried once with the same filter and offset. A
                        // second failure ends the load, shows the error snackbar and dismisses the
                        // dialog.
                        try {
                            ServiceFactory.newFeedbackRepository().loadTimeline(loggedUser, person, retryFilter, offsetDate,
                                    new ResultCallback<Resposta<LinhaDoTempo>>() {

                                        @Override
                                        public void onResult(Resposta<LinhaDoTempo> resposta) {
                                            if (resposta.isSucesso()) {
                                                // On the retry, the terms case shows only termText,
                                                // with the person's name upper-cased, and not the
                                                // full terms layout.
                                                if (!resposta.getDados().isTermoResponsabilidadeAceito() && !Sessao.getInstancia().isModoDemonstracao()) {
                                                    termText.setVisibility(View.VISIBLE);
                                                    termText.setText(person.nome.toUpperCase() + " AINDA NÃO ACEITOU O TERMO.");
                                                    loadingDialog[0].dismiss();
                                                } else if (resposta.isSucesso()) {
                                                    Message message = handler.obtainMessage(offsetDate == 0 ? 1 : 2, resposta.getDados());
                                                    handler.sendMessage(message);
                                                    if (loadingDialog[0] == null) {
                                                        return;
                                                    }
                                                    loadingDialog[0].dismiss();
                                                } else {
                                                    try {
                                                        showSnackbar(rootView, Mensagens.getMensagem("timeline_erro_carregar_feedback"));
                                                        loadingDialog[0].dismiss();
                                                    } catch (IllegalArgumentException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                // Only a second failure clears loadingMore here,
                                                // which lets the scroll listener try the same page
                                                // again later.
                                                loadingMore = false;
                                                try {
                                                    showSnackbar(rootView, Mensagens.getMensagem("timeline_erro_carregar_feedback"));
                                                    loadingDialog[0].dismiss();
                                                } catch (IllegalArgumentException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                    });
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Slot 0 holds the loading dialog created by showLoadingDialog on the UI thread and dismissed
     * from the load callbacks.
     */
    private final BullseyeActivity[] loadingDialog = new BullseyeActivity[1];

    /**
     * Adds or removes the logged user's applause on one feedback. The constructor runs on the
     * caller's thread and, when adding, shows the animation dialog before the thread starts; run
     * then issues the request.
     */
    public class ToggleApplauseThread extends Thread {

        private boolean adding;
        private Feedback feedback;

        public ToggleApplauseThread(boolean adding, Feedback feedback) {

            this.adding = adding;
            this.feedback = feedback;

            if (adding) {
                showApplauseDialog();
            }
        }

        public void run() {

            if (adding) {
                ServiceFactory.newFeedbackRepository().addApplause(loggedUser.getId(), feedback.getId(), new ResultCallback<Resposta<Boolean>>() {

                    @Override
                    public void onResult(Resposta<Boolean> resposta) {
                        if (resposta.isSucesso() && resposta.getDados()) {

                            // Counts and the flag change only after the server confirms. Message 3
                            // just refreshes the list. The animation dialog is dismissed 2 seconds
                            // later, whatever the result.
                            feedback.setContAplauso(feedback.getContAplauso() + 1);
                            handler.sendEmptyMessage(3);
                            feedback.setVoceAplaudiu(adding);
                        }
                        // Posting through handler runs dismissApplauseDialogLater on the main
                        // thread, where its new Handler finds a Looper; the callback's own thread
                        // is not known to have one.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissApplauseDialogLater();
                            }
                        });
                    }
                });
            } else {
                // Removal shows the shared loading dialog only outside demo mode.
                // dismissDialog runs for every result.
                if (!Sessao.getInstancia().isModoDemonstracao()) {
                    requestDialog = UiHelper.showLoadingDialog(getActivity(), false);
                }
                ServiceFactory.newFeedbackRepository().removeApplause(loggedUser.getId(), feedback.getId(), new ResultCallback<Resposta<Boolean>>() {

                    @Override
                    public void onResult(Resposta<Boolean> resposta) {
                        if (resposta.isSucesso() && resposta.getDados()) {

                            feedback.setContAplauso(feedback.getContAplauso() - 1);
                            handler.sendEmptyMessage(3);
                            feedback.setVoceAplaudiu(adding);
                        }
                        // The loading dialog is dismissed for every result, successful or not.
                        UiHelper.dismissDialog(requestDialog);
                    }
                });
            }
        }
    }

    /**
     * Adds or removes the logged user's agreement on one feedback, following the same steps as
     * ToggleApplauseThread with the agreement counter and flag.
     */
    public class ToggleAgreeThread extends Thread {

        private boolean adding;

        private Feedback feedback;

        public ToggleAgreeThread(boolean adding, Feedback feedback) {

            this.adding = adding;
            this.feedback = feedback;

            if (adding) {
                showAgreeDialog();
            }
        }

        public void run() {

            if (adding) {

                ServiceFactory.newFeedbackRepository().addAgreement(loggedUser.getId(), feedback.getId(), new ResultCallback<Resposta<Boolean>>() {

                    @Override
                    public void onResult(Resposta<Boolean> resposta) {
                        if (resposta.isSucesso() && resposta.getDados()) {

                            feedback.setContDeAcordo(feedback.getContDeAcordo() + 1);
                            handler.sendEmptyMessage(3);

                            feedback.setVoceEstaDeAcordo(adding);
                        }
                        // Posted through handler for the same reason as in the applause thread:
                        // the delayed dismiss needs a Looper thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissAgreeDialogLater();
                            }
                        });
                    }
                });
            } else {
                if (!Sessao.getInstancia().isModoDemonstracao()) {
                    requestDialog = UiHelper.showLoadingDialog(getActivity(), false);
                }
                ServiceFactory.newFeedbackRepository().removeAgreement(loggedUser.getId(), feedback.getId(), new ResultCallback<Resposta<Boolean>>() {

                    @Override
                    public void onResult(Resposta<Boolean> resposta) {
                        if (resposta.isSucesso() && resposta.getDados()) {

                            feedback.setContDeAcordo(feedback.getContDeAcordo() - 1);
                            handler.sendEmptyMessage(3);

                            feedback.setVoceEstaDeAcordo(adding);
                        }
                        UiHelper.dismissDialog(requestDialog);
                    }
                });
            }

        }
    }

    /**
     * Created in onCreateView on the main thread, so handleMessage runs on the main looper and may
     * change the list and adapter directly.
     */
    public class TimelineHandler extends Handler {

        // 1: replaces the timeline, 2: appends a page, 3: only refreshes the list
        @Override
        public void handleMessage(Message message) {
            LinhaDoTempo obj;
            switch (message.what) {
                case 1:
                    obj = (LinhaDoTempo) message.obj;
                    // A page with fewer than 10 feedbacks marks the end, e.g. a page of 7 sets
                    // endReached and the scroll listener stops requesting more.
                    if (obj.getListaDeFeedback().size() < 10) {
                        endReached = true;
                    }
                    // Removes the footer view if the list has it; removeFooterView just returns
                    // false otherwise.
                    listView.removeFooterView(footerView);
                    adapter.setTimeline(obj);
                    break;
                case 2:

                    obj = (LinhaDoTempo) message.obj;
                    if (obj.getListaDeFeedback().size() < 10) {
                        endReached = true;
                    }

                    listView.removeFooterView(footerView);
                    adapter.addFeedbacks(obj.getListaDeFeedback());
                    break;
                case 3:
                    adapter.notifyDataSetChanged();
                    return;
                default:
                    return;
            }
            // A replace or an append clears loadingMore, as does a page that fails twice. The
            // scroll listener will not start another page until then.
            loadingMore = false;
            // Only the feedbacks of the message, the whole new timeline or just the appended page,
            // get their images saved before the redraw.
            refreshFeedbackViews(obj.getListaDeFeedback());
        }
    }

    private Toolbar toolbar;
    /**
     * The session's Pessoa, read in onCreateView; every request and every sent/received check uses
     * it.
     */
    private Pessoa loggedUser;
    /**
     * The timeline owner, from the arguments or the logged user when none is given.
     */
    private Pessoa person;
    private boolean singleFeedbackMode;
    /**
     * Inflated in onCreateView with no parent; the handler removes it from the list after each
     * replace or append.
     */
    public View footerView;

    /**
     * Set while a page request is in flight, and cleared by the handler after what=1 or what=2,
     * or when the request fails twice.
     */
    public boolean loadingMore;

    public Handler handler;

    /**
     * Set when a page comes back shorter than 10; reset by both reload methods.
     */
    private boolean endReached;
    private File photoFile = null;
    private String photoUrl;

    /**
     * Saves each feedback's image through FeedbackViews, then redraws the list.
     */
    private void refreshFeedbackViews(List<Feedback> feedbacks) {
        for (Feedback feedback : feedbacks) {
            FeedbackViews.saveFeedbackImage(feedback);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * loadingMore is set first so the scroll listener cannot start a page request while the list
     * is emptied; the list is cleared, endReached reset and page one loaded from offset 0. The
     * hidden-item notice is hidden as well.
     */
    private void reloadTimeline() {

        loadingMore = true;
        if (hiddenContainer != null) hiddenContainer.setVisibility(View.GONE);
        adapter.setTimeline(new LinhaDoTempo());
        endReached = false;
        new LoadTimelineThread(0).start();
    }
    /**
     * Same reload as reloadTimeline but the hidden-item notice keeps its visibility, so the notice
     * shown after a hide stays on screen.
     */
    private void reloadTimelineQuietly() {

        loadingMore = true;

        adapter.setTimeline(new LinhaDoTempo());
        endReached = false;
        new LoadTimelineThread(0).start();
    }

    /**
     * Must run after setupToolbar, because setupScrollListener reads views from toolbar.
     */
    private void setupListView() {
        listView = (ListView) rootView.findViewById(R.id.listView);
        setupScrollListener(listView);
        listView.setAdapter(adapter);
    }

    /**
     * Two listeners: in single-feedback mode or on another person's timeline only paging is
     * handled, keyed by the last feedback's getDataFeedback. On the user's own timeline the
     * toolbar photo and search field also animate, and paging is keyed by getDataDeAtualizacao and
     * skipped in demo mode.
     */
    private void setupScrollListener(final ListView listView) {
        final ImageView photo = (ImageView) toolbar.findViewById(R.id.imvFoto);
        AbsListView.OnScrollListener onScrollListener;
        if (singleFeedbackMode || !loggedUser.equals(person)) {
            onScrollListener = new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is visible and the list has more than 2 rows, e.g. a
                    // header plus 10 feedbacks gives 11 rows and fires once row 10 shows.
                    if (view.getLastVisiblePosition() == totalItemCount - 1
                            && listView.getCount() > 2) {
                        if (!loadingMore && !endReached) {
                            // getItemAtPosition goes through the adapter's getItem; with more than
                            // 2 rows the last visible row is a feedback and not the header.
                            Feedback lastFeedback = (Feedback) view
                                    .getItemAtPosition(view
                                            .getLastVisiblePosition());
                            if (lastFeedback != null) {
                                loadingMore = true;
                                new LoadTimelineThread(lastFeedback.getDataFeedback())
                                        .start();
                            }
                        }
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            };
        } else {
            final View containerSearch = toolbar.findViewById(R.id.containerSearch);
            final View containerItens = toolbar.findViewById(R.id.containerItensToolbar);

            // Starts with the toolbar photo transparent and the search field weight at 0, so the
            // width set by the animations below decides its size.
            photo.setAlpha(0);
            ((LinearLayout.LayoutParams) containerSearch.getLayoutParams()).weight = 0;

            onScrollListener = new AbsListView.OnScrollListener() {
                // Keeps each animation to one run per transition between the top of the list and
                // any row below it.
                boolean expanded = false;

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    ObjectAnimator anim;
                    // Back at the top the search field widens and the photo fades out. With a 360
                    // px container at density 2.0 and an 80 px photo, the width goes from 360 − 32
                    // − 80 − 8 = 240 to 328.
                    if (firstVisibleItem == 0 && expanded) {
                        expanded = false;
                        int maxWidth = (int) (containerItens.getWidth() - UiHelper.dpToPx(getContext(), 16.0f));
                        int minWidth = (int) (maxWidth - photo.getWidth() - UiHelper.dpToPx(getContext(), 4.0f));
                        ValueAnimator va = new ValueAnimator();
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (Integer) animation.getAnimatedValue();
                                containerSearch.getLayoutParams().width = value;
                                containerSearch.requestLayout();
                            }
                        });
                        va.setIntValues(minWidth, maxWidth);
                        va.start();

                        anim = ObjectAnimator.ofFloat(photo, "alpha", 0f);
                        anim.start();
                    } else if (firstVisibleItem > 0 && !expanded) {
                        expanded = true;
                        int minWidth = (int) (containerItens.getWidth() - UiHelper.dpToPx(getContext(), 16.0f));
                        int maxWidth = (int) (minWidth - photo.getWidth() - UiHelper.dpToPx(getContext(), 4.0f));
                        ValueAnimator va = new ValueAnimator();
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                int value = (Integer) animation.getAnimatedValue();
                                containerSearch.getLayoutParams().width = value;
                                containerSearch.requestLayout();
                            }
                        });
                        va.setIntValues(minWidth, maxWidth);
                        va.start();

                        anim = ObjectAnimator.ofFloat(photo, "alpha", 1f);
                        anim.start();
                    }

                    // Same paging trigger as the other listener, but no page is requested in demo
                    // mode.
                    if (view.getLastVisiblePosition() == totalItemCount - 1 && listView.getCount() > 2) {
                        if (!loadingMore && !endReached) {
                            if (Sessao.getInstancia().isModoDemonstracao()) {
                                return;
                            }
                            Feedback lastFeedback = (Feedback) view
                                    .getItemAtPosition(view
                                            .getLastVisiblePosition());
                            if (lastFeedback != null) {
                                loadingMore = true;
                                new LoadTimelineThread(lastFeedback.getDataDeAtualizacao())
                                        .start();
                            }
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            };
        }
        listView.setOnScrollListener(onScrollListener);
    }

    /**
     * Opens the send-feedback screen addressed to the timeline owner.
     */
    private void openPersonDetail() {

        Bundle params = new Bundle();
        params.putSerializable(Pessoa.class.getName(), person);
        SecondActivity.launchWithArgs(getContext(), EnviarFeedbackFragment2.class, params);
    }

    /**
     * true selects the edit warning, false the delete warning; both have only a neutral OK button.
     */
    private void showInteractionAlert(boolean editing) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(Mensagens.getMensagem("validar_feedback_atencao"))
                .setMessage(Mensagens.getMensagem(editing ? "timeline_alerta_editar_feedback_com_interacao": "timeline_alerta_excluir_feedback_com_interacao"))
                .setNeutralButton(Mensagens.getMensagem("alerta_ok"), null)
                .create()
                .show();
    }

    /**
     * A null message is ignored, e.g. a result intent without msgFeedbackSucesso; nothing is shown
     * while the network is unavailable.
     */
    private void showSnackbar(View viewSuperior, String msg) {

        if (msg == null) {
            return;
        }

        if (NetworkUtils.isNetworkAvailable()) {

            Snackbar.make(viewSuperior, msg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a JSON list with only the owner's id. When the first result has a contract the send
     * screen opens, and an empty result or no contract shows a warning instead; the loading dialog
     * is dismissed before either.
     */
    private void checkContractBeforeFeedback() {
        List<String> idList = new ArrayList<>();
        idList.add(person.getId());

        requestDialog = UiHelper.showLoadingDialog(getActivity(), false);
        ServiceFactory.newPessoaService().fetchPessoasWithContract(JsonUtil.toJson(idList), new ResultCallback<Resposta<PessoaPossuiContrato[]>>() {
            @Override
            public void onResult(Resposta<PessoaPossuiContrato[]> resposta) {
                UiHelper.dismissDialog(requestDialog);
                if (resposta.isSucesso()) {
                    List<PessoaPossuiContrato> contractList = Arrays.asList(resposta.getDados());
                    if (!contractList.isEmpty() && contractList.get(0).isPossuiContrato()) {
                        openPersonDetail();
                    } else {
                        new android.app.AlertDialog.Builder(getContext())
                                .setTitle(Mensagens.getMensagem("validar_feedback_atencao"))
                                .setMessage(Mensagens.getMensagem("timeline_msg_colaborador_sem_contrato_descricao"))
                                .setNeutralButton(Mensagens.getMensagem("alerta_ok"), null)
                                .create()
                                .show();
                    }
                } else {
                    // Não foi possivel saber se o destinatario tem contrato com a organizacao, mas ainda assim deixa passar
                    openPersonDetail();
                }
            }
        });
    }

    /**
     * Sets the toolbar as the action bar and adds the menu outside MainActivity or when a back
     * arrow was asked for. The toolbar photo opens the user's own timeline, and the search field
     * cannot take focus, so a tap launches SearchFragment with request code 0, whose chosen Pessoa
     * onActivityResult opens.
     */
    public void setupToolbar() {

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ThemeColors.styleToolbar(getActivity(), toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        if (!(getActivity() instanceof MainActivity) || showBackArrow) {
            MenuHelper.configureMenu(getActivity(), this, true);
        }

        ImageView fotoUToolbar = (ImageView) toolbar.findViewById(R.id.imvFoto);
        FeedbackViews.loadPessoaPhoto(fotoUToolbar, loggedUser);
        fotoUToolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTimelineOf(loggedUser);
            }
        });

        EditText vSearch = (EditText) toolbar.findViewById(R.id.etSearch);
        vSearch.setFocusable(false);
        vSearch.setFocusableInTouchMode(false);
        vSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                SecondActivity.TransitionOptions options = new SecondActivity.TransitionOptions(false);
                // All four transition animations are set to 0 for the search screen.
                options.setAnimations(0, 0, 0, 0);
                SecondActivity.launchFromFragment(TimelineFragment.this, SearchFragment.class, null, options, 0);
            }
        });
    }

    /**
     * new Handler binds to the calling thread's Looper, so this must run on the main thread; the
     * 2000 ms delay keeps the animation visible for two seconds after the reply.
     */
    void dismissAgreeDialogLater() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                agreeDialogs[0].dismiss();
            }
        }, 2000);
    }

    /**
     * Same timing as dismissAgreeDialogLater, for the applause animation; also needs a Looper
     * thread.
     */
    void dismissApplauseDialogLater() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applauseDialogs[0].dismiss();
            }
        }, 2000);
    }

    /**
     * Nothing happens when the given person equals the one already shown. Inside MainActivity the
     * timeline opens over the tab; in SecondActivity it opens in a new SecondActivity.
     */
    public void openTimelineOf(Pessoa pessoa) {

        // Compared with Pessoa equality, so tapping the user's own photo on their own timeline
        // does nothing.
        if (!person.equals(pessoa)) {

            Bundle params = new Bundle();
            params.putSerializable(Pessoa.class.getName(), pessoa);
            params.putBoolean("KEY_EXIBIR_BACK_ARROW", true);

            openTimeline(getActivity(), params);
        }
    }

    /**
     * Opens the timeline the params name: over the tab inside MainActivity, else in a new
     * SecondActivity.
     */
    static void openTimeline(FragmentActivity host, Bundle params) {
        // MainActivity replaces its current fragment through openFragment; any other host starts a
        // SecondActivity with the timeline and the given transition.
        if (host instanceof MainActivity) {
            ((MainActivity) host).openFragment(new TimelineFragment(), params);
        } else {
            SecondActivity.launchWithExtras(host, TimelineFragment.class, params, new SecondActivity.TransitionOptions(true));
        }
    }

    /**
     * Called back by FeedbackDialogFragment; only redraws rows from the feedback objects already
     * held.
     */
    @Override
    public void onNotify() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from LoadTimelineThread, so creation is posted to the UI thread; the context is
     * checked again because the fragment may detach before the runnable runs. The dialog has no
     * title, a transparent background, no dimming and cannot be cancelled.
     */
    public void showLoadingDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    loadingDialog[0] = new BullseyeActivity(getContext());
                    loadingDialog[0].setCancelable(false);
                    loadingDialog[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
                    loadingDialog[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    loadingDialog[0].getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    loadingDialog[0].show();
                }
            }
        });
    }

    /**
     * Called from the ToggleAgreeThread constructor; builds the same untitled, transparent,
     * undimmed, non-cancelable dialog as the loading one.
     */
    public void showAgreeDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                agreeDialogs[0] = new AgreementDialog(
                        getContext());
                agreeDialogs[0].setCancelable(false);
                agreeDialogs[0].requestWindowFeature(Window.FEATURE_NO_TITLE);
                agreeDialogs[0].getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                agreeDialogs[0].getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                agreeDialogs[0].show();
            }
        });
    }

    /**
     * Called from the ToggleApplauseThread constructor with the same window setup as the other
     * animation dialogs.
     */
    public void showApplauseDialog() {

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
     * Lower-cases personName in place, splits it on single spaces and upper-cases the first letter
     * of each part, adding a space after each: "JOÃO PEREIRA" gives "João Pereira ". Every part
     * must be non-empty, since charAt(0) throws on the empty part left by a double or leading
     * space.
     */
    public StringBuilder capitalizeName() {
        personName = personName.toLowerCase();
        StringBuilder sb = new StringBuilder(personName.length());
        String[] parts = personName.split("\\ ");
        for (int i = 0; i < parts.length; i++) {
            sb.append(Character.toUpperCase(parts[i].charAt(0)));
            sb.append(parts[i].substring(1));
            sb.append(" ");
        }
        return sb;
    }

    /**
     * Only RESULT_OK results are handled: code 0 from search, 1 from the send or edit screen, 2
     * from the camera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                // The search result carries the chosen Pessoa under its class name; its timeline
                // opens unless it is the one shown.
                Pessoa chosenPerson = (Pessoa) intent
                        .getSerializableExtra(Pessoa.class.getName());
                openTimelineOf(chosenPerson);
                break;
            case 1:
                // The send screen may return a success message; showSnackbar skips it when it is
                // null.
                String msgFeedbackSucesso = intent.getStringExtra("msgFeedbackSucesso");
                showSnackbar(rootView, msgFeedbackSucesso);
                break;
            case 2:
                // A data URI in the result is used first, else the camera file saved in photoFile.
                // The bitmap is loaded, Base64-encoded and uploaded as JPG; on success the old
                // photo URL is evicted from the memory cache and the timeline reloads so the
                // header shows the new photo. The loading dialog is closed on the upload result or
                // when loading fails.
                requestDialog = UiHelper.showLoadingDialog(getActivity(), false);
                String fileUrl = null;
                Uri data = (intent != null) ? intent.getData() : null;
                if (data != null) {
                    fileUrl = data.toString();
                } else if (photoFile != null) {
                    fileUrl = Uri.fromFile(photoFile).toString();
                }

                ImageLoader.getInstance().loadImage(fileUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        ServiceFactory.newPessoaService().updatePhoto(BitmapEncoder.encodeToBase64(bitmap), "JPG", new ResultCallback<Resposta<Boolean>>() {
                            @Override
                            public void onResult(Resposta<Boolean> resposta) {
                                UiHelper.dismissDialog(requestDialog);
                                if (resposta.isSucesso() && resposta.getDados()) {
                                    MemoryCacheUtils.removeFromCache(photoUrl, ImageLoader.getInstance().getMemoryCache());
                                    reloadTimeline();
                                } else {
                                    showSnackbar(rootView, Mensagens.getMensagem("alterar_foto_perfil_erro"));
                                }
                            }
                        });
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        UiHelper.dismissDialog(requestDialog);
                    }
                });
                break;
        }
    }

    /**
     * Builds the views and handler, then reads the session user and the arguments, picks the mode,
     * and only then sets up the toolbar and list, because both depend on person, loggedUser and
     * singleFeedbackMode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_timeline, container,
                false);
        footerView = inflater.inflate(R.layout.footer_view, null);

        // Created here on the main thread so the load and toggle threads can post results that run
        // on the UI thread.
        handler = new TimelineHandler();
        termText = (TextView) rootView.findViewById(R.id.termoplaceholder);
        termLayout = rootView.findViewById(R.id.termoplaceholderlayout);
        termImage = (ImageView) rootView.findViewById(R.id.imagemtermo);
        adapter = new TimelineAdapter(timeline);

        loggedUser = Sessao.getInstancia().getPessoa();

        Bundle params = getArguments();
        if (params != null) {
            person = (Pessoa) params.getSerializable(Pessoa.class.getName());
            feedback = (Feedback) params.getSerializable(Feedback.class.getName());
            showBackArrow = params.getBoolean("KEY_EXIBIR_BACK_ARROW", false);
        }

        // With no person argument, the logged user's own timeline is shown.
        if (person == null) {
            person = loggedUser;
        }

        if (feedback != null) {
            singleFeedbackMode = true;
        }

        setupToolbar();
        setupListView();
        // The font scale is applied after the list is set up; feedback rows apply it again each
        // time they bind.
        applyFontScale(getResources().getConfiguration());
        return rootView;
    }

    /**
     * Every resume reloads the timeline from offset 0, so returning from sending or editing shows
     * fresh data and paging restarts. In single-feedback mode the given feedback is wrapped in a
     * one-item timeline without any request.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!singleFeedbackMode) {
            reloadTimeline();
        } else {

            LinhaDoTempo singleFeedbackTimeline = new LinhaDoTempo();
            List<Feedback> feedbacks = new ArrayList<>();
            feedbacks.add(feedback);
            singleFeedbackTimeline.setListaDeFeedback(feedbacks.toArray(new Feedback[feedbacks.size()]));

            adapter.setTimeline(singleFeedbackTimeline);
        }
    }
}
