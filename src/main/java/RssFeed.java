/*
 * Reads and edits a list of blog posts kept in the current menu; each item is a value group whose
 * fields are found by keys taken from the string table. The flags of feedInfo choose the layout:
 * with (flags & 0xc) == 4 a post body is fetched per post through itemCache, and with bit 2 title,
 * body, date and categories are separate fields. Otherwise title and categories are <title> and
 * <category> markup in front of the body in one text field. The create methods build request
 * menus, and addItem and updateItem rely on their option order. setProfile must run before
 * anything that reads feedInfo.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
	A list of articles taken from a blog document. Gives access to the fields of each item
	and builds the option menus used to create or edit items.
*/

public final class RssFeed extends DocumentState {
	/**
	 * Start of "<title>" in the last string given to findTitleEnd; getTitle and getContent read it
	 * right after that call.
	 */
	public int titleIndex;
	/**
	 * Holds the fetched article. getContentRequest points it at a post in the per-post layout, and
	 * getCategories, getText and updateItem read its current article.
	 */
	public EntryHistory itemCache;
	public String blogId;
	public BlogAccount feedInfo;

	/**
	 * Each name ends in a space so formatDate can append the year directly; the array is indexed
	 * by the zero-based Calendar.MONTH.
	 */
	private static final String monthNames[]= {
		"Jan ", "Feb ", "Mar ", "Apr ", "May ", "Jun ", "Jul ", "Aug ", "Sep ", "Oct ", "Nov ", "Dec "
	};

	public RssFeed(ResourceSource src, String url) {
		super(src, 2);
		blogId= new String(url);
		itemCache= new EntryHistory(src);
	} //RssFeed

	public final void setCurrent(OptionMenu cur) {
		current= cur;

		// Clearing is always passed on to the cache as well.
		if (current == null) {
			itemCache.setCurrent(cur);
			return;
		}

		// In the per-post layout the cache keeps the article chosen by getContentRequest, so a new
		// list does not replace it.
		if ((feedInfo.flags & 0xc) == 4) {
			return;
		}
		itemCache.setCurrent(cur);
	} //setCurrent

	public final Vector getItems() {
		// Precondition: current is set. Its first child is the container whose children are the
		// items, in display order.
		return ((ContainerElement) (current.children.elementAt(0))).children;
	} //getItems

	//{{extract typed content
	public final String getField(int fieldIndex, int itemIndex) {
		// fieldIndex names the string-table entry used as the key, not a position in the item;
		// getField(3, i) looks up the value stored under string 3.
		return getStringValue((ValueGroup) getItems().elementAt(itemIndex), getStringAt(fieldIndex));
	} //getField

	public final int getCount() {
		return getItems().size();
	} //getCount
	//}}

	//{{extract formatted content
	public final Date getDate(int itemIndex) {
		return getDateValue((ValueGroup) getItems().elementAt(itemIndex), getStringAt(5));
	} //getDate

	public final String formatDate(int itemIndex) {
		Calendar calendar= Calendar.getInstance();
		Date date;
		// Items without a readable date show "Unknown" instead of failing.
		if ((date= getDate(itemIndex)) == null) {
			return "Unknown";
		}
		calendar.setTime(date);
		StringBuffer buffer= new StringBuffer(32);
		// Day and year are not padded, but hour and minute are padded to two digits. The 5th of
		// month index 2 at 9:07 becomes "5 Mar " plus the year plus " 09:07".
		buffer.append(calendar.get(Calendar.DATE));
		buffer.append(' ');
		buffer.append(monthNames[calendar.get(Calendar.MONTH)]);
		buffer.append(calendar.get(Calendar.YEAR));
		buffer.append(' ');
		int hourTemp;
		if ((hourTemp= calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
			buffer.append('0');
		}
		buffer.append(hourTemp);
		buffer.append(':');
		if ((hourTemp= calendar.get(Calendar.MINUTE)) < 10) {
			buffer.append('0');
		}
		buffer.append(hourTemp);
		return buffer.toString();
	} //formatDate
	//}}

	//{{convenience accessors for common fields
	public final String getUserId(int itemIndex) {
		return getField(3, itemIndex);
	} //getUserId

	public final String getPostId(int itemIndex) {
		return getField(4, itemIndex);
	} //getPostId

	/**
	 * True when the first len characters are all space, tab, CR or LF, and true when len is 0.
	 * Tags count only when nothing but whitespace comes before them.
	 */
	private final boolean isBlankPrefix(String str, int len) {
		boolean ok= true;
		char chr;
		int idx;
		for (idx= 0; idx < len && ((chr= str.charAt(idx)) == '\r' || chr == '\n' || chr == ' ' || chr == '\t'); ++idx) {}
		if (idx != len) {
			ok= false;
		}
		return ok;
	} //isBlankPrefix

	/**
	 * Returns the index of "</title>" and stores the start tag in titleIndex, or returns -1 when
	 * there is no start tag or text comes before it. For "  <title>Hi</title>body", titleIndex is
	 * 2 and the result is 11, so getTitle takes positions 9 to 11 ("Hi") and getContent keeps
	 * everything from 19 ("body").
	 */
	public final int findTitleEnd(String content) {
		int end;
		titleIndex= content.indexOf("<title>");
		if (titleIndex >= 0) {
			if (!isBlankPrefix(content, titleIndex)) {
				return -1;
			}
			end= content.indexOf("</title>");
			return end;
		}
		return -1;
	} //findTitleEnd

	public final String getTitle(int itemIndex) {
		//Check whether a separate title field exists
		if ((feedInfo.flags & 6) != 0) {
			return getField(19, itemIndex);
		}

		//Extract an article title from raw markup.
		String title;
		if ((title= getField(2, itemIndex)) != null) {
			int end;
			// The > 0 test also rejects -1 from findTitleEnd. Without a title tag, text longer
			// than 64 characters is cut to its first 64.
			if ((end= findTitleEnd(title)) > 0) {
				title= title.substring(titleIndex + 7, end);
			} else if (title.length() > 64) { //truncate long titles
				title= title.substring(0, 64);
			}
		}
		return title;
	} //getTitle

	//}}

	//{{extract arbitrary vg field
	public final EntryHistory getContentRequest(int itemIndex) {
		// Only the per-post layout moves the cache to this item's post; the other layouts return
		// the cache unchanged.
		if ((feedInfo.flags & 0xc) == 4) {
			itemCache.selectPost(getPostId(itemIndex));
		}
		return itemCache;
	} //getContentRequest

	private final ContainerElement extractCategoryList(ValueGroup item) {
		ContainerElement catElement;
		ActionItem act;
		// Returns the container stored as the action of the entry keyed by string 29, or null when
		// the entry or its action is missing. Its children are read as TextValue category names.
		if ((act= findEntry(item, getStringAt(29))) != null && act.action != null) {
			catElement= ((ContainerElement) act.action);
		} else {
			catElement= null;
		}
		return catElement;
	} //extractCategoryList

	public final String[] getCategories(int itemIndex) {
		String[] categories= null;

		if ((feedInfo.flags & 6) != 0) {
			//Read categories from a separate field
			//Check if the item referenced by the current article provides a category list;
			//if there is no current article, pull it from the item list:
			ContainerElement catElement= null;
			ValueGroup hordeItem;
			EntryHistory artl;

			// A cached article takes priority over the list item, and a faulted article yields no
			// categories.
			if ((artl= getContentRequest(itemIndex)).current != null) {
				if (!artl.current.fault) {
					Element rawArticle= ((Element) artl.current.children.elementAt(0));
					int eType= rawArticle.getType();
					// Type 6 is a single item; type 7 is a list indexed by the same itemIndex as
					// the post list.
					if (eType == 6) {
						hordeItem= (ValueGroup) rawArticle;
						catElement= extractCategoryList(hordeItem);
					} else if (eType == 7) {
						hordeItem= ((ValueGroup) ((ContainerElement) rawArticle).children.elementAt(itemIndex));
						catElement= extractCategoryList(hordeItem);
					}
				}
			} else {
				hordeItem= ((ValueGroup) getItems().elementAt(itemIndex));
				catElement= extractCategoryList(hordeItem);
			}

			// With no list or no children, categories stays null rather than becoming an empty
			// array.
			if (catElement != null && catElement.children != null) {
				categories= new String[catElement.children.size()];
				for (int idx= 0; idx < categories.length; ++idx) {
					categories[idx]= ((TextValue) catElement.children.elementAt(idx)).value;
				}
			}
		} else {
			//Extract categories from the markup (see getTitle).

			String content;
			if ((content= getContent(itemIndex)) != null) {
				int start;
				int end;
				int count= 0;
				String[] temp= null;
				// Each pass reads one leading tag and cuts the text after it; 10 and 11 are the
				// lengths of "<category>" and "</category>". Only tags with nothing but whitespace
				// before them are taken, so "<category>a</category> <category>b</category>x" gives
				// {a, b}.
				while ((start= content.indexOf("<category>")) >= 0) {
					if (!isBlankPrefix(content, start)) {
						//don't bother with suspicious inline markup
						break;
					}
					if ((end= content.indexOf("</category>")) < 0) {
						break;
					}
					if (temp == null) {
						temp= new String[32];
					}
					// Tags beyond the 32nd are still skipped over but are not kept.
					if (count < 32) {
						temp[count++]= content.substring(start + 10, end);
					}
					content= content.substring(end + 11);
				}
				// The result is trimmed to the number of tags found; if none are found, the method
				// returns null.
				if (count > 0) {
					categories= new String[count];
					for (int idx= 0; idx < categories.length; ++idx) {
						categories[idx]= temp[idx];
					}
				}
			}
		}
		return categories;
	} //getCategories
	//}}

	//{{title/category parsing
	public final String getContent(int itemIndex) {
		String content= null;
		// Per-post layout: the body comes from the article in the cache, not from this item.
		// getText calls getContentRequest before reaching here.
		if ((feedInfo.flags & 0xc) == 4) {
			content= itemCache.getDescription();
		} else if ((feedInfo.flags & 2) == 2) {
			//separate field for content
			content= getField(20, itemIndex);
		} else {
			//strip the leading <title>...</title>, if it exists:
			int end;
			if ((content= getField(2, itemIndex)) != null && (end= findTitleEnd(content)) > 0) {
				// 8 is the length of "</title>", so the body starts right after the end tag.
				content= content.substring(end + 8);
			}
		}
		return content;
	} //getContent

	public final String getContentText(int itemIndex) {
		String content= getContent(itemIndex);
		if (content != null) {
			//remove the leading <category>... entries, if they exist
			int start;
			int end;
			// Uses the same rule as getCategories: leading category tags are stripped, stopping at
			// the first one that has non-blank text before it.
			while ((start= content.indexOf("<category>")) >= 0 && isBlankPrefix(content, start)
				&& (end= content.indexOf("</category>")) >= 0) {
				content= content.substring(end + 11);
			}
		}
		return content;
	} //getContentText

	/**
	 * activeCell selects the field to show and column is the item index. The cell numbers match
	 * the node kinds buildTree creates for each item.
	 */
	public final String getText(int activeCell, int column) {
		String content= null;
		int counter;
		switch (activeCell) {
		case 0: //title
			return getTitle(column);
		case 1: //date
			return formatDate(column);
		case 2: //categories
			String[] categories;
			if ((categories= getCategories(column)) != null) {
				// Categories are joined with commas and no spaces, so {a, b} becomes "a,b". With
				// no categories the result is null.
				content= categories[0];
				for (counter= 1; counter < categories.length; ++counter) {
					content= content + "," + categories[counter];
				}
			}
			break;
		case 3: //content
			EntryHistory artl;
			// With no cached article a placeholder is shown; a faulted fetch shows the fault text
			// instead of the body.
			if ((artl= getContentRequest(column)).current != null) {
				if (!artl.current.fault) {
					return getContentText(column);
				} else {
					return getFaultString();
				}
			}
			return "Fetch article...";

		case 4: //description
			return getUserId(column);
		case 5: //author
			return getPostId(column);
		default:
			break;
		}
		return content;
	} //getText

	/**
	 * Same as getText without the body cell; any cell other than 0 to 3 returns the post id.
	 */
	public final String getDetail(int activeCell, int column) {
		String content= null;
		int counter;
		switch (activeCell) {
		case 0: //title
			return getTitle(column);
		case 1: //date
			return formatDate(column);
		case 2: //categories
			String[] categories;
			if ((categories= getCategories(column)) != null) {
				content= categories[0];
				for (counter= 1; counter < categories.length; ++counter) {
					content= content + "," + categories[counter];
				}
			}
			break;
		case 3: //description
			return getUserId(column);
		default: //author
			return getPostId(column);
		}
		return content;
	} //getDetail
	//}}

	//{{state cache management
	public final void setProfile(BlogAccount newInfo) {
		//If the info blocks have different flags, the current menu is cleared.
		if (feedInfo != null && feedInfo.flags != newInfo.flags) {
			setCurrent(null);
		}
		feedInfo= newInfo;
	} //setProfile

	/** Creates a momento element appropriate for this document. */
	public final OptionMenu createRequest(String appKey, String userName, String password) {
		OptionMenu menu;

		// Each layout uses its own request name from the string table, and only the markup layout
		// sends appKey. The options follow in a fixed order that ends with the maximum post count.
		if ((feedInfo.flags & 0xc) == 4) {
			menu= new OptionMenu(owner, getStringAt(25));
		} else if ((feedInfo.flags & 2) == 2) {
			menu= new OptionMenu(owner, getStringAt(21));
		} else {
			menu= new OptionMenu(owner, getStringAt(15));
			menu.addTextOption(appKey);
		}

		menu.addTextOption(blogId);
		menu.addTextOption(userName);
		menu.addTextOption(password);

		menu.addIntOption(feedInfo.maxPosts);
		return menu;
	} //createRequest
	//}}

	//{{state synchronization
	public final OptionMenu createDeletePost(String appKey, String userName, String password, int postIndex) {
		OptionMenu menu;

		// Uses one request name for every layout, with appKey first and the item's post id second.
		menu= new OptionMenu(owner, getStringAt(18));
		menu.addTextOption(appKey);
		menu.addTextOption(getPostId(postIndex));
		menu.addTextOption(userName);
		menu.addTextOption(password);

		return menu;
	} //createDeletePost

	public final OptionMenu createNewPost(String appKey, String userName, String password, String mySubject, String[] categories, String content, boolean publish) {
		OptionMenu menu;

		// With bit 2 the options are blogId, user name, password, the field group and publish,
		// which puts the group at position 3. The markup layout adds appKey first, which puts the
		// combined text at position 4. addItem reads those positions.
		if ((feedInfo.flags & 2) == 2) {
			menu= new OptionMenu(owner, getStringAt(23));
		} else {
			menu= new OptionMenu(owner, getStringAt(16));
			menu.addTextOption(appKey);
		}
		menu.addTextOption(blogId);
		menu.addTextOption(userName);
		menu.addTextOption(password);

		//Add the items we know independent of document structure:
		if ((feedInfo.flags & 2) == 2) {
			ValueGroup content2;
			(content2= new ValueGroup(owner)).addString(getStringAt(19), mySubject);
			content2.addString(getStringAt(20), content);
			// The date stored is the time the request was built.
			content2.addDate(getStringAt(5), Calendar.getInstance().getTime());
			if (categories != null) {
				ContainerElement tList= new ContainerElement(owner);
				// The loop stops at the first null entry, so a partly filled array can be passed.
				for (int idx= 0, len= categories.length; idx < len && categories[idx] != null; ++idx) {
					tList.addChild(new TextValue(owner, categories[idx]));
				}
				content2.addNode(getStringAt(29), tList);
			}

			menu.addChild(content2);
		} else { //markup with the title and categories in front of the content
			// Builds text such as "<title>S</title><category>a</category>body", the form that
			// getTitle, getCategories and getContent parse back.
			String source= "<title>" + mySubject + "</title>";
			if (categories != null) {
				for (int idx= 0, len= categories.length; idx< len && categories[idx] != null; ++idx) {
					source += "<category>" + categories[idx] + "</category>";
				}
			}
			source= source.concat(content);
			menu.addTextOption(source);
		}

		//Add the "publish" option:
		menu.addBoolOption(publish);
		return menu;
	} //createNewPost

	public final OptionMenu createEditPost(String appKey, String userName, String password, int postIndex, String mySubject, String[] categories, String content, boolean publish) {
		OptionMenu menu;

		// Same layout as createNewPost, but the post id replaces blogId, so updateItem finds it at
		// position 0, or at 1 after appKey.
		if ((feedInfo.flags & 2) == 2) {
			menu= new OptionMenu(owner, getStringAt(24));
		} else {
			menu= new OptionMenu(owner, getStringAt(17));
			menu.addTextOption(appKey);
		}
		menu.addTextOption(getPostId(postIndex));
		menu.addTextOption(userName);
		menu.addTextOption(password);

		//Add the items we know independent of document structure:
		if ((feedInfo.flags & 2) == 2) {
			ValueGroup content2;
			(content2= new ValueGroup(owner)).addString(getStringAt(19), mySubject);
			content2.addString(getStringAt(20), content);
			content2.addDate(getStringAt(5), Calendar.getInstance().getTime());
			if (categories != null) {
				ContainerElement tList= new ContainerElement(owner);
				for (int idx= 0, len= categories.length; idx< len && categories[idx] != null; ++idx) {
					tList.addChild(new TextValue(owner, categories[idx]));
				}
				content2.addNode(getStringAt(29), tList);
			}

			menu.addChild(content2);
		} else { //markup with the title and categories in front of the content
			String source= "<title>" + mySubject + "</title>";
			if (categories != null) {
				for (int idx= 0, len= categories.length; idx < len && categories[idx] != null; ++idx) {
					source= source + "<category>" + categories[idx] + "</category>";
				}
			}
			source= source.concat(content);
			menu.addTextOption(source);
		}

		//Add the "publish" option:
		menu.addBoolOption(publish);
		return menu;
	} //createEditPost

	/**
		Adds a new item authored by `knownEntryName', built from `result', at the top of the
		`current' document.
	*/
	public final void addItem(OptionMenu result, String knownEntryName) {
		// The new item is keyed by string 4, the field getPostId reads, so updateItem can find it
		// later. It is inserted at position 0, so every existing item index shifts up by one.
		ValueGroup newItem= new ValueGroup(owner);
		newItem.addString(getStringAt(4), knownEntryName);

		//Retrieve the field values from the momento
		if ((feedInfo.flags & 2) == 2) {
			// Reads the field group that createNewPost puts at position 3; its first three entries
			// hold the title, body and date in that order.
			ValueGroup langVg= (ValueGroup) result.children.elementAt(3);
			newItem.addString(getStringAt(19), ((TextValue) ((ActionItem) langVg.children.elementAt(0)).action).value);
			newItem.addString(getStringAt(20), ((TextValue) ((ActionItem) langVg.children.elementAt(1)).action).value);
			newItem.addDate(getStringAt(5), ((DateValue) ((ActionItem) langVg.children.elementAt(2)).action).value);
		} else {
			// Position 4 holds the combined markup text, which is stored whole so the markup
			// parsers can split it again.
			newItem.addString(getStringAt(2), ((TextValue) result.children.elementAt(4)).value);
			//Set the article's timestamp to the current time.
			newItem.addDate(getStringAt(5), Calendar.getInstance().getTime());
		}

		((ContainerElement) current.children.elementAt(0)).children.insertElementAt(newItem, 0);
	} //addItem

	/**
		Updates the item whose author field is the name field `mangledName' of `result' with the
		values in `result'.
	*/
	public final void updateItem(OptionMenu result) {
		// The post id sits at position 0 in the structured request and at 1 after appKey in the
		// markup one, matching the order createEditPost adds them.
		String mangledName;
		if ((feedInfo.flags & 2) == 2) {
			mangledName= ((TextValue) result.children.elementAt(0)).value;
		} else {
			mangledName= ((TextValue) result.children.elementAt(1)).value;
		}

		int count= getCount();
		// Only the first item whose post id matches is changed; with no match nothing happens.
		for (int idx= 0; idx < count; ++idx) {
			if (mangledName.equals(getPostId(idx))) {
				if ((feedInfo.flags & 2) == 2) {
					//edit the internal vg
					ValueGroup subOptions= (ValueGroup) result.children.elementAt(3);
					ValueGroup item= (ValueGroup) getItems().elementAt(idx);

					ActionItem act;
					((TextValue) (act= findEntry(item, getStringAt(19))).action).value= ((TextValue) ((ActionItem) subOptions.children.elementAt(0)).action).value;
					ActionItem body;
					// The body goes into the item when it has a body field. Otherwise it goes into
					// the cached article when one exists without a fault; if neither applies, the
					// new body is not stored.
					if ((body= findEntry(item, getStringAt(20))) != null) {
						((TextValue) body.action).value= ((TextValue) ((ActionItem) subOptions.children.elementAt(1)).action).value;
					} else {
						EntryHistory artl;
						if ((artl= getContentRequest(idx)).current != null && !artl.current.fault) {
							if ((body= findEntry((ValueGroup) (artl.current.children.elementAt(0)), getStringAt(20))) != null) {
								((TextValue) body.action).value= ((TextValue) ((ActionItem) subOptions.children.elementAt(1)).action).value;
							}
						}
					}
					break;
				} else {
					//edit the text field
					ValueGroup item= (ValueGroup) getItems().elementAt(idx);
					// Markup layout: the field-2 entry gets the request's TextValue object itself
					// as its action.
					ActionItem act;
					(act= findEntry(item, getStringAt(2))).action= ((TextValue) result.children.elementAt(4));
					break;
				}
			}
		}
	} //updateItem
	//}}

	//{{internal accessor
	public final TreeNode buildTree(DocumentState source, int divIndex) {
		// The root is kind 8 with the given divIndex and source; after that, divIndex is reused as
		// the item count.
		TreeNode t;
		int idx;
		(t= new TreeNode(8, divIndex)).flags= 2;
		t.source= source;

		// Each item gets a kind 0 node linked to the root, with kinds 1, 2 and 3 linked to that
		// node. Each of these nodes has this list as source and the item index as column.
		for (idx= 0, divIndex= getCount(); idx < divIndex; ++idx) {
			TreeNode entry;
			(entry= new TreeNode(0, idx)).flags= 2;
			entry.source= this;
			entry.attachChild(t);
			TreeNode date;
			(date= new TreeNode(1, idx)).source= this;
			date.attachChild(entry);
			// A category node is made only for items that have categories. In the per-post layout
			// this call also moves itemCache to each post in turn.
			if (getCategories(idx) != null) {
				TreeNode cat;
				(cat= new TreeNode(2, idx)).source= this;
				cat.attachChild(entry);
			}
			TreeNode desc;
			(desc= new TreeNode(3, idx)).source= this;
			desc.attachChild(entry);
		}
		return t;
	} //buildTree
	//}}
} //RssFeed
