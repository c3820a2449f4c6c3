/**
 * Walks a SortedNodeList from the node after its sentinel. next returns each node in turn and
 * returns null once the current node is the list's tail, so the tail itself is never returned.
 * reset starts the walk again from the first node.
 */
public final class ElementIterator {
  public SortedNodeList source;
  public LinkedNode current;

  public ElementIterator(SortedNodeList source) {
    this.source = source;
    reset();
  }

  public final LinkedNode next() {
    LinkedNode c = current;
    if (c == this.source.tail) {
      return null;
    }
    this.current = this.current.next;
    return c;
  }

  public final void reset() {
    this.current = this.source.sentinel.next;
  }
}
