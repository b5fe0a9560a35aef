/*
 * Puts a semi-transparent floating button and a trash target over an activity as two separate
 * WindowManager windows, and attaches a grid menu built from FloatMenuModel entries to the button.
 * Touch events on the button move its window. On release the gesture is treated as a click, sends
 * the button into the trash (hiding it, possibly after a confirm dialog), or animates it to the
 * nearest screen edge. An accelerometer listener shows the button again when the device is laid
 * face down. Callers construct the object and then call commit(). commit() builds floatingMenu and
 * encryptedPreferences, which the menu, hide, removeAllViews and release paths dereference. The
 * single lpWindowManager params object and the alpha value are shared by all of these paths.
 */
package com.lorvania.sdkv5.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.carlosdelachica.easyrecycleradapters.adapter.EasyRecyclerAdapter;
import com.carlosdelachica.easyrecycleradapters.adapter.EasyViewHolder;
import com.lorvania.sdkv5.GMOGameSDK;
import com.lorvania.sdkv5.R;
import com.lorvania.sdkv5.adapter.CustomViewHolderFactory;
import com.lorvania.sdkv5.adapter.FloatMenuViewHolder;
import com.lorvania.sdkv5.commons.Util;
import com.lorvania.sdkv5.model.FloatMenuModel;
import com.lorvania.sdkv5.ui.BaseActivity;
import com.lorvania.sdkv5.ui.BrowserActivity;
import com.pddstudio.preferences.encrypted.EncryptedPreferences;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * A FrameLayout subclass that never adds children to itself in the shown code. It acts as the
 * controller for the two overlay windows, serves as the menu state listener, and acts as the
 * accelerometer listener; getContext() is the Activity given to the constructor.
 */
public final class FloatingButton extends FrameLayout implements FloatingActionMenu.MenuStateChangeListener, SensorEventListener,
        View.OnClickListener {
    /**
     * Window parameters reused for both windows. They are set up for the trash window, then
     * re-pointed for the button. After that, drag, setPosition and the reset-after-hide code all
     * write x and y here before pushing the params back to WindowManager.
     */
    private WindowManager windowManager;
    private WindowManager.LayoutParams lpWindowManager;
    private ImageView ivFloating;
    private FloatingActionButton floatingButton;
    private FloatingActionMenu floatingMenu;
    private FloatingActionMenu.Builder floatingMenuBuilder;
    private TrashView trashView;
    /**
     * Set on every drag move depending on whether the button lies inside the trash bounds, and
     * read at release through isDestroyView(). It therefore reflects the last ACTION_MOVE of the
     * gesture.
     */
    private boolean willViewRemove = false;
    private ChatheadListener onChatHeadListener;
    /**
     * Obtained lazily on the first touch event of a gesture and recycled and nulled on release or
     * cancel, so each gesture gets a fresh tracker.
     */
    protected VelocityTracker mVelocityTracker;
    private SensorManager sensorManager;
    private DisplayMetrics displayMetrics;
    private boolean isReceiversRegistered = false;
    /**
     * The image's alpha captured at construction. The idle state is a third of it, for example 1.0
     * becomes about 0.33. Touches and an open menu restore the full value.
     */
    private float alpha;

    private boolean draggable = true;
    /**
     * Click tolerance in square pixels. It is compared against the change in a button-sized area
     * produced by the raw drag distance, not against a linear distance.
     */
    private static final int SENSITIVITY = 2000;
    private static final int INVALID_POINTER = -1;
    protected int mActivePointerId = INVALID_POINTER;
    protected int mMaximumVelocity;
    protected float mLastMotionX;
    protected float mDownLastMotionX;
    protected float mLastMotionY;
    protected float mDownLastMotionY;
    /**
     * Screen coordinates of the trash image, filled by checkMoveDirection on each release.
     * doHideFloatingButton uses them as the target of the fly-away animation.
     */
    private int[] trashLocations = new int[2];
    private int offsetAngle = 15; //15 degree
    /**
     * -1 marks the screen size as not yet read. isTrashMeets fills both values through
     * getDisplayWidth the first time it runs, and the edge-snap code on release reads them.
     */
    private int widthScreen = -1, heighScreen;
    /**
     * Scratch values for the angles worked out in checkMoveDirection. They hold degrees after that
     * method returns.
     */
    private double oposite, adjacent, rightPathAngle, currentPathAngle;
    /**
     * Reused buffer for the button's on-screen location, written by checkMoveDirection and
     * doHideFloatingButton.
     */
    int[] upCoor = new int[2];
    /**
     * True while the hover enlargement of the trash is running. It keeps repeated move events
     * inside the trash from restarting the animation.
     */
    private boolean isScaleMeet = false;

    private ScaleAnimation scaleTrashAnimation;
    private ScaleAnimation scaleTrash4MeetAnimation;
    /**
     * Preference store holding the "don't show again" flag for the trash confirm dialog. It is
     * built in doInit, so the flag can be read even before commit().
     */
    private EncryptedPreferences pref;
    private int animationDuration = 1000;
    private boolean isHideFloatingButton = false;
    /**
     * Bound to the looper of the constructing thread. It runs the delayed fade back to idle alpha
     * after an edge snap.
     */
    private Handler handler = new Handler();
    private boolean useSmallSize = false;
    private List<FloatMenuModel> menuList;
    private Picasso picasso;
    /**
     * Shared debounce timestamp. A call to showUserInfoView or showPaymentView within 1000 ms of
     * the last accepted call to either one is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Built only in commit(). redirectInfoUser and showPaymentView read it, so those paths need
     * commit() to have run.
     */
    private EncryptedPreferences encryptedPreferences;

    /**
     * Leaves useSmallSize false and menuList unset before running the shared initialisation.
     */
    public FloatingButton(Activity activity, boolean isHideFloatingButton) {
        super(activity);
        doInit(activity, isHideFloatingButton);
    }

    /**
     * Assigns useSmallSize and menuList before doInit, because doInit passes useSmallSize to the
     * FloatingActionButton builder and commit() later iterates menuList.
     */
    public FloatingButton(Activity activity, boolean isHideFloatingButton, boolean useSmallSize, List<FloatMenuModel> menuList) {
        super(activity);
        this.useSmallSize = useSmallSize;
        this.menuList = menuList;
        doInit(activity, isHideFloatingButton);
    }

    /**
     * Order matters here. The sensor is registered, then the image and button are built, then the
     * trash window is added before the button window, then the animations are prepared, and only
     * then is the touch listener attached and the trash hidden. The touch listener and hideTrash
     * both dereference objects created earlier in this method.
     */
    private void doInit(Activity activity, boolean isHideFloatingButton) {
        Log.e("FloatingButton", "init floating button");
        this.isHideFloatingButton = isHideFloatingButton;
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // WRAP_CONTENT panel windows with FLAG_NOT_FOCUSABLE, so the activity underneath keeps key
        // input. The translucent pixel format lets the faded button blend with the content behind
        // it.
        lpWindowManager = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The flag is still false on a new instance, so construction always registers the
        // accelerometer, even when the button starts hidden. The face-down gesture can therefore
        // reveal it.
        if (!isReceiversRegistered)
            registerSensorListener();

        ivFloating = new ImageView(activity);
        ivFloating.setClickable(true);
        ivFloating.setFocusable(true);
        ivFloating.setFocusableInTouchMode(true);
        // FIT_XY stretches the icon to whatever size the FloatingActionButton gives the content
        // view, without keeping the aspect ratio.
        ivFloating.setScaleType(ImageView.ScaleType.FIT_XY);

        ivFloating.setId(R.id.float_view_id);
        ivFloating.setImageResource(R.drawable.floating_icon);

        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ivFloating.setLayoutParams(ivParams);
        ViewConfiguration configuration = ViewConfiguration.get(activity);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        pref = new EncryptedPreferences.Builder(activity).withEncryptionPassword("thisisverysecure").build();

        // Reads the starting alpha once, then drops the image to a third of it as the idle look.
        // Later code restores alpha or alpha/3 from this captured value.
        alpha = ViewCompat.getAlpha(ivFloating);
        ViewCompat.setAlpha(ivFloating, alpha / 3);
        floatingButton = new FloatingActionButton.Builder(activity).setContentView(ivFloating, useSmallSize).build();
        floatingMenuBuilder = new FloatingActionMenu.Builder(activity);

        // The FloatingActionButton starts GONE or VISIBLE according to the flag. The trash window
        // is hidden separately at the end of init.
        floatingButton.setVisibility(isHideFloatingButton ? GONE : VISIBLE);

        // trash view
        trashView = new TrashView(activity);
        // The trash window is centred horizontally at the top, so isTrashMeets measures its
        // horizontal band from the middle of the screen.
        lpWindowManager.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowManager.addView(trashView, lpWindowManager);
        // Changes the same params object to a top-start origin for the button. From here on,
        // window x and y for the button count from the top-left corner.
        lpWindowManager.gravity = Gravity.TOP | Gravity.START;
        lpWindowManager.x = 0;
        // The button first appears at x 0, y 100 pixels.
        lpWindowManager.y = 100;
        windowManager.addView(floatingButton, lpWindowManager);


        // Destroy floating button.
        scaleTrashAnimation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        // Enlarges the trash to 1.2x around its centre over animationDuration (1000 ms) while the
        // button flies into it.
        scaleTrashAnimation.setDuration(animationDuration);
        // Hover effect: grows the trash to 1.5x in 500 ms. fillAfter keeps it enlarged while the
        // finger stays over the trash, until clearAnimation resets it.
        this.scaleTrash4MeetAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleTrash4MeetAnimation.setDuration(500);
        scaleTrash4MeetAnimation.setFillAfter(true);
        setButtonOnTouchListener();
        hideTrash();
    }

    /**
     * Removes both windows, each in its own try block, so a failure removing the trash still lets
     * the button removal run. Both references are then nulled, which turns alphaOnRelease and
     * onSensorChanged into no-ops through their null checks.
     */
    public void cleanResources() {
        if (windowManager != null) {
            if (trashView != null) {
                try {
                    windowManager.removeView(trashView);
                    Log.i("Button", "Remove button2");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (floatingButton != null) {
                try {
                    windowManager.removeView(floatingButton);
                    Log.i("Button", "Remove button1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            trashView = null;
            floatingButton = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.i("AppotaGameSDK", "detach from window");
        super.onDetachedFromWindow();
    }

    /**
     * An overload taking a boolean, separate from View.setVisibility(int). Hiding through it also
     * unregisters the accelerometer, so the face-down gesture cannot bring the button back.
     * Showing registers the sensor again.
     */
    public void setVisibility(boolean visibility) {
        isHideFloatingButton = !visibility;
        if (floatingButton != null)
            if (isHideFloatingButton) {
                floatingButton.setVisibility(GONE);
                unRegisterSensorListener();
            } else {
                floatingButton.setVisibility(VISIBLE);
                registerSensorListener();
            }
    }

    /**
     * Listens to the default accelerometer at SENSOR_DELAY_GAME with this object as the listener.
     * The flag records that a registration was made.
     */
    public void registerSensorListener() {
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            isReceiversRegistered = true;
        }
    }

    /**
     * Clears the flag and removes this listener from every sensor it was registered for.
     */
    public void unRegisterSensorListener() {
        if (sensorManager != null) {
            isReceiversRegistered = false;
            sensorManager.unregisterListener(this);
        }
    }

    public void setOnChatheadClickListener(ChatheadListener onChatHeadListener) {
        this.onChatHeadListener = onChatHeadListener;
    }

    /**
     * Callbacks for outside code about the button. In the shown code, onTouch fires on ACTION_DOWN
     * and onStopDrag fires on a release that was not treated as a click.
     */
    public interface ChatheadListener {

        public void onClick(FloatingActionButton bubble);

        public void onTouch(FloatingActionButton bubble);

        public void onDragging(FloatingActionButton bubble);

        public void onStopDrag(FloatingActionButton bubble);

        public void onTrashMeets(FloatingActionButton bubble);

        public void onTrashNotMeets(FloatingActionButton bubble);

        public void onDestoryView(FloatingActionButton bubble);

    }

    /**
     * Fades the image back to a third of its captured alpha. It is posted 1500 ms after an edge
     * snap ends, and each new touch cancels it so a pending fade never dims a button that is being
     * held.
     */
    private Runnable alphaOnRelease = new Runnable() {
        @Override
        public void run() {
            if (floatingButton != null)
                ViewCompat.setAlpha(ivFloating, alpha / 3f);
        }
    };

    /**
     * Builds the grid menu and attaches it to the button. It has to run after construction and
     * before anything reads floatingMenu or encryptedPreferences. Each tap on an item is routed by
     * the model's type string to logout, payment, user info or a browser page.
     */
    public void commit() {
        final Context context = getContext();
        picasso = Picasso.with(context);
        encryptedPreferences = new EncryptedPreferences.Builder(context).withEncryptionPassword("thisisverysecure").build();
        LayoutInflater inflater = LayoutInflater.from(context);
        View menuView = inflater.inflate(R.layout.layout_function_buttons, null, false);
        final EasyRecyclerAdapter adapter = new EasyRecyclerAdapter(new CustomViewHolderFactory(context));
        adapter.bind(FloatMenuModel.class, FloatMenuViewHolder.class);
        adapter.setOnClickListener(new EasyViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(int i, View view) {
                // The adapter may hold objects of other classes. Only FloatMenuModel items are
                // dispatched; any other kind of item is ignored.
                Object object = adapter.get(i);
                if (object instanceof FloatMenuModel) {
                    FloatMenuModel menu = (FloatMenuModel) object;

                    if (menu.getType().equals("lo")) {
                        doLogout(context);
                    } else if (menu.getType().equals("ng")) {
                        showPaymentView(context);
                    } else if (menu.getType().equals("pr")) {
                        // A "pr" item with an empty link opens the in-app user info flow. A
                        // non-empty link opens that URL in BrowserActivity instead.
                        if (TextUtils.isEmpty(menu.getLink())) {
                            showUserInfoView(context);
                        } else {
                            redirectBrowser(menu.getTitle(), menu.getLink());
                        }
                    } else {
                        // Any type other than the three handled codes falls back to opening the
                        // item's link with its title.
                        redirectBrowser(menu.getTitle(), menu.getLink());
                    }
                }
            }
        });
        // Adds the models in list order. The adapter is notified only when at least one was added,
        // so an empty list leaves an empty grid.
        int size = menuList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) adapter.add(menuList.get(i));
            adapter.notifyDataSetChanged();
        }
        RecyclerView recyclerView = menuView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // Uses 3 columns in portrait and 4 in landscape. The orientation is read once here, so a
        // later rotation does not change the column count.
        GridLayoutManager manager = new GridLayoutManager(context, 3);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            manager = new GridLayoutManager(context, 4);
        }
        recyclerView.setLayoutManager(manager);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(adapter);

        // Measures the inflated menu with unconstrained specs so it reports its natural wrap size.
        // That size becomes the fixed width and height of the menu item handed to the builder.
        menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        FloatingActionMenu.Item menuItemView = new FloatingActionMenu.Item(menuView, menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        // Passing this as the state listener means onMenuOpened and onMenuClosed switch the button
        // between full and idle alpha. noticeClickCallback receives button clicks and item clicks
        // from the menu.
        floatingMenu = floatingMenuBuilder
                .setMenuView(menuItemView)
                .attachTo(floatingButton, noticeClickCallback)
                .setStateChangeListener(this)
                .build();

    }

    /**
     * Asks for confirmation before logging out. Only the positive button has an effect: it posts
     * true under the tag "EventLogout" on the default EventBus for subscribers elsewhere to
     * handle. Cancelling does nothing.
     */
    private void doLogout(Context context) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        EventBus.getDefault().post(true, "EventLogout");
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        // The context here is the Activity given to the constructor, which an AlertDialog needs in
        // order to attach its window.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.com_lorvania_logout_confirm))
                .setPositiveButton(context.getString(R.string.com_lorvania_logout_confirm_yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.com_lorvania_logout_confirm_cancel), dialogClickListener)
                .show();
    }

    /**
     * Debounced entry to the user info flow. For example, an accepted call at 5000 ms blocks a
     * call at 5600 ms (600 < 1000), and a call at 6100 ms goes through. Because the timestamp is
     * shared, a payment tap within that second is blocked as well.
     */
    public void showUserInfoView(Context context) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
        mLastClickTime = SystemClock.elapsedRealtime();

        redirectInfoUser(false, context);
    }

    /**
     * check login state and redirect to UserInfo, UserAbout or the Entry page
     *
     * @param isForceUpdate if true -> force show the user info view.
     */
    private void redirectInfoUser(boolean isForceUpdate, Context context) {

        // The routing works as follows. Without keepLoginSession, or without a stored isLogin
        // flag, the Entry screen opens on tab 0. A stored firstLogin of 1 opens UserInfo with the
        // force flag. Any other value opens UserAbout. The only shown caller passes false for the
        // force flag.
        if (GMOGameSDK.getInstance().keepLoginSession) {

            if (encryptedPreferences.getBoolean("isLogin", false)) {
                int firstLogin = encryptedPreferences.getInt("firstLogin", 0);
                if (firstLogin == 1) {
                    // user is first login, user will update information again.
                    Intent intent = new Intent(context, BaseActivity.class);
                    intent.putExtra("fragment", "UserInfo");
                    intent.putExtra("isForceUpdate", isForceUpdate);
                    context.startActivity(intent);
                } else {
                    // user is old user -> redirect their info activity
                    Intent intent = new Intent(context, BaseActivity.class);
                    intent.putExtra("fragment", "UserAbout");
                    context.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(context, BaseActivity.class);
                intent.putExtra("fragment", "Entry");
                intent.putExtra("viewPagerCurentItem", 0);
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, BaseActivity.class);
            intent.putExtra("fragment", "Entry");
            intent.putExtra("viewPagerCurentItem", 0);
            context.startActivity(intent);
        }
    }

    /**
     * Debounced like showUserInfoView and sharing the same timestamp. A logged-in user with a kept
     * session gets the GooglePayment screen with an empty packageID extra; everyone else is sent
     * to the Entry screen on tab 0.
     */
    public void showPaymentView(Context context) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
        mLastClickTime = SystemClock.elapsedRealtime();

        if (GMOGameSDK.getInstance().keepLoginSession) {
            if (encryptedPreferences.getBoolean("isLogin", false)) {
                Intent intent = new Intent(context, BaseActivity.class);
                intent.putExtra("fragment", "GooglePayment");
                intent.putExtra("packageID", "");
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, BaseActivity.class);
                intent.putExtra("fragment", "Entry");
                intent.putExtra("viewPagerCurentItem", 0);
                context.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(context, BaseActivity.class);
            intent.putExtra("fragment", "Entry");
            intent.putExtra("viewPagerCurentItem", 0);
            context.startActivity(intent);
        }
    }

    /**
     * Receives events from the menu built in commit(). A button click briefly shows the image at
     * full alpha and dims it again after 200 ms on a new main-thread Handler. An item click closes
     * the menu before the tag is examined.
     */
    private NoticeClickCallback noticeClickCallback = new NoticeClickCallback() {
        @Override
        public void onClickMenu() {
            // On Click floating button.
            ViewCompat.setAlpha(ivFloating, alpha);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewCompat.setAlpha(ivFloating, alpha / 3);
                }
            }, 200);

        }

        @Override
        public void onMenuItemClick(String tag) {
            floatingMenu.closeMenu();
            if (tag.equals("news")) {

            }
        }
    };

    /**
     * Opens BrowserActivity with the title and URL as extras, starting from this view's context,
     * which is the host Activity.
     */
    private void redirectBrowser(String title, String url) {
        Intent intent = new Intent(getContext(), BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        getContext().startActivity(intent);
    }

    /**
     * Unlike setVisibility(true), this only makes the button visible and leaves the accelerometer
     * registration as it was.
     */
    public void show() {
        floatingButton.setVisibility(VISIBLE);
    }

    /**
     * Closes an open menu first so it is not left on screen, then hides both windows. It needs
     * commit() to have built floatingMenu.
     */
    public void hide() {
        if (floatingMenu.isOpen()) {
            floatingMenu.closeMenu();
        }
        floatingButton.setVisibility(GONE);
        trashView.setVisibility(GONE);
    }

    /**
     * Overrides ViewGroup.removeAllViews so that it detaches the two overlay windows rather than
     * child views. It closes an open menu first, logs an IllegalArgumentException from
     * WindowManager instead of throwing it, and keeps the references, unlike cleanResources.
     */
    public void removeAllViews() {
        if (floatingMenu.isOpen()) {
            floatingMenu.closeMenu();
        }
        try {
            if (floatingButton != null)
                windowManager.removeView(floatingButton);

            if (trashView != null)
                windowManager.removeView(trashView);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * When false, move events are not consumed and the button stays in place. Down and up are
     * still handled, so taps and the release logic keep working.
     */
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }


    /**
     * Reports the FloatingActionButton's own visibility constant, not this FrameLayout's.
     */
    public int getFloatingButtonVisibility() {
        return floatingButton.getVisibility();
    }


    /**
     * Stores the new coordinates in the shared params, then removes and re-adds the button window
     * so the position is applied through addView.
     */
    public void setPosition(int posX, int posY) {
        lpWindowManager.x = posX;
        lpWindowManager.y = posY;
        if (floatingButton != null) {
            windowManager.removeView(floatingButton);
        }
        windowManager.addView(floatingButton, lpWindowManager);
    }

    @Override
    public void onMenuOpened(FloatingActionMenu floatingMenu) {
        ViewCompat.setAlpha(ivFloating, alpha);
        int[] locations = new int[2];
        ivFloating.getLocationOnScreen(locations);
    }

    @Override
    public void onMenuClosed(FloatingActionMenu floatingMenu) {
        ViewCompat.setAlpha(ivFloating, alpha / 3);
    }


    // TrashView

    public void visibleTrash() {
        trashView.setVisibility(VISIBLE);
    }

    /**
     * Hides the trash window. It runs at the end of init and on release or cancel.
     */
    public void hideTrash() {
        trashView.setVisibility(GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setButtonOnTouchListener() {
        floatingButton.setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw screen touch at ACTION_DOWN. Drag moves add the raw finger
            // delta to the starting window position.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            // Reused buffer for the button's on-screen location during this gesture.
            private int[] coor = new int[2];

            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event of the gesture is fed to the tracker so that the release can compute
                // a velocity. The tracker is created again after it was recycled.
                if (mVelocityTracker == null)
                    mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        visibleTrash();
                        // Cancels a pending fade so the button stays fully opaque while the user
                        // holds it.
                        handler.removeCallbacks(alphaOnRelease);
                        // Remember the initial position.
                        initialX = lpWindowManager.x;
                        initialY = lpWindowManager.y;
                        mLastMotionX = event.getX();
                        int pointerIndex = MotionEventCompat.getActionIndex(event);
                        mLastMotionY = MotionEventCompat.getY(event, pointerIndex);
                        // The button's screen position at touch-down, which checkMoveDirection
                        // uses as the start of the path towards the trash.
                        floatingButton.getLocationOnScreen(coor);
                        mDownLastMotionX = coor[0];
                        mDownLastMotionY = coor[1];
                        Log.e("onTouchDown", "mLastDownX:" + mDownLastMotionX + ",mLastDownY:" + mDownLastMotionY);
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Save the ID of this pointer (for dragging)
                        mActivePointerId = MotionEventCompat.getPointerId(event, 0);

                        // Auto show
                        ViewCompat.setAlpha(ivFloating, alpha);
                        ivFloating.invalidate();
                        if (onChatHeadListener != null) {
                            onChatHeadListener.onTouch(floatingButton);
                        }
                        // Consuming ACTION_DOWN is what makes the window receive the following
                        // move and up events.
                        return true;
                    case MotionEvent.ACTION_UP:
                        final VelocityTracker velocityTracker = mVelocityTracker;
                        // Velocity in pixels per second (units of 1000 ms), capped at the system's
                        // maximum fling velocity.
                        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                        int initialVelocityX = (int) VelocityTrackerCompat.getXVelocity(
                                velocityTracker, mActivePointerId);
                        int initialVelocityY = (int) VelocityTrackerCompat.getYVelocity(
                                velocityTracker, mActivePointerId);
                        floatingButton.getLocationOnScreen(coor);
                        // Besides computing angles, this refreshes trashLocations.
                        // doHideFloatingButton reads them later on this same release, so the call
                        // has to stay before that branch.
                        checkMoveDirection(Math.abs(initialVelocityX), Math.abs(initialVelocityY));
                        mActivePointerId = INVALID_POINTER;

                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                        hideTrash();
                        invalidate();
                        // Treat a release with little area change as a click
                        int heightFloatingDelta = floatingButton.getHeight();
                        int widthFloatingDelta = floatingButton.getWidth();

                        int widthMinDelta = widthFloatingDelta + (int) (event.getRawX() - initialTouchX);
                        int heightMinDelta = heightFloatingDelta + (int) (event.getRawY() - initialTouchY);

                        int initialArea = heightFloatingDelta * widthFloatingDelta;
                        int endArea = widthMinDelta * heightMinDelta;
                        int range = Math.abs(endArea - initialArea);
                        boolean isClick = range <= SENSITIVITY;
                        if (isClick) {
                            // A click goes to the button's own click handling. Breaking out of the
                            // switch returns false, and no snap or trash handling runs.
                            v.performClick();
                            break;
                        }

                        // A real drag closes the menu so it does not stay open away from the moved
                        // button.
                        if (floatingMenu.isOpen()) {
                            floatingMenu.closeMenu();
                        }
                        if (onChatHeadListener != null) {
                            onChatHeadListener.onStopDrag(floatingButton);
                        }

                        // Decided by the last move event: if the button ended inside the trash
                        // bounds, it is removed instead of being snapped to an edge.
                        if (isDestroyView()) {
                            // The confirm dialog shows until the player ticks "don't show
                            // again", which stores the key as true; after that the button
                            // flies into the trash without a dialog.
                            if (pref.getBoolean("dont_show_float_button_hint_again", false)) {
                                doHideFloatingButton();
                            } else {
                                showConfirmDialog();
                            }
                            // Returns before the edge snap, so if the dialog is cancelled the
                            // button stays where it was dropped.
                            return true;
                        } else {
                            // Edge snap. The button's top-left screen position picks a quadrant
                            // against the screen centre, and within that quadrant the nearer of
                            // the horizontal and vertical edges wins. For example, on a 1080x1920
                            // screen a button at 900,1500 lies in the bottom-right quadrant with
                            // 420 px to the bottom and 180 px to the right, so it slides right to
                            // 1080 minus its width.
                            long translateDuration = 250;
                            mLastMotionX = coor[0];
                            mLastMotionY = coor[1];
                            Log.e("bounce", "mLastMotionX:" + mLastMotionX + ",widthScreen/2:" + (widthScreen / 2));
                            // Right half of the screen.
                            if (mLastMotionX > (widthScreen / 2)) {
                                Log.e("bounce", "1");
                                // Bottom-right quadrant: both distances are measured from the
                                // button's top-left corner to the right and bottom screen edges.
                                if (mLastMotionY > (heighScreen / 2)) {
                                    Log.e("bounce", "1a");

                                    float distanceToY = heighScreen - mLastMotionY;
                                    float distanceToX = widthScreen - mLastMotionX;
                                    // A bottom edge that is farther away than the right edge means
                                    // the button snaps horizontally to the right edge.
                                    if (distanceToY > distanceToX) {
                                        Log.e("bounce", "1aa");
                                        // The end x is the screen width minus the button width, so
                                        // the button ends flush with the right edge; y is left
                                        // unchanged.
                                        ValueAnimator translateX = ValueAnimator.ofInt((int) mLastMotionX, widthScreen - floatingButton.getWidth());
                                        translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int val = (Integer) valueAnimator.getAnimatedValue();
                                                // Passing null for y, width and height leaves those
                                                // fields of the window params as they are, so only x
                                                // moves.
                                                updateViewLayout(floatingButton, val, null, null, null);
                                            }
                                        });
                                        translateX.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Once the slide finishes, any earlier fade is
                                                // dropped and a single new one is scheduled 1.5 s
                                                // later.
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        // The interpolator returns t squared, so the slide starts
                                        // slowly and speeds up into the edge over the 250 ms
                                        // duration.
                                        translateX.setInterpolator(new CustomBounceInterpolator(600));
                                        translateX.setDuration(translateDuration);
                                        translateX.start();
                                    } else {
                                        Log.e("bounce", "1ab");
                                        // The right edge is not nearer, so the button slides down
                                        // until its bottom meets the screen's bottom edge.
                                        ValueAnimator translateY = ValueAnimator.ofInt((int) mLastMotionY, heighScreen - floatingButton.getHeight());
                                        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int val = (Integer) valueAnimator.getAnimatedValue();
                                                updateViewLayout(floatingButton, null, val, null, null);
                                            }
                                        });
                                        translateY.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        translateY.setInterpolator(new CustomBounceInterpolator(600));
                                        translateY.setDuration(translateDuration);
                                        translateY.start();
                                    }

                                } else {
                                    // Top-right quadrant: the distance to the top is the y value
                                    // itself, and the distance to the right edge is measured from
                                    // the button's left side.
                                    float distanceToY = mLastMotionY;
                                    float distanceToX = widthScreen - mLastMotionX;
                                    Log.e("bounce", "1b");
                                    // When the top is farther than the right edge, the button
                                    // snaps to the right edge.
                                    if (distanceToY > distanceToX) {
                                        Log.e("bounce", "1ba");
                                        ValueAnimator translateX = ValueAnimator.ofInt((int) mLastMotionX, widthScreen - floatingButton.getWidth());
                                        translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int val = (Integer) valueAnimator.getAnimatedValue();
                                                updateViewLayout(floatingButton, val, null, null, null);
                                            }
                                        });
                                        translateX.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        translateX.setInterpolator(new CustomBounceInterpolator(600));
                                        translateX.setDuration(translateDuration);
                                        translateX.start();
                                    } else {
                                        Log.e("bounce", "1bb");
                                        // Slides up to y 0, starting from half a button height
                                        // above the current y.
                                        ValueAnimator translateY = ValueAnimator.ofInt((int) mLastMotionY - (floatingButton.getHeight() / 2), 0);
                                        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int val = (Integer) valueAnimator.getAnimatedValue();
                                                updateViewLayout(floatingButton, null, val, null, null);
                                            }
                                        });
                                        translateY.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        translateY.setInterpolator(new CustomBounceInterpolator(600));
                                        translateY.setDuration(translateDuration);
                                        translateY.start();
                                    }
                                }

                            } else {
                                // Left half of the screen.
                                Log.e("bounce", "2");
                                if (mLastMotionY > (heighScreen / 2)) {
                                    // Bottom-left quadrant: the distance to the bottom is measured
                                    // from the button's bottom edge, because the height is
                                    // subtracted; the distance to the left edge is x itself.
                                    float distanceToY = heighScreen - mLastMotionY - floatingButton.getHeight();
                                    float distanceToX = mLastMotionX;
                                    Log.e("bounce", "2a");
                                    // A nearer left edge means a horizontal slide to x 0.
                                    if (distanceToX < distanceToY) {
                                        Log.e("bounce", "2aa");
                                        // Animates x down to 0 so the button ends flush with the
                                        // left edge.
                                        ValueAnimator translateX = ValueAnimator.ofInt((int) mLastMotionX, 0);
                                        translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int val = (Integer) valueAnimator.getAnimatedValue();
                                                updateViewLayout(floatingButton, val, null, null, null);
                                            }
                                        });
                                        translateX.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        translateX.setInterpolator(new CustomBounceInterpolator(600));
                                        translateX.setDuration(translateDuration);
                                        translateX.start();
                                    } else {
                                        // The target y is the bottom edge less the button height.
                                        ValueAnimator translateY = ValueAnimator.ofInt((int) mLastMotionY, heighScreen - floatingButton.getHeight());
                                        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int val = (Integer) valueAnimator.getAnimatedValue();
                                                updateViewLayout(floatingButton, null, val, null, null);
                                            }
                                        });
                                        translateY.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        translateY.setInterpolator(new CustomBounceInterpolator(600));
                                        translateY.setDuration(translateDuration);
                                        translateY.start();
                                    }
                                } else {
                                    // Top-left quadrant: x and y are already the distances to the
                                    // left and top edges. For example, at 100,400 the left edge is
                                    // nearer, so the button slides left.
                                    if (mLastMotionY > mLastMotionX) {
                                        ValueAnimator translateX = ValueAnimator.ofInt((int) mLastMotionX, 0);
                                        translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int val = (Integer) valueAnimator.getAnimatedValue();
                                                updateViewLayout(floatingButton, val, null, null, null);
                                            }
                                        });
                                        translateX.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        translateX.setInterpolator(new CustomBounceInterpolator(600));
                                        translateX.setDuration(translateDuration);
                                        translateX.start();
                                    } else {
                                        // To top
                                        Log.e("bounce", "2bb");
                                        // As in the top-right case, the slide to y 0 starts half a
                                        // button height above the current y.
                                        ValueAnimator translateY = ValueAnimator.ofInt((int) mLastMotionY - (floatingButton.getHeight() / 2), 0);
                                        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int mTopValue = (Integer) valueAnimator.getAnimatedValue();
                                                updateViewLayout(floatingButton, null, mTopValue, null, null);
                                            }
                                        });
                                        translateY.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                handler.removeCallbacks(alphaOnRelease);
                                                handler.postDelayed(alphaOnRelease, 1500);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });
                                        translateY.setInterpolator(new CustomBounceInterpolator(600));
                                        translateY.setDuration(translateDuration);
                                        translateY.start();
                                    }
                                }
                            }

                            // Consumes the release after a drag so no click is delivered.
                            return true;
                        }
                    // After recycling the tracker, CANCEL hides the trash and clears its hover
                    // state, as a release does. A later event obtains a fresh tracker at the top
                    // of onTouch.
                    case MotionEvent.ACTION_CANCEL:
                        // The tracker is recycled and nulled so that the next gesture does not
                        // reuse it.
                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                        hideTrash();
                        // Stops any hover enlargement that fillAfter is holding and restores the
                        // normal trash image.
                        trashView.getImageView().clearAnimation();
                        trashView.getImageView().setBackgroundResource(R.drawable.com_lorvania_ic_trash);
                        isScaleMeet = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Drag step. For example, with initialX 0, a touch-down raw x of 30 and a
                        // current raw x of 130, the window moves to x 100. Y is computed the same
                        // way.
                        if (draggable) {
                            // Calculate the X and Y coordinates of the view.
                            lpWindowManager.x = initialX + (int) (event.getRawX() - initialTouchX);
                            lpWindowManager.y = initialY + (int) (event.getRawY() - initialTouchY);

                            // Update the layout with new X & Y coordinates
                            windowManager.updateViewLayout(floatingButton, lpWindowManager);
                            // The trash test uses window coordinates, which match the button's
                            // top-left corner under the top-start gravity.
                            if (isTrashMeets(lpWindowManager.x, lpWindowManager.y)) {
                                // The hover image and enlargement start only on the first move
                                // into the trash. Later moves inside it only keep willViewRemove
                                // true.
                                if (!isScaleMeet) {
                                    trashView.getImageView().setBackgroundResource(R.drawable.com_lorvania_ic_trash_hover);
                                    trashView.getImageView().startAnimation(scaleTrash4MeetAnimation);
                                    isScaleMeet = true;
                                }
                                willViewRemove = true;

                            } else {
                                // Leaving the trash undoes the hover effect and sets the removal
                                // flag to false, so a release outside the trash snaps to an edge
                                // instead.
                                willViewRemove = false;
                                trashView.getImageView().clearAnimation();
                                isScaleMeet = false;
                                trashView.getImageView().setBackgroundResource(R.drawable.com_lorvania_ic_trash);
                            }
                        } else {
                            // With dragging disabled the move is not consumed and the window is
                            // not updated.
                            return false;
                        }
                        return true;
                }
                // Reached after a click release and for actions the switch does not handle, such
                // as extra pointers.
                return false;
            }
        });
    }


    /**
     * Hide floating button.
     * description : animation moving for floating button asymptotic with trash button.
     */
    @SuppressLint("NewApi")
    protected void doHideFloatingButton() {
        // Get floating position.
        floatingButton.getLocationOnScreen(upCoor);
        mLastMotionX = upCoor[0];
        mLastMotionY = upCoor[1];

        Log.e("doHideFloatingButton", "Hoorray!!! doHideFloatingButton floating position mLastMotionX:" + mLastMotionX + ",mLastMotionY:"
                + mLastMotionY
                + ",trashLocations[0]:" + trashLocations[0] + ",trashLocations[1]:" + trashLocations[1] + ",mDownloadLastY:" + mDownLastMotionY);
        // The trash is shown again for the fly-away, because the release path has just hidden it.
        trashView.setVisibility(View.VISIBLE);
        trashView.getImageView().clearAnimation();
        // Clears any hover scale still held by fillAfter before starting the 1.2x pulse that plays
        // during the fly-away.
        trashView.getImageView().startAnimation(scaleTrashAnimation);

        // Both y values are shifted up by half the trash image height. The button therefore heads
        // towards a point that sits half an image above the trash image's top-left corner.
        overlayAnimation(floatingButton, (int) mLastMotionX,
                trashLocations[0], ((int) mLastMotionY - (trashView.getImageView().getHeight() / 2)),
                trashLocations[1] - (trashView.getImageView().getHeight() / 2));
    }

    /**
     * Update layout position.
     *
     * @param view view to be adjusted
     * @param x    the x position
     * @param y    the y position
     * @param w    the width
     * @param h    the height
     */
    public void updateViewLayout(View view, Integer x, Integer y, Integer w, Integer h) {
        // Ignores a null view. The cast requires a view that was added through WindowManager and
        // so carries WindowManager.LayoutParams.
        if (view != null) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            if (x != null) {
                lp.x = x;
            }
            if (y != null) {
                lp.y = y;
            }
            // Width and height change only for positive values, so this method cannot set
            // WRAP_CONTENT or MATCH_PARENT; null or non-positive values keep the current size.
            if (w != null && w > 0) {
                lp.width = w;
            }
            if (h != null && h > 0) {
                lp.height = h;
            }
            windowManager.updateViewLayout(view, lp);
        }
    }

    /**
     * Combined animator set moving in 1sec.
     */
    @SuppressLint("NewApi")
    public void overlayAnimation(final View view2animate, int viewX, int endX, int viewY, int endY) {
        // Moves the view from its start point to its end point on both axes over the same second.
        // At the end it hides the trash and the button and parks the button params at x 24, y 96,
        // which is where the button appears next time it is shown.
        Log.e("overlayAnimation", "viewX:" + viewX + ",endX:" + endX + ",viewY:" + viewY + ",endY:" + endY
                + ",trashX:" + trashLocations[0] + ",trashY:" + trashLocations[1]);

        // Separate integer animators for x and y. Each update writes one field of the view's
        // window params and pushes it to WindowManager.
        ValueAnimator translateX = ValueAnimator.ofInt(viewX, endX);
        ValueAnimator translateY = ValueAnimator.ofInt(viewY, endY);
        translateX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                updateViewLayout(view2animate, val, null, null, null);
            }
        });
        translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int valY = (Integer) valueAnimator.getAnimatedValue();
                updateViewLayout(view2animate, null, valY, null, null);
            }
        });

        translateX.setDuration(1000);
        translateY.setDuration(1000);

        AnimatorSet animSetXY = new AnimatorSet();
        // playTogether keeps the two axes in step, so the button moves along a straight line to
        // the target.
        animSetXY.playTogether(translateX, translateY);
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.e("FloatingButton", "start animation..");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.e("FloatingButton", "on animation end..");
                // Hiding happens only when the animation ends; cancelling the set skips this
                // reset.
                trashView.setVisibility(View.GONE);
                // Reset floating button position.
                floatingButton.setVisibility(GONE);
                // Writes the reset position into the shared params object and applies it to the
                // button window.
                lpWindowManager.x = 24;
                lpWindowManager.y = 96;
                windowManager.updateViewLayout(floatingButton, lpWindowManager);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        animSetXY.start();
    }

    private void checkMoveDirection(double velocityX, double velocityY) {
        // Calculate moving angle degree.
        trashView.getImageView().getLocationOnScreen(trashLocations);
        floatingButton.getLocationOnScreen(upCoor);
        mLastMotionX = upCoor[0];
        mLastMotionY = upCoor[1];
        Log.e("FloatingButton", "trashView pos:" + trashLocations[0] + "," + trashLocations[1] + ",mLastMotionY:" + mLastMotionY
                + ",mDownY:" + mDownLastMotionY + ",mLastMotionX:" + mLastMotionX + ",mDownX:" + mDownLastMotionX);
        oposite = trashLocations[1] - mDownLastMotionY;
        adjacent = trashLocations[0] - mDownLastMotionX;
        // Uses absolute values, so the angle is always between 0 and 90 degrees. A run of 0 gives
        // an infinite ratio and 90 degrees; a rise and run that are both 0 give NaN.
        rightPathAngle = Math.atan(Math.abs(oposite) / Math.abs(adjacent));
        rightPathAngle = Math.toDegrees(rightPathAngle);
        Log.e("FloatingButton", "right angle:" + rightPathAngle);
        // When the button lies to the right of the trash, x is taken relative to the trash's x
        // before the current angle is computed.
        if (mLastMotionX > trashLocations[0]) {
            mLastMotionX = mLastMotionX - trashLocations[0];
        }
        // The current path angle uses the button's screen y, and its x (possibly made relative to
        // the trash), measured from the screen origin.
        oposite = mLastMotionY;
        adjacent = mLastMotionX;
        currentPathAngle = Math.atan(Math.abs(oposite) / Math.abs(adjacent));
        currentPathAngle = Math.toDegrees(currentPathAngle);
    }

    /**
     * Reads the default display's current metrics into both screen fields. The caller ignores the
     * returned width and relies on these fields.
     */
    private int getDisplayWidth() {
        if (displayMetrics == null)
            displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        widthScreen = displayMetrics.widthPixels;
        heighScreen = displayMetrics.heightPixels;
        Log.e("infoScreen", "width:" + widthScreen + ",height:" + heighScreen);
        return displayMetrics.widthPixels;
    }


    /**
     * Builds the hide confirmation dialog in code: a hint text, a "don't show again" checkbox, a
     * divider, and a row with Cancel and OK. Cancel only dismisses, leaving the button where it
     * was dropped. OK may store the flag, then hides the button and trash and parks the button at
     * x 24, y 96 with no animation.
     */
    private void showConfirmDialog() {
        final Context context = getContext();
        // 8 dp in pixels, used as extra left padding for the checkbox.
        int p = Util.convertDPToPixels(context, 8);
        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false); // Prevent cancel the dialog.
        // requestFeature has to be called before setContentView, which comes at the end of this
        // method.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the white content layout define the visible box.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout contentView = new LinearLayout(context);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView txtGuide = new TextView(context);
        String guideText = context.getString(R.string.guild_show_sdk_button_again);
        String notShowAgain = context.getString(R.string.dont_show_again);
        // Built-in English texts are used when either string resource resolves to empty.
        if (TextUtils.isEmpty(guideText)) {
            guideText = "Place the device face down to show floating button again!";
        }
        if (TextUtils.isEmpty(notShowAgain)) {
            notShowAgain = "Don't show again";
        }
        txtGuide.setText(guideText);
        txtGuide.setTextColor(Color.parseColor("#8e8e93"));
        txtGuide.setTextSize(14);
        txtGuide.setGravity(Gravity.CENTER);
        txtGuide.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.convertDPToPixels(context, 36)));

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(notShowAgain);
        checkBox.setTextSize(14);
        checkBox.setTextColor(Color.parseColor("#8e8e93"));
        checkBox.setPadding(checkBox.getPaddingLeft() + p, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View line1 = new View(context);
        line1.setBackgroundColor(Color.parseColor("#8e8e93"));
        line1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.convertDPToPixels(context, 1)));
        ((FrameLayout.LayoutParams) line1.getLayoutParams()).bottomMargin = Util.convertDPToPixels(context, 15);

        LinearLayout layoutAction = new LinearLayout(context);
        layoutAction.setOrientation(LinearLayout.HORIZONTAL);
        layoutAction.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Util.convertDPToPixels(context, 36)));

        final Button btnCancel = new Button(context);
        btnCancel.setText(R.string.cancel);
        btnCancel.setTextSize(14);
        btnCancel.setTextColor(Color.parseColor("#8e8e93"));
        // Zero width with weight 1 on both buttons splits the action row equally between Cancel
        // and OK, around the 1 dp divider.
        btnCancel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        btnCancel.setBackgroundResource(R.drawable.com_lorvania_bg_click);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        View line2 = new View(context);
        line2.setBackgroundColor(Color.parseColor("#8e8e93"));
        // A 1 dp wide, full-height vertical divider between the two buttons.
        line2.setLayoutParams(new FrameLayout.LayoutParams(Util.convertDPToPixels(context, 1), LinearLayout.LayoutParams.MATCH_PARENT));

        Button btnAgree = new Button(context);
        btnAgree.setBackgroundResource(R.drawable.com_lorvania_bg_click);
        btnAgree.setText(R.string.ok);
        btnAgree.setTextSize(14);
        btnAgree.setTextColor(Color.parseColor("#8e8e93"));
        btnAgree.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        btnAgree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only a ticked box stores the flag. Once stored, later drops into the trash skip
                // this dialog and animate straight into the trash.
                if (checkBox.isChecked()) {
                    pref.edit().putBoolean("dont_show_float_button_hint_again", true).apply();
                }

                // Hides both windows right away, without the fly-away animation used when the flag
                // is already set.
                floatingButton.setVisibility(GONE);
                trashView.setVisibility(GONE);
                // Reset floating button position.
                lpWindowManager.x = 24;
                lpWindowManager.y = 96;
                windowManager.updateViewLayout(floatingButton, lpWindowManager);
            }
        });

        layoutAction.addView(btnCancel);
        layoutAction.addView(line2);
        layoutAction.addView(btnAgree);
        contentView.addView(txtGuide);
        contentView.addView(checkBox);
        contentView.addView(line1);
        contentView.addView(layoutAction);

        // The dialog can still be dismissed with the back key; only outside touches are blocked.
        dialog.setContentView(contentView);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Reports whether the last move of the current gesture left the button inside the trash
     * bounds.
     */
    public boolean isDestroyView() {
        return willViewRemove;
    }

    /**
     * True only when the whole button fits inside a box around the trash. Horizontally the box is
     * centred on the screen and twice trashView's right coordinate wide. Vertically it is the
     * trash frame widened by half that value above and below. For example, on a 1080 px wide
     * screen with a right coordinate of 200, the band runs from x 340 to 740. A 150 px button at x
     * 400 ends at 550, so it fits.
     */
    private boolean isTrashMeets(int positionX, int positionY) {
        int topTrashPos = trashView.getTrashFrame().getTop() - trashView.getRight() / 2;
        int bottomTrashPos = trashView.getTrashFrame().getBottom() + trashView.getRight() / 2;
        // Reads the screen size the first time through, because the band is centred on half the
        // width.
        if (widthScreen == -1)
            getDisplayWidth();
        int leftTrashPos = widthScreen / 2 - trashView.getRight();
        int rightTrashPos = leftTrashPos + trashView.getRight() * 2;
        // The right edge is compared strictly and the bottom edge inclusively. A button that
        // touches the band's right edge exactly counts as outside, while one touching the bottom
        // edge counts as inside.
        if (positionX >= leftTrashPos && (positionX + (floatingButton.getWidth())) < rightTrashPos
                && positionY >= topTrashPos && (positionY + floatingButton.getHeight()) <= bottomTrashPos) {
            return true;
        }

        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent se) {
        // cleanResources nulls the button, and then every sensor event is ignored here.
        if (floatingButton == null) return;
        float[] g = new float[3];
        // Works on a copy of the values so the normalisation does not write into the event's
        // array.
        g = se.values.clone();

        double norm_Of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);

        // Normalize the accelerometer vector
        g[0] = (float) (g[0] / norm_Of_g);
        g[1] = (float) (g[1] / norm_Of_g);
        g[2] = (float) (g[2] / norm_Of_g);

        // For example, readings of 0, 0, -9.8 normalise to z -1, and acos(-1) gives 180 degrees.
        // An all-zero reading divides by zero, producing NaN, and Math.round maps NaN to 0, so
        // nothing is shown.
        int inclination = (int) Math.round(Math.toDegrees(Math.acos(g[2])));
        //if device almost lie down show floating button.
        if (inclination > 155) {
            // Makes both the wrapper and the image visible, but only when one of them is not
            // shown. The position stays wherever the hide paths last parked it.
            if (!floatingButton.isShown() || !ivFloating.isShown()) {
                floatingButton.setVisibility(VISIBLE);
                ivFloating.setVisibility(VISIBLE);
            }
        }

    }

    /**
     * Receives the menu's click events: a click on the button itself and a click on a menu item
     * identified by a tag string.
     */
    public interface NoticeClickCallback {
        void onClickMenu();

        void onMenuItemClick(String tag);
    }

    /**
     * Edge-snap timing curve. getInterpolation returns the AccelerateInterpolator result, t
     * squared with the default factor, so t 0.5 maps to 0.25 and the motion speeds up towards the
     * end.
     */
    public class CustomBounceInterpolator implements Interpolator {
        private float timeDivider;
        private AccelerateInterpolator accelerateInterpolator;
        private BounceInterpolator bounceInterpolator;

        public CustomBounceInterpolator(float timeDivider) {
            accelerateInterpolator = new AccelerateInterpolator();
            bounceInterpolator = new BounceInterpolator();

            this.timeDivider = timeDivider;
        }

        public float getInterpolation(float t) {
            return accelerateInterpolator.getInterpolation(t);
        }
    }
}
