/*
 * Declares no xml resource IDs, and its private constructor keeps it from being instantiated.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$xml {
    private R$xml() {
    }
}
