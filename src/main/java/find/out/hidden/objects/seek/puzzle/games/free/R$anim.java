/*
 * Two consecutive animation resource IDs, stored as compile-time constants that any class compiled
 * against them copies in.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$anim {
    public static final int mbridge_reward_activity_open = 2130772013;
    public static final int mbridge_reward_activity_stay = 2130772014;

    private R$anim() {
    }
}
