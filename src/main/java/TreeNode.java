/**
 * Tree node kept in a flat singly linked list in depth-first order. level gives the depth, and a
 * node's descendants are the nodes right after it with a greater level. Bit 1 of flags marks a
 * node expanded and bit 2 marks it selected; expand and collapse spread or clear selection over
 * the descendants. Chains of nodes are built detached, relabelled with setLevelChain and
 * setParentChain, then spliced in after an anchor.
 */
public class TreeNode {
    public byte flags;
    public byte level;
    public int kind;
    public int value;
    public Object source;
    public TreeNode parent;
    public TreeNode next;

    public TreeNode(int kind, int value) {
        this.kind = kind;
        this.value = value;
    }

    public final boolean hasFlag(byte flag) {
        return (this.flags & flag) == flag;
    }

    public final boolean isExpanded() {
        return this.hasFlag((byte) 1);
    }

    public final boolean isSelected() {
        return this.hasFlag((byte) 2);
    }

    public final void mark() {
        this.flags |= 1;
    }

    public final void select() {
        this.flags |= 2;
    }

    public final void unmark() {
        this.flags &= -2;
    }

    public final void deselect() {
        this.flags &= -3;
    }

    /**
     * Skips deeper nodes. Returns null when a shallower node or the end of the list comes first,
     * meaning there is no further sibling.
     */
    public final TreeNode nextSameLevel() {
        TreeNode ptr;
        for(ptr = this.next; ptr != null && ptr.level > this.level; ptr = ptr.next) {
        }
        return ptr != null && ptr.level == this.level ? ptr : null;
    }

    public final TreeNode nextSelected() {
        TreeNode ptr;
        for(ptr = this.next; ptr != null && !ptr.isSelected(); ptr = ptr.next) {
        }
        return ptr;
    }

    /**
     * Returns the last descendant, or null when the next node is not deeper.
     */
    public final TreeNode lastDeeper() {
        TreeNode result = null;

        for(TreeNode ptr = this.next; ptr != null && ptr.level > this.level; ptr = ptr.next) {
            result = ptr;
        }

        return result;
    }

    /**
     * This and setParentChain walk to the end of the chain, so they must run on a detached chain;
     * otherwise they relabel every later node in the list.
     */
    public final void setLevelChain(int newLevel) {
        for(TreeNode ptr = this; ptr != null; ptr = ptr.next) {
            ptr.level = (byte) newLevel;
        }

    }

    public final void setParentChain(TreeNode newParent) {
        for(TreeNode ptr = this; ptr != null; ptr = ptr.next) {
            ptr.parent = newParent;
        }

    }

    /**
     * Splices the whole chain starting here between anchor and its old successor. Example: anchor
     * then X, with chain A then B, becomes anchor, A, B, X.
     */
    public final void insertAfter(TreeNode anchor) {
        TreeNode after = anchor.next;
        TreeNode ptr = this;

        for(anchor.next = ptr; ptr.next != null; ptr = ptr.next) {
        }

        ptr.next = after;
    }

    public final void insertChild(TreeNode node) {
        TreeNode last;
        if((last = node.lastDeeper()) == null) {
            this.insertAfter(node);
        } else {
            this.insertAfter(last);
        }

    }

    public final void attachChild(TreeNode node) {
        // Levels and parents are set before the splice, while the chain still ends in null. The
        // chain lands after node's last descendant and becomes its last child.
        this.setLevelChain(node.level + 1);
        this.setParentChain(node);
        this.insertChild(node);
    }

    /**
     * Marks this node expanded, then walks the descendants in order and selects any whose parent
     * has both bits 1 and 2. Because parents come first, selection spreads down through nodes that
     * are both expanded and selected. Returns how many descendants end up selected, including ones
     * selected before.
     */
    public final int expand() {
        int result = 0;
        byte targetLevel = (byte) (this.level + 1);
        TreeNode ptr = this.next;

        for(this.mark(); ptr != null && ptr.level >= targetLevel; ptr = ptr.next) {
            if(ptr.parent.hasFlag((byte) 3)) {
                ptr.select();
            }

            if(ptr.isSelected()) {
                ++result;
            }
        }

        return result;
    }

    /**
     * Deselects all descendants, returns how many were selected and clears the expanded bit.
     */
    public final int collapse() {
        int result = 0;
        byte targetLevel = (byte) (this.level + 1);

        for(TreeNode ptr = this.next; ptr != null && ptr.level >= targetLevel; ptr = ptr.next) {
            if(ptr.isSelected()) {
                ptr.deselect();
                ++result;
            }
        }

        this.unmark();
        return result;
    }

    public final TreeNode unlinkFirst() {
        TreeNode node;
        if((node = this.next) != null) {
            this.next = node.next;
            node.next = null;
        }

        return node;
    }

    /**
     * Unlinks the descendants one at a time from the front, leaving each detached, then clears the
     * expanded bit.
     */
    public final void removeSubtree() {
        while(this.next != null && this.next.level > this.level) {
            this.unlinkFirst();
        }

        this.unmark();
    }

    public String describe() {
        return ((DocumentState) this.source).getText(this.kind, this.value);
    }

    /**
     * Finds the predecessor by walking from parent, so parent must come before this node in the
     * same list. Descendants are removed first, so the final unlinkFirst drops only this node.
     */
    public final void unlinkSelf() {
        TreeNode ptr = this.parent;
        TreeNode previous = null;

        for(; ptr != this; ptr = ptr.next) {
            previous = ptr;
        }

        this.removeSubtree();
        previous.unlinkFirst();
    }
}
