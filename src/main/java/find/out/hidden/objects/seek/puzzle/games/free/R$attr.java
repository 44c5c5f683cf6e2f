/*
 * Six attribute resource IDs run from 2130969404 through 2130969409 with no gaps, ordered by the
 * character codes of their names, so effect sorts before effect_strategy.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$attr {
    public static final int mbridge_click = 2130969404;
    public static final int mbridge_data = 2130969405;
    public static final int mbridge_effect = 2130969406;
    public static final int mbridge_effect_strategy = 2130969407;
    public static final int mbridge_report = 2130969408;
    public static final int mbridge_strategy = 2130969409;

    private R$attr() {
    }
}
