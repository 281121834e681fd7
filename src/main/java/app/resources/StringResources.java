/*
 * Gives int constants to named entries by mixing two kinds of field. Literal-initialized fields
 * have their values copied into callers at compile time. Blank finals are filled in by the static
 * block at class initialization. Values run from 2131623936 upward in declaration order.
 */
package app.resources;

public final class StringResources {
    public static final int abc_action_bar_home_description = 2131623936;
    /**
     * Blank final set to 2131623937 in the static block, filling the slot right after the inline
     * 2131623936 above.
     */
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131623938;
    public static final int abc_action_mode_done = 2131623939;
    public static final int abc_activity_chooser_view_see_all = 2131623940;
    public static final int abc_activitychooserview_choose_application = 2131623941;
    public static final int abc_capital_off = 2131623942;
    public static final int abc_capital_on = 2131623943;
    /**
     * The shortcut-label fields from here through abc_prepend_shortcut_label are all blank finals,
     * taking 2131623944 to 2131623953 in order.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131623954;
    public static final int abc_searchview_description_clear = 2131623955;
    public static final int abc_searchview_description_query = 2131623956;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131623958;
    public static final int abc_searchview_description_voice = 2131623959;
    public static final int abc_shareactionprovider_share_with = 2131623960;
    public static final int abc_shareactionprovider_share_with_application = 2131623961;
    public static final int abc_toolbar_collapse_description = 2131623962;
    /**
     * Breaks the run: after 2131623962 the next value is 2131624161, then 2131624167 for the last
     * field.
     */
    public static final int search_menu_title = 2131624161;
    public static final int status_bar_notification_info_overflow = 2131624167;

    static {
        // Each assignment pairs with one blank final above; a missing or repeated assignment fails
        // compilation.
        abc_action_bar_up_description = 2131623937;
        abc_menu_alt_shortcut_label = 2131623944;
        abc_menu_ctrl_shortcut_label = 2131623945;
        abc_menu_delete_shortcut_label = 2131623946;
        abc_menu_enter_shortcut_label = 2131623947;
        abc_menu_function_shortcut_label = 2131623948;
        abc_menu_meta_shortcut_label = 2131623949;
        abc_menu_shift_shortcut_label = 2131623950;
        abc_menu_space_shortcut_label = 2131623951;
        abc_menu_sym_shortcut_label = 2131623952;
        abc_prepend_shortcut_label = 2131623953;
        // Assigns 2131623957, between the inline 2131623956 and 2131623958 of its neighbours.
        abc_searchview_description_search = 2131623957;
    }
}
