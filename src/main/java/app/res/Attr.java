/*
 * Holds int identifiers for style attributes as public static final fields and has no methods.
 * Every field but one is initialized with a literal, which makes it a compile-time constant whose
 * value is copied into any class that names it. loadingPanelStyle is instead a blank final set in
 * the static initializer, so reads of it go through this class at run time and trigger its
 * initialization.
 */
package app.res;

public final class Attr {
    public static final int alpha = 2130968615;
    public static final int cardBackgroundColor = 2130968664;
    public static final int cardCornerRadius = 2130968665;
    public static final int cardElevation = 2130968666;
    public static final int cardMaxElevation = 2130968667;
    public static final int cardPreventCornerOverlap = 2130968668;
    public static final int cardUseCompatPadding = 2130968669;
    public static final int cardViewStyle = 2130968670;
    public static final int contentPadding = 2130968728;
    public static final int contentPaddingBottom = 2130968729;
    public static final int contentPaddingLeft = 2130968730;
    public static final int contentPaddingRight = 2130968731;
    public static final int contentPaddingTop = 2130968732;
    public static final int coordinatorLayoutStyle = 2130968737;
    public static final int font = 2130968788;
    public static final int fontProviderAuthority = 2130968790;
    public static final int fontProviderCerts = 2130968791;
    public static final int fontProviderFetchStrategy = 2130968792;
    public static final int fontProviderFetchTimeout = 2130968793;
    public static final int fontProviderPackage = 2130968794;
    public static final int fontProviderQuery = 2130968795;
    public static final int fontStyle = 2130968796;
    public static final int fontVariationSettings = 2130968797;
    public static final int fontWeight = 2130968798;
    public static final int imageArrayRes = 2130968828;
    public static final int keylines = 2130968847;
    public static final int layout_anchor = 2130968852;
    public static final int layout_anchorGravity = 2130968853;
    public static final int layout_behavior = 2130968854;
    public static final int layout_dodgeInsetEdges = 2130968857;
    public static final int layout_insetEdge = 2130968858;
    public static final int layout_keyline = 2130968859;
    /**
     * A blank final must be assigned exactly once in the static block below, or the class will not
     * compile.
     */
    public static final int loadingPanelStyle;
    /**
     * Java names are case-sensitive, so these loadingpanel fields coexist with loadingPanelStyle
     * above.
     */
    public static final int loadingpanelBackgroundRes = 2130968877;
    public static final int loadingpanelButtonLayoutRes = 2130968878;
    public static final int loadingpanelButtonTextStyle = 2130968879;
    public static final int loadingpanelCatchClicks = 2130968880;
    public static final int loadingpanelDefaultButtonCancelTextRes = 2130968881;
    public static final int loadingpanelDefaultButtonRetryTextRes = 2130968882;
    public static final int loadingpanelDefaultErrorTextRes = 2130968883;
    public static final int loadingpanelErrorTextStyle = 2130968884;
    public static final int loadingpanelHeight = 2130968885;
    public static final int loadingpanelLoadingTextStyle = 2130968886;
    public static final int loadingpanelWidth = 2130968887;
    public static final int statusBarBackground = 2130968966;
    public static final int ttcIndex = 2130969066;

    static {
        // Changing this value takes effect without recompiling callers, unlike the
        // literal-initialized fields, whose copies in other classes stay stale until those classes
        // are rebuilt.
        loadingPanelStyle = 2130968876;
    }
}
