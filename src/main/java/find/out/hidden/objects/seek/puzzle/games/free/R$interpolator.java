/*
 * Holds no interpolator IDs, and its private constructor prevents creating any instance.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$interpolator {
    private R$interpolator() {
    }
}
