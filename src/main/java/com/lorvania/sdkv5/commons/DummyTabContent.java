/*
 * Gives every TabHost tab an empty View built from the stored context. The tab bar works while the
 * visible content is drawn elsewhere.
 */
package com.lorvania.sdkv5.commons;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * An empty tab page: the tab's real content is a fragment shown beside the TabHost.
 */
public class DummyTabContent implements TabHost.TabContentFactory {
    private final Context mContext;

    public DummyTabContent(Context context) {
        mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        return new View(mContext);
    }
}
