/*
 * Full-screen dialog with three swipeable pages listing a feedback's applause, agreements and
 * comments, each tab showing an icon and a count. The caller puts the Feedback and a person id in
 * the arguments and calls setCounts, and optionally setShowKeyboard, before the dialog is shown.
 * onCreateView reads these values, builds the pager and tabs, and opens on the comments page. When
 * the comments page reports a sent comment, the comment count rises on the Feedback and on its
 * tab, and the target fragment, if one is set, is told through onNotify.
 */
package br.com.lg.avaliacaoorganicaapp.Tela;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.lg.avaliacaoorganicaapp.ObjetosNegocio.Feedback;
import br.com.lg.avaliacaoorganicaapp.R;
import app.cache.UiHelper;

import com.google.android.material.tabs.TabLayout;

public class FeedbackDialogFragment extends DialogFragment
        implements ComentariosFragment.OnComentarioEnviadoListener
{
    private Feedback feedback;
    /**
     * Set from the target fragment in attachCallback; it stays null when no target is set, and
     * incrementComentarios then skips the notice.
     */
    private OnNotifyCallback notifyCallback;
    /**
     * Implemented by the target fragment so it learns that the comment count changed.
     */
    public interface OnNotifyCallback {
        void onNotify();
    }

    private String feedbackId;
    private String idPessoa;
    /**
     * Tab labels kept as text; setCounts must fill them before onCreateView, because setupTabs
     * writes them straight into the tab titles.
     */
    private String contAplausos;
    private String contDeAcordo;
    private String contComentarios;

    private TextView tvTituloAplausos;
    private TextView tvTituloDeAcordo;
    private TextView tvTituloComentarios;

    /**
     * Set through setShowKeyboard; when true, onActivityCreated forces the soft keyboard open as
     * the dialog starts.
     */
    private boolean keyboardOnStart;

    private View rootView;
    private Context hostContext;

    /**
     * Runs after setupWithViewPager has made one tab per page, so tabs 0, 1 and 2 exist. Each tab
     * gets a custom view with an icon and its count, and a tag holding the color string that
     * updateTabIndicatorColor parses. The three title views are kept so that a count can change
     * later.
     */
    private void setupTabs(TabLayout tabLayout) {
        View tabItem = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acoes_item_tab,tabLayout,false);
        ((ImageView) tabItem.findViewById(R.id.imvIcone)).setImageResource(R.drawable.ic_aplausos);
        tvTituloAplausos = ((TextView) tabItem.findViewById(R.id.tvTitulo));
        tvTituloAplausos.setText(contAplausos);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.setCustomView(tabItem);
        tab.setTag("#c73f27");
        styleTab(tabLayout,0,0);

        // --

        View tabItem2 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acoes_item_tab,tabLayout,false);
        ((ImageView) tabItem2.findViewById(R.id.imvIcone)).setImageResource(R.drawable.ic_deacordo);
        tvTituloDeAcordo = ((TextView) tabItem2.findViewById(R.id.tvTitulo));
        tvTituloDeAcordo.setText(contDeAcordo);
        TabLayout.Tab tab2 = tabLayout.getTabAt(1);
        tab2.setCustomView(tabItem2);
        tab2.setTag("#eea422");
        styleTab(tabLayout,1,0);

        // ---

        View tabItem3 = LayoutInflater.from(getContext()).inflate(R.layout.dialog_acoes_item_tab, tabLayout, false);
        ((ImageView) tabItem3.findViewById(R.id.imvIcone)).setImageResource(R.drawable.ic_comentarios);
        tvTituloComentarios = ((TextView) tabItem3.findViewById(R.id.tvTitulo));
        tvTituloComentarios.setText(contComentarios);
        TabLayout.Tab tab3 = tabLayout.getTabAt(2);
        tab3.setCustomView(tabItem3);
        tab3.setTag("#3b5ea9");
        styleTab(tabLayout,2,0);

    }

    /**
     * Color.parseColor throws on a tag that is not a valid color string, so every tab must be
     * tagged in setupTabs before it can be selected.
     */
    private void updateTabIndicatorColor(TabLayout tabLayout, TabLayout.Tab tab) {
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor((String)tab.getTag()));
    }

    /**
     * Child 0 of the TabLayout is the strip that holds the tab views, and child i is tab i. Making
     * that child wrap its content, with an 8 dp right margin and no padding, packs the tabs
     * together instead of spreading them across the width.
     */
    private void styleTab(TabLayout tabLayout, int i, float margin) {
        View child = ((LinearLayout)tabLayout.getChildAt(0)).getChildAt(i);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)child.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.setMargins(0,0,(int)UiHelper.dpToPx(hostContext,8),0);
        child.setLayoutParams(params);
        child.setPadding(0,0,0,0);
    }

    /**
     * A null target fragment casts to null without error; only a target of another type throws,
     * with a message naming the interface it needs.
     */
    private void attachCallback() {
        try {
            notifyCallback = (OnNotifyCallback) getTargetFragment();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling Fragment must implement OnNotifyCallback");
        }
    }

    private void setupPageListener(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()  {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is the applause list, which has no text input, so the keyboard opened for
                // comments is hidden when the user swipes there.
                if (position == 0) {
                    InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onComentarioEnviado() {
        incrementComentarios();
    }

    public void setCounts(String aplausos, String deAcordo, String comentarios) {
        contAplausos = aplausos;
        contDeAcordo = deAcordo;
        contComentarios = comentarios;
    }

    public void setShowKeyboard(boolean show) {
        keyboardOnStart = show;
    }

    /**
     * Counts up by one from the label text: with contComentarios "4", the Feedback gets 5 and the
     * tab shows "5". The Feedback is the object taken from the arguments, and the target fragment
     * is then notified so it can refresh.
     */
    public void incrementComentarios() {
        int quantidade = Integer.parseInt(contComentarios);
        feedback.setContComentario(++quantidade);
        contComentarios = String.valueOf(feedback.getContComentario());
        tvTituloComentarios.setText(contComentarios);

        if (notifyCallback != null)
        {
            notifyCallback.onNotify();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A forced toggle opens the keyboard even though no field has focus yet, for callers that
        // open the dialog to write a comment.
        if (keyboardOnStart) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog is built, for it to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogPopupTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_acoes, container);
        hostContext = getActivity();
        // Arguments must be read before the pager adapter is made, because its page fragments
        // receive feedbackId and idPessoa when the adapter is constructed.
        Bundle args = getArguments();
        if (args != null) {
            feedback = (Feedback) args.getSerializable("KEY_FEEDBACK");
            feedbackId = feedback.getId();
            idPessoa = args.getString("KEY_IDPESSOA");
        }

        // The animations, transparent background and no-title feature are applied to the dialog
        // window before the view is returned.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogPopupAnimations;
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ViewPager viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(new FeedbackPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(2,false); // seta o fragmento inicial para comentarios

        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        // Creates one tab per adapter page and selects the tab of the current page, which is 2.
        // setupTabs relies on these tabs already existing.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs(tabLayout);

        setupPageListener(viewPager);
        // Runs after the tabs are built; a target fragment of the wrong type throws here and stops
        // the view from being created.
        attachCallback();

        rootView.findViewById(R.id.btBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackDialogFragment.this.dismiss();
            }
        });

        // ---

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateTabIndicatorColor(tabLayout,tab);
            }
        });

        // The selection listener is added after tab 2 was already selected, so it never fires for
        // that tab. The starting indicator color is therefore set by hand from that tab's tag.
        TabLayout.Tab selectedTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
        updateTabIndicatorColor(tabLayout, selectedTab);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume: the window fills the screen and resizes above the keyboard, so
        // the comment input stays visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private class FeedbackPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Pages are created once, together with the adapter, in tab order: applause, agreement,
         * comments. These positions match the tab indexes used in setupTabs and onPageSelected.
         */
        private final Fragment[] fragments ={
                new br.com.lg.avaliacaoorganicaapp.Tela.AplausosFragment(feedbackId),
                new br.com.lg.avaliacaoorganicaapp.Tela.DeAcordoFragment(feedbackId),
                new ComentariosFragment(feedbackId,idPessoa),
        };

        public FeedbackPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.length;
        }


        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tabs show the custom views from setupTabs, so page titles are left blank.
            return "";
        }
    }
}
