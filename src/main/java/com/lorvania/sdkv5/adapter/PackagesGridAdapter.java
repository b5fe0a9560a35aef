/*
 * Backs the payment grid with a list of PackagesModel. The count and the items come straight from
 * the list, each position is its own id, and each cell shows name, price and an image. The list is
 * held by reference, not copied, so later changes to it show once the grid redraws.
 */
package com.lorvania.sdkv5.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.model.PackagesModel;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The payment screen's grid: one cell a package, with its picture, name and price.
 */
public class PackagesGridAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<PackagesModel> packages;
    private final Picasso picasso;

    public PackagesGridAdapter(Context context, List<PackagesModel> packages, Picasso picasso) {
        this.mContext = context;
        this.packages = packages;
        this.picasso = picasso;
    }

    @Override
    public int getCount() {
        return packages.size();
    }

    @Override
    public PackagesModel getItem(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates a cell only when no recycled one is offered. The parent is passed for layout
        // params without attaching the cell.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.com_lorvania_item_package, parent, false);
        }
        PackagesModel item = packages.get(position);
        ((TextView) view.findViewById(R.id.com_lorvania_package_name)).setText(item.getName());
        ((TextView) view.findViewById(R.id.com_lorvania_package_price)).setText(item.getPrice());
        ImageView image = view.findViewById(R.id.com_lorvania_package_image);
        // Recycled cells may hold another package's picture, so the no-image branch resets to the
        // default drawable. With a URL, that drawable is the placeholder while Picasso loads.
        if (!TextUtils.isEmpty(item.getImage())) {
            picasso.load(item.getImage()).placeholder(R.drawable.com_lorvania_package).into(image);
        } else {
            image.setImageResource(R.drawable.com_lorvania_package);
        }
        return view;
    }
}
