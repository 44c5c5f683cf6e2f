/*
 * Declares no animator IDs, and its private constructor keeps the class from ever being
 * instantiated.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$animator {
    private R$animator() {
    }
}
