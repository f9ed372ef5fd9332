/*
 * Declares the toolbar operations its implementer must offer: window title and callback, overflow
 * and popup menus, action-view collapse, display options, navigation mode, icons and logo,
 * progress setup, tab embedding and animated visibility. Callers hold this interface, so a change
 * to it must be made in every implementation.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.widget.ScrollingTabContainerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;

/**
 * The toolbar decoration ToolbarWidgetWrapper implements (the part of appcompat's DecorToolbar
 * that it provides).
 */
interface ToolbarDecor {
    ViewGroup getViewGroup();

    Context getContext();

    boolean hasExpandedActionView();

    void collapseActionView();

    void setWindowCallback(Window.Callback callback);

    void setWindowTitle(CharSequence title);

    CharSequence getTitle();

    void initProgress();

    void initIndeterminateProgress();

    boolean canShowOverflowMenu();

    boolean isOverflowMenuShowing();

    boolean isOverflowMenuShowPending();

    boolean showOverflowMenu();

    boolean hideOverflowMenu();

    void setMenuPrepared();

    /**
     * setMenu takes the presenter callback along with the menu. setMenuCallbacks sets that
     * callback and the menu-builder callback on their own.
     */
    void setMenu(Menu menu, MenuPresenter.Callback callback);

    void dismissPopupMenus();

    int getDisplayOptions();

    /**
     * Display options travel as one int of flags.
     */
    void setDisplayOptions(int options);

    void setEmbeddedTabView(ScrollingTabContainerView tabView);

    void setCollapsible(boolean collapsible);

    void setHomeButtonEnabled(boolean enabled);

    int getNavigationMode();

    /**
     * The icon comes either as a resource id or as a Drawable; the logo comes only as a resource
     * id.
     */
    void setIcon(int resId);

    void setIcon(Drawable drawable);

    void setLogo(int resId);

    ViewPropertyAnimatorCompat animateToVisibility(int visibility, long duration);

    void setNavigationIcon(Drawable icon);

    void setNavigationContentDescription(int resId);

    void setMenuCallbacks(MenuPresenter.Callback presenterCallback, MenuBuilder.Callback menuBuilderCallback);

    void setVisibility(int visible);

    int getVisibility();

    Menu getMenu();
}
