/*
 * Stand-in for the unserved tooltip library (README): shows its text in a small popup below the
 * anchor view, in the given colours and typeface; a tap on it closes it when asked to.
 */
package com.tooltip;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {
    private final View anchor;
    private final PopupWindow popupWindow;

    private Tooltip(Builder builder) {
        anchor = builder.anchor;
        TextView text = new TextView(anchor.getContext());
        text.setText(builder.text);
        text.setTextColor(builder.textColor);
        text.setBackgroundColor(builder.backgroundColor);
        text.setTypeface(builder.typeface);
        // Padding is a fixed 16 by 8 pixels; the library's builder lets it be set.
        text.setPadding(16, 8, 16, 8);
        // Only the text goes in the popup, with no arrow, where the library's tooltip can draw
        // one.
        popupWindow = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(builder.cancelable);
        if (builder.dismissOnClick) {
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
        }
    }

    public static class Builder {
        private final View anchor;
        private int backgroundColor;
        private int textColor;
        private Typeface typeface = Typeface.DEFAULT;
        private CharSequence text = "";
        private boolean cancelable;
        private boolean dismissOnClick;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        /**
         * Shows the tooltip once the anchor is on screen.
         */
        public Tooltip show() {
            final Tooltip tooltip = new Tooltip(this);
            anchor.post(new Runnable() {
                @Override
                public void run() {
                    // Always drops below the anchor; the library's builder also takes a gravity
                    // for top, start or end.
                    tooltip.popupWindow.showAsDropDown(anchor);
                }
            });
            return tooltip;
        }
    }
}
