/**
 * Supplies a string table for a given numeric index.
 */
public interface ResourceSource {
    public StringTable getResource(int index);
}
