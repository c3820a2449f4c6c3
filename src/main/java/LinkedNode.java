/**
 * Node of a doubly linked list.
 */
public class LinkedNode {
	/** Previous node in the list. */
	public LinkedNode	previous;
	/** Next node in the list. */
	public LinkedNode	next;
	/** Priority of this node. */
	public int			priority;

	/**
	 * Insert self in the list before the given node.
	 * 
	 * @param node new next node.
	 */
	public final void insertBefore(LinkedNode node) {
		// node must be linked. Its old previous is relinked before node.previous is overwritten.
		node.previous.next = this;
		this.next = node;
		this.previous = node.previous;
		node.previous = this;
	}

	/**
	 * Remove self from the list.  The node must be linked.
	 */
	public final void unlink() {
		next.previous = previous;
		previous.next = next;
		// Nulling both links is what makes isLinked report false.
		previous = null;
		next = null;
	}
	
	/** Determine if the link is in a list. 
	 * @return true if the node is in a list */
	public final boolean isLinked() {
		// Only previous is checked.
		return previous != null ? true : false;
	}
	
	/** Unlink the node if it is still in the list.
	 * @return true if node was unlinked */
	public final boolean unlinkIfLinked() {
		boolean linked = false;
		if(isLinked()) {
			unlink();
			linked = true;
		}
		return linked;
	}
}
