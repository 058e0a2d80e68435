package app.cache;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import br.com.lg.avaliacaoorganicaapp.Gerenciamento.AppPreferences;
import br.com.lg.avaliacaoorganicaapp.R;

import com.google.android.material.tabs.TabLayout;

/**
 * Applies the portal's branding, which AppPreferences.saveBranding stores: the base colour and the
 * font colour shown on it. Without a stored branding (demo mode) the defaults below apply.
 */
public class ThemeColors {

    private static final int DEFAULT_BASE_COLOR = Color.parseColor("#1565C0");
    private static final int DEFAULT_FONT_COLOR = Color.WHITE;

    public static int getBaseColor(Context context) {
        return AppPreferences.getInt(context, "KEY_COR_TEMA_BASE", DEFAULT_BASE_COLOR);
    }

    private static int getFontColor(Context context) {
        return AppPreferences.getInt(context, "KEY_COR_TEMA_FONTE", DEFAULT_FONT_COLOR);
    }

    /**
     * Colours the drawable itself (mutated, so other users of the resource keep theirs). A colour
     * filter is used because TabLayout resets the tint of tab icons. Null is ignored.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The drawable with the plain (unselected tab) colour.
     */
    public static Drawable tintedDrawable(Context context, int res) {
        Drawable drawable = ContextCompat.getDrawable(context, res).mutate();
        tintDrawable(drawable, ContextCompat.getColor(context, R.color.grey_font));
        return drawable;
    }

    public static void tintTab(Context context, TabLayout.Tab tab) {
        tintDrawable(tab.getIcon(), ContextCompat.getColor(context, R.color.grey_font));
    }

    /**
     * Highlights the tab's icon with the base colour; other tabs keep their colour.
     */
    public static void tintTabWithBase(Context context, TabLayout.Tab tab) {
        tintDrawable(tab.getIcon(), getBaseColor(context));
    }

    /**
     * Tints the view's background drawable, keeping its shape. A view without one is left as is.
     */
    public static void tintBackground(View view, int color) {
        tintDrawable(view.getBackground(), color);
    }

    public static void setThemeTextColor(TextView textView) {
        textView.setTextColor(getBaseColor(textView.getContext()));
    }

    public static void applyTextColor(TextView textView, int color) {
        textView.setTextColor(color);
    }

    public static void applyThemeBackground(View view) {
        view.setBackgroundColor(getBaseColor(view.getContext()));
    }

    public static void applyPrimaryBackground(View view) {
        view.setBackgroundColor(getBaseColor(view.getContext()));
    }

    /**
     * On the base-coloured login screen, the "Entrar" button takes the font colour with the base
     * colour as its text.
     */
    public static void styleLoginForm(View root) {
        TextView botaoEntrar = root.findViewById(R.id.btEntrar);
        tintBackground(botaoEntrar, getFontColor(root.getContext()));
        botaoEntrar.setTextColor(getBaseColor(root.getContext()));
    }

    /**
     * White text on a base-coloured background.
     */
    public static void styleWhiteText(Context context, TextView textView) {
        tintBackground(textView, getBaseColor(context));
        textView.setTextColor(Color.WHITE);
    }

    /**
     * Checked uses the first colour, unchecked the second; the track is the same colour at half
     * opacity.
     */
    public static void tintSwitch(SwitchCompat switchCompat, int on, int off) {
        int[][] states = new int[][]{ new int[]{ android.R.attr.state_checked }, new int[]{} };
        switchCompat.setThumbTintList(new ColorStateList(states, new int[]{ on, off }));
        switchCompat.setTrackTintList(new ColorStateList(states, new int[]{
                ColorUtils.setAlphaComponent(on, 0x80), ColorUtils.setAlphaComponent(off, 0x80) }));
    }

    /**
     * Base-coloured toolbar and status bar, with the title in the font colour.
     */
    public static void styleToolbar(Activity activity, Toolbar toolbar) {
        int baseColor = getBaseColor(activity);
        toolbar.setBackgroundColor(baseColor);
        toolbar.setTitleTextColor(getFontColor(activity));
        activity.getWindow().setStatusBarColor(baseColor);
    }
}
