package unnamed;

import android.content.Context;
import android.support.v7.view.menu.MenuPresenter;

/**
 * The menu presenter ToolbarWidgetWrapper keeps: its id and callback. (appcompat's own
 * ActionMenuPresenter is package-private.)
 */
class ToolbarMenuPresenter {
    private int id;
    private MenuPresenter.Callback callback;

    ToolbarMenuPresenter(Context context) {
    }

    void setId(int id) {
        this.id = id;
    }

    void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }
}
