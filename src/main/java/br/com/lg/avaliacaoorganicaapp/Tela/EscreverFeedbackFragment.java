/*
 * Lets the user write the feedback text in a single field, prefilled from the KEY_TEXT_FEEDBACK
 * argument and capped at 500 characters. onCreateView focuses the field, opens the keyboard and
 * sets up the activity's toolbar. Concluir returns the text to the calling activity with RESULT_OK
 * and finishes it, while Cancelar uses back navigation.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.feedback.ViewProvider;
import app.cache.StringNormalizer;

import br.com.lg.avaliacaoorganicaapp.Componentes.CustomToolbar;
import br.com.lg.avaliacaoorganicaapp.Gerenciamento.Mensagens;
import br.com.lg.avaliacaoorganicaapp.R;

import com.wafflecopter.charcounttextview.CharCountTextView;

/**
 * Representa a fase de formação da mensagem de feedback para o recebedor.<br>
 */
public class EscreverFeedbackFragment extends Fragment
{
  private View rootView;
  private EditText editText;
  private View.OnClickListener cancelarListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      getActivity().onBackPressed();
    }
  };
  private View.OnClickListener concluirListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      Intent intent = new Intent();
      // The text goes back under the same key the screen reads it from, with RESULT_OK.
      intent.putExtra("KEY_TEXT_FEEDBACK", editText.getText().toString());
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();
    }
  };

  /**
   * Called from onCreateView after the field takes focus, so typed input goes straight to it.
   */
  public void mostrarTeclado()
  {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // This toggles, so a keyboard already showing gets hidden.
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

  public void configurarToolbar()
  {
    // The host activity must implement ViewProvider and expose a view containing R.id.toolbar;
    // each call builds and attaches a new CustomToolbar.
    ViewProvider activity = (ViewProvider) getActivity();
    Toolbar toolbar = (Toolbar) activity.getView().findViewById(R.id.toolbar);
    CustomToolbar tb = new CustomToolbar(toolbar);
    tb.setLeftButton(Mensagens.getMensagem("escrever_feedback_cancelar"), cancelarListener);
    tb.setRightButton(Mensagens.getMensagem("escrever_feedback_concluir"), concluirListener);
    tb.setTitle(Mensagens.getMensagem("escrever_feedback_titulo"));
    tb.attach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_escrever_feedback, container, false);
    editText = (EditText) rootView.findViewById(R.id.etEscreverFeedback);

    // Focus is requested before the keyboard toggle so the keyboard opens for this field.
    editText.requestFocus();
    mostrarTeclado();

    Bundle args = getArguments();
    if (args != null)
    {
      // A missing or empty text leaves the field blank, so the hint set below shows.
      String texto = args.getString("KEY_TEXT_FEEDBACK");
      if (!StringNormalizer.isNullOrEmpty(texto))
      {
        editText.setText(texto);
      }
    }
    editText.setHint(Mensagens.getMensagem("enviar_feedback_hint_texto"));
    configurarToolbar();

    // The counter only displays the remaining count; the length filter below is what blocks input
    // past the limit.
    CharCountTextView charCounter = (CharCountTextView) rootView.findViewById(R.id.tvTextCounter);
    charCounter.setEditText(editText);
    charCounter.setMaxCharacters(500);

    // Must equal the counter's maximum of 500, or the remaining count shown would not match what
    // the field accepts.
    int maxTextLength = 500;
    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
    charCounter.setCharCountChangedListener(new CharCountTextView.CharCountChangedListener()
    {

      @Override
      public void onCountChanged(int countRemaining, boolean hasExceededLimit)
      {
      }
    });

    return rootView;
  }
}
