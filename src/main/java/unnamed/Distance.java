/*
 * Holds one distance as display text plus its integer value.
 */
package unnamed;

public class Distance {
    public int value;
    public String text;

    public Distance(String text, int value) {
        this.text = text;
        this.value = value;
    }
}
