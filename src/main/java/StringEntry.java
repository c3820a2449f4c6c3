/**
 * Pairs a string with an int and caches the string's hash code for lookups.
 */
public final class StringEntry {
    public int hash;
    public String text;
    public int value;

    public StringEntry(String text, int value) {
        this.text = text;
        this.hash = text.hashCode();
        this.value = value;
    }
}
