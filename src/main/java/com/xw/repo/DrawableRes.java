/*
 * Holds three fixed int constants, one per name, for other code to reference.
 */
package com.xw.repo;

public final class DrawableRes {

    public static final int x_et_svg_ic_clear_24dp = 2131167105;

    public static final int x_et_svg_ic_hide_password_24dp = 2131167106;

    public static final int x_et_svg_ic_show_password_24dp = 2131167107;

}
