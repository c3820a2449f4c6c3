/**
 * Keeps LinkedNodes in a circular list around a sentinel, in descending priority. insertSorted
 * scans back from the end and places a new node ahead of any existing nodes of equal priority.
 */
public final class SortedNodeList {
    public LinkedNode sentinel = new LinkedNode();
    public LinkedNode tail;

    public SortedNodeList() {
        this.sentinel.previous = this.sentinel;
        this.sentinel.next = this.sentinel;
        this.tail = this.sentinel;
    }

    public final void insertSorted(LinkedNode node) {
        LinkedNode cursor;
        for(cursor = this.sentinel.previous; cursor != this.sentinel && node.priority >= cursor.priority;
            cursor = cursor.previous) {
        }

        node.insertBefore(cursor.next);
    }
}
