public final class SortedNodeList {
    public LinkedNode sentinel = new LinkedNode();
    public LinkedNode tail;

    public SortedNodeList() {
        this.sentinel.prev = this.sentinel;
        this.sentinel.next = this.sentinel;
        this.tail = this.sentinel;
    }

    public final void insertSorted(LinkedNode node) {
        LinkedNode cursor;
        for(cursor = this.sentinel.prev; cursor != this.sentinel && node.sortKey <= cursor.sortKey;
            cursor = cursor.prev) {
        }

        node.insertBefore(cursor.next);
    }
}
