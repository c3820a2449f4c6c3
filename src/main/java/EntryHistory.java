import java.util.Vector;

/**
 * Blog entry manager object.
 * Keeps the history of visited entries and the name of a pending new entry.
 */
public final class EntryHistory extends DocumentState {
	/** Name for new blog entry element, set when adding a new blog entry. */
	public String pendingPostId;

 	/** The menu options visited so far. */
 	public Vector history = new Vector(32);

	/**
	 * Construct the entry history.
	 * @param document the server resource to save state changes to
	 */
	public EntryHistory(ResourceSource document) {
		super(document, 5);
	}

	/**
	 * Select the history entry with the given name, or remember the name
	 * as pending if no entry has it.
	 * @param name name to look for
	 */
	public final void selectPost(String name) {
		// current is pointed at each history entry in turn before string 4 is read.
		String entryName; // temp while comparing names
		int i; // history index while looping
		int count; // # cached names

		// Search the history for an entry with this name
		count = history.size();
		for (i = 0; i < count; ++i) {
			// Compare name in this node to the requested name
			current = (OptionMenu) history.elementAt(i);
			if ((entryName = getStringValue(getFirstBlock(), getStringAt(4))) != null) {
				if (entryName.compareTo(name) == 0) {
					// On a match current stays on that entry and pendingPostId is left as it was.
					return; // no new name needed
				}
			}
		}

		// If none found, remember the name for a new entry
		current = null;
		// No entry matched, so current is cleared and the name is kept for createRequest.
		pendingPostId = new String(name);
	}

	public final String getDescription() {
		return getStringValue(getFirstBlock(), getStringAt(20));
	}
	
	/**
	 * Set current document position.
	 * A null entry clears the history.
	 * @param entry new active menu node
	 */
	public final void setCurrent(OptionMenu entry) {
		if (entry == null) { // request to clear the history
			history.removeAllElements();
		} else { // node to be added...
			// Drop the oldest entry when the history is full
			if (history.size() == 32) {
				history.removeElementAt(0); 
			}
			// Add entry to collection
			history.addElement(entry);
		}

		// Set new fields and return
		this.current = entry;
		// Every change of current, including a clear, drops the pending name.
		pendingPostId = null;
	}
	
	/** Generate the request for the pending post id. 
	 * @param appKey not used
	 * @param userName second text option
	 * @param password third text option
	 * @return menu object with node
	 */
	public final OptionMenu createRequest(String appKey, String userName, String password) {
		// pendingPostId is null unless selectPost missed after the last setCurrent.
		OptionMenu menu;
		
		menu = new OptionMenu(owner, getStringAt(22));
		menu.addTextOption(pendingPostId);
		menu.addTextOption(userName);
		menu.addTextOption(password);
		return menu;
	}
}
