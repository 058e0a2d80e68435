/*
 * Shows the text step of a feedback request: an EditText capped at 255 characters with a live
 * counter, and a tap area that hides the keyboard. A global layout listener on the activity's root
 * estimates whether the soft keyboard is open and reports it to the ResultListener set through
 * register, which must be set before the first layout pass because the listener calls it without a
 * null check.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.feedback.ListenerRegistry;
import app.feedback.ResultListener;
import app.cache.UiHelper;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Sessao;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaFeedback;
import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.DadosParaSolicitacaoFeedback;
import br.com.lg.avaliacaoorganicaapp.R;

import com.wafflecopter.charcounttextview.CharCountTextView;

public class SolicitarFeedbackFragment2 extends    Fragment implements ListenerRegistry {
    private ResultListener presenter;
    private View raiz;
    private EditText campoTexto;
    private ViewTreeObserver.OnGlobalLayoutListener ouvinteTeclado;

    private void configurarTeclado() {
        // The root is taken from the activity, not from this fragment's view, so the height check
        // measures the window content area.
        final View root = getActivity().findViewById(R.id.root);
        final View containerEsconder = raiz.findViewById(R.id.containerEsconderTeclado);
        containerEsconder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.hideKeyboard(getActivity());
            }
        });

        ViewTreeObserver treeObserver = root.getViewTreeObserver();

        // Kept so onDestroyView can take it off the activity's root, which outlives this view.
        treeObserver.addOnGlobalLayoutListener(ouvinteTeclado = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Considera o teclado aberto quando ocupa mais de 30% da altura da tela
                int heightDiff = root.getRootView().getHeight() -    root.getHeight();
                int thirtyPercentOfScreenHeight = (int) (    root.getRootView().getHeight() * 0.3);

                if (heightDiff > thirtyPercentOfScreenHeight) {
                    // Showing the hide-keyboard area is posted to run after the current layout
                    // pass, while hiding it is done at once.
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            containerEsconder.setVisibility(View.VISIBLE);
                        }
                    });
                    // The listener runs on every layout pass, so the presenter can receive the
                    // same action several times in a row.
                    presenter.onResult(SolicitarFeedbackFragment2.this
                            , "ACAO_ESCONDER_CONTROLES", null);
                } else {
                    containerEsconder.setVisibility(View.GONE);
                    presenter.onResult(SolicitarFeedbackFragment2.this
                            , "ACAO_MOSTRAR_CONTROLES", null);
                }
            }
        });
    }

    private DadosParaFeedback obterDadosFeedback() {
        // Casts the activity to SecondActivity and the extra stored under the
        // DadosParaSolicitacaoFeedback key to DadosParaFeedback; a mismatch in either cast throws
        // ClassCastException.
        return (DadosParaFeedback) ((SecondActivity) getActivity())
                .getExtraValue(DadosParaSolicitacaoFeedback.class.getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the stored reference, because removing a listener needs the same instance that was
        // added.
        getActivity().findViewById(R.id.root).getViewTreeObserver().removeOnGlobalLayoutListener(ouvinteTeclado);
    }

    @Override
    public void register(ResultListener listener) {
        presenter = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        raiz = inflater.inflate(
                R.layout.fragment_solicitar_feedback_form, container, false);

        // Runs first, so the keyboard listener is in place before the form fields are configured.
        configurarTeclado();

        campoTexto = (EditText) raiz.findViewById(R.id.etTextoFeedback);
        campoTexto.setHint(Mensagens.getMensagem("solicitar_feedback_hint_texto"));

        CharCountTextView tvTextCounter = (CharCountTextView) raiz.findViewById(R.id.tvTextCounter);
        // The counter tracks this field and shows how many of the 255 characters are left.
        tvTextCounter.setEditText(campoTexto);
        tvTextCounter.setMaxCharacters(255);
        // The LengthFilter enforces the same cap: pasting 300 characters keeps only the first 255.
        campoTexto.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255) });

        tvTextCounter.setCharCountChangedListener(new CharCountTextView.CharCountChangedListener() {
            @Override
            public void onCountChanged(int countRemaining, boolean hasExceededLimit) {

            }
        });
        campoTexto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                Sessao sessao = Sessao.getInstancia();

                // The stored text is read only outside demo mode. Any exception
                // there is logged and ignored.
                if (!sessao.isModoDemonstracao()) {
                    String texto;

                    try {
                        texto = obterDadosFeedback().getTexto();
                        extras.putString("KEY_TEXT_FEEDBACK", texto);
                    } catch (Exception e) {
                        Log.d("erro", e.getMessage());
                    }
                }
            }
        });

        return raiz;
    }
}
