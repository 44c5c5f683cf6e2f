/*
 * Forty-seven layout resource IDs are kept as public static final ints in a final class with a
 * private constructor. Values go from 2131558700 to 2131558746, one apart, in the character-code
 * order of the names. Since each is a compile-time constant, Java inlines its number into every
 * class that uses it, so a changed value is picked up only when those classes are recompiled.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$layout {
    public static final int mbridge_activity = 2131558700;
    public static final int mbridge_alertview_layout = 2131558701;
    public static final int mbridge_bt_container = 2131558702;
    public static final int mbridge_cm_alertview = 2131558703;
    public static final int mbridge_cm_feedback_notice_layout = 2131558704;
    public static final int mbridge_cm_feedbackview = 2131558705;
    public static final int mbridge_cm_loading_layout = 2131558706;
    public static final int mbridge_interstitial_activity = 2131558707;
    public static final int mbridge_more_offer_activity = 2131558708;
    public static final int mbridge_nativex_fullbasescreen = 2131558709;
    public static final int mbridge_nativex_fullscreen_top = 2131558710;
    public static final int mbridge_nativex_mbmediaview = 2131558711;
    public static final int mbridge_nativex_playerview = 2131558712;
    public static final int mbridge_order_layout_item = 2131558713;
    public static final int mbridge_order_layout_list_landscape = 2131558714;
    public static final int mbridge_order_layout_list_portrait = 2131558715;
    public static final int mbridge_playercommon_player_view = 2131558716;
    public static final int mbridge_reward_activity_video_templete = 2131558717;
    public static final int mbridge_reward_activity_video_templete_transparent = 2131558718;
    public static final int mbridge_reward_clickable_cta = 2131558719;
    /**
     * The end_card_layout names pair a base form with a _1302 form for landscape and for portrait.
     * A name sorts before the same name with a suffix, which gives 2131558720 to 2131558723 in the
     * order shown.
     */
    public static final int mbridge_reward_end_card_layout_landscape = 2131558720;
    public static final int mbridge_reward_end_card_layout_landscape_1302 = 2131558721;
    public static final int mbridge_reward_end_card_layout_portrait = 2131558722;
    public static final int mbridge_reward_end_card_layout_portrait_1302 = 2131558723;
    public static final int mbridge_reward_end_card_more_offer_item = 2131558724;
    public static final int mbridge_reward_endcard_h5 = 2131558725;
    public static final int mbridge_reward_endcard_native_half_landscape = 2131558726;
    public static final int mbridge_reward_endcard_native_half_portrait = 2131558727;
    public static final int mbridge_reward_endcard_native_hor = 2131558728;
    public static final int mbridge_reward_endcard_native_land = 2131558729;
    public static final int mbridge_reward_endcard_vast = 2131558730;
    public static final int mbridge_reward_layer_floor = 2131558731;
    /**
     * layer_floor and its suffixed forms take 2131558731 to 2131558738. The numeric suffixes sort
     * as text, character by character, so _5002010 falls between _302 and _802, and every digit
     * form comes before _bottom.
     */
    public static final int mbridge_reward_layer_floor_302 = 2131558732;
    public static final int mbridge_reward_layer_floor_5002010 = 2131558733;
    public static final int mbridge_reward_layer_floor_802 = 2131558734;
    public static final int mbridge_reward_layer_floor_902 = 2131558735;
    public static final int mbridge_reward_layer_floor_904 = 2131558736;
    public static final int mbridge_reward_layer_floor_bottom = 2131558737;
    public static final int mbridge_reward_layer_floor_half_portrait = 2131558738;
    public static final int mbridge_reward_more_offer_view = 2131558739;
    public static final int mbridge_reward_videoend_cover = 2131558740;
    public static final int mbridge_reward_videoview_item = 2131558741;
    public static final int mbridge_reward_view_tag_item = 2131558742;
    /**
     * same_choice_one_layout_ and splash_ each have a landscape and a portrait entry. The
     * landscape one is lower by one because 'l' sorts before 'p'.
     */
    public static final int mbridge_same_choice_one_layout_landscape = 2131558743;
    public static final int mbridge_same_choice_one_layout_portrait = 2131558744;
    public static final int mbridge_splash_landscape = 2131558745;
    public static final int mbridge_splash_portrait = 2131558746;

    private R$layout() {
    }
}
