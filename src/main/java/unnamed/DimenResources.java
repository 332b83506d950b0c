/*
 * Holds named integer constants that other code can read, in two runs of consecutive values. The
 * class has no state that changes and no methods, so nothing depends on the order of any calls.
 */
package unnamed;

/**
 * The class is final so it cannot be subclassed, and it holds nothing but constants.
 */
public final class DimenResources {
    /**
     * These are compile-time constants, so Java copies each value into any code that reads it.
     * Code that uses one must be recompiled after its value here changes.
     */
    public static final int compat_button_inset_horizontal_material = 2131100395;
    public static final int compat_button_inset_vertical_material = 2131100396;
    public static final int compat_button_padding_horizontal_material = 2131100397;
    public static final int compat_button_padding_vertical_material = 2131100398;
    public static final int compat_control_corner_material = 2131100399;
    public static final int compat_notification_large_icon_max_height = 2131100400;
    public static final int compat_notification_large_icon_max_width = 2131100401;
    /**
     * A second consecutive run, 2131100698 to 2131100712, starts after a gap following 2131100401.
     * Every value in the class is distinct.
     */
    public static final int notification_action_icon_size = 2131100698;
    public static final int notification_action_text_size = 2131100699;
    public static final int notification_big_circle_margin = 2131100700;
    public static final int notification_content_margin_start = 2131100701;
    public static final int notification_large_icon_height = 2131100702;
    public static final int notification_large_icon_width = 2131100703;
    public static final int notification_main_column_padding_top = 2131100704;
    public static final int notification_media_narrow_margin = 2131100705;
    public static final int notification_right_icon_size = 2131100706;
    public static final int notification_right_side_padding_top = 2131100707;
    public static final int notification_small_icon_background_padding = 2131100708;
    public static final int notification_small_icon_size_as_large = 2131100709;
    public static final int notification_subtext_size = 2131100710;
    public static final int notification_top_pad = 2131100711;
    public static final int notification_top_pad_large_text = 2131100712;
}
