/*
 * Holds no mipmap resource IDs, and the private constructor keeps the class from being
 * instantiated.
 */
package find.out.hidden.objects.seek.puzzle.games.free;

public final class R$mipmap {
    private R$mipmap() {
    }
}
