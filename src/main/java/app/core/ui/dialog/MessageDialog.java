/*
 * Thin wrapper over the platform AlertDialog.Builder: each setter forwards to it and returns this
 * for chaining, and show() creates and displays the dialog in one step.
 */
package app.core.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain message dialog: title, message and one button.
 */
public class MessageDialog {

    public static class Builder {

        /**
         * Holds every setting until show(); a Builder can be shown more than once, each time as a
         * new dialog.
         */
        private final AlertDialog.Builder builder;

        public Builder(Activity activity) {
            builder = new AlertDialog.Builder(activity);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * A null listener just closes the dialog.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public AlertDialog show() {
            return builder.show();
        }
    }
}
