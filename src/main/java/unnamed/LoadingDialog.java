/*
 * Builds a title-less dialog in code: a vertical, centred column of a progress spinner, then a
 * label, then a details label. Both labels start hidden and appear only once they are given
 * non-null text.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress dialog: a spinner, a label and a details label. The builder calls return the dialog
 * and also update it while it is shown.
 */
public class LoadingDialog {

    public enum DialogStyle { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final TextView label;
    private final TextView detailsLabel;

    private LoadingDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels; at density 2.0 this is 48 px on each side.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        label = addText(layout);
        detailsLabel = addText(layout);
        dialog.setContentView(layout);
    }

    private static TextView addText(LinearLayout layout) {
        TextView text = new TextView(layout.getContext());
        text.setGravity(Gravity.CENTER);
        // Hidden until setText gives it text, so an unused label takes no space.
        text.setVisibility(View.GONE);
        layout.addView(text);
        return text;
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // Null hides the label again; an empty string keeps it visible but blank.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    /** Only the indeterminate spinner exists. */
    public LoadingDialog setStyle(DialogStyle style) {
        // The style argument is ignored.
        return this;
    }

    public LoadingDialog setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    public LoadingDialog setLabel(String text) {
        setText(label, text);
        return this;
    }

    public LoadingDialog setDetailsLabel(String text) {
        setText(detailsLabel, text);
        return this;
    }

    public LoadingDialog show() {
        // Guarded so that a repeated show() on a showing dialog does nothing; setters called
        // before or after still apply.
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        // Dismissing a dialog that isn't showing does nothing here.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
