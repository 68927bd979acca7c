/*
 * Contract for an item that exposes a name and a byte array of extras.
 */
package unnamed;

public interface Describable {
    String getName();

    byte[] getExtras();
}
