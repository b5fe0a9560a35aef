/*
 * Floating menu view. After inflation it finds its main button, item container and account item,
 * then wires the main button to toggle the container and each item to close it and report its
 * number. setEncryptedPreferences must come after inflation, since itemAccount is found in
 * onFinishInflate.
 */
package com.lorvania.sdkv5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lorvania.sdkv5.R;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;

/**
 * The SDK button over the game: the main button opens and closes its items, and a tap on an item
 * hands the item's number to the listener and closes the menu.
 */
public class SatelliteMenu extends FrameLayout {
    private View mainButton;
    private View items;
    private Button itemAccount;
    /**
     * May stay null; item taps then only close the menu.
     */
    private OnMenuItemClickListener onMenuItemClickListener;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int which);
    }

    public SatelliteMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mainButton = findViewById(R.id.com_lorvania_satellite_main);
        items = findViewById(R.id.com_lorvania_satellite_items);
        itemAccount = findViewById(R.id.com_lorvania_satellite_item_2);
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE, INVISIBLE included, counts as closed, so a tap
                // then opens the menu.
                items.setVisibility(items.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        bindItem(R.id.com_lorvania_satellite_item_1, 1);
        bindItem(R.id.com_lorvania_satellite_item_2, 2);
    }

    private void bindItem(int id, final int which) {
        findViewById(id).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing before notifying leaves the menu shut even when the listener opens
                // another screen.
                items.setVisibility(GONE);
                if (onMenuItemClickListener != null) {
                    onMenuItemClickListener.onMenuItemClick(which);
                }
            }
        });
    }

    /**
     * The account item shows the signed-in user name.
     */
    public void setEncryptedPreferences(EncryptedPreferences encryptedPreferences) {
        // Falls back to the localized account label when no userName is stored.
        itemAccount.setText(encryptedPreferences.getString("userName", getContext().getString(R.string.com_lorvania_account)));
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }
}
