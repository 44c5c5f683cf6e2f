/*
 * Eleven dimension resource IDs run from 2131165878 to 2131165888 with no gaps, in the
 * character-code order of their names. As static finals set from literals, they are compile-time
 * constants that get inlined into any class that refers to them.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$dimen {
    public static final int mbridge_video_common_alertview_bg_padding = 2131165878;
    public static final int mbridge_video_common_alertview_button_height = 2131165879;
    public static final int mbridge_video_common_alertview_button_margintop = 2131165880;
    public static final int mbridge_video_common_alertview_button_radius = 2131165881;
    public static final int mbridge_video_common_alertview_button_textsize = 2131165882;
    public static final int mbridge_video_common_alertview_button_width = 2131165883;
    public static final int mbridge_video_common_alertview_content_margintop = 2131165884;
    public static final int mbridge_video_common_alertview_content_size = 2131165885;
    /**
     * The _maxwidth and _minwidth names are two distinct constants, one apart. They sort after
     * content_size because '_' (95) comes before 'v' (118) at the first differing position.
     */
    public static final int mbridge_video_common_alertview_contentview_maxwidth = 2131165886;
    public static final int mbridge_video_common_alertview_contentview_minwidth = 2131165887;
    public static final int mbridge_video_common_alertview_title_size = 2131165888;

    private R$dimen() {
    }
}
