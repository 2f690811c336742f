/*
 * Builds a modal choice dialog inside the shared GrowingBackgroundDialog. ensureView inflates the
 * message layout and adds one button per item, tagged with the item's value, plus an optional
 * cancel button. A click stores the clicked button's tag in selectedOption, hides the dialog and
 * notifies the listener. onCancel does the same but stores the cancel value.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.Autour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.util.ViewUtils;

import java.util.List;

public class AGMMessageDialogImpl<T> extends AGMDialog implements View.OnClickListener, GrowingBackgroundDialog.ICancellable {
    public static class Item<T> {
        public final String text;
        public final T value;
        public Item(String text, T value) {
            this.text = text;
            this.value = value;
        }
    }

    private CharSequence title;
    private CharSequence text;
    private List<Item<T>> items;
    private T valueCancel;
    private boolean showCancel;
    protected T selectedOption;

    public AGMMessageDialogImpl(DialogListener listener, String context, CharSequence title, CharSequence text, List<Item<T>> items, T cancel, boolean showCancel) {
        super(listener, context);
        this.title = title;
        this.text = text;
        this.items = items;
        this.valueCancel = cancel;
        this.showCancel = showCancel;
        // Preselects the first item's value, so reading the selection before any click gives that
        // default; an empty list leaves it null.
        this.selectedOption = items.size() > 0 ? items.get(0).value : null;
    }

    @Override
    protected void ensureView(GrowingBackgroundDialog background) {
        // Registering this as the cancel handler only when a cancel value exists lets the back key
        // reach onCancel; with a null cancel value, back is not consumed.
        final ViewGroup dialog = (ViewGroup)background.showContent(R.layout.dialog_message, valueCancel != null ? this : null);
        ViewGroup buttonsLeft = (ViewGroup)dialog.findViewById(R.id.buttons_left);
        ViewGroup buttonsRight = (ViewGroup)dialog.findViewById(R.id.buttons_right);

        // Eight or more entries switch to two columns, and a non-null cancel value counts as one
        // entry, e.g. 7 items plus a cancel value gives 8 and splits them.
        boolean multiLine = items.size() >= 8;
        if (valueCancel != null) {
            multiLine = items.size() + 1 >= 8;
        }
        LayoutInflater inflater = LayoutInflater.from(Autour.getAndroidApplication());
        int i = 0;
        for (Item<T> item : items) {
            // In two-column mode odd positions go right, e.g. items 0, 2, 4 left and 1, 3 right;
            // otherwise everything stacks in the left column.
            ViewGroup container = (multiLine && (i % 2) == 1) ? buttonsRight : buttonsLeft;
            TextView button = (TextView)inflater.inflate(R.layout.dialog_button, container, false);
            button.setTag(item.value);
            button.setText(item.text);
            button.setOnClickListener(this);
            container.addView(button);
            ++i;
        }
        // An odd count leaves the right column one button short, so an invisible filler keeps the
        // two columns the same height.
        if (multiLine && (items.size() % 2) != 0) {
            TextView button = (TextView)inflater.inflate(R.layout.dialog_button, buttonsRight, false);
            button.setVisibility(View.INVISIBLE);
            buttonsRight.addView(button);
        }

        ((LinearLayout.LayoutParams)dialog.findViewById(R.id.buttons_container).getLayoutParams()).weight = buttonsLeft.getChildCount();
        ViewUtils.viewop(dialog, R.id.title).setText(title);
        ViewUtils.viewop(dialog, R.id.text).setText(text);
        ViewUtils.viewop(dialog, R.id.button_spacer).setVisible(multiLine);
        TextView cancel = (TextView)dialog.findViewById(R.id.cancel_button);
        if (showCancel) {
            cancel.setTag(valueCancel);
            cancel.setOnClickListener(this);
            cancel.setText(S.CANCEL());
        }
        // When showCancel is false the cancel button is removed from layout, even if a cancel
        // value still lets the back key cancel.
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        if (!multiLine) {
            // The right column is used only in two-column mode, so it is collapsed otherwise.
            buttonsRight.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the item value set in ensureView, or the cancel value on the cancel button.
        selectedOption = (T)view.getTag();
        hide();
        listener.dialogWasDismissed(this);
    }

    public T getSelected() {
        return selectedOption;
    }

    @Override
    public void onCancel() {
        // Reached through the back key, which the background dialog routes here when this was
        // passed to showContent.
        selectedOption = valueCancel;
        hide();
        listener.dialogWasDismissed(this);
    }
}
