// Stand-in for CharCountTextView of the com.wafflecopter charcounttextview library (a TextView
// counting the characters left in an EditText); only what the app calls.
package com.wafflecopter.charcounttextview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Shows maxCharacters minus the EditText's length as text, recomputed when either changes; after
 * each edit it also reports that number and whether it fell below zero.
 */
public class CharCountTextView extends AppCompatTextView {

    public interface CharCountChangedListener {
        void onCountChanged(int countRemaining, boolean hasExceededLimit);
    }

    private EditText editText;
    private int maxCharacters;
    private CharCountChangedListener listener;

    public CharCountTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the characters left and, on each change of the text, tells the listener.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int remaining = showRemaining();
                if (listener != null) {
                    listener.onCountChanged(remaining, remaining < 0);
                }
            }
        });
        showRemaining();
    }

    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
        showRemaining();
    }

    public void setCharCountChangedListener(CharCountChangedListener listener) {
        this.listener = listener;
    }

    private int showRemaining() {
        int remaining = maxCharacters - (editText == null ? 0 : editText.length());
        setText(String.valueOf(remaining));
        return remaining;
    }
}
