/*
 * Holds no array resource IDs, and the private constructor prevents any instance from being made.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$array {
    private R$array() {
    }
}
