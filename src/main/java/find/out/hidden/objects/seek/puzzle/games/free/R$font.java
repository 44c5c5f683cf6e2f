/*
 * Declares no font IDs, and its private constructor prevents creating an instance.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$font {
    private R$font() {
    }
}
