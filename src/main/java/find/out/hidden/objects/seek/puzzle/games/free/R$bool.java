/*
 * Holds no boolean resource IDs, and its private constructor stops anyone from creating an
 * instance.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$bool {
    private R$bool() {
    }
}
