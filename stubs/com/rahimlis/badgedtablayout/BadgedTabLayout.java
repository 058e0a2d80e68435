// Stand-in for BadgedTabLayout of the com.rahimlis badgedtablayout library (a material TabLayout
// with a text badge per tab); only what the app calls.
package com.rahimlis.badgedtablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.R;
import com.google.android.material.tabs.TabLayout;

public class BadgedTabLayout extends TabLayout {

    public BadgedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text as a badge over the icon of the tab at index; null hides the badge. The tab
     * gets a custom view holding its icon (android.R.id.icon, filled in by TabLayout) and the
     * badge (child 1).
     */
    public void setBadgeText(int index, String text) {
        Tab tab = getTabAt(index);
        if (tab == null) {
            return;
        }
        if (tab.getCustomView() == null) {
            tab.setCustomView(createTabView());
        }
        TextView badge = (TextView) ((ViewGroup) tab.getCustomView()).getChildAt(1);
        badge.setText(text);
        badge.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private View createTabView() {
        FrameLayout frame = new FrameLayout(getContext());

        // TabLayout's own tab icon view, with the size its layout gives. The top margin keeps the
        // badge above it, and the same space below keeps it centred (TabLayout resets its bottom
        // margin).
        ImageView icon = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.design_layout_tab_icon, frame, false);
        icon.setId(android.R.id.icon);
        FrameLayout.LayoutParams iconParams = (FrameLayout.LayoutParams) icon.getLayoutParams();
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconParams.topMargin = dp(12);
        frame.setPadding(0, 0, 0, dp(12));
        frame.addView(icon);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(dp(8));

        TextView badge = new TextView(getContext());
        badge.setBackground(background);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setVisibility(View.GONE);
        frame.addView(badge, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return frame;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
