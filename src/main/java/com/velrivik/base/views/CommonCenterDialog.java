/*
 * Builds an AlertDialog with a title, a message, confirm and cancel buttons and, when input text
 * is given, an input field with a tip line under it. The Builder only records settings; build
 * applies them to a new dialog, and onCreate attaches the confirm handler once AlertDialog has
 * made its buttons.
 */
package com.velrivik.base.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A message or input dialog; confirm hands the input to the listener and leaves closing to it. */
public class CommonCenterDialog extends AlertDialog {
    /**
     * Made with every dialog, even one without an input row, so confirm then passes an empty
     * string.
     */
    public final InputEditext input;
    private OnConfirmClickListener listener;

    private CommonCenterDialog(Context context) {
        super(context);
        input = new InputEditext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getButton works only after super.onCreate has built the buttons; this handler replaces
        // AlertDialog's own button handling, which would dismiss the dialog.
        getButton(BUTTON_POSITIVE).setOnClickListener(v -> {
            if (listener != null) listener.onConfirm(input.getText().toString());
        });
    }

    public interface OnConfirmClickListener {
        void onConfirm(String input);
    }

    public static class Builder {
        private final Context context;
        private String title, content, inputText, tip, confirm, cancel, specialCharacters;
        private boolean digit;
        private OnConfirmClickListener listener;
        private InputEditext.ErrorInputListener errorInputListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Does not set the message; input is the field's starting text and tip is the line shown
         * below it.
         */
        public Builder setContent(String input, String tip) {
            this.inputText = input;
            this.tip = tip;
            return this;
        }

        /**
         * Removes the input row because build checks inputText for null; the tip is then unused.
         */
        public Builder setNotInput() {
            inputText = null;
            return this;
        }

        public Builder setInputDigit() {
            digit = true;
            return this;
        }

        /**
         * Without this call the field has no filter, so the error listener never hears anything.
         */
        public Builder setSpecialCharacters(String specialCharacters) {
            this.specialCharacters = specialCharacters;
            return this;
        }

        public Builder setConfirm(String confirm) {
            this.confirm = confirm;
            return this;
        }

        public Builder setCancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder setOnConfirmClickListener(OnConfirmClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOnErrorInputListener(InputEditext.ErrorInputListener errorInputListener) {
            this.errorInputListener = errorInputListener;
            return this;
        }

        public CommonCenterDialog build() {
            CommonCenterDialog dialog = new CommonCenterDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(content);
            dialog.listener = listener;
            // Digit mode, special characters and the error listener take effect only inside this
            // branch.
            if (inputText != null) {
                dialog.input.setText(inputText);
                if (digit) dialog.input.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Set after setText, so the starting text is not filtered.
                if (specialCharacters != null) dialog.input.setSpecialCharacters(specialCharacters);
                dialog.input.setErrorInputListener(errorInputListener);
                TextView tipView = new TextView(context);
                tipView.setText(tip);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(dialog.input);
                layout.addView(tipView);
                // Field above tip, with 48 px spacing left and right and 16 px above.
                dialog.setView(layout, 48, 16, 48, 0);
            }
            // The cast picks the listener overload over the Message one; the positive handler is
            // attached later in onCreate.
            dialog.setButton(BUTTON_POSITIVE, confirm, (OnClickListener) null);
            dialog.setButton(BUTTON_NEGATIVE, cancel, (OnClickListener) null);
            return dialog;
        }
    }
}
