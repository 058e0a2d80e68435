/*
 * Wraps an appcompat Toolbar with an inflated layout that holds a title and optional left and
 * right text buttons. The constructor inflates the layout without attaching it and hides both
 * buttons. The chained setters then configure the views, and attach adds the layout to the
 * toolbar. The right placeholder's visibility is decided only inside attach, so button visibility
 * should be set before calling it.
 */
package br.com.lg.avaliacaoorganicaapp.Componentes;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.lg.avaliacaoorganicaapp.R;

public class CustomToolbar{
    private Context context;
    private View toolbarView;
    private Toolbar toolbar;

    private TextView titleView;
    private TextView leftButtonView;
    private TextView rightButtonView;
    private View rightPlaceHolder;

    public CustomToolbar(Toolbar toolbar){

        this.context = toolbar.getContext();
        this.toolbar = toolbar;

        // Passing false leaves the inflated view detached from the toolbar; it joins the toolbar
        // only in attach.
        this.toolbarView = LayoutInflater.from(context).inflate(R.layout.part_custom_toolbar_view, toolbar, false);

        this.titleView = toolbarView.findViewById(R.id.tvTitulo);

        this.leftButtonView = toolbarView.findViewById(R.id.leftButton);
        setViewVisible(this.leftButtonView, false);

        this.rightButtonView = toolbarView.findViewById(R.id.rightButton);
        this.rightPlaceHolder = toolbarView.findViewById(R.id.rightPlaceHolder);
        setViewVisible(this.rightButtonView, false);

    }

    /**
     * GONE, rather than INVISIBLE, means hidden buttons take no layout space.
     */
    private void setViewVisible(View button , boolean visible ){
        button.setVisibility( visible? View.VISIBLE: View.GONE );
    }

    public void attach(){

        toolbar.addView(this.toolbarView);
        // After the add, more than two children means at least two other views sit in the toolbar.
        // If the right button is hidden then, the placeholder is shown instead.
        if ( toolbar.getChildCount() > 2 && rightButtonView.getVisibility() != View.VISIBLE ) {
            rightPlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns this so that calls can be chained before attach.
     */
    public CustomToolbar showLeftButton( boolean visible ){
        setViewVisible(this.leftButtonView, visible);
        return this;
    }

    public CustomToolbar showRightButton( boolean visible ){
        setViewVisible(this.rightButtonView, visible);
        return this;
    }

    /**
     * Also makes the button visible, so a separate showLeftButton(true) is not needed.
     */
    public CustomToolbar setLeftButton( String caption, View.OnClickListener tratador ){
        // Adiciona botão à esquerda.
        setViewVisible(this.leftButtonView, true);
        this.leftButtonView.setText(caption);
        this.leftButtonView.setOnClickListener(tratador);

        return this;
    }

    public CustomToolbar setRightButton( String caption, View.OnClickListener tratador ){
        // Adiciona botão à direita.
        setViewVisible(this.rightButtonView, true);
        this.rightButtonView.setText(caption);
        this.rightButtonView.setOnClickListener(tratador);
        return this;
    }

    public CustomToolbar setTitle( String title ){
        // Adiciona título.
        titleView.setText(title);
        // Titles of up to 20 characters use 18sp and longer ones use 16sp, so a 25-character title
        // gets 16sp. The title must be non-null because its length is read.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title.length() <= 20 ? 18 : 16);
        return this;
    }

}
