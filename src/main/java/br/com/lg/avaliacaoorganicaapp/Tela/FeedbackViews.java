/*
 * Static helpers that fill the views of a feedback item: capitalised names, a hashtag line, the
 * feedback photo, person photos and a sentence with clickable sender, receiver and "others" parts
 * and an inline sentiment icon. Photos are loaded through Universal Image Loader, and the feedback
 * photo is also kept in CacheManager's feedback cache. When Sessao reports demonstration mode,
 * photos come from demo bitmaps or bundled assets instead of URLs. The screen size is read once
 * when the class loads. The two static span fields are rewritten by every bindFeedbackText call,
 * so they only hold that call's values.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.feedback.store.AppFiles;
import app.cache.CacheManager;
import app.cache.StringNormalizer;
import app.cache.UiHelper;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.App;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AssetResources;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Destinatario;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.HabCompetencia;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Pessoa;
import br.com.lg.avaliacaoorganicaapp.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

public class FeedbackViews {

    /**
     * Read from the system resources once, at class initialisation, so later changes to the
     * display size are not picked up; used only to size the demonstration photo.
     */
    private static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    /**
     * Each bindFeedbackText call replaces both fields before using them, so nothing carries over
     * between calls except the last values.
     */
    private static SpannableString placeholderSpan;
    private static Drawable sentimentIcon;

    /**
     * Lowercases the text, then capitalises each space-separated word and appends a space after
     * it. Example: "ANA MARIA" becomes "Ana Maria ". Empty input, a leading space or two spaces in
     * a row produce an empty word, which adds only its space.
     */
    public static StringBuilder capitalizeWords(String str){

        str = str.toLowerCase();

        StringBuilder s = new StringBuilder(str.length());

        // Splits on single spaces; String.split drops trailing empty strings, so "ana " yields
        // just ["ana"] and the result is "Ana ".
        String[] split = str.split("\\ ");

        for (int i = 0; i < split.length; i++) {
            if (!split[i].isEmpty()) {
                s.append(Character.toUpperCase(split[i].charAt(0)));
                // The rest of the word stays as lowercased above, so "mARIA" becomes "Maria".
                s.append(split[i].substring(1));
            }
            s.append(" ");
        }

        return s;
    }

    /**
     * Downloads the bitmap without a target view, and only when the feedback has an image URL and
     * its cache entry is stale. On success the bitmap goes into the feedback cache. The other
     * SimpleImageLoadingListener callbacks are empty, so a failed download leaves the cache as it
     * was.
     */
    public static void saveFeedbackImage(final Feedback feedback) {

        if (!StringNormalizer.isEmpty(feedback.getUrlImagem())) {

            if (CacheManager.isFeedbackCacheStale(App.getInstance().getBaseContext(), feedback.getId())) {

                ImageLoader.getInstance().loadImage(feedback.getUrlImagem(), new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        CacheManager.saveFeedbackCache(App.getInstance().getBaseContext(), feedback, bitmap);
                    }
                });

            }
        }
    }

    /**
     * Each hashtag is followed by two spaces, e.g. "#a  #b  "; an empty list sets empty text.
     */
    public static void showHashtags(TextView tv, Feedback feedback) {

        StringBuilder hashtags = new StringBuilder();

        for (HabCompetencia hc : feedback.getHabCompetenciaList()) {

            hashtags.append(hc.getHashtag() + "  ");
        }

        tv.setText(hashtags.toString());
    }

    /**
     * Shows the feedback photo and uses llFooter as a loading indicator. Outside demo mode with an
     * empty URL nothing is changed, so the views keep whatever state they had. The cache is read
     * on a new thread, and the result is handed back through activity.runOnUiThread because views
     * may only be touched on the UI thread.
     */
    public static void loadFeedbackImage(final ImageView iv, final Feedback feedback, final LinearLayout llFooter, final FragmentActivity activity)
    {
        // In demo mode the URL is ignored, and the demonstration photo is sized to the whole
        // screen.
        if (Sessao.getInstancia().isModoDemonstracao()) {

            iv.setImageBitmap(feedback.getFotoDemonstracao());

            iv.setVisibility(View.VISIBLE);

            iv.getLayoutParams().width = screenWidth;
            iv.getLayoutParams().height = screenHeight;

        } else if (!StringNormalizer.isEmpty(feedback.getUrlImagem())) {

            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    final Bitmap bitmap = CacheManager.readFeedbackPhoto(App.getInstance().getBaseContext(), feedback.getId());

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Use the cached photo while it is still valid, otherwise download it again
                            if (bitmap != null
                                    && !CacheManager.isFeedbackCacheStale(App.getInstance().getBaseContext(), feedback.getId())) {

                                iv.setImageBitmap(bitmap);

                                iv.setVisibility(View.VISIBLE);

                            } else {

                                // While downloading, the footer shows and the image is hidden. On
                                // success the bitmap is cached and the image replaces the footer.
                                // On failure or cancel both are hidden, so the item shows no photo
                                // area.
                                ImageLoader.getInstance().displayImage(feedback.getUrlImagem(), iv, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                        CacheManager.saveFeedbackCache(App.getInstance().getBaseContext(), feedback, loadedImage);

                                        llFooter.setVisibility(View.GONE);

                                        view.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                        llFooter.setVisibility(View.VISIBLE);

                                        view.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        view.setVisibility(View.GONE);

                                        llFooter.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                        view.setVisibility(View.GONE);

                                        llFooter.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                }
            });

            thread.start();
        }
    }

    public static void loadDestinatarioPhoto(ImageView iv, Destinatario destinatario) {

        DisplayImageOptions.Builder displayOptions = new DisplayImageOptions.Builder();

        displayOptions.showImageForEmptyUri(R.drawable.person_placeholder);

        displayOptions.showImageOnFail(R.drawable.person_placeholder);

        displayOptions.cacheInMemory(true);

        DisplayImageOptions options = displayOptions.build();

        if (Sessao.getInstancia().isModoDemonstracao()) {

            String asset = "assets://"
                    + AssetResources.MOCK_PESSOAS_DIR
                    + File.separator
                    + destinatario.getId().toUpperCase() + ".jpg";

            ImageLoader.getInstance().displayImage(asset, iv, options);

        } else {

            ImageLoader.getInstance().displayImage(destinatario.getUrlFoto(), iv, options);
        }
    }

    /**
     * Same display options and demo-mode handling as loadDestinatarioPhoto, applied to the
     * person's Destinatario.
     */
    public static void loadPessoaPhoto(ImageView iv, Pessoa pessoa) {

        loadDestinatarioPhoto(iv, pessoa.getDestinatario());
    }

    /**
     * Builds "<Sender> está <sentindo> <description>  [icon] <com> <Receiver>" and may append "<e>
     * <others>". A null feedback leaves tv unchanged. The sentiment image download started here
     * only reports to imageLoaderListener; this call keeps the empty drawable until the photo is
     * set on the sentiment.
     */
    public static void bindFeedbackText(final Context context,
                                        TextView tv,
                                        Pessoa pessoa, Feedback feedback,
                                        final View.OnClickListener othersAction,
                                        ImageLoadingListener imageLoaderListener,
                                        final View.OnClickListener  emissorAction,
                                        final View.OnClickListener  destinatarioAction)
    {
        if (feedback == null) {

            return;
        }

        // Two spaces; the second is later covered by the icon span, and the first separates the
        // icon from the description.
        placeholderSpan = new SpannableString("  ");

        // Fills the sentiment photo from the cache the first time, so later binds of the same
        // sentiment object skip the cache read.
        if (feedback.getSentimento().getFotoSentimento() == null) {

            feedback.getSentimento().setFotoSentimento(CacheManager.readSentimentoPhoto(context, feedback.getSentimento().getId()));
        }

        sentimentIcon = feedback.getSentimento().getFotoSentimento() == null ? context.getResources().getDrawable(R.drawable.empty_drawable) : new BitmapDrawable(context.getResources(), feedback.getSentimento().getFotoSentimento());

        if (!StringNormalizer.isEmpty(feedback.getSentimento().getUrlImagem())
                && feedback.getSentimento().getFotoSentimento() == null) {

            // The URL is switched from http to https before loading, and the download only starts
            // when no photo was found in the cache.
            ImageLoader.getInstance().loadImage(feedback.getSentimento().getUrlImagem().replace("http://", "https://"), imageLoaderListener);
        }

        if (Sessao.getInstancia().isModoDemonstracao()) {

            // Under isModoDemonstracao this overrides whichever icon was chosen above.
            Bitmap fotoSentimento = AppFiles.loadSentimentImage(context, feedback.getSentimento().getId());

            sentimentIcon = new BitmapDrawable(context.getResources(), fotoSentimento);
        }

        int iconSize = (int)UiHelper.dpToPx(context, 16.0F);

        // ImageSpan draws the drawable inside its bounds, so without setBounds the icon would have
        // zero size.
        sentimentIcon.setBounds(0, 0, iconSize, iconSize);

        ImageSpan imageSpan = new ImageSpan(sentimentIcon, ImageSpan.ALIGN_BASELINE);

        // Range 1 to 2 replaces only the second space of the placeholder with the icon.
        placeholderSpan.setSpan(imageSpan, 1, 2, 0);

        List<Destinatario> cooperadores = feedback.getReceptoresList();

        // Uses the first receiver when the list is non-empty and does not contain pessoa;
        // otherwise falls back to pessoa's own Destinatario.
        Destinatario destinatario = cooperadores != null && !cooperadores.isEmpty() && !cooperadores.contains(pessoa) ? cooperadores.get(0) : pessoa.getDestinatario();

        // Bold and click spans cover the whole name, including the trailing space that
        // capitalizeWords appends.
        StringBuilder partialText = FeedbackViews.capitalizeWords(feedback.getEmissor().getNome());

        SpannableString emissor = new SpannableString(partialText);

        StyleSpan boldEmissor = new StyleSpan(android.graphics.Typeface.BOLD);

        emissor.setSpan(boldEmissor, 0, emissor.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Overriding updateDrawState keeps the name black and without an underline instead of the
        // default link style.
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                emissorAction.onClick(textView);
            }

            @Override
            public void updateDrawState(TextPaint ds) {

                super.updateDrawState(ds);

                ds.setUnderlineText(false);

                ds.setColor(Color.BLACK);
            }
        };

        emissor.setSpan(clickableSpan, 0, emissor.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String complement = " está " + Mensagens.getMensagem("timeline_feedback_sentindo") + " " + feedback.getSentimento().getDescricao() + " ";

        partialText = FeedbackViews.capitalizeWords(destinatario.getNome());

        SpannableString destinatarioStr = new SpannableString(partialText);

        StyleSpan boldDestinatario = new StyleSpan(android.graphics.Typeface.BOLD);

        destinatarioStr.setSpan(boldDestinatario, 0, destinatarioStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView)
            {
                destinatarioAction.onClick(textView);
            }

            @Override
            public void updateDrawState(TextPaint ds) {

                super.updateDrawState(ds);

                ds.setUnderlineText(false);

                ds.setColor(Color.BLACK);
            }
        };

        destinatarioStr.setSpan(clickableSpan, 0, destinatarioStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The pieces are joined in this order: sender, complement, icon placeholder, a space, the
        // "com" word, receiver. TextUtils.concat keeps each piece's spans.
        CharSequence str = TextUtils.concat(emissor, complement, placeholderSpan, " ", Mensagens.getMensagem("timeline_feedback_sentindo_com") + " ", destinatarioStr);

        // Counts receivers beyond the first one shown. For 3 receivers, others is 2 and the
        // formatted "timeline_outras_x_pessoas" text is used with "2". For 2 receivers,
        // "timeline_outra_pessoa" is used. With 1 receiver, an empty list (giving -1) or a null
        // list, nothing is appended.
        int others = cooperadores == null ? 0 : cooperadores.size() - 1;

        if (others > 0) {

            String txtOthers = others > 1 ? String.format(Mensagens.getMensagem("timeline_outras_x_pessoas"), String.valueOf(others)) : Mensagens.getMensagem("timeline_outra_pessoa");

            SpannableString strOthers = new SpannableString(txtOthers);

            clickableSpan = new ClickableSpan()
            {

                @Override
                public void onClick(View textView)
                {
                    othersAction.onClick(textView);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    // The "others" link is drawn in blue, unlike the black name links.
                    ds.setColor(Color.parseColor("#485BDA"));
                }
            };

            strOthers.setSpan(clickableSpan, 0, strOthers.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            str = TextUtils.concat(str, " ", Mensagens.getMensagem("timeline_feedback_sentindo_e") + " ", strOthers);
        }

        tv.setText(str);

        // ClickableSpans only receive taps with LinkMovementMethod, and the transparent highlight
        // hides the selection colour while a link is pressed.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
    }
}
