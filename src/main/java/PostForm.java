import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The PostForm class models the form for new and edited blog entries.
 */
public final class PostForm extends Form implements CommandListener {
	/** User action to execute form. */
	private final Command submitCommand;
	/** User action to abandon form. */
	private final Command cancelCommand;
	/** Receives the outcome of the form. */
	private final Lookup listener;
	/** Base value sent to the listener. */
	private final int resultCode;

	/** Source of entry data and target of submissions. */
	private final ResourceLoader source;
	/** True if the form creates a new entry. */
	private final boolean isNew;

	/** Offset of text box for blog title. */
	private int titleIndex;
	/** Offset of choice group for categories. */
	private int categoryIndex;
	/**	Names of categories that may be chosen. */
	private String[] categoryLabels;
	/** Selected state of each category. */
	private boolean[] categorySelected;
	/** Offset of text box for blog content. */
	private int contentIndex;
	/** Names of options for publishing entries. */
	private String[] publishOptions;
	/** Blog post selection. */
	private boolean[] publishFlags;
	/** Offset of choice group for entry publication. */
	private int publishIndex;
	
	/**
	 * Create a blog form.
	 * 
	 * @param title
	 *            Form title
	 * @param isNew true if form is being used to create new blog entry
	 * @param source
	 *            Source of entry data
	 * @param listener
	 *            Form event observer
	 * @param resultCode
	 *            Base code sent to the listener
	 */
	public PostForm(String title, boolean isNew, ResourceLoader source,
			Lookup listener, int resultCode) {
		super(title);
		String[] tokens = null;
		int count = 0; // categories offered
		int i; // query row
		ContentList node; // active category block
		
		this.source = source;
		this.isNew = isNew;
		// Categories are offered only if a category node exists with entries and at least one
		// item. count then holds the item count.
		if ((node = source.findCategories()) != null && node.getEntryCount() > 0 && (count = node.getItemCount()) > 0) {
			if (isNew == false) {
				// Categories already set on the entry
				if((tokens = source.getCategories()) != null) {
					// Compare case-insensitively
					for(i= 0; i < tokens.length; ++i) {
						// Uppercases the array returned by getCategories in place.
						tokens[i] = tokens[i].toUpperCase();
					}
				}
			}
			categoryLabels = new String[count];
			categorySelected = new boolean[count];
			for (i = 0; i < count; ++i) {
				// Labels are item text 28 of each row.
				categoryLabels[i] = node.getItemText(28, i);
				categorySelected[i] = false;
				// Preselect categories already set on the entry
				if (tokens != null) {
					final String szKey = categoryLabels[i].toUpperCase();
					for (int j = 0, size = tokens.length; j < size; ++j) {
						// Matching is on uppercased text. A duplicate token only sets the same
						// flag again.
						if (0 == szKey.compareTo(tokens[j])) {
							categorySelected[i] = true;
						}
					}
				}
			}
			if (isNew) {
				// New posts preselect the first category; count is at least 1 here.
				categorySelected[0] = true;
			}
		}
		// Add the form elements tailored for the provided operation
		if (isNew) {
			// New entries allow 64 title characters and 2048 content characters.
			titleIndex = append(new TextField("Title", "", 64,
					TextField.ANY));
			if (categoryLabels != null) {
				categoryIndex = append(new ChoiceGroup("Categories",
						Choice.MULTIPLE, categoryLabels, null));
				((ChoiceGroup) get(categoryIndex)).setSelectedFlags(categorySelected);
			}
			contentIndex = append(new TextField("Content", "", 2048,
					TextField.ANY));
		}
		// If editing existing entry, initialize entry fields
		else {
			String name = source.getDetail(0);
			// Title capacity is the existing length plus 16, at least 64. For example, a
			// 70-character title allows 86.
			int capacity = name.length();
			if (capacity + 16 < 64) {
				capacity = 64;
			} else {
				capacity += 16;
			}
			titleIndex = append(new TextField("Title", name, capacity,
					TextField.ANY));
			if (categoryLabels != null) {
				categoryIndex = append(new ChoiceGroup("Categories",
						Choice.MULTIPLE, categoryLabels, null));
				// Set the form's checked elements.
				((ChoiceGroup) get(categoryIndex)).setSelectedFlags(categorySelected);
				// With categories the content comes from getContentText, otherwise from
				// getContent.
				name = source.getContentText();
			} else {
				name = source.getContent();
			}
			// Leave room for editing the content
			capacity = name.length();
			// Content capacity is the length plus 512, at least 2048. For example, 1800 characters
			// allow 2312.
			if (capacity + 512 < 2048) {
				capacity = 2048;
			} else {
				capacity += 512;
			}
			contentIndex = append(new TextField(
					"Content", name, capacity,
					TextField.ANY));
		}
		// Set up publish choices.
		publishOptions = new String[2];
		publishOptions[0] = "Yes";
		publishOptions[1] = "No";
		publishFlags = new boolean[2];
		publishFlags[0] = true;
		publishFlags[1] = false;
		publishIndex = append(new ChoiceGroup("Publish content",
				Choice.EXCLUSIVE, publishOptions, null));
		((ChoiceGroup) get(publishIndex)).setSelectedFlags(publishFlags);
		this.listener = listener;
		this.resultCode = resultCode;

		submitCommand = new Command("Submit", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		addCommand(submitCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	/**
	 * Submit or cancel the form and notify the listener.
	 * On submit, empty title or content is reported to the listener and the
	 * form stays open; otherwise the entry is passed to the source.
	 * 
	 * @param command
	 *            action to apply
	 * @param displayable
	 *            displayable the command came from
	 */
	public final void commandAction(Command command, Displayable displayable) {
		int code = resultCode;
		if (command == submitCommand) {
			String title;
			String content;
			
			// An empty title or content shows error 45 or 46 and returns without calling lookup,
			// so the form stays.
			if((title = ((TextField)get(titleIndex)).getString()) == null || title.length() == 0) {
				listener.showError(45);
				return;
			}
			if((content = ((TextField)get(contentIndex)).getString()) == null || content.length() == 0) {
				listener.showError(46);
				return;
			}
			// Collect the selected categories
			String[] tokens = null;
			int size;
			int i, j;

			if (categoryLabels != null) {
				((ChoiceGroup)get(categoryIndex)).getSelectedFlags(categorySelected);
				size = categorySelected.length;
				// tokens has one slot per label. Selected names fill the front and the remaining
				// slots stay null.
				tokens = new String[size];
				for (i = 0, j = 0; i < size; ++i) {
					if (categorySelected[i]) {
						tokens[j++] = categoryLabels[i];
					}
				}
			}
			((ChoiceGroup)get(publishIndex)).getSelectedFlags(publishFlags);
			if(isNew) {
				source.newPost(title, tokens, content, publishFlags[0]);
			} else {
				source.editPost(title, tokens, content, publishFlags[0]);
			}
			// The codes sent are resultCode on cancel, resultCode + 1 after an edit, and
			// resultCode + 2 after a new post.
			code++;
			// a new entry uses the next code
			if(isNew) {
				code++;
			}
		}
		listener.lookup(code);
	}
}
