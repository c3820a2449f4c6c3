/*
 * Drives a blog client's screens, menus and saved settings. The constructor builds four lookup
 * tables from slices of the shared labels array. loadSettings must run before anything else
 * touches model, because it creates the ResourceLoader, restores it from the record store and
 * starts loading; saveSettings stops loading and writes the state back. lookup turns numbered
 * actions into screen changes; when a request is pending it opens screen 2 and records the step in
 * subState, and onEvent later checks the model's response and moves on. Scroll positions are kept
 * per list in slots of positions, so going back returns to the same row.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class BlogClient extends SceneLoader implements Lookup, ResourceSource, Callback {

  /**
   * Literal table read by index: UI text at 0 to 58, character entities at 59 to 177, XML-RPC
   * names at 178 to 238 and HTML tag and attribute names from 239 to the end; getText and
   * showError index into it directly, as labels[29] to labels[31] and labels[32] do.
   */
  public static final String[] labels = {

      "Quillsoft is a world leader in mobile applications and services.\n\nFor information on Quillsoft's products and services, send an email to info@quillsoft.example or visit www.quillsoft.example.",
      "(C) Quillsoft Limited", "Version 1.00F (10)", "My moJave", "My Journals", "My Profiles", "Help", "About", "Exit", "/AppIcon", "/Cursor", "/Tick",
      "/Tree", "/Img", "Cancel", "Communicating..", "Fault ", "Retry", "Back", "Recent posts", " of ", "New", "Edit", "Delete", "Refresh", "Set current",
      "Details", "User Info", "Change", "Blogger", "metaWeblog", "Movable Type", "Error", "Please select at least one protocol.",
      "Please enter a user name.", "Please enter a valid Url.", "Please enter a profile name.", "Please enter a number between 1 and 100.",
      "Please enter a site name.", "Delete item ?", "About to delete item, continue ?", "Unable to display Html content",
      "Unable to display text content", "Post details", "Content", "Please enter a title.", "Please enter some content.", "Help topics",
      "Quick start", "Profiles", "Journals", "Posts", "News", "Back",

      "You need to have set up a blog in order to use moJave.\n\nQuillsoft has two blogging services, www.openspot.example and www.thespot.example, where you can open an account with which to use moJave.\n\nOnce you have set up your blog, use the \"My Profiles\" option to set up a profile to tell moJave the type of service you have and your user details.\n\n",

      "You must complete at least one profile with the details of your blogging service in order to use moJave.\n\nA profile contains your blogging service user name, password, server url, other attributes of the service you are using and in particular the communication protocols your service uses.\n\nOnly the most recent Journal entries or 'posts' can be downloaded. Unless your blogging service uses the MovableType protocol, both the title and content for your recent posts are downloaded. The size of each post will determine the amount of airtime and memory used on your phone. To control airtime costs it is recommended to keep \"Max no. of posts\" to a low number; the default setting is 15.\n\nIf your blogging service uses the MovableType protocol, you may choose to download either the titles only or both the titles and content when you download posts. If you choose to download the titles only, the content will be downloaded when you attempt to view it.",

      "Choosing \"My Journals\" displays a list of journals or blogs you have on your service.\n\nIf you subscribe to openSpot or theSpot, you will have a number of journals, including news journals.\n\nSelecting a journal displays a list of posts associated with that journal.",

      "Using the list of posts, you can either view individual post detail or content.\n\nThe detail view displays the title, the date it was created, category, the user and post id.\n\nThe content view displays the content of a post in either formatted or raw mode.\n\nIn formatted mode, the HTML content of your post is interpreted and rendered as faithfully as possible to the original large screen format but with the obvious constraints of a smaller mobile device screen.\n\nIn raw mode, the HTML content of your blog is simply displayed as text, including all the markup.\n\nPress the '*' key to toggle between the two display modes.\n\nIn formatted mode, pictures are initially displayed with placeholder images. You'll notice a magnifying glass icon hovering above the top left of the picture.\n\nUse the '0' key to move around pictures. Use the '5' key to download the picture. Pictures are displayed inline in the post.\n\nSubscribers to openSpot and theSpot will receive a thumbnail and large versions of the picture in a format suitable for display on mobile phones.\n\nTo display the large version of a picture, press the '5' key.\n\nFor moJave users who do not subscribe to openSpot or theSpot, the ability to display pictures depends on the format of the picture and the capabilities of your phone.",

      "If you subscribe to openSpot or theSpot, your chosen news feeds will automatically appear within your list of journals.\n\nThis feature of moJave is not available to users of third party blogging services.",

      // character entities: the replacement character followed by the entity name
      "\"&quot", "&&amp", "\'&apos", "<&lt", ">&gt", "\u00A0&nbsp", "\u00A1&iexcl", "\u00A2&cent", "\u00A3&pound", "\u00A4&curren", "\u00A5&yen",
      "\u00A6&brvbar", "\u00A7&sect", "\u00A8&uml", "\u00A9&copy", "\u00AA&ordf", "\u00AB&laquo", "\u00AC&not", "\u00AD&shy", "\u00AE&reg", "\u00AF&macr",
      "\u00B0&deg", "\u00B1&plusmn", "\u00B2&sup2", "\u00B3&sup3", "\u00B4&acute", "\u00B5&micro", "\u00B6&para", "\u00B7&middot", "\u00B8&cedil",
      "\u00B9&sup1", "\u00BA&ordm", "\u00BB&raquo", "\u00BC&frac14", "\u00BD&frac12", "\u00BE&frac34", "\u00BF&iquest", "\u00C0&Agrave", "\u00C1&Aacute",
      "\u00C2&Acirc", "\u00C3&Atilde", "\u00C4&Auml", "\u00C5&Aring", "\u00C6&AElig", "\u00C7&Ccedil", "\u00C8&Egrave", "\u00C9&Eacute", "\u00CA&Ecirc",
      "\u00CB&Euml", "\u00CC&Igrave", "\u00CD&Iacute", "\u00CE&Icirc", "\u00CF&Iuml", "\u00D0&ETH", "\u00D1&Ntilde", "\u00D2&Ograve", "\u00D3&Oacute",
      "\u00D4&Ocirc", "\u00D5&Otilde", "\u00D6&Ouml", "\u00D7&times", "\u00D8&Oslash", "\u00D9&Ugrave", "\u00DA&Uacute", "\u00DB&Ucirc", "\u00DC&Uuml",
      "\u00DD&Yacute", "\u00DE&THORN", "\u00DF&szlig", "\u00E0&agrave", "\u00E1&aacute", "\u00E2&acirc", "\u00E3&atilde", "\u00E4&auml", "\u00E5&aring",
      "\u00E6&aelig", "\u00E7&ccedil", "\u00E8&egrave", "\u00E9&eacute", "\u00EA&ecirc", "\u00EB&euml", "\u00EC&igrave", "\u00ED&iacute", "\u00EE&icirc",
      "\u00EF&iuml", "\u00F0&eth", "\u00F1&ntilde", "\u00F2&ograve", "\u00F3&oacute", "\u00F4&ocirc", "\u00F5&otilde", "\u00F6&ouml", "\u00F7&divide",
      "\u00F8&oslash", "\u00F9&ugrave", "\u00FA&uacute", "\u00FB&ucirc", "\u00FC&uuml", "\u00FD&yacute", "\u00FE&thorn", "\u00FF&yuml", "\u0152&OElig",
      "\u0153&oelig", "\u0160&Scaron", "\u0161&scaron", "\u0178&Yuml", "\u0192&fnof", "\u02C6&circ", "\u02DC&tilde", "\u2013&ndash", "\u2014&mdash",
      "\u2018&lsquo", "\u2019&rsquo", "\u201A&sbquo", "\u201C&ldquo", "\u201D&rdquo", "\u201E&bdquo", "\u20AC&euro", "\u2122&trade",

      "null", "i4", "int", "boolean", "string", "double", "dateTime.iso8601", "base64", "name", "member", "params", "fault", "array", "value",
      "struct", "param", "data", "methodCall", "methodResponse", "methodName", "?xml version=\"1.0\"?", "faultCode", "faultString",
      "content", "userid", "postid", "dateCreated", "url", "blogid", "blogName", "firstname", "lastname", "nickname", "email", "blogger.getUserInfo",
      "blogger.getUsersBlogs", "blogger.getRecentPosts", "blogger.newPost", "blogger.editPost", "blogger.deletePost", "title", "description",
      "metaWeblog.getRecentPosts", "metaWeblog.getPost", "metaWeblog.newPost", "metaWeblog.editPost", "mt.getRecentPostTitles", "mt.getCategoryList",
      "categoryId", "categoryName", "categories", "theZpace.getMediaObject", "src_type", "src_width", "src_height", "img_data", "type", "width", "height",
      "bytes", "data",

      "A", "B", "BIG", "BASEFONT", "BR", "COMMENT", "DEL", "EM", "FONT", "I", "IMG", "INS", "LI", "P", "S", "STRIKE", "SMALL", "STRONG", "SUB", "SUP",
      "TABLE", "TBODY", "TD", "TH", "TR", "U", "UL", "VAR", "OL", "BL", "ALIGN", "LEFT", "RIGHT", "CENTER", "SIZE", "COLOR", "BLACK", "SILVER", "GRAY",
      "WHITE", "MAROON", "RED", "PURPLE", "FUCHSIA", "GREEN", "LIME", "OLIVE", "YELLOW", "NAVY", "BLUE", "TEAL", "AQUA", "SRC", "ALT"

  };

  public static final int[] packedTableR = { 84148224 };

  public static final int[] packedTableK = { 184549633 };

  public static final int[] packedTableM = { 84213760 };

  public static final int[] packedTableL = { 185931008 };

  public static final int[] packedTableU = { 84475904 };

  public static final int[] packedTableS = { 185207553 };

  public static final int[] packedTableE = { 185865216 };

  public static final int[] packedTableN = { 84606976 };

  public static final int[] packedTableQ = { 185996800 };

  public static final int[] packedTableO = { 84148224 };

  public static final int[] packedTableM2 = { 186194432 };

  public static final int[] packedTableD = { 84148224 };

  public static final int[] packedTableE2 = { 186325760 };

  public static final int[] packedTableA = { 84148224 };

  public static final int[] packedTableV = { 186392576 };

  public static final int[] packedTableN2 = { 84148224 };

  public static final int[] packedTableG = { 187707904 };

  public static final int[] packedTableU2 = { 84148224 };

  public static final int[] packedTableG2 = { 186722048 };

  public static final int[] packedTableW = { 84148224 };

  public static final int[] packedTableY = { 187444480 };

  public static final int[] packedTableC = { 84148224 };

  public static final int[] packedTableK2 = { 187905024 };

  public static final int[] packedFlagsS = { 67841, 16777216 };

  public static final int[] packedFlagsF = { 133635, 16777216 };

  public static final int[] packedFlagsF2 = { 199425, 16777216 };

  public static final int[] packedFlagsT = { 265218, 16777216 };

  public static final int[] packedFlagsJ = { 331009, 33554432 };

  public ContentView contentView;
  public Canvas canvas;
  public DisplayHandler display;
  public int[][][] screens;
  /**
   * Selects the data source behind getCount, getText and getIndex; openScreen resets it to 0 and
   * readList sets it from the screen data.
   */
  public int viewType;
  public Vector stringTables;
  public ResourceLoader model;
  /**
   * Remembers which request or form flow is in progress, so onEvent, Cancel (22), Retry (23) and
   * Back (24) in lookup act on the right model call.
   */
  public int subState;
  /**
   * Id of the last screen that loaded; onEvent only acts on responses while this is 2.
   */
  public int screenId;
  /**
   * Working copy edited by the profile forms; it only reaches the model through addProfile (41) or
   * setProfile (43) and is set back to null on every close path.
   */
  public BlogAccount editProfile;
  /**
   * Screen to reopen after the change-profile form closes: 9 when reached from the profile list,
   * 10 from the detail screen.
   */
  public int returnScreen;
  /**
   * Set when the canvas is shown again; the next onEvent clears it and repaints everything.
   */
  public boolean repaintPending;

  /**
   * Before anything can be drawn, it creates the ten position slots, registers itself as the
   * listener and builds the four string tables in the order getResource ids expect.
   */
  public BlogClient(ContentView contentView, Canvas canvas, DisplayHandler display, int[][][] screens) {

    positions = new int[10][2];
    listener = this;

    this.contentView = contentView;
    this.canvas = canvas;
    this.display = display;
    this.screens = screens;

    stringTables = new Vector(4);

    // Table 0 maps entity names to characters; tables 1 to 3 are plain lists. Table 2 starts at
    // 199, two entries before table 1 ends at 200, so faultCode and faultString appear in both.
    addStringTable(59, 119, true);
    addStringTable(178, 23, false);
    addStringTable(199, 40, false);
    addStringTable(239, 54, false);

    // Slot 0 holds the home menu position, so the first home screen opens at its top row.
    clearSlot(0);

  }

  /**
   * Adds one starter profile so the profile screens always have an entry; flags 15 sets the three
   * protocol bits that getText lists, plus bit 8, and 15 posts are fetched.
   */
  private final void seedDefaultProfile() {

    editProfile = new BlogAccount();
    editProfile.profileName = "moJave site";
    editProfile.password = "YOUR_PASSWORD";
    editProfile.username = "Guest";
    editProfile.siteName = "";
    editProfile.apiUrl = "http://mojave.openspot.example/home/xmlrpc.php";
    editProfile.flags = 15;
    editProfile.provider = 0;
    editProfile.maxPosts = 15;

    model.addProfile(editProfile);
    // Cleared so later lookup actions don't take this stored profile for a form in progress.
    editProfile = null;

  }

  /**
   * Restores saved state, seeds a default profile when none were restored, then starts the loader;
   * it must run before any other method that uses model.
   */
  public final void loadSettings() {

    model = new ResourceLoader(this, contentView.findTileSet(5));

    RecordStore r = null;
    try {

      // Passing false means a missing store throws, and the catch below skips reading entirely.
      r = RecordStore.openRecordStore("moJave", false);

      // State sits in record 1 alone, the same record saveSettings writes; any read failure leaves
      // model with whatever readState managed to fill.
      model.readState(new DataInputStream(new ByteArrayInputStream(r.getRecord(1))));

    } catch (Exception e) {
    } finally {
      try {
        if (r != null) {
          r.closeRecordStore();
        }
      } catch (RecordStoreException e) {
      }
    }

    // Reached both on first run and after a failed read, so the user always has at least one
    // profile.
    if (model.countProfiles() == 0) {
      seedDefaultProfile();
    }

    model.startLoading();

  }

  /**
   * Synchronized so two saves can't write the store at once. It does nothing when loadSettings
   * never ran.
   */
  public final synchronized void saveSettings() {

    if (model != null) {

      // Loading is stopped and given a second to settle before the model's state is taken, so it
      // is not written while still changing.
      model.stopLoading();

      try {
        Thread.sleep(1000);
      } catch (Exception e) {
      }

      contentView.finishAnimations();
      RecordStore r = null;
      // Tracks progress: 0 means the store was never opened, 1 means it was opened but the write
      // did not finish, and 2 means the record was written.
      int stage = 0;

      try {

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        model.writeState(new DataOutputStream(b));

        byte[] data = b.toByteArray();

        r = RecordStore.openRecordStore("moJave", true);
        stage = 1;

        // A new store gets record 1 through addRecord; after that, setRecord replaces record 1 in
        // place.
        if (r.getNumRecords() == 0) {
          r.addRecord(data, 0, data.length);
        }
        else {
          r.setRecord(1, data, 0, data.length);
        }

        stage = 2;

      } catch (Exception e) {
      }

      // At stage 0 nothing was opened, so there is nothing to close or remove; a partial write
      // deletes the store so the next load starts fresh.
      if (stage >= 1) {

        try {

          r.closeRecordStore();

          // the record was not written completely, drop the store
          if (stage < 2) {

            RecordStore.deleteRecordStore("moJave");
          }

        } catch (RecordStoreException e) {
        }
      }
    }

  }

  /**
   * Copies nbr consecutive labels starting at start into a new StringTable and appends it, so
   * tables get ids 0, 1, 2 and so on in call order. With entities set, the entry "<&lt" is added
   * as key "&lt" with value '<'.
   */
  public final void addStringTable(int start, int nbr, boolean entities) {

    StringTable menu = new StringTable(nbr);

    while (nbr > 0) {
      String entry = labels[start++];
      if (entities) {
        // the first character of the entry is the value mapped to the rest
        menu.add(entry.substring(1), entry.charAt(0));
      }
      else {
        menu.add(entry);
      }
      nbr--;
    }

    stringTables.addElement(menu);

  }

  /**
   * Id is the table's position in constructor order, for example 3 for the HTML names; an id of 4
   * or more throws from elementAt.
   */
  public final StringTable getResource(int id) {
    return (StringTable) stringTables.elementAt(id);
  }

  /**
   * List length for the current viewType. Views 6 and 7 have fixed row counts that match the rows
   * getText builds for them, and any other view falls back to the inherited strings vector.
   */
  public final int getCount() {

    int result;
    switch (viewType) {
      case 3:
        result = model.getUserInfoCount();
        break;
      case 4:
        result = model.getJournalCount();
        break;
      case 5:
        result = model.countProfiles();
        break;
      case 6:
        // Four profile rows: user name, masked password, URL and protocols, matching indexes 0 to
        // 3 in getText.
        result = 4;
        break;
      case 7:
        result = 5;
        break;
      default:
        result = strings.size();
        break;
    }

    return result;

  }

  /**
   * Row text for the current viewType, taken from the same source getCount sizes.
   */
  public final String getText(int index) {

    String result;
    switch (viewType) {
      case 3:
        result = model.getUserInfoText(index);
        break;
      case 4:
        result = model.getJournalName(index);
        break;
      case 5:
        result = model.getProfile(index).profileName;
        break;
      case 6:
        BlogAccount b = model.getCurrentProfile();
        if (index == 0) {
          result = b.username;
        }
        else if (index == 1) {
          // The password is never put into the list; a fixed mask is shown in its place.
          result = "********";
        }
        else if (index == 2) {
          result = b.apiUrl;
        }
        else {
          // Builds a comma-separated list from protocol bits 1, 2 and 4; flags 6 gives
          // "metaWeblog, Movable Type", and other bits are ignored. The last bit needs no len++
          // because nothing is appended after it.
          StringBuffer buff = new StringBuffer();
          int len = 0;
          if ((b.flags & 1) == 1) {
            len++;
            buff.append(labels[29]);
          }
          if ((b.flags & 2) == 2) {
            if (len > 0) {
              buff.append(", ");
            }
            len++;
            buff.append(labels[30]);
          }
          if ((b.flags & 4) == 4) {
            if (len > 0) {
              buff.append(", ");
            }
            buff.append(labels[31]);
          }
          result = buff.toString();
        }
        break;
      case 7:
        result = model.getDetail(index);
        break;
      default:
        result = (String) strings.elementAt(index);
        break;
    }

    return result;

  }

  /**
   * Returns -2 outside the profile list. In the profile list it returns 0 for the current profile
   * and -1 for every other profile.
   */
  public final int getIndex(int index) {

    int result = -2;
    if (viewType == 5) {
      result = -1;
      if (model.getProfile(index).current) {
        result = 0;
      }
    }

    return result;

  }

  public final MovingActor readHeading(ContentView view, DataInputStream input) throws IOException {

    HeadingBlock result = new HeadingBlock(view, input);
    result.addToView(input.readByte());
    return result;
  }

  public final MovingActor readProgressBar(ContentView view, DataInputStream input) throws IOException {

    ProgressBar result = new ProgressBar(view, input);
    result.addToView(input.readByte());
    return result;
  }

  public final MovingActor readConnectionProgress(ContentView view, DataInputStream input) throws IOException {

    ConnectionProgress result = new ConnectionProgress(view, input, model);
    result.addToView(input.readByte());
    return result;
  }

  /**
   * Heading becomes "Fault " plus the model's fault code; item 12 gets the fault string, so that
   * item must already be in the view or the call fails.
   */
  public final MovingActor readFault(ContentView view, DataInputStream input) throws IOException {

    TextItem result = new TextItem(view, input);
    result.addToView(input.readByte());
    StringBuffer title = new StringBuffer(labels[16]);
    title.append(model.getFaultCode());
    result.setText(title.toString());

    TextItem2 result2 = (TextItem2) view.findById(12);
    result2.setText(model.getFaultString());

    return result;
  }

  public final MovingActor readList(ContentView view, DataInputStream input) throws IOException {

    // The view type byte comes before the list block data, and it has to be stored before rows are
    // asked for, because it chooses what getCount and getText return.
    viewType = input.readByte();

    // The profile detail list puts the current profile's name into item 3 as its title.
    if (viewType == 6) {
      TextItem result = (TextItem) view.findById(3);
      result.setText(model.getCurrentProfile().profileName);
    }

    return readLineBlock(view, input);
  }

  public final MovingActor readPostsTree(ContentView view, DataInputStream input) throws IOException {

    TileSet tiles = findObject(input.readByte());
    ListItem result = new ListItem(view, input, tiles, model);
    result.addToView(input.readByte());
    // Slot 8 holds the post list position, so a reopened list scrolls back to where it was left.
    result.setOffset(positions[8][0], positions[8][1]);
    return result;
  }

  public final MovingActor readPostContent(ContentView view, DataInputStream input) throws IOException {

    HtmlRenderer result = new HtmlRenderer(view, input, model, this);
    result.addToView(input.readByte());
    // Slot 9 restores the scroll position inside post content.
    result.setOffset(positions[9][0], positions[9][1]);
    return result;
  }

  /**
   * Handles the item types this client defines, codes 13 to 19; any other type gives null.
   */
  public final MovingActor readUnknown(ContentView view, DataInputStream input, int type) throws IOException {

    MovingActor result = null;
    switch (type) {
      case 13:
        result = readProgressBar(view, input);
        break;
      case 14:
        result = readFault(view, input);
        break;
      case 15:
        result = readList(view, input);
        break;
      case 16:
        result = readPostsTree(view, input);
        break;
      case 17:
        result = readPostContent(view, input);
        break;
      case 18:
        result = readConnectionProgress(view, input);
        break;
      case 19:
        result = readHeading(view, input);
        break;
      default:
    }
    return result;
  }

  public final void clearSlot(int slot) {

    positions[slot][0] = 0;
    positions[slot][1] = 0;

  }

  /**
   * Saves the scroller's page offset and cursor row into a slot; a missing item or one that isn't
   * a PagedScroller leaves the slot as it was or fails the cast.
   */
  public final void captureSlot(int item, int slot) {

    PagedScroller result = (PagedScroller) contentView.findById(item);
    if (result != null) {
      positions[slot][0] = result.offset;
      positions[slot][1] = result.cursor.y;
    }
  }

  public final void captureHomeSlot() {

    captureSlot(4, 0);

  }

  /**
   * Absolute row index for a slot: offset 10 with cursor row 3 gives row 13. lookup passes it to
   * the model as the selected item.
   */
  public final int getSlotTotal(int slot) {

    return positions[slot][0] + positions[slot][1];

  }

  /**
   * Returns -1 when the screen loaded and 0 when it did not; screenId changes only on success. It
   * repaints either way.
   */
  public final int openScreen(int id) {

    int result = 0;

    // Reset first, so a screen without a list block reads its rows from the inherited strings.
    viewType = 0;

    if (loadScreen(contentView, canvas, id, screens)) {
      screenId = id;
      result = -1;
    }

    contentView.repaintAll();

    return result;

  }

  /**
   * Turns a model status into the next screen: 0 opens screen 3, a positive value opens
   * nextScreen, and a negative value stays put while the request is still running.
   */
  public final void selectItem(int state, int nextScreen) {

    if (state == 0) {

      openScreen(3);
    }
    else if (state > 0) {

      openScreen(nextScreen);
    }

  }

  /**
   * Called repeatedly. It applies a pending repaint, then, only while screen 2 is showing, asks
   * the model for a finished response and moves on according to subState.
   */
  public final void onEvent() {

    if (repaintPending) {

      repaintPending = false;
      contentView.repaintAll();
    }
    if (model.processResponse() && screenId == 2) {

      switch (subState) {
        case 0:
          selectItem(model.openJournals(), 4);
          break;
        case 1:
          selectItem(model.openUserInfo(getSlotTotal(5)), 5);
          break;
        case 2:
          selectItem(model.openPosts(), 6);
          break;
        case 3:
          selectItem(model.openContent(), 7);
          break;
        case 4:
        case 5:
        case 6:
          int result;
          if (subState == 4) {
            result = model.checkDeletePost();
          }
          else if (subState == 5) {
            result = model.checkNewPost();
          }
          else {
            result = model.checkEditPost();
          }
          // After deleting, posting or editing, a positive result resets the post list position to
          // the top and reopens it; 0 goes to screen 3 and a negative value keeps waiting.
          if (result == 0) {
            openScreen(3);
          }
          else if (result > 0) {
            clearSlot(8);
            openScreen(6);
          }
          break;
        case 7:
          // A negative result from openCategories means the category list is not ready yet, so the
          // form opens on a later call.
          if (model.openCategories() >= 0) {
            openPostView("Edit post", false);
          }
          break;
        case 8:
          if (model.openCategories() >= 0) {
            openPostView("New post", true);
          }
          break;
        case 50:
          selectItem(model.checkPicture(), 7);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Every form, alert and the canvas go through display.attach, so only one displayable is current
   * at a time.
   */
  public final void showDisplayable(Displayable d) {

    display.attach(d);

  }

  public final void showCanvas() {

    showDisplayable(canvas);
    // Flags a full repaint for the next onEvent, since the canvas may be stale after a form was
    // shown over it.
    repaintPending = true;

  }

  public final void showAlert(String title, String message) {

    Alert alert = new Alert(title, message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    showDisplayable(alert);

  }

  /**
   * If building the post form throws anything, it falls back to the post list screen and shows an
   * error alert over it.
   */
  public final void openPostView(String title, boolean newPost) {

    try {
      showDisplayable(new PostForm(title, newPost, model, this, 53));
    } catch (Throwable t) {
      openScreen(6);
      showCanvas();
      showAlert(labels[32], "System exception...");
    }

  }

  /**
   * Id indexes labels directly, for example 33 to 38 for the input checks; the title is always
   * labels[32].
   */
  public final void showError(int id) {

    showAlert(labels[32], labels[id]);

  }

  // handles the numbered menu and form actions and returns -1 when a new screen or form took over
  public final int lookup(int action) {

    // Stays 0 when an action shows a form or alert without loading a screen, or when the screen
    // failed to load.
    int result = 0;

    switch (action) {

      case 1: {

        // Home menu items save the home position first, so returning through action 10 or 21 lands
        // on the same row.
        captureHomeSlot();
        subState = 0;
        int res = model.openJournals();
        if (res < 0) {
          result = openScreen(2);
        }
        else if (res == 0) {
          result = openScreen(3);
        }
        else {
          result = openScreen(4);
        }
        break;
      }

      case 2:

        captureHomeSlot();
        result = openScreen(9);
        break;

      case 3:

        captureHomeSlot();
      // Action 3 saves the home position and then falls through; action 20 opens the same screen
      // without saving it.
      case 20:
        result = openScreen(11);
        break;

      case 4:

        captureHomeSlot();
        result = openScreen(1);
        break;

      case 5:

        saveSettings();
        display.dispose();
        break;

      case 10:

        // Action 10 resets the slot 1 position before going home; action 21 shares the go-home
        // step but leaves it alone.
        clearSlot(1);
      case 21:

        result = openScreen(0);
        break;

      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:

        captureSlot(9, 1);
        // Six consecutive actions map to screens 12 to 17; action 13 opens screen 14. Slot 1 keeps
        // the position on the list they were chosen from.
        result = openScreen(12 + action - 11);
        break;

      case 22:

        // Cancel stops the pending request named by subState and returns to the screen that
        // started it; any other subState does nothing.
        switch (subState) {
          case 0:
            model.cancelJournals();
            result = openScreen(0);
            break;
          case 1:
            model.cancelUserInfo();
            result = openScreen(0);
            break;
          case 2:
            model.cancelPosts();
            result = openScreen(4);
            break;
          case 3:
            model.cancelContent();
            result = openScreen(6);
            break;
          case 50:
            model.cancelPicture();
            result = openScreen(7);
            break;
          default:
            break;
        }
        break;

      case 23: {

        // Starts at -1 so the branches that don't report a status, and the default reload, still
        // open the waiting screen 2.
        int res = -1;
        switch (subState) {
          case 0:
            res = model.retryJournals();
            break;
          case 1:
            res = model.retryUserInfo();
            break;
          case 3:
            res = model.retryContent();
            break;
          case 4:
            model.deletePost();
            break;
          case 5:
            model.resendNewPost();
            break;
          case 6:
            model.resendEditPost();
            break;
          case 50:
            model.retryPicture();
            break;
          default:
            res = model.reloadPosts();
            break;
        }
        if (res < 0) {
          result = openScreen(2);
        }
        else if (res == 0) {
          result = openScreen(3);
        }
        break;
      }

      case 24:

        // Back leaves the error view for the screen that matches the failed step; post actions 3
        // to 6 all return to the post list.
        switch (subState) {
          case 0:
            result = openScreen(0);
            break;
          case 1:
            result = openScreen(9);
            break;
          case 2:
            result = openScreen(4);
            break;
          case 3:
          case 4:
          case 5:
          case 6:
            result = openScreen(6);
            break;
          case 50:
            result = openScreen(7);
            break;
          default:
            break;
        }
        break;

      case 25:

        clearSlot(4);
        result = openScreen(0);
        break;

      case 26: {

        // Saves the journal list position and uses it as the model's selected journal before
        // fetching posts.
        captureSlot(4, 4);
        model.selectedIndex = getSlotTotal(4);
        subState = 2;
        int res = model.openPosts();
        if (res < 0) {
          result = openScreen(2);
        }
        else if (res == 0) {
          result = openScreen(3);
        }
        else {
          result = openScreen(6);
        }
        break;
      }

      case 27:

        clearSlot(3);
        result = openScreen(9);
        break;

      case 28:

        clearSlot(8);
        result = openScreen(4);
        break;

      case 29:

        subState = 8;
        if (model.openCategories() < 0) {
          result = openScreen(2);
        }
        else {
          openPostView("New post", true);
        }
        break;

      case 30: {

        captureSlot(4, 8);
        int index;
        // Only rows above 0 can be deleted; row 0 does nothing. The confirm alert carries 56,
        // which this method handles by going back to the post list.
        if ((index = getSlotTotal(8)) > 0) {
          subState = 4;
          model.selectRow(index);
          showDisplayable(new ConfirmAlert(this, 56));
        }
        break;
      }

      case 31:

        clearSlot(8);
        subState = 2;
        model.reloadPosts();
        result = openScreen(2);
        break;

      case 32: {

        captureSlot(4, 8);
        // When selectedField is 1, screen 8 opens without any request.
        if (model.selectedField == 1) {
          result = openScreen(8);
          break;
        }
        subState = 3;
        int res = model.openContent();
        if (res < 0) {
          result = openScreen(2);
        }
        else if (res == 0) {
          result = openScreen(3);
        }
        else {
          result = openScreen(7);
        }
        break;
      }

      case 33:

        clearSlot(5);
        result = openScreen(0);
        break;

      case 34:

        // Starts an empty profile for the new-profile flow; action 61 later opens the account form
        // on this same object, so it depends on this step coming first.
        editProfile = new BlogAccount();
        showDisplayable(new ProviderChoiceForm(editProfile, this, 60));

        result = -1;
        break;

      case 35:

        if (model.countProfiles() > 0) {
          captureSlot(4, 5);
          showDisplayable(new ConfirmAlert(this, 46));
        }
        break;

      case 36:

        if (model.countProfiles() > 0) {

          captureSlot(4, 5);
          model.activateProfile(getSlotTotal(5));

          repaintPending = true;
        }
        break;

      case 37: {

        captureSlot(4, 5);
        subState = 1;
        int res = model.openUserInfo(getSlotTotal(5));
        if (res < 0) {
          result = openScreen(2);
        }
        else if (res == 0) {
          result = openScreen(3);
        }
        else {
          result = openScreen(5);
        }
        break;
      }

      case 38:

        // Action 38 with no profiles does nothing. Otherwise it selects the highlighted profile
        // and falls through into the shared edit code, with screen 9 as the return target.
        if (model.countProfiles() == 0) {
          break;
        }

        captureSlot(4, 5);
        model.selectedProfile = getSlotTotal(5);
        returnScreen = 9;
      case 45: {

        // Action 45 enters from the profile detail screen, so it returns there and saves that
        // list's position in slot 6.
        if (action == 45) {

          returnScreen = 10;
          captureSlot(4, 6);
        }
        // The form edits field-by-field string copies, so cancelling through action 42 leaves the
        // stored profile as it was; only action 43 writes them back with setProfile.
        editProfile = new BlogAccount();

        BlogAccount b = model.getCurrentProfile();
        editProfile.profileName = new String(b.profileName);
        editProfile.password = new String(b.password);
        editProfile.username = new String(b.username);
        editProfile.siteName = new String(b.siteName);
        editProfile.apiUrl = new String(b.apiUrl);
        editProfile.flags = b.flags;
        editProfile.provider = b.provider;
        editProfile.maxPosts = b.maxPosts;

        showDisplayable(new AccountForm("Change profile", editProfile, this, 42));

        result = -1;
        break;
      }

      case 39:

        captureSlot(4, 5);
        model.selectedProfile = getSlotTotal(5);
        result = openScreen(10);
        break;

      case 41:

        // A saved new profile is added, then the shared close step clears the working copy and
        // shows the profile list.
        model.addProfile(editProfile);
      case 40:
      case 60:

        editProfile = null;
        openScreen(9);
        showCanvas();
        break;

      case 43:

        model.setProfile(editProfile);
      case 42:

        editProfile = null;
        openScreen(returnScreen);
        showCanvas();
        break;

      case 44:

        clearSlot(6);
        result = openScreen(9);
        break;

      case 47:

        // Removes the profile at the position saved when the delete was confirmed (action 35),
        // then resets that list to its top.
        model.removeProfile(getSlotTotal(5));
        clearSlot(5);
      case 46:

        result = openScreen(9);
        showCanvas();
        break;

      case 48: {

        HtmlRenderer renderer = (HtmlRenderer) contentView.findById(4);
        // A negative mode means the renderer has a nested view open, such as a large picture, so
        // Back steps out of that first; only a second Back leaves the post.
        if (renderer.mode < 0) {

          renderer.back();
          contentView.repaintAll();
          break;
        }

        // Images loaded for this post are released before returning to the post list.
        model.clearImages();
        clearSlot(9);
        result = openScreen(6);
        break;
      }

      case 49:

        clearSlot(9);
        subState = 7;
        if (model.openCategories() < 0) {
          result = openScreen(2);
        }
        else {
          openPostView("Edit post", false);
        }
        break;

      case 50:

        captureSlot(4, 9);
        subState = 50;
        result = openScreen(2);
        break;

      case 51:

        clearSlot(7);
        result = openScreen(6);
        break;

      case 52: {

        subState = 3;
        int res = model.openContent();
        if (res < 0) {
          result = openScreen(2);
        }
        else if (res == 0) {
          result = openScreen(3);
        }
        else {
          result = openScreen(7);
        }
        break;
      }

      case 53:

        result = openScreen(6);
        showCanvas();
        break;

      case 54:

        subState = 6;
        result = openScreen(2);
        showCanvas();
        break;

      case 55:

        subState = 5;
        result = openScreen(2);
        showCanvas();
        break;

      case 56:

        result = openScreen(6);
        showCanvas();
        break;

      case 57:

        model.deletePost();
        subState = 4;
        result = openScreen(2);
        showCanvas();
        break;

      case 58:
      case 59: {

        subState = 3;
        // Action 58 moves to the previous post and 59 to the next; the result is read like
        // openContent's status, with 314159 meaning there is no post further in that direction.
        int row = model.moveToPost(action == 58 ? -1 : 1);
        if (row < 0) {
          result = openScreen(2);
        }
        else if (row == 0) {
          result = openScreen(3);
        }
        else if (row == 314159) {
          // 314159 signals that there is nothing more to page to
          contentView.setHeader("Reached end of list");
        }
        else {
          result = openScreen(7);
        }
        // Images are cleared only when the view actually leaves the current post; at the end of
        // the list they stay loaded for the post still on screen.
        if (row != 314159) {
          model.clearImages();
        }
        break;
      }

      case 61:

        // Relies on editProfile having been set by action 34; it opens the account form and
        // reports -1, since the form takes over the display.
        showDisplayable(new AccountForm("New profile", editProfile, this, 40));

        result = -1;
        break;

      default:
        break;

    }
    return result;

  }
}
