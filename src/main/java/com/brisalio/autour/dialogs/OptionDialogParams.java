package com.brisalio.autour.dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds the parameters of an OptionDialog.
 * For the creation of new instances, see the Builder.
 */
public class OptionDialogParams {
    /**
     * In list mode this is shown only when text is empty.
     */
    public final CharSequence title;
    
    public final CharSequence text;
    
    /**
     * list of options available for the user to click
     */
    public final List<Option> options;
    
    /**
     * the responder to invoke if the dialog is cancelled
     */
    public final Responder cancelResponder;
    
    /**
     * Set true to show the text message at the lower portion of the dialog
     * This allows the buttons appear on top.
     */
    public final boolean messageAppearsAfterButtons;
    
    /**
     * The options list reference is stored as given, so later changes to that list show in these
     * params.
     */
    private OptionDialogParams(CharSequence title, CharSequence text, List<Option> options, Responder cancelResponder,
            boolean messageAppearsAfterButtons) {
        this.title = title;
        this.text = text;
        this.options = options;
        this.cancelResponder = cancelResponder;
        this.messageAppearsAfterButtons = messageAppearsAfterButtons;
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    public static class Builder {
        private CharSequence title;
        private CharSequence text;
        private List<Option> options;
        private Responder cancelResponder;
        private boolean messageAppearsAfterButtons;
        
        private Builder() {
        }
        
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }
        
        public Builder setMessage(CharSequence text) {
            this.text = text;
            return this;
        }
        
        /**
         * The list is kept, not copied. Its order sets list position or button slot in
         * OptionDialog.
         */
        public Builder setOptions(List<Option> options) {
            this.options = options;
            return this;
        }
        
        /**
         * Every option shares the one responder, which must tell them apart by the Option it
         * receives.
         */
        public Builder setOptions(Iterable<String> texts, Responder responder) {
            List<Option> options = new ArrayList<Option>();
            for (String text : texts) {
                options.add(new Option(text, responder));
            }
            return setOptions(options);
        }
        
        /**
         * Options follow the order of the texts.
         */
        public Builder setOptions(Responder responder, String... texts) {
            return setOptions(Arrays.asList(texts), responder);
        }
        
        /**
         * Leaving this null makes the OptionDialog non-cancelable.
         */
        public Builder setCancel(Responder responder) {
            this.cancelResponder = responder;
            return this;
        }
        
        public Builder setMessageAppearsAfterButtons(boolean setting) {
            this.messageAppearsAfterButtons = setting;
            return this;
        }
        
        /**
         * Nothing is validated. If no setOptions call was made, options is null and
         * OptionDialog.create() throws.
         */
        public OptionDialogParams build() {
            return new OptionDialogParams(title, text, options, cancelResponder, messageAppearsAfterButtons);
        }
    }
    
    /**
     * The params are passed back so one responder can serve several dialogs.
     */
    public interface Responder {
        /**
         * Invoked when an Option is selected, or the dialog is cancelled
         * If the dialog was cancelled, option will be null.
         */
        public abstract void optionSelected(OptionDialogParams dialog, Option option);
    }

    public static class Option {
        /**
         * text to show within the cell
         */
        public final String text;
        
        /**
         * Called with the params and this option when it is clicked; it must be non-null for any
         * option shown.
         */
        public final Responder responder;

        public Option(String text, Responder responder) {
            super();
            this.text = text;
            this.responder = responder;
        }
        
    }
}
