/*
 * Wraps AlertDialog.Builder so the title can be colored. The title is kept as a SpannableString,
 * and setTitleColor adds a span to that same object after it has been handed to the builder. Calls
 * chain. create then applies the outside-touch setting, since that is set on the dialog itself
 * rather than on the builder.
 */
package com.prirara.sdk.core.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * 可设置标题颜色的AlertDialog构建器
 */

public class AlertDialogBuilder {
    private final AlertDialog.Builder builder;
    private SpannableString title;
    /**
     * A boxed Boolean so that null means it was never set, and the platform default is left alone.
     */
    private Boolean canceledOnTouchOutside;

    public AlertDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public AlertDialogBuilder setTitle(CharSequence title) {
        this.title = new SpannableString(title);
        builder.setTitle(this.title);
        return this;
    }

    public AlertDialogBuilder setTitleColor(int color) {
        // Requires setTitle first: without it, title is null and this throws NullPointerException.
        // The span covers the whole title, from 0 to its length.
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        return this;
    }

    public AlertDialogBuilder setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    public AlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public Dialog create() {
        AlertDialog dialog = builder.create();
        // Only overrides the dialog's default when setCanceledOnTouchOutside was actually called.
        if (canceledOnTouchOutside != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        return dialog;
    }
}
