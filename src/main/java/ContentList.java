import java.util.Vector;

/**
 * The categories of one blog (mt.getCategoryList); name is the blog id.
 */
public final class ContentList extends DocumentState {
	/** Id of the blog the categories belong to. */
	public String blogId;

	public ContentList(ResourceSource owner, String blogId) {
		super(owner, 3);
		this.blogId = blogId;
	}

	/** @see DocumentState#createRequest(String, String, String) */
	public final OptionMenu createRequest(String id, String user, String password) {
		// The parameters go out in this order (blog id, user, password), which is the order of the
		// call's params.
		OptionMenu node = new OptionMenu(owner, getStringAt(26));
		node.addTextOption(blogId);
		node.addTextOption(user);
		node.addTextOption(password);
		return node;
	}

	/** @return the number of blocks of the reply, 0 without one or for a fault */
	public final int getEntryCount() {
		// The level is 0 when there is no reply or it holds a fault, so the children are then left
		// unread.
		return getLevel() > 0 ? current.children.size() : 0;
	}

	/** @return the categories of the reply */
	public final Vector getItems() {
		// Call only when getEntryCount is above 0; the categories are the children of the first
		// block.
		return ((ContainerElement) current.children.elementAt(0)).children;
	}

	public final int getItemCount() {
		return getItems().size();
	}

	/** @return the text of a field of the given category */
	public final String getItemText(int fieldRef, int itemIndex) {
		return getStringValue((ValueGroup) getItems().elementAt(itemIndex), getStringAt(fieldRef));
	}
}
