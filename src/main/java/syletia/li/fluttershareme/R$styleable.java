/*
 * Empty final class that declares no members and cannot be instantiated.
 */
package syletia.li.fluttershareme;

public final class R$styleable {
    private R$styleable() {
    }
}
