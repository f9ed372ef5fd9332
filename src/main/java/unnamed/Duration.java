/*
 * Holds one duration as display text plus its integer value.
 */
package unnamed;

public class Duration {
    public int value;
    public String text;

    public Duration(String text, int value) {
        this.text = text;
        this.value = value;
    }
}
