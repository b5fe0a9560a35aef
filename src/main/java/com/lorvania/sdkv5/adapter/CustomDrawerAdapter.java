/*
 * Binds DrawerItem entries to rows of the layout given to the constructor. Each row's text is the
 * item's name, and its icon is loaded through the injected Picasso instance or falls back to a
 * bundled drawable.
 */
package com.lorvania.sdkv5.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.model.DrawerItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The browser's drawer menu: each item's icon and title.
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {
    private final int layoutResID;
    private final Picasso picasso;

    public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems, Picasso picasso) {
        super(context, layoutResourceID, listItems);
        this.layoutResID = layoutResourceID;
        this.picasso = picasso;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is. Inflating with attachToRoot false leaves attaching the
        // row to the list view.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);
        }
        DrawerItem item = getItem(position);
        ((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
        ImageView icon = view.findViewById(R.id.drawer_icon);
        // A recycled row may still show an earlier item's icon, so the empty-image branch sets the
        // default drawable explicitly. With an image URL, that drawable is the placeholder until
        // Picasso finishes loading.
        if (!TextUtils.isEmpty(item.getImage())) {
            picasso.load(item.getImage()).placeholder(R.drawable.com_lorvania_menu_item).into(icon);
        } else {
            icon.setImageResource(R.drawable.com_lorvania_menu_item);
        }
        return view;
    }
}
