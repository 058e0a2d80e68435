/*
 * Provides the form for composing a feedback: photo, skills, feeling, score, privacy and text. The
 * draft lives in a DadosParaFeedback object kept as an extra on the host SecondActivity, not in
 * the fragment. Each apply method writes one field there, redraws it and highlights its button.
 * Buttons open selection screens through SecondActivity.launchFromFragment, or the camera, with
 * request codes 1 to 6, and onActivityResult routes each result back to the matching apply method.
 * Every onCreateView redraws the form from the stored draft. A layout listener hides the action
 * buttons while the keyboard is open and reports this to the registered ResultListener.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.feedback.ListenerRegistry;
import app.feedback.ResultListener;
import app.cache.CacheManager;
import app.cache.ThemeColors;
import app.cache.UiHelper;
import app.feedback.store.AppFiles;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.PrivacidadeHelper;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.IntentFotoCamera;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pontuacao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Privacidade;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Sentimento;
import br.com.lg.avaliacaoorganicaapp.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EnviarFeedbackFragment extends Fragment implements ListenerRegistry {
    private TextView habilidadesText;
    private TextView privacidadeText;
    private TextView pontuacaoText;
    private TextView sentimentoText;
    private TextView apagarFotoText;
    private EditText textoFeedback;
    private View privacidadeButton;
    private View pontuacaoButton;
    private View sentimentoButton;
    private View view;
    /**
     * Set through register. The keyboard listener calls it on every layout pass, so it must be
     * registered before the view is first laid out.
     */
    private ResultListener presenter;
    private View habCompetenciasButton;
    private View fotoButton;
    private CardView fotoCard;
    /**
     * The file handed to the camera. It is saved in onSaveInstanceState and restored in
     * onCreateView, so a recreated fragment can still find the picture.
     */
    private File photoFile = null;

    public EnviarFeedbackFragment() {
    }

    private void applySentimento(Sentimento sentimento) {
        dadosFeedback().setSentimento(sentimento);
        showSentimento(sentimento);
        setSelectedState(sentimentoButton, true);
    }

    private void applyFoto(Bitmap foto) {
        dadosFeedback().setFoto(foto);
        // Reads the photo back from the shared draft rather than using the argument, so the view
        // always mirrors what is stored.
        showFoto(dadosFeedback().getFoto());
        setSelectedState(fotoButton, true);
    }

    private void applyPontuacao(Pontuacao pontuacao) {
        dadosFeedback().setPontuacao(pontuacao);
        showPontuacao(pontuacao);
        setSelectedState(pontuacaoButton, true);
    }

    private void applyPrivacidade(Privacidade privacidade) {
        dadosFeedback().setPrivacidade(privacidade);
        showPrivacidade(privacidade);
        setSelectedState(privacidadeButton, true);
    }

    private void applyTexto(String textoFeedback) {
        dadosFeedback().setTexto(textoFeedback);
        setTextoFeedback(textoFeedback);
    }

    /**
     * Takes the skill list returned by request code 1 and stores it in the draft before redrawing
     * the tags.
     */
    private void applyHabCompetencias(List<HabCompetencia> competencias) {
        dadosFeedback().setHabCompetenciaList(competencias);
        showHabCompetenciaTags(dadosFeedback().getHabCompetenciaList());
        // showHabCompetenciaTags always highlights the button, so this call sets the final state.
        // For example, an empty list draws "" and then switches the highlight off; one or more
        // items leave it on.
        setSelectedState(habCompetenciasButton, !competencias.isEmpty());
    }

    private void setupKeyboardListener() {
        final View container = getActivity().findViewById(R.id.root);
        final View keyboardHider = view.findViewById(R.id.containerEsconderTeclado);
        keyboardHider.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                UiHelper.hideKeyboard(getActivity());
            }
        });
        final View actionArea = view.findViewById(R.id.containerBtAcoes);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Compares the full window height with the container's height. While the keyboard
                // is up, the container shrinks by roughly the keyboard's height.
                int heightDiff = container.getRootView()
                        .getHeight() - container.getHeight();
                // More than 30% of the root counts as the keyboard being open. For example, a 2000
                // px root with a 1200 px container gives 800 > 600, so the controls are hidden; a
                // 1900 px container gives 100, so they are shown.
                if (heightDiff > container.getRootView()
                        .getHeight() * 0.3) {
                    // The hider's visibility change is posted to run after the current layout
                    // callback instead of during it.
                    container.post(new Runnable() {
                        @Override public void run() {
                            keyboardHider.setVisibility(View.VISIBLE);
                        }
                    });
                    actionArea.setVisibility(View.GONE);
                    habilidadesText.setVisibility(View.GONE);
                    // Sent on every layout pass while the keyboard is open, not only when it first
                    // appears.
                    presenter.onResult(EnviarFeedbackFragment.this, "ACAO_ESCONDER_CONTROLES", null);
                }
                else {
                    keyboardHider.setVisibility(View.GONE);
                    actionArea.setVisibility(View.VISIBLE);
                    habilidadesText.setVisibility(View.VISIBLE);
                    presenter.onResult(EnviarFeedbackFragment.this, "ACAO_MOSTRAR_CONTROLES", null);
                }
            }
        });
    }

    // fazer destaque do bottom action da opção selecionada
    private void setSelectedState(View clickedLayout, boolean selected) {
        // Assumes the button is a ViewGroup whose child 0 is an icon tinted by background and
        // child 1 is a TextView. Child 2 is optional, and getChildAt returns null when it is
        // absent.
        ViewGroup selectedViewGroup = (ViewGroup) clickedLayout;
        // Selected buttons get the theme's base color with white content. Unselected ones get the
        // default gray with primary-text-colored content.
        ThemeColors.tintBackground(clickedLayout, selected ? ThemeColors.getBaseColor(getContext()) : getResources().getColor(R.color.cinza_padrao));
        ThemeColors.tintBackground(selectedViewGroup.getChildAt(0), selected ? Color.WHITE : getResources().getColor(R.color.material_primary_text));
        ((TextView)selectedViewGroup.getChildAt(1)).setTextColor(selected ? Color.WHITE : getResources().getColor(R.color.material_primary_text));
        if (selectedViewGroup.getChildAt(2) != null) {
            ThemeColors.tintBackground(selectedViewGroup.getChildAt(2), !selected ? getResources().getColor(R.color.material_primary_text) : Color.WHITE);
        }

    }

    /**
     * Fetches the draft from the host on every call, so all methods read and write the same
     * object. The host must be a SecondActivity holding that extra.
     */
    private DadosParaFeedback dadosFeedback() {
        SecondActivity activity = (SecondActivity) getActivity();
        return (DadosParaFeedback) activity.getExtraValue(DadosParaFeedback.class.getName());
    }

    private void showPrivacidade(Privacidade privacidade) {
        // A null privacy is replaced by the default option through applyPrivacidade, which stores
        // it and calls back here with a non-null value. So after restoreState the draft always has
        // a privacy.
        if (privacidade == null) {
            applyPrivacidade(PrivacidadeHelper.getOpcaoPadrao());
            return;
        }

        View image = view.findViewById(R.id.imgPrivacidade);
        image.setBackgroundResource(privacidade.getIconeResource());
        ThemeColors.tintBackground(image, Color.BLACK);
        privacidadeText.setText(privacidade.getNome());
        setSelectedState(privacidadeButton, true);
    }

    // montar texto com foto de um bonequinho sentindo o que ele escolheu no bt sentimento.
    private void showSentimento(Sentimento sentimento) {
        if (sentimento == null) {
            return;
        }
        sentimentoText.setVisibility(View.VISIBLE);
        SpannableString iconitem = new SpannableString("  ");
        Drawable iconeItemSentimento;
        // The photo is cached on the Sentimento object, so the cache read happens only when the
        // object does not already hold one.
        if (sentimento.getFotoSentimento() == null) {
            sentimento.setFotoSentimento(CacheManager.readSentimentoPhoto(getContext(), sentimento.getId()));
        }
        if (sentimento.getFotoSentimento() == null) {
            // Without a photo, an empty drawable keeps the span in place so the text layout stays
            // the same.
            iconeItemSentimento = getContext().getResources().getDrawable(R.drawable.empty_drawable);
        } else {
            iconeItemSentimento = new BitmapDrawable(getContext().getResources(), sentimento.getFotoSentimento());
        }

        // In demo mode, the image loaded by id from AppFiles replaces whichever drawable was
        // picked above.
        if (Sessao.getInstancia().isModoDemonstracao()) {
            iconeItemSentimento = new BitmapDrawable(getContext().getResources(), AppFiles.loadSentimentImage(getContext(), sentimento.getId()));
        }
        int tamIconeDp = 16;
        // Converts 16 dp to pixels for this screen; the icon is drawn as a square of that size.
        int tamIconePx = (int) UiHelper.dpToPx(getContext(), tamIconeDp);
        iconeItemSentimento.setBounds(0, 0, tamIconePx, tamIconePx);
        // The image covers only the first of the two spaces, so one space remains between the icon
        // and the description. The result reads as the localized "feeling" phrase, a space, the
        // icon, the space, then the description.
        iconitem.setSpan(new ImageSpan(iconeItemSentimento, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
        CharSequence result = TextUtils.concat(Mensagens.getMensagem("timeline_feedback_sentindo"), " ", iconitem, sentimento.getDescricao());
        sentimentoText.setText(result);
        setSelectedState(sentimentoButton, true);
    }

    // colocar os hashtags abaixo do botao Habilidades.
    private void showHabCompetenciaTags(List<HabCompetencia> competencias) {
        if (competencias == null) {
            return;
        }
        StringBuilder result = new StringBuilder();
        // Each hashtag is followed by two spaces. For example, tags "#a" and "#b" produce "#a  #b
        // ".
        for (HabCompetencia c : competencias) {
            result.append(c.getHashtag() + "  ");
        }
        habilidadesText.setText(result.toString());
        setSelectedState(habCompetenciasButton, true);
    }

    private void showPontuacao(Pontuacao pontuacao) {
        if (pontuacao == null) {
            return;
        }

        // A value of 0 falls back to the description. For example, a value of 5 shows "5", while 0
        // shows the score's descricao text.
        if (pontuacao.getValor() != 0) {
            this.pontuacaoText.setText(String.valueOf(pontuacao.getValor()));
        } else {
            this.pontuacaoText.setText(String.valueOf(pontuacao.getDescricao()));
        }
        setSelectedState(pontuacaoButton, true);
    }

    private void setTextoFeedback(String textoFeedback) {
        this.textoFeedback.setText(textoFeedback);
    }


    private void showFoto(Bitmap foto) {
        ((ImageView)view.findViewById(R.id.imvFoto)).setImageBitmap(foto);
        // A null photo hides both the card and the delete link and also clears the photo from the
        // draft. That is how the delete link and restoring a draft without a photo both end up
        // with no photo stored.
        if (foto == null) {
            apagarFotoText.setVisibility(View.GONE);
            fotoCard.setVisibility(View.GONE);
            dadosFeedback().setFoto(null);
        } else {
            apagarFotoText.setVisibility(View.VISIBLE);
            fotoCard.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Redraws every field from the shared draft, so a recreated view shows what was chosen before.
     * Each show method ignores a null value, except privacy, which falls back to the default.
     */
    private void restoreState() {
        showFoto(dadosFeedback().getFoto());
        showHabCompetenciaTags(dadosFeedback().getHabCompetenciaList());
        showPrivacidade(dadosFeedback().getPrivacidade());
        showPontuacao(dadosFeedback().getPontuacao());
        showSentimento(dadosFeedback().getSentimento());
        this.textoFeedback.setText(dadosFeedback().getTexto());
    }

    private void bindHints() {
        TextView tvSelecionarHabCompetencias = (TextView) view.findViewById(R.id.tvSelecionarHabCompetencias);
        Mensagens.setTextoMensagem(tvSelecionarHabCompetencias, "enviar_feedback_competencias_habilidades");

        TextView tvSelecionarSentimento = (TextView) view.findViewById(R.id.tvSelecionarSentimento);
        Mensagens.setTextoMensagem(tvSelecionarSentimento, "enviar_feedback_sentimento");

        TextView tvSelecionarFoto = (TextView) view.findViewById(R.id.tvSelecionarFoto);
        Mensagens.setTextoMensagem(tvSelecionarFoto, "enviar_feedback_foto");
    }

    @Override public void register(ResultListener listener) {
        presenter = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the camera file needs saving here; everything else is in the draft held by the
        // activity.
        outState.putSerializable("KEY_PHOTO_FILE", photoFile);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed screen returns early, so the draft keeps its previous values.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                applyHabCompetencias((List<HabCompetencia>) data.getSerializableExtra(HabCompetencia.class.getName()));
                break;
            case 2:
                final Sentimento sentimento = (Sentimento) data.getSerializableExtra(Sentimento.class.getName());
                // Attaches the cached photo for the chosen feeling before applying it, so the icon
                // can be drawn.
                sentimento.setFotoSentimento(CacheManager.readSentimentoPhoto(getContext(), sentimento.getId()));
                applySentimento(sentimento);
                break;
            case 3:
                String uri = null;
                Uri uriData = null;
                // A returned data URI is preferred. Otherwise the file given to the camera is
                // used, since a camera that saved to the file may return no URI.
                if (data != null) {
                    uriData = data.getData();
                }
                if (uriData != null) {
                    uri = uriData.toString();
                } else {
                    if (photoFile != null) {
                        uri = Uri.fromFile(photoFile).toString();
                    }
                }
                // The image is decoded asynchronously; the photo is stored and shown only when
                // loading completes.
                ImageLoader.getInstance().loadImage(uri, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        applyFoto(loadedImage);
                    }
                });
                break;
            case 4:
                Privacidade privacidade = (Privacidade) data.getSerializableExtra(Privacidade.class.getName());
                applyPrivacidade(privacidade);
                break;
            case 5:
                Pontuacao pontuacao = (Pontuacao) data.getSerializableExtra(Pontuacao.class.getName());
                applyPontuacao(pontuacao);
                break;
            case 6:
                applyTexto(data.getStringExtra("KEY_TEXT_FEEDBACK"));
                break;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_enviar_feedback_form, container, false);
        // The camera may have outlived the previous instance; its answer needs the file it wrote.
        if (savedInstanceState != null) {
            photoFile = (File) savedInstanceState.getSerializable("KEY_PHOTO_FILE");
        }

        //Mudança de cor do texto da sessão habilidades e competencias.
        habilidadesText = (TextView) view.findViewById(R.id.tvHabilidadesComp);
        habilidadesText.setTextColor(ThemeColors.getBaseColor(getContext()));
        setupKeyboardListener();

        privacidadeButton = view.findViewById(R.id.btPrivacidade);
        privacidadeText = (TextView) privacidadeButton.findViewById(R.id.tvPrivacidade);
        privacidadeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putSerializable(Privacidade.class.getName(), dadosFeedback().getPrivacidade());
                // True only when the draft names more than one person; a null or single-entry list
                // gives false.
                boolean multiplePeople = dadosFeedback().getPessoaList() != null
                        && dadosFeedback().getPessoaList().size() > 1;
                extras.putBoolean("KEY_MULT_DESTINATARIOS", multiplePeople);
                SecondActivity.launchFromFragment(EnviarFeedbackFragment.this, SelecionarPrivacidadeFragment.class, extras, new SecondActivity.TransitionOptions(false), 4);
            }
        });
        pontuacaoButton = view.findViewById(R.id.btPontuacao);
        pontuacaoText = (TextView) pontuacaoButton.findViewById(R.id.tvPontuacao);
        // A placeholder label. restoreState replaces it with the stored score, if there is one.
        pontuacaoText.setText(Mensagens.getMensagem("pontos_pontos"));
        pontuacaoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putSerializable(Pontuacao.class.getName(), dadosFeedback().getPontuacao());
                SecondActivity.launchFromFragment(EnviarFeedbackFragment.this, SelecionarPontuacaoFragment.class, extras, new SecondActivity.TransitionOptions(false), 5);
            }
        });
        sentimentoText = (TextView) view.findViewById(R.id.tvSentimento);
        sentimentoText.setTextColor(ThemeColors.getBaseColor(getContext()));

        sentimentoButton = view.findViewById(R.id.btSelecionarSentimento);
        sentimentoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putSerializable(Sentimento.class.getName(), dadosFeedback().getSentimento());
                SecondActivity.launchFromFragment(EnviarFeedbackFragment.this, SelecionarSentimentoFragment.class, extras, new SecondActivity.TransitionOptions(false), 2);
            }
        });
        habCompetenciasButton = view.findViewById(R.id.btSelecionarHabCompetencias);
        habCompetenciasButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bundle extras = new Bundle();
                // The cast lets the list travel as a Serializable. It requires the stored list to
                // be an ArrayList or null.
                extras.putSerializable(HabCompetencia.class.getName(), (ArrayList) dadosFeedback().getHabCompetenciaList());
                SecondActivity.launchFromFragment(EnviarFeedbackFragment.this, SelecionarHabCompetenciasFragment.class, extras, new SecondActivity.TransitionOptions(false), 1);
            }
        });
        fotoButton = view.findViewById(R.id.btSelecionarFoto);
        fotoButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                IntentFotoCamera intentFotoCamera = AppPreferences.buildPhotoIntent(getContext());
                // Kept, also across a recreation, so onActivityResult can find the captured file
                // when the camera returns no URI.
                photoFile = intentFotoCamera.getFile();
                Intent intent = intentFotoCamera.getIntent();
                startActivityForResult(intent, 3);
            }
        });
        apagarFotoText = (TextView) view.findViewById(R.id.tvApagarFoto);
        apagarFotoText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showFoto(null);
                setSelectedState(fotoButton, false);
            }
        });
        textoFeedback = (EditText) view.findViewById(R.id.etTextoFeedback);
        textoFeedback.setHintTextColor(getResources().getColor(R.color.grey_font));
        textoFeedback.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Bundle extras = new Bundle();

                // Turns off clicks on the field before opening the writing screen. The text comes
                // back through request code 6.
                textoFeedback.setClickable(false);
                extras.putString("KEY_TEXT_FEEDBACK", dadosFeedback().getTexto()); // Passar o texto da etTexto feedback para atribuir a visão de escrever feedback.
                SecondActivity.launchFromFragment(EnviarFeedbackFragment.this, EscreverFeedbackFragment.class, extras, new SecondActivity.TransitionOptions(false), 6);
            }
        });
        // Must be found before restoreState, because showFoto changes its visibility.
        fotoCard = (CardView) view.findViewById(R.id.cardFoto);
        restoreState();
        bindHints();
        return view;
    }
}
