/*
 * Holds one fixed array of eight int values plus eight index constants from 0 to 7, each naming
 * one position in that array. For example, XEditText[XEditText_x_pattern] reads the fifth element;
 * the indexes must stay in step with the array's order and length.
 */
package com.xw.repo;

public final class EditTextStyleable {

    public static final int[] XEditText = {
            2130903743,
            2130903744,
            2130903745,
            2130903746,
            2130903747,
            2130903748,
            2130903749,
            2130903750
    };

    public static final int XEditText_x_clearDrawable = 0;

    public static final int XEditText_x_disableClear = 1;

    public static final int XEditText_x_disableEmoji = 2;

    public static final int XEditText_x_hidePwdDrawable = 3;

    public static final int XEditText_x_pattern = 4;

    public static final int XEditText_x_separator = 5;

    public static final int XEditText_x_showPwdDrawable = 6;

    public static final int XEditText_x_togglePwdDrawableEnable = 7;

}
