/*
 * Adapts an appcompat Toolbar to the ToolbarDecor interface. It keeps its own copy of the title,
 * subtitle, logo, icon, navigation icon and description, and shows each one on the toolbar only
 * when the matching bit of the display-option mask is set. The display setters store a value and
 * push it only as far as mDisplayOpts allows. setDisplayOptions XORs the old and new masks and
 * refreshes only the parts whose bits changed. The constructor seeds this state from the toolbar
 * and, when applyStyle is true, from the theme's ActionBar style; overflow-menu, collapse and
 * visibility calls go straight to the toolbar.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.app.ActionBar;
import android.support.v7.appcompat.R;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.ScrollingTabContainerView;
import android.support.v7.widget.TintTypedArray;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class ToolbarWidgetWrapper implements ToolbarDecor {
    Toolbar mToolbar;

    /**
     * Kept even while bit 8 is off so setDisplayOptions can restore it. It is also read once, at
     * construction, as the title of the home menu item used for navigation clicks.
     */
    CharSequence mTitle;

    private CharSequence mSubtitle;

    private Drawable mLogo;

    private Drawable mNavIcon;

    /**
     * Set by setIcon; updateLogo falls back to it when bit 1 is off or mLogo is null.
     */
    private Drawable mDefaultLogo;
    private CharSequence mNavContentDescription;
    /**
     * Current tab view; setEmbeddedTabView removes it from the toolbar only while the toolbar is
     * still its parent.
     */
    private View mTabContainer;
    private ToolbarMenuPresenter mMenuPresenter;
    // bits: 1 prefer logo over icon, 2 show logo/icon, 4 show navigation icon, 8 show title, 16 show custom view
    private int mDisplayOpts;
    /**
     * True when the toolbar had a title at construction or setTitle has run; setWindowTitle does
     * nothing while it is true.
     */
    private boolean mTitleSet;
    /**
     * Starts false and is set by setMenuPrepared; until then, navigation clicks reach no window
     * callback.
     */
    boolean mMenuPrepared;
    Window.Callback mWindowCallback;
    private View mCustomView;

    /**
     * Fallback used by updateNavigationIcon when mNavIcon is null. It comes from the theme's
     * homeAsUpIndicator, or from the toolbar's own icon on the unstyled path.
     */
    private Drawable mDefaultNavIcon;

    /**
     * Returned by getNavigationMode and compared with NAVIGATION_MODE_TABS in setEmbeddedTabView;
     * the constructor sets it to 0, the standard mode.
     */
    private int mTabContainerMode;
    /**
     * Default description string resource; it starts at 0 and changes through
     * setNavigationContentDescriptionRes.
     */
    private int mDefaultNavContentDescRes;

    public ToolbarWidgetWrapper(Toolbar toolbar, boolean applyStyle) {
        this(toolbar, applyStyle, R.string.abc_action_bar_up_description,
                R.drawable.abc_ic_ab_back_material);
    }

    /**
     * Order matters here. The fields are read from the toolbar before any setter runs, and
     * mDisplayOpts is still 0 while the styled title, subtitle, logo and icon are stored. Those
     * setters therefore only keep the values until setDisplayOptions below turns their bits on.
     */
    public ToolbarWidgetWrapper(Toolbar toolbar, boolean applyStyle, int defaultNavigationContentDescription, int defaultNavigationIcon) {
        mTabContainerMode = 0;
        mDefaultNavContentDescRes = 0;
        mToolbar = toolbar;
        mTitle = mToolbar.getTitle();
        mSubtitle = mToolbar.getSubtitle();
        mTitleSet = mTitle != null;
        mNavIcon = mToolbar.getNavigationIcon();
        TintTypedArray attrs = TintTypedArray.obtainStyledAttributes(mToolbar.getContext(), null, R.styleable.ActionBar,
                R.attr.actionBarStyle, 0);
        // Read on both paths; without applyStyle, detectDefaultNavIcon overwrites it when the
        // toolbar already has an icon.
        mDefaultNavIcon = attrs.getDrawable(R.styleable.ActionBar_homeAsUpIndicator);
        int value;
        if (applyStyle) {
            CharSequence text = attrs.getText(R.styleable.ActionBar_title);
            if (!TextUtils.isEmpty(text)) {
                setTitle(text);
            }
            text = attrs.getText(R.styleable.ActionBar_subtitle);
            if (!TextUtils.isEmpty(text)) {
                setSubtitle(text);
            }
            Drawable drawable = attrs.getDrawable(R.styleable.ActionBar_logo);
            if (drawable != null) {
                setLogo(drawable);
            }
            drawable = attrs.getDrawable(R.styleable.ActionBar_icon);
            if (drawable != null) {
                setIcon(drawable);
            }
            // The theme's up indicator is installed only when the toolbar had no navigation icon
            // of its own.
            if (mNavIcon == null && mDefaultNavIcon != null) {
                setNavigationIcon(mDefaultNavIcon);
            }
            // If the attribute is absent the mask stays 0, the XOR finds no change, and none of
            // the values stored above reach the toolbar.
            setDisplayOptions(attrs.getInt(R.styleable.ActionBar_displayOptions, 0));
            value = attrs.getResourceId(R.styleable.ActionBar_customNavigationLayout, 0);
            if (value != 0) {
                setCustomView(LayoutInflater.from(mToolbar.getContext()).inflate(value,
                        mToolbar, false));
                // setCustomView adds the view only if bit 16 is already on, so this line sets that
                // bit. When the bit was off, the XOR then sees it change and adds the view.
                setDisplayOptions(mDisplayOpts | ActionBar.DISPLAY_SHOW_CUSTOM);
            }
            // A missing attribute or 0 leaves the height alone; otherwise the toolbar's existing
            // layout params are changed, so they must already exist.
            value = attrs.getDimensionPixelSize(R.styleable.ActionBar_height, 0);
            if (value > 0) {
                ViewGroup.LayoutParams layoutParams = mToolbar.getLayoutParams();
                layoutParams.height = value;
                mToolbar.setLayoutParams(layoutParams);
            }
            // -1 marks an absent inset. When at least one inset is present, Math.max turns the
            // missing one into 0; e.g. start 16 with no end gives (16, 0).
            value = attrs.getDimensionPixelOffset(R.styleable.ActionBar_contentInsetStart, -1);
            int insetEnd = attrs.getDimensionPixelOffset(R.styleable.ActionBar_contentInsetEnd, -1);
            if (value >= 0 || insetEnd >= 0) {
                mToolbar.setContentInsetsRelative(Math.max(value, 0), Math.max(insetEnd, 0));
            }
            // This setting and the next two apply only when the attribute names a resource, i.e.
            // its id is not 0.
            value = attrs.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            if (value != 0) {
                mToolbar.setTitleTextAppearance(mToolbar.getContext(), value);
            }
            value = attrs.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
            if (value != 0) {
                mToolbar.setSubtitleTextAppearance(mToolbar.getContext(), value);
            }
            value = attrs.getResourceId(R.styleable.ActionBar_popupTheme, 0);
            if (value != 0) {
                mToolbar.setPopupTheme(value);
            }
        } else {
            // Assigned directly, not through setDisplayOptions, so nothing is pushed and the
            // toolbar keeps the title and icon it already shows.
            mDisplayOpts = detectDefaultNavIcon();
        }
        attrs.recycle();
        // Runs after both branches. mDefaultNavContentDescRes starts at 0, so any non-zero id
        // counts as new, and it is applied only if the toolbar has no description yet.
        setNavigationContentDescriptionRes(defaultNavigationContentDescription);
        // Replaces what the previous call stored with the toolbar's own current description, which
        // that call left untouched if bit 4 was off.
        mNavContentDescription = mToolbar.getNavigationContentDescription();
        // The home item is built once, using the title known at this point. A click hands it to
        // the window callback as an options-panel selection only after setWindowCallback has
        // supplied a callback and setMenuPrepared has run.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            final ActionMenuItem menuItem = new ActionMenuItem(mToolbar.getContext(), 0, android.R.id.home, 0,
                    0, mTitle);

            @Override
            public void onClick(View v) {
                if (mWindowCallback != null && mMenuPrepared) {
                    mWindowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem);
                }
            }
        });
    }

    /**
     * Always stores the title but pushes it only while bit 8 is on; setDisplayOptions pushes the
     * stored title when that bit turns on.
     */
    private void setTitleInternal(CharSequence charSequence) {
        mTitle = charSequence;
        if ((mDisplayOpts & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
            mToolbar.setTitle(charSequence);
        }
    }

    /**
     * Builds the unstyled mask: title, home and logo give 8+2+1 = 11. A toolbar that already has a
     * navigation icon adds home-as-up, for 15, and that icon becomes the default.
     */
    private int detectDefaultNavIcon() {
        if (mToolbar.getNavigationIcon() != null) {
            mDefaultNavIcon = mToolbar.getNavigationIcon();
            int opt = ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO;
            opt |= ActionBar.DISPLAY_HOME_AS_UP;
            return opt;
        } else {
            return ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO;
        }
    }

    /**
     * With bit 2 off, the logo is cleared. With it on, bit 1 prefers mLogo and otherwise falls
     * back to mDefaultLogo; e.g. mask 2 with both set shows the icon from setIcon.
     */
    private void updateLogo() {
        Drawable drawable = null;
        if ((mDisplayOpts & ActionBar.DISPLAY_SHOW_HOME) != 0) {
            drawable = (mDisplayOpts & ActionBar.DISPLAY_USE_LOGO) != 0 ? mLogo != null ? mLogo : mDefaultLogo : mDefaultLogo;
        }
        mToolbar.setLogo(drawable);
    }

    /**
     * The toolbar's icon is cleared while bit 4 is off, but mNavIcon is kept for when the bit
     * returns.
     */
    private void updateNavigationIcon() {
        if ((mDisplayOpts & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            mToolbar.setNavigationIcon(mNavIcon != null ? mNavIcon : mDefaultNavIcon);
            return;
        }
        mToolbar.setNavigationIcon(null);
    }

    /**
     * Does nothing while bit 4 is off; an empty stored description falls back to the default
     * resource.
     */
    private void updateNavigationContentDescription() {
        if ((mDisplayOpts & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            if (TextUtils.isEmpty(mNavContentDescription)) {
                mToolbar.setNavigationContentDescription(mDefaultNavContentDescRes);
            } else {
                mToolbar.setNavigationContentDescription(mNavContentDescription);
            }
        }
    }

    @Override
    public ViewGroup getViewGroup() {
        return mToolbar;
    }

    @Override
    public ViewPropertyAnimatorCompat animateToVisibility(final int visibility, long duration) {
        return ViewCompat.animate(mToolbar).alpha(visibility == View.VISIBLE ? 1.0f : 0.0f).setDuration(duration).setListener(new ViewPropertyAnimatorListener() {
            private boolean canceled = false;

            @Override
            public void onAnimationStart(View view) {
                mToolbar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(View view) {
                if (!canceled) {
                    mToolbar.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationCancel(View view) {
                canceled = true;
            }
        });
    }

    @Override
    public void setIcon(int resId) {
        Drawable drawable = null;
        if (resId != 0) {
            drawable = AppCompatResources.getDrawable(getContext(), resId);
        }
        setIcon(drawable);
    }

    @Override
    public void setIcon(Drawable drawable) {
        mDefaultLogo = drawable;
        updateLogo();
    }

    @Override
    public void setEmbeddedTabView(ScrollingTabContainerView scrollingTabContainerView) {
        if (mTabContainer != null && mTabContainer.getParent() == mToolbar) {
            mToolbar.removeView(mTabContainer);
        }
        mTabContainer = scrollingTabContainerView;
        if (scrollingTabContainerView != null && mTabContainerMode == ActionBar.NAVIGATION_MODE_TABS) {
            mToolbar.addView(mTabContainer, 0);
            Toolbar.LayoutParams layoutParams = (Toolbar.LayoutParams) mTabContainer.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
            scrollingTabContainerView.setAllowCollapse(true);
        }
    }

    @Override
    public void setMenu(Menu menu, final MenuPresenter.Callback callback) {
        // Built on the first call; later calls only replace its callback.
        if (mMenuPresenter == null) {
            mMenuPresenter = new ToolbarMenuPresenter(mToolbar.getContext());
            mMenuPresenter.setId(R.id.action_menu_presenter);
        }
        mMenuPresenter.setCallback(callback);
        // Toolbar.setMenu takes only appcompat's package-private ActionMenuPresenter, so the menu
        // cannot be handed to the toolbar from here: the toolbar keeps its own menu.
    }

    public void setCustomView(View view) {
        // The old view is removed only if bit 16 is on, the only case in which this method adds
        // one. The new view is added under the same condition.
        if (!(mCustomView == null || (mDisplayOpts & ActionBar.DISPLAY_SHOW_CUSTOM) == 0)) {
            mToolbar.removeView(mCustomView);
        }
        mCustomView = view;
        if (mCustomView != null && (mDisplayOpts & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
            mToolbar.addView(mCustomView);
        }
    }

    @Override
    public void setWindowCallback(Window.Callback callback) {
        mWindowCallback = callback;
    }

    @Override
    public void setWindowTitle(CharSequence charSequence) {
        if (!mTitleSet) {
            setTitleInternal(charSequence);
        }
    }

    @Override
    public void setMenuCallbacks(MenuPresenter.Callback presenterCallback, MenuBuilder.Callback menuCallback) {
        mToolbar.setMenuCallbacks(presenterCallback, menuCallback);
    }

    @Override
    public void setCollapsible(boolean collapsible) {
        mToolbar.setCollapsible(collapsible);
    }

    @Override
    public Context getContext() {
        return mToolbar.getContext();
    }

    @Override
    public void setLogo(int resId) {
        Drawable drawable = null;
        if (resId != 0) {
            drawable = AppCompatResources.getDrawable(getContext(), resId);
        }
        setLogo(drawable);
    }

    @Override
    public void setNavigationIcon(Drawable drawable) {
        mNavIcon = drawable;
        updateNavigationIcon();
    }

    public void setTitle(CharSequence charSequence) {
        mTitleSet = true;
        setTitleInternal(charSequence);
    }

    @Override
    public void setHomeButtonEnabled(boolean enabled) {
    }

    @Override
    public boolean hasExpandedActionView() {
        return mToolbar.hasExpandedActionView();
    }

    @Override
    public void setDisplayOptions(int newOpts) {
        int changed = mDisplayOpts ^ newOpts;
        mDisplayOpts = newOpts;
        if (changed != 0) {
            if ((changed & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                if ((newOpts & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
                    updateNavigationContentDescription();
                }
                updateNavigationIcon();
            }
            if ((changed & (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO)) != 0) {
                updateLogo();
            }
            if ((changed & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
                if ((newOpts & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
                    mToolbar.setTitle(mTitle);
                    mToolbar.setSubtitle(mSubtitle);
                } else {
                    mToolbar.setTitle(null);
                    mToolbar.setSubtitle(null);
                }
            }
            // Adds or removes the custom view only when bit 16 changes, matching the condition
            // setCustomView uses, so the view is not added a second time while the bit stays on.
            if ((changed & ActionBar.DISPLAY_SHOW_CUSTOM) != 0 && mCustomView != null) {
                if ((newOpts & ActionBar.DISPLAY_SHOW_CUSTOM) != 0) {
                    mToolbar.addView(mCustomView);
                } else {
                    mToolbar.removeView(mCustomView);
                }
            }
        }
    }

    public void setLogo(Drawable drawable) {
        // Shown only while bits 2 and 1 are both set; otherwise it is only stored.
        mLogo = drawable;
        updateLogo();
    }

    public void setSubtitle(CharSequence charSequence) {
        // Like the title, it is pushed only while bit 8 is on, but unlike setTitle it does not set
        // mTitleSet.
        mSubtitle = charSequence;
        if ((mDisplayOpts & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
            mToolbar.setSubtitle(charSequence);
        }
    }

    @Override
    public void collapseActionView() {
        mToolbar.collapseActionView();
    }

    @Override
    public void setNavigationContentDescription(int resId) {
        CharSequence charSequence = null;
        if (resId != 0) {
            charSequence = getContext().getString(resId);
        }
        setNavigationContentDescription(charSequence);
    }

    public void setNavigationContentDescription(CharSequence charSequence) {
        mNavContentDescription = charSequence;
        updateNavigationContentDescription();
    }

    @Override
    public CharSequence getTitle() {
        return mToolbar.getTitle();
    }

    @Override
    public void setVisibility(int visibility) {
        mToolbar.setVisibility(visibility);
    }

    @Override
    public void initProgress() {
        Log.i("ToolbarWidgetWrapper", "Progress display unsupported");
    }

    public void setNavigationContentDescriptionRes(int resId) {
        // Passing the current default changes nothing. A new default is applied at once only if
        // the toolbar shows no description, and its string then also becomes
        // mNavContentDescription.
        if (resId != mDefaultNavContentDescRes) {
            mDefaultNavContentDescRes = resId;
            if (TextUtils.isEmpty(mToolbar.getNavigationContentDescription())) {
                setNavigationContentDescription(mDefaultNavContentDescRes);
            }
        }
    }

    @Override
    public void initIndeterminateProgress() {
        Log.i("ToolbarWidgetWrapper", "Progress display unsupported");
    }

    @Override
    public boolean canShowOverflowMenu() {
        return mToolbar.canShowOverflowMenu();
    }

    @Override
    public boolean isOverflowMenuShowing() {
        return mToolbar.isOverflowMenuShowing();
    }

    @Override
    public boolean isOverflowMenuShowPending() {
        return mToolbar.isOverflowMenuShowPending();
    }

    @Override
    public boolean showOverflowMenu() {
        return mToolbar.showOverflowMenu();
    }

    @Override
    public boolean hideOverflowMenu() {
        return mToolbar.hideOverflowMenu();
    }

    @Override
    public void setMenuPrepared() {
        mMenuPrepared = true;
    }

    @Override
    public void dismissPopupMenus() {
        mToolbar.dismissPopupMenus();
    }

    @Override
    public int getDisplayOptions() {
        return mDisplayOpts;
    }

    @Override
    public int getNavigationMode() {
        return mTabContainerMode;
    }

    @Override
    public int getVisibility() {
        return mToolbar.getVisibility();
    }

    @Override
    public Menu getMenu() {
        return mToolbar.getMenu();
    }
}
