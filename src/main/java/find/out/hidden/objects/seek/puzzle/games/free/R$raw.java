/*
 * Holds no raw resource IDs, and the private constructor prevents the class from being
 * instantiated.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$raw {
    private R$raw() {
    }
}
