/*
 * Forty-three string resource IDs are held as compile-time int constants, from 2131951982 to
 * 2131952024, each one above the last, in the character-code order of the names. The class is
 * final with a private constructor, so it works only as a holder of names for numbers. Java
 * inlines each value into referencing classes when those classes are compiled.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$string {
    /**
     * The twelve cm_feedback_ entries, 2131951982 to 2131951993, begin with btn_text and continue
     * with the dialog_ names.
     */
    public static final int mbridge_cm_feedback_btn_text = 2131951982;
    public static final int mbridge_cm_feedback_dialog_close_close = 2131951983;
    public static final int mbridge_cm_feedback_dialog_close_submit = 2131951984;
    public static final int mbridge_cm_feedback_dialog_content_fraud = 2131951985;
    public static final int mbridge_cm_feedback_dialog_content_misleading = 2131951986;
    public static final int mbridge_cm_feedback_dialog_content_not_play = 2131951987;
    public static final int mbridge_cm_feedback_dialog_content_other = 2131951988;
    public static final int mbridge_cm_feedback_dialog_content_por_violence = 2131951989;
    public static final int mbridge_cm_feedback_dialog_content_sound_problems = 2131951990;
    public static final int mbridge_cm_feedback_dialog_privacy_des = 2131951991;
    public static final int mbridge_cm_feedback_dialog_submit_notice = 2131951992;
    public static final int mbridge_cm_feedback_dialog_title = 2131951993;
    /**
     * Seventeen download_notify_ entries follow, 2131951994 to 2131952010. download_interrupt
     * precedes downloading because '_' sorts before 'i'.
     */
    public static final int mbridge_download_notify_cancel = 2131951994;
    public static final int mbridge_download_notify_continue = 2131951995;
    public static final int mbridge_download_notify_download_failed = 2131951996;
    public static final int mbridge_download_notify_download_finish_to_install = 2131951997;
    public static final int mbridge_download_notify_download_interrupt = 2131951998;
    public static final int mbridge_download_notify_downloading = 2131951999;
    public static final int mbridge_download_notify_ins = 2131952000;
    public static final int mbridge_download_notify_ins_progress_des = 2131952001;
    public static final int mbridge_download_notify_network_error = 2131952002;
    public static final int mbridge_download_notify_open = 2131952003;
    public static final int mbridge_download_notify_open_progress_des = 2131952004;
    public static final int mbridge_download_notify_pause = 2131952005;
    public static final int mbridge_download_notify_prefix_download = 2131952006;
    public static final int mbridge_download_notify_prefix_pause = 2131952007;
    public static final int mbridge_download_notify_start_download = 2131952008;
    public static final int mbridge_download_notify_update_finish_to_install = 2131952009;
    public static final int mbridge_download_notify_update_package = 2131952010;
    public static final int mbridge_reward_appdesc = 2131952011;
    public static final int mbridge_reward_apptitle = 2131952012;
    public static final int mbridge_reward_clickable_cta_btntext = 2131952013;
    public static final int mbridge_reward_endcard_ad = 2131952014;
    public static final int mbridge_reward_endcard_vast_notice = 2131952015;
    public static final int mbridge_reward_heat_count_unit = 2131952016;
    public static final int mbridge_reward_install = 2131952017;
    /**
     * time_complete, time_left and time_left_skip_time are three separate IDs, and the bare
     * time_left sorts before its longer form.
     */
    public static final int mbridge_reward_video_view_reward_time_complete = 2131952018;
    public static final int mbridge_reward_video_view_reward_time_left = 2131952019;
    public static final int mbridge_reward_video_view_reward_time_left_skip_time = 2131952020;
    public static final int mbridge_reward_viewed_text_str = 2131952021;
    /**
     * The three splash_count_time_can_skip names, the base, _not and _s, end the class at
     * 2131952022 to 2131952024. _not precedes _s because 'n' sorts before 's'.
     */
    public static final int mbridge_splash_count_time_can_skip = 2131952022;
    public static final int mbridge_splash_count_time_can_skip_not = 2131952023;
    public static final int mbridge_splash_count_time_can_skip_s = 2131952024;

    private R$string() {
    }
}
