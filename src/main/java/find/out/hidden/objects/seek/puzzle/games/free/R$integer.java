/*
 * Declares no integer resource IDs, and the private constructor keeps it from being instantiated.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$integer {
    private R$integer() {
    }
}
