/*
 * Stores strings with int values in insertion order and finds them by a linear scan over cached
 * hash codes. Until two added keys share a hash, indexOf accepts the first hash match without
 * comparing text. Once checkHash sees such a collision, text comparison stays on for good.
 */
import java.util.Vector;

public final class StringTable {
    public Vector entries;
    public boolean needsCheck;

    public final void checkHash(int hash) {
        if(!this.needsCheck) {
            int size = this.size();

            for(int i = 0; i < size; ++i) {
                if(this.entryAt(i).hash == hash) {
                    this.needsCheck = true;
                    break;
                }
            }
        }

    }

    public StringTable(int capacity) {
        // A capacity of 0 is raised to 1.
        this.entries = new Vector(capacity == 0 ? 1 : capacity);
        this.needsCheck = false;
    }

    public final int size() {
        return this.entries.size();
    }

    public final StringEntry entryAt(int index) {
        return (StringEntry) this.entries.elementAt(index);
    }

    /**
     * Returns the first matching index, or -1 when nothing matches.
     */
    public final int indexOf(String key) {
        int keyHash = key.hashCode();
        int size = this.size();

        for(int i = 0; i < size; ++i) {
            StringEntry entry;
            if((entry = this.entryAt(i)).hash == keyHash) {
                if(!this.needsCheck) {
                    return i;
                }

                if(entry.text.equals(key)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public final void add(String key) {
        this.checkHash(key.hashCode());
        this.entries.addElement(new StringEntry(key, 0));
    }

    public final void add(String key, int value) {
        this.checkHash(key.hashCode());
        this.entries.addElement(new StringEntry(key, value));
    }
}
