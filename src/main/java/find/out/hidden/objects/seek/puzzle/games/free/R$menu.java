/*
 * Declares no menu IDs, and its private constructor prevents any instance from being created.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$menu {
    private R$menu() {
    }
}
