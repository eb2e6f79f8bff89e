/*
 * Supplies the two identifiers that StatusBarUtil copies into its own constants.
 */
package app.statusbar;

import com.galmevex.xpxt.R;

public final class StatusBarIds {
    public static final int transparentDrawableId = 2131231487;
    /**
     * The id that StatusBarUtil uses to tag its status bar mask view and to find it again.
     */
    public static final int statusBarViewId = R.id.status_bar_view;
}
