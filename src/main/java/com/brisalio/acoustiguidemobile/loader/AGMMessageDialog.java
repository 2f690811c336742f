/*
 * Wraps the generic message dialog for a plain list of button titles. Each title becomes an item
 * whose value is its index. The last index doubles as the cancel value. The chosen index is read
 * back through getSelectedButton.
 */
package com.brisalio.acoustiguidemobile.loader;

import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;

import java.util.ArrayList;
import java.util.List;

public class AGMMessageDialog extends AGMMessageDialogImpl<Integer> implements IAutourDialog.Message {
    public AGMMessageDialog(DialogListener listener, String context, CharSequence title, CharSequence text,
            List<Item<Integer>> items, Integer cancel) {
        super(listener, context, title, text, items, cancel, false);
    }

    public AGMMessageDialog(DialogListener listener, String context, CharSequence title, CharSequence text, String... buttons) {
        // The last button's index is the cancel value, so the back key reports it. With no buttons
        // the cancel value is -1 and nothing is preselected.
        this(listener, context, title, text, itemsFromTitles(buttons), buttons.length - 1);
    }

    private static List<Item<Integer>> itemsFromTitles(String[] buttons) {
        List<Item<Integer>> items = new ArrayList<>(buttons.length);
        for (int i = 0; i < buttons.length; i++) {
            Item<Integer> item = new Item<Integer>(buttons[i], i);
            items.add(item);
        }
        return items;
    }

    @Override
    public int getSelectedButton() {
        // A null selection, possible only with an empty button list, reads as 0.
        return selectedOption == null ? 0 : selectedOption;
    }
}
