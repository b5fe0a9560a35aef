/*
 * Builds the user "about" screen: it inflates the layout, shows the stored user name, arranges the
 * tab controls by screen orientation and swaps the "topup" and "info" fragments into
 * realtabcontent through onTabChanged. The top-up page, the forgot-password page and the help
 * sheet open outside the fragment, the first two in a Chrome custom tab built from
 * mCustomTabsIntent with mCustomTabsFallback as backup. Facebook app invites use callbackManager
 * (created in onCreate) and appInviteDialogResult (assigned in onCreateView); onActivityResult
 * feeds dialog results back through the manager. mCustomTabsIntent is built in initVariables and
 * must exist before showHelp or openTopUp run.
 */
package com.lorvania.sdkv5.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import bolts.AppLinks;

import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.commons.DummyTabContent;
import com.lorvania.sdkv5.network.NetworkOperator;

import me.zhanghai.android.customtabshelper.CustomTabsHelperFragment;

import mehdi.sakout.fancybuttons.FancyButton;

import org.chromium.customtabsclient.CustomTabsActivityHelper;

public class UserAboutFragment extends BaseFragment implements TabHost.OnTabChangeListener {

    private ImageButton btnClose;
    private ImageButton btnHelp;
    private FancyButton btnInvite;
    private ImageView ivLogo;
    /**
     * SystemClock.elapsedRealtime() of the last help-sheet tap that was acted on; starting at 0
     * lets the first tap through once the device has been up for more than a second.
     */
    private long mLastClickTime = 0;
    private LinearLayout lnTabVertical;
    private TabHost tabHost;
    private LinearLayout lnTabWrap;
    private FrameLayout frTabVertical;
    private FrameLayout realtabcontent;
    /**
     * Custom tab buttons inside lnTabVertical, shown only in landscape where the stock TabWidget
     * is hidden.
     */
    Button btnTabTopUp;
    Button btnTabInfo;
    private TextView tvUsername;
    private TextView tvGameName;
    private CustomTabsHelperFragment mCustomTabsHelperFragment;
    private CustomTabsIntent mCustomTabsIntent;


    private int firstLogin;
    private NetworkOperator networkOperator;

    @Override
    public void initVariables() {
        // Defaults to 0 when the key has never been stored.
        firstLogin = encryptedPreferences.getInt("firstLogin",0);
        mCustomTabsHelperFragment = CustomTabsHelperFragment.attachTo(this);
        // The URL bar hides while scrolling, the toolbar is blue and no page title is shown;
        // showHelp and openTopUp both reuse this one intent.
        mCustomTabsIntent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding()
                .setToolbarColor(ContextCompat.getColor(mContext,R.color.blue))
                .setShowTitle(false)
                .build();
        networkOperator = NetworkOperator.getInstance().init(mContext);

    }

    @Override
    public void loadData() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null target means the activity was started through an app link, and it is only
        // logged; otherwise deferred link data is fetched, and the handler ignores it.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mContext, getActivity().getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        } else {
            AppLinkData.fetchDeferredAppLinkData(mContext,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        }
                    }
            );
        }
        // Must exist before inviteFriendFB registers a dialog with it and before onActivityResult
        // forwards to it.
        callbackManager = CallbackManager.Factory.create();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mParent = inflater.inflate(R.layout.com_lorvania_fragment_user_about, container, false);
        ButterKnife.bind(this,mParent);

        btnClose = ButterKnife.findById(mParent, R.id.com_lorvania_btnClose);
        btnHelp = ButterKnife.findById(mParent,R.id.com_lorvania_btn_help);
        btnInvite = ButterKnife.findById(mParent,R.id.com_lorvania_btn_invite);
        ivLogo = ButterKnife.findById(mParent,R.id.com_lorvania_logo);
        lnTabVertical = ButterKnife.findById(mParent,R.id.lnTabVertical);
        frTabVertical = ButterKnife.findById(mParent,R.id.frTabVertical);
        realtabcontent = ButterKnife.findById(mParent,R.id.realtabcontent);
        lnTabWrap = ButterKnife.findById(mParent,R.id.lnTabWrap);
        btnTabTopUp = ButterKnife.findById(mParent,R.id.btnTabTopUp);
        btnTabInfo = ButterKnife.findById(mParent,R.id.btnTabInfo);
        tvGameName = ButterKnife.findById(mParent,R.id.tvGameName);
        tvUsername = ButterKnife.findById(mParent, R.id.tvUsername);
        // Shows an empty string when no user name is stored.
        tvUsername.setText(encryptedPreferences.getString("userName",""));


        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Close ends the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();

            }
        });

        tabHost = ButterKnife.findById(mParent,R.id.tabhost);
        // setup() is required before adding tabs to a TabHost found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        TabWidget tw = tabHost.getTabWidget();

        // Landscape puts the custom vertical buttons and the invite button beside the content and
        // makes the TabWidget INVISIBLE, so it still takes space. Portrait stacks the views and
        // uses the stock TabWidget, removing the vertical buttons and the invite button with GONE.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            ivLogo.setVisibility(View.VISIBLE);
            lnTabVertical.setVisibility(View.VISIBLE);
            btnInvite.setVisibility(View.VISIBLE);
            tw.setVisibility(View.INVISIBLE);
            lnTabWrap.setOrientation(LinearLayout.HORIZONTAL);
        } else{
            btnInvite.setVisibility(View.GONE);
            ivLogo.setVisibility(View.VISIBLE);
            lnTabWrap.setOrientation(LinearLayout.VERTICAL);
            // With MATCH_PARENT heights the smaller weight gets the larger share. If these are
            // lnTabWrap's only weighted children and it sets no weightSum, the excess is parent
            // minus twice parent, so frTabVertical ends near 1 - 0.8/0.9 ≈ 0.11 of the height and
            // realtabcontent near 0.89.
            LinearLayout.LayoutParams frTabVerticalParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            frTabVerticalParams.weight = 0.8f;
            frTabVertical.setLayoutParams(frTabVerticalParams);

            LinearLayout.LayoutParams realtabcontentParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
            realtabcontentParams.weight = 0.1f;
            realtabcontent.setLayoutParams(realtabcontentParams);

            tw.setVisibility(View.VISIBLE);
            lnTabVertical.setVisibility(View.GONE);
        }

        // The listener is set before any addTab, so adding the first tab makes it current and
        // calls onTabChanged("topup"), and setCurrentTab(1) below then calls it with "info".
        tabHost.setOnTabChangedListener(this);
        TabHost.TabSpec tSpecTopup = tabHost.newTabSpec("topup");
        // The indicator labels mean "top up" and "info"; the ids "topup" and "info" must match the
        // tags used in onTabChanged.
        tSpecTopup.setIndicator("Nạp Tiền");
        // TabHost needs content for each spec, but the visible page comes from the fragments that
        // onTabChanged places in realtabcontent.
        tSpecTopup.setContent(new DummyTabContent(mContext));
        tabHost.addTab(tSpecTopup);

        TabHost.TabSpec tSpecInfo = tabHost.newTabSpec("info");
        tSpecInfo.setIndicator("Thông tin");
        tSpecInfo.setContent(new DummyTabContent(mContext));
        tabHost.addTab(tSpecInfo);
        tabHost.setCurrentTab(1);
        // The custom buttons are not driven by the TabHost listener, so their selected look is set
        // here by hand to match tab 1.
        btnTabInfo.setPressed(true);
        btnTabInfo.setTextColor(getResources().getColor(R.color.blue));
        btnTabInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

        // Top-up restyles both buttons and opens the custom tab directly without changing the
        // TabHost tab, so the "info" fragment stays attached underneath.
        btnTabTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnTabTopUp.setPressed(true);
                btnTabTopUp.setTextColor(getResources().getColor(R.color.blue));
                btnTabTopUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

                btnTabInfo.setTextColor(getResources().getColor(R.color.color_tv_tab));
                btnTabInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));

                openTopUp();
            }
        });

        btnTabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TabHost ignores a request for the tab that is already current, so onTabChanged
                // only runs when coming from tab 0.
                tabHost.setCurrentTab(1);

                btnTabInfo.setPressed(true);
                btnTabInfo.setTextColor(getResources().getColor(R.color.blue));
                btnTabInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_selected));

                btnTabTopUp.setTextColor(getResources().getColor(R.color.color_tv_tab));
                btnTabTopUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bg_unselected));
            }
        });

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriendFB() ;
            }
        });
        // inviteFriendFB registers this callback; only a success is logged, while cancel and error
        // are ignored.
        appInviteDialogResult = new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                Log.d("onSuccess: ", result.toString());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        } ;
        return mParent;
    }


    private void showHelp() {
        // The listener's which is the id of the tapped item from menu_support.
        new BottomSheet.Builder(getActivity()).title("GMOGameSDK 5.0.12").sheet(R.menu.menu_support).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore taps within a second of the previous one
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if(which == R.id.com_lorvania_action_call){
                    // ACTION_DIAL only opens the dialer with the number filled in and places no
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:19000000"));
                    startActivity(intent);

                }else if(which == R.id.com_lorvania_action_fan_page){
                    // no action for the fan page entry
                }else if (which == R.id.com_lorvania_action_forgot){
                    // The custom tab opens through the helper, and mCustomTabsFallback is used
                    // when no browser supports custom tabs.
                    CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse("https://id.vendor.example/forgot_password"), mCustomTabsFallback);
                }
            }
        }).show();
    }

    /**
     * The fallback is a plain ACTION_VIEW; if no app can handle it, the exception is printed and
     * the tap has no visible effect.
     */
    private final CustomTabsActivityHelper.CustomTabsFallback mCustomTabsFallback =
            new CustomTabsActivityHelper.CustomTabsFallback() {
                @Override
                public void openUri(Activity activity, Uri uri) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            };


    /**
     * Detaches whichever tab fragments exist, then shows the one for tabId. At most one fragment
     * stays attached in realtabcontent. For "topup", the EntryFragment is added detached, and once
     * it exists the top-up page opens in a custom tab instead.
     */
    @Override
    public void onTabChanged(String tabId) {

        // The fragments are found by the same tags as the tab ids, so each tab has at most one
        // fragment instance across tab switches.
        FragmentManager fm = getFragmentManager();
        EntryFragment entryFragment = (EntryFragment) fm.findFragmentByTag("topup");
        UserProfileFragment userProfileFragment = (UserProfileFragment) fm.findFragmentByTag("info");

        FragmentTransaction ft = fm.beginTransaction();
        if(entryFragment != null){
            ft.detach(entryFragment);
        }
        if(userProfileFragment != null){
            ft.detach(userProfileFragment);
        }
        // On the first "topup" selection the fragment is only created; later selections open the
        // top-up page in a custom tab.
        if (tabId.equalsIgnoreCase("topup")) {
            if (entryFragment == null) {
                entryFragment = EntryFragment.NewInstance(0);
                ft.add(R.id.realtabcontent, entryFragment, "topup").detach(entryFragment);
            } else {
                openTopUp();
            }
        } else if (tabId.equalsIgnoreCase("info")) {
            if (userProfileFragment == null) {
                // The profile fragment is created once and then reattached, which keeps its
                // instance between switches.
                ft.add(R.id.realtabcontent, new UserProfileFragment(), "info");
            } else {
                ft.attach(userProfileFragment);
            }
        }
        // commit is scheduled, not run at once, so onCreateView's setCurrentTab(1) does not find
        // the EntryFragment added here yet: that is why it is added detached.
        ft.commit();

    }



    private CallbackManager callbackManager;
    private FacebookCallback<AppInviteDialog.Result> appInviteDialogResult;
    public void inviteFriendFB() {

        String appLinkUrl = "https://fb.me/APP_LINK_ID";
        String previewImageUrl = "https://lh3.googleusercontent.com/HUC--MkwsosgiSoUjjb-YsVjTgV8hrXOLcSzKg9cHY-HFSso3qT7XXN-fLIEkY4xoZwY=w300-rw";

        // When the dialog cannot be shown, the tap does nothing.
        if (AppInviteDialog.canShow()){
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            // The dialog is bound to this fragment, so its result comes back through this
            // fragment's onActivityResult.
            AppInviteDialog appInviteDialog = new AppInviteDialog(this);
            appInviteDialog.registerCallback(callbackManager, appInviteDialogResult);
            appInviteDialog.show(content);
        }
    }

    /** The invite dialog's result reaches appInviteDialogResult through the callback manager. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is created in onCreate, which runs before any result can arrive.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void openTopUp() {
        // The top-up page is opened with a token query parameter in the same custom tab style as
        // the help links, falling back to ACTION_VIEW.
        CustomTabsHelperFragment.open(getActivity(), mCustomTabsIntent, Uri.parse("https://api.news.vendor.example/get_content?token=" +
                "TOKEN_PLACEHOLDER"),
                mCustomTabsFallback);
    }
}
