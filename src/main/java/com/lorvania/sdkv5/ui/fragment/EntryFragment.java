/*
 * Hosts a two-tab pager for the login and register screens, with a close button that finishes the
 * host activity. NewInstance stores the starting tab index, onCreate reads it with 0 as the
 * default, and onCreateView builds the adapter, selects that tab and links the TabLayout to the
 * pager. The logo is shown only in landscape orientation.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.lorvania.sdkv5.R;

public final class EntryFragment extends BaseFragment {
    @Override
    public void initVariables() {

    }

    @Override
    public void loadData() {

    }

    private ViewPager viewPager;

    private TabLayout tabLayout;
    private ImageButton btnClose;
    private ImageView ivLogo;
    private int viewPagerCurentItem;

    /**
     * The index is the tab to open first: 0 for login, 1 for register. ViewPager.setCurrentItem
     * clamps other values into the valid range, so -1 opens login and 5 opens register.
     */
    public static EntryFragment NewInstance(int viewPagerCurentItem) {
        Bundle args = new Bundle();
        args.putInt("viewPagerCurentItem", viewPagerCurentItem);
        EntryFragment fragment = new EntryFragment();
        fragment.setArguments(args);
        return fragment;

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        viewPagerCurentItem = args.getInt("viewPagerCurentItem", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_entry, container, false);

        ButterKnife.bind(this, mParent);

        viewPager = ButterKnife.findById(mParent, R.id.com_lorvania_pager);
        tabLayout = ButterKnife.findById(mParent, R.id.com_lorvania_tabs);
        btnClose = ButterKnife.findById(mParent, R.id.com_lorvania_btnClose);
        ivLogo = ButterKnife.findById(mParent, R.id.com_lorvania_logo);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ivLogo.setVisibility(View.VISIBLE);
        } else {
            ivLogo.setVisibility(View.GONE);

        }

        // The child fragment manager is used because the pages are fragments nested inside this
        // one, so their lifecycle follows this fragment.
        EntryPagerAdapter adapter = new EntryPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(adapter);
        // The adapter must be set first, because ViewPager ignores setCurrentItem while it has no
        // adapter. setupWithViewPager then builds the tabs from the adapter's page titles.
        viewPager.setCurrentItem(viewPagerCurentItem);
        tabLayout.setupWithViewPager(viewPager);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return mParent;

    }


    private class EntryPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The titles are resolved when the adapter is created in onCreateView, while the fragment
         * is attached. The array length also fixes the page count at two.
         */
        private final String[] TITLES = {getString(R.string.com_lorvania_login),
                getString(R.string.com_lorvania_register)};

        public EntryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives login, and any other position, which in practice is 1, gives
            // register. A new page instance is created on each call.
            if (position == 0) {
                return LoginFragment.newInstance();
            }
            return RegisterFragment.newInstance();
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
