/*
 * Collects title, message, check boxes and buttons through chainable setters, then show() turns
 * them into one dialog. It inflates a single layout and hides the title or message view when that
 * text is null. It adds one CheckBox per check box entry and one Button per button entry, in the
 * order they were added, and wraps the view in an AlertDialog with its own window background. The
 * built dialog is kept in a field so that dismiss(), including the default button handler, can
 * close it later; dismiss() before show() does nothing.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of the app's own look: title, message, check boxes and buttons. The setters only keep
 * the settings, so it may be built on any thread; show() creates the dialog and must run on the UI
 * thread. A button without a click listener dismisses the dialog.
 */
public class CustomAlertDialog {
    /**
     * Resolves string ids in the int overloads at the moment they are called, and later inflates
     * and builds the views in show().
     */
    private final Context context;
    private String title;
    private String message;
    /**
     * Handed to the builder's setCancelable, so false stops the back key and outside touches from
     * closing the dialog.
     */
    private boolean cancelable = true;
    /**
     * The three button lists are parallel: index i of each holds the text, click listener and
     * long-click listener of the i-th button. Every addButton overload appends to all three, so
     * their sizes stay equal, and show() relies on that when it reads them by the same index.
     */
    private final List<String> buttonTexts = new ArrayList<>();
    private final List<View.OnClickListener> buttonClickListeners = new ArrayList<>();
    private final List<View.OnLongClickListener> buttonLongClickListeners = new ArrayList<>();
    /**
     * Parallel to checkBoxListeners; the ids stay unresolved until show() passes each one to
     * CheckBox.setText(int).
     */
    private final List<Integer> checkBoxTextIds = new ArrayList<>();
    private final List<CompoundButton.OnCheckedChangeListener> checkBoxListeners = new ArrayList<>();
    private DialogInterface.OnDismissListener onDismissListener = null;
    /**
     * Null until show() runs; each show() replaces it, so dismiss() only reaches the dialog shown
     * most recently.
     */
    private AlertDialog alertDialog = null;

    /**
     * Leaves title and message null, so show() hides both text views unless a setter fills them.
     */
    public CustomAlertDialog(Context context) {
        this.context = context;
    }

    public CustomAlertDialog(Context context, String title, String message) {
        this(context, title, message, true);
    }

    public CustomAlertDialog(Context context, String title, String message, boolean cancelable) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
    }

    public CustomAlertDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomAlertDialog setTitle(int titleId) {
        return setTitle(context.getString(titleId));
    }

    public CustomAlertDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public CustomAlertDialog setMessage(int messageId) {
        return setMessage(context.getString(messageId));
    }

    public CustomAlertDialog addButton(String text, View.OnClickListener onClickListener) {
        return addButton(text, onClickListener, null);
    }

    public CustomAlertDialog addButton(int textId, View.OnClickListener onClickListener) {
        return addButton(context.getString(textId), onClickListener, null);
    }

    /**
     * Either listener may be null: a null click listener makes the button close the dialog, and a
     * null long-click listener leaves long click unset.
     */
    public CustomAlertDialog addButton(String text, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        buttonTexts.add(text);
        buttonClickListeners.add(onClickListener);
        buttonLongClickListeners.add(onLongClickListener);
        return this;
    }

    public CustomAlertDialog addButton(int textId, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        return addButton(context.getString(textId), onClickListener, onLongClickListener);
    }

    /**
     * Unlike button text, check box text is kept as a resource id and resolved only in show().
     */
    public CustomAlertDialog addCheckBox(int textId, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        checkBoxTextIds.add(textId);
        checkBoxListeners.add(onCheckedChangeListener);
        return this;
    }

    public CustomAlertDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    /**
     * Builds new views from the stored lists on every call, so calling show() twice creates two
     * dialogs with the same content.
     */
    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog, null);
        TextView titleTextView = view.findViewById(R.id.custom_alert_dialog_title);
        TextView messageTextView = view.findViewById(R.id.custom_alert_dialog_message);
        LinearLayout checkBoxesLayout = view.findViewById(R.id.custom_alert_dialog_checkboxes);
        LinearLayout buttonsLayout = view.findViewById(R.id.custom_alert_dialog_buttons);

        // GONE rather than empty text, so the hidden view takes no space in the layout.
        if (title == null)
            titleTextView.setVisibility(View.GONE);
        else
            titleTextView.setText(title);

        if (message == null)
            messageTextView.setVisibility(View.GONE);
        else
            messageTextView.setText(message);

        for (int i = 0; i < checkBoxTextIds.size(); i++) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(checkBoxTextIds.get(i));
            checkBox.setOnCheckedChangeListener(checkBoxListeners.get(i));
            checkBoxesLayout.addView(checkBox);
        }

        for (int i = 0; i < buttonTexts.size(); i++) {
            Button button = new Button(context);
            button.setText(buttonTexts.get(i));
            if (buttonClickListeners.get(i) != null) {
                button.setOnClickListener(buttonClickListeners.get(i));
            } else {
                // The handler reads alertDialog only when clicked, and by then show() has already
                // assigned it.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
            if (buttonLongClickListeners.get(i) != null)
                button.setOnLongClickListener(buttonLongClickListeners.get(i));
            buttonsLayout.addView(button);
        }

        // create() instead of show() lets the window background and the dismiss listener be set
        // before the dialog appears.
        alertDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(cancelable)
                .create();
        alertDialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.custom_alert_dialog_bg));
        if (onDismissListener != null)
            alertDialog.setOnDismissListener(onDismissListener);
        alertDialog.show();
    }

    public void dismiss() {
        if (alertDialog != null)
            alertDialog.dismiss();
    }
}
