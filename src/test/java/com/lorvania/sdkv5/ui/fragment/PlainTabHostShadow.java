package com.lorvania.sdkv5.ui.fragment;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run: Robolectric's built-in shadow finds the TabWidget only through
 * the activity, which a fragment's view is not yet part of when UserAboutFragment sets up its tabs.
 */
@Implements(TabHost.class)
public class PlainTabHostShadow extends ShadowViewGroup {

    /** Robolectric's tab spec shadow goes with its TabHost shadow; Android's own runs here too. */
    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpecShadow {
    }
}
