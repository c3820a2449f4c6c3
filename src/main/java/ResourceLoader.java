/*
 * Keeps a list of request tasks and one low-priority worker thread that does their HTTP work one
 * request at a time. UI-side calls such as openJournals, openPosts or newPost find or create a
 * DocumentState, mark it ready, and start it through beginRequest only when no request is active;
 * beginRequest chooses the body and url and wakes the worker through waitSignal. run then either
 * posts an XML body or, when body is null, fetches an image, and raises the signal flag.
 * processResponse, polled from the other side, parses the response or stores the image, records
 * the result or status on the active task, and then starts the next ready task. The class also
 * keeps the blog profiles, a cursor over the post tree and an id-keyed image cache.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ResourceLoader implements Runnable, TextParser
{
  public ResourceSource context;
  
  /**
   * TileSet entries looked up by their index field; slot 0 holds the placeholder added by the
   * constructor, and clearImages keeps it.
   */
  public Vector images;
  public Vector profiles;
  public int profileIndex;
  /**
   * Row of the journal list whose item text 7 keys the posts feed, the categories list and the
   * media upload.
   */
  public int selectedIndex;
  /**
   * Next id handed to a cached image; it starts at 1 because 0 belongs to the placeholder.
   */
  public int nextImageId;
  
  /**
   * All tasks, looked up by their depth field; several posts or categories tasks can share one id,
   * so those are told apart by blogId.
   */
  public Vector tasks;

  public HttpConnection connection;

  public XmlParser tree;
  /**
   * Cached position for seekNode, paired with cursorIndex; it must be reset whenever the node list
   * changes.
   */
  public TreeNode cursor;

  public TextNode contentNodes;

  public TreeNode rootNode;
  /**
   * Start of the list walked by seekNode, selectRow and countNodes; selectRow only records a post
   * when head is rootNode.
   */
  public TreeNode head;
  public int selectedField;
  /**
   * Value of the selected post node, used by content, delete and edit requests and by moveToPost.
   */
  public int postIndex;

  public HtmlParser parser;
  public HtmlTagProcessor reader;
  /**
   * Request to send for the active task; null makes run fetch an image instead of posting XML.
   */
  public OptionMenu body;
  public OutputStream outputStream;
  public InputStream inputStream;
  public String url;
  public BlogAccount profile;
  /**
   * Set by cancelRequest for whichever request is under way; download loops throw when they see
   * it, and beginRequest clears it.
   */
  public boolean cancelled;
  public TextNode displayed;
  public WaitSignal waitSignal;
  /**
   * Task being served by the worker, or null when idle; each start path checks it, so at most one
   * request runs at a time.
   */
  public DocumentState active;
  /**
   * Task whose status and fault getFaultCode and getFaultString report.
   */
  public DocumentState current;
  public String appKey;

  /**
   * Worker thread; setting it to null tells run and the download retry loops to stop.
   */
  public Thread thread;
  public int selectedProfile;
  public int cursorIndex;
  public int charOffset;
  public char[] text;
  /**
   * Decoded response characters; read serves these when text is null, with charOffset as the read
   * position.
   */
  public char[] decodedText;
  public Image image;
  /**
   * True when the picture request is the media upload looked up as id 4, false for a plain fetch
   * with id 9.
   */
  public boolean taskActive;
  /**
   * Stays -1 with bytesRead until a download begins; after that it holds the length the server
   * declared, or Integer.MAX_VALUE when none was given.
   */
  public int contentLength;
  public int readPos;
  /**
   * Set in stages during a request, so an exception leaves a code that shows how far the request
   * got; processResponse copies it to the task on failure.
   */
  public int status;
  public String statusText;
  public int bytesRead;
  
  public ResourceLoader(ResourceSource ctx, TileSet placeholder)
  {
    this.context = ctx;
    this.profiles = new Vector(2);
    this.tasks = new Vector(4);
    this.tree = new XmlParser(ctx);
    this.parser = new HtmlParser(ctx, tree);
    this.waitSignal = new WaitSignal();
    this.reader = new HtmlTagProcessor(ctx, tree);
    this.images = new Vector(4);
    this.appKey = "0123456789ABCDEF";
    // Tasks with ids 6 to 9 and the ImageItem are created once and reused: deletePost, newPost,
    // editPost and fetchPicture look them up by these ids.
    tasks.addElement(new DocumentState(ctx, 6));
    tasks.addElement(new DocumentState(ctx, 7));
    tasks.addElement(new DocumentState(ctx, 8));
    tasks.addElement(new DocumentState(ctx, 9));
    tasks.addElement(new ImageItem(ctx));
    images.addElement(new TileSet(0, placeholder));
    nextImageId = 1;
  }
  
  /**
   * Linear scan that returns null when no image has this id; large variants carry the id with its
   * high bit set.
   */
  public final TileSet findImage(int id)
  {
    int count = images.size();
    for (int i = 0; i < count; i++) {
      TileSet image = (TileSet)images.elementAt(i);
      if (image.index == id) {
        return image;
      }
    }
    return null;
  }

  public final void clearImages()
  {
    // the placeholder image at index 0 is kept
    int i = images.size() - 1;
    // Walks down from the end and stops before index 0, so only the placeholder is left.
    while (i > 0) {
      images.removeElementAt(i--);
    }
    displayed = null;
  }

  /**
   * Returns the first task whose depth equals id, or null; posts and categories tasks should be
   * found through findPosts and findCategories instead.
   */
  public final DocumentState findTask(int id)
  {
    int count = tasks.size();
    for (int i = 0; i < count; i++) {
      DocumentState task = (DocumentState)tasks.elementAt(i);
      if (task.depth == id) {
        return task;
      }
    }
    return null;
  }

  public final void removeTask(int id)
  {
    DocumentState task = findTask(id);
    if (task != null) {
      tasks.removeElement(task);
    }
  }

  /**
   * Walks backwards so that removing an element does not shift an unvisited one into the current
   * slot; passing null drops every posts feed.
   */
  public final void removePostsExcept(DocumentState exclude)
  {
    for (int i = tasks.size() - 1; i >= 0; i--) {
      DocumentState task = (DocumentState)tasks.elementAt(i);
      if ((task.depth == 2) && (task != exclude))
        tasks.removeElementAt(i);
    }
  }
  
  public final void removeCategories()
  {
    for (int i = tasks.size() - 1; i >= 0; i--) {
      DocumentState task = (DocumentState)tasks.elementAt(i);
      if (task.depth == 3)
        tasks.removeElementAt(i);
    }
  }

  /**
   * Called only when active is null: from queueIfIdle and resetAndQueue, or from processResponse
   * after it has cleared active.
   */
  public final void beginRequest(DocumentState task)
  {
    active = task;
    task.ready = true;
    
    // Id 9 is a plain picture GET, so body stays null; ids 6 to 8 send the request already stored
    // in pending.
    if (task.depth == 9) {
      body = null;
      url = task.url;
    }
    else if ((task.depth == 6) || (task.depth == 7) || (task.depth == 8)) {
      body = task.pending;
      url = profile.apiUrl;
    }
    else {
      // Any other task builds its request from the current profile's credentials, so profile must
      // already be set.
      body = active.createRequest(appKey, profile.username, profile.password);
      url = profile.apiUrl;
    }
    
    cancelled = false;
    bytesRead = -1;
    contentLength = -1;
    
    // Wakes the worker's await in run; the request fields above must be set before this call.
    waitSignal.signal();
  }

  /**
   * A non-negative level is returned at once without queuing; otherwise the task starts now, or is
   * marked ready so that processResponse starts it once the active request ends.
   */
  public final int queueIfIdle(DocumentState task)
  {
    int level = task.getLevel();
    if (level >= 0)
      return level;
    if (active == null) {
      beginRequest(task);
    } else {
      task.ready = true;
    }
    return level;
  }
  
  public final void resetAndQueue(DocumentState task)
  {
    // Clearing the stored result makes the task load again rather than reuse an earlier reply.
    task.current = null;
    
    if (active == null) {
      beginRequest(task);
    } else {
      task.ready = true;
    }
  }

  public final void cancelRequest(DocumentState task) {
    // A queued task that is not yet running simply leaves the queue; the active one is stopped
    // through the cancelled flag.
    if ((task.ready) && (active != task)) {
      task.ready = false;
    }
    cancelled = true;
  }
  
  public final SelectionMenu getUserInfo()
  {
    return (SelectionMenu)findTask(0);
  }
  
  public final ItemList getJournals()
  {
    return (ItemList)findTask(1);
  }

  public final void resetCursor()
  {
    cursorIndex = 0;
    cursor = head;
  }
  
  /**
   * Steps forward from the cached cursor, and restarts from head only when moving back. From index
   * 5 to target 3, it resets to 0 and steps three times. target must be below countNodes().
   */
  public final TreeNode seekNode(int target)
  {
    if (target < cursorIndex) {
      resetCursor();
    }
    while (cursorIndex < target) {
      cursor = cursor.nextSelected();
      cursorIndex += 1;
    }
    
    return cursor;
  }

  public final void selectRow(int target)
  {
    TreeNode node = head;
    for (int i = 0; i != target; i++) {
      node = node.nextSelected();
    }
    
    // Post fields are recorded only while the list starts at the tree root.
    if (head == rootNode) {
      selectedField = node.kind;
      postIndex = node.value;
    }
  }

  public final int countNodes()
  {
    TreeNode node = head;
    int count;
    for (count = 0; node != null; count++) {
      node = node.nextSelected();
    }
    return count;
  }

  public final int indexOfNode(TreeNode target)
  {
    TreeNode node = head;
    int i;
    // Counts the steps from head until it reaches the target's parent, which must be in the list.
    for (i = 0; node != target.parent; i++) {
      node = node.nextSelected();
    }
    return i;
  }
  
  public final int expandNode(int target)
  {
    TreeNode node = seekNode(target);
    int value = 0;
    // Returns 0 without change when the node is already open; expanding changes the list, so the
    // cursor is reset.
    if (!node.isExpanded()) {
      value = node.expand();
      resetCursor();
    }
    return value;
  }

  public final int collapseNode(int target)
  {
    TreeNode node = seekNode(target);
    int value = node.collapse();
    resetCursor();
    return value;
  }

  public final void deletePost()
  {
    // The delete request is built from the selected journal's feed and stored as pending on task
    // 6, which beginRequest sends.
    OptionMenu child = findPosts().createDeletePost(appKey, profile.username, profile.password, postIndex);
    DocumentState task = findTask(6);
    task.pending = child;
    resetAndQueue(task);
  }

  public final int checkDeletePost()
  {
    DocumentState task = findTask(6);
    // Returns -1 while the request is still queued or running, 0 when a reply sits in task.current
    // (processResponse stores one for ids 6 to 8 only on a fault), and 1 otherwise.
    if (task.ready) {
      return -1;
    }
    current = task;
    return task.current != null ? 0 : 1;
  }
  
  public final void newPost(String title, String[] categories, String content, boolean publish)
  {
    OptionMenu child = findPosts().createNewPost(appKey, profile.username, profile.password, title, categories, content, publish);
    DocumentState task = findTask(7);
    task.pending = child;
    resetAndQueue(task);
  }
  
  public final void resendNewPost()
  {
    // Sends the pending request left by the last newPost again, without rebuilding it.
    resetAndQueue(findTask(7));
  }

  public final int checkNewPost()
  {
    DocumentState task = findTask(7);
    if (task.ready) {
      return -1;
    }
    current = task;
    return task.current != null ? 0 : 1;
  }
  
  public final void editPost(String title, String[] categories, String content, boolean publish)
  {
    OptionMenu child = findPosts().createEditPost(appKey, profile.username, profile.password, postIndex, title, categories, content, publish);
    DocumentState task = findTask(8);
    task.pending = child;
    resetAndQueue(task);
  }
  
  public final void resendEditPost()
  {
    resetAndQueue(findTask(8));
  }

  public final int checkEditPost()
  {
    DocumentState task = findTask(8);
    if (task.ready) {
      return -1;
    }
    current = task;
    return task.current != null ? 0 : 1;
  }
  
  public final int checkPicture()
  {
    // taskActive picks the upload task or the plain fetch, the same way retryPicture and
    // cancelPicture choose.
    DocumentState task = taskActive ? findTask(4) : findTask(9);
    current = task;
    if (task.ready)
      return -1;
    return task.current != null ? 0 : 1;
  }
  
  public final void retryPicture()
  {
    if (taskActive) {
      resetAndQueue(findTask(4));
    }
    else {
      resetAndQueue(findTask(9));
    }
  }
  
  public final void cancelPicture()
  {
    if (taskActive) {
      cancelRequest(findTask(4));
    } else {
      cancelRequest(findTask(9));
    }
  }

  public final ImageItem getMediaObject()
  {
    ImageItem task = (ImageItem)findTask(4);
    // Tags the upload with the selected journal's id before the caller fills and sends it.
    task.blogId = getJournals().getItemText(7, selectedIndex);
    return task;
  }
  
  public final void fetchPicture(String pictureUrl, TextNode target)
  {
    DocumentState task = findTask(9);
    task.url = pictureUrl;
    taskActive = false;
    // When the image arrives, processResponse caches it and passes the new id to this node through
    // setValue.
    displayed = target;
    resetAndQueue(task);
  }
  
  public final void requestMediaObject(ImageItem task, TextNode target)
  {
    taskActive = true;
    current = task;
    displayed = target;
    resetAndQueue(task);
  }

  private final int checkProfileIndex(SelectionMenu task)
  {
    // Only the upper bound is tested here; on failure the status is recorded and 0 returned.
    if (profileIndex >= profiles.size()) {
      task.setStatus(-1, "No profiles defined.");
      return 0;
    }
    return 1;
  }

  public final int openUserInfo(int index)
  {
    SelectionMenu task = getUserInfo();
    // The first call creates and registers the task; later calls return -1 while it is still
    // pending.
    if (task == null) {
      task = new SelectionMenu(context);
      tasks.addElement(task);
      current = task;
    }
    else
    {
      current = task;
      if (task.ready)
        return -1;
    }
    profileIndex = index;
    
    if (checkProfileIndex(task) == 0)
      return 0;
    profile = ((BlogAccount)profiles.elementAt(index));
    
    return queueIfIdle(task);
  }

  public final int retryUserInfo()
  {
    SelectionMenu task = getUserInfo();
    if (task.ready)
      return -1;
    current = task;
    if (checkProfileIndex(task) == 0)
      return 0;
    // Dropping the stored result forces a reload; the method returns -1 whether it starts now or
    // waits in the queue.
    task.setCurrent(null);
    
    queueIfIdle(task);
    return -1;
  }

  public final void cancelUserInfo()
  {
    cancelRequest(getUserInfo());
  }

  public final int getUserInfoCount()
  {
    return getUserInfo().itemCount();
  }

  public final String getUserInfoText(int index)
  {
    return getUserInfo().getFieldText(index);
  }

  private final int checkActiveProfile(ItemList task)
  {
    // Also sets the profile field as a side effect, which later credential-based requests use.
    profile = findActiveProfile();
    if (profile == null) {
      task.setStatus(-2, "No profiles defined.");
      return 0;
    }
    return 1;
  }

  public final int openJournals()
  {
    ItemList task = getJournals();
    if (task == null) {
      task = new ItemList(context);
      tasks.addElement(task);
      current = task;
    }
    else
    {
      current = task;
      if (task.ready)
        return -1;
    }
    if (checkActiveProfile(task) == 0) {
      return 0;
    }
    return queueIfIdle(task);
  }

  public final int retryJournals()
  {
    ItemList task = getJournals();
    if (task.ready)
      return -1;
    current = task;
    
    if (checkActiveProfile(task) == 0)
      return 0;
    task.setCurrent(null);
    queueIfIdle(task);
    return -1;
  }

  public final void cancelJournals()
  {
    cancelRequest(getJournals());
  }

  public final int getJournalCount()
  {
    return getJournals().getCount();
  }

  public final String getJournalName(int index)
  {
    return getJournals().getItemText(8, index);
  }

  public final RssFeed findPosts()
  {
    ItemList task = getJournals();
    if (task != null) {
      // Each journal has its own feed, matched on id 2 and a blogId equal to the journal's item
      // text 7.
      String path = task.getItemText(7, selectedIndex);
      int count = tasks.size();
      for (int i = 0; i < count; i++) {
        DocumentState item = (DocumentState)tasks.elementAt(i);
        if ((item.depth == 2) && (((RssFeed)item).blogId.compareTo(path) == 0)) {
          return (RssFeed)item;
        }
      }
    }
    return null;
  }

  public final int openPosts()
  {
    RssFeed task = findPosts();
    if (task == null) {
      task = new RssFeed(context, getJournals().getItemText(7, selectedIndex));
      tasks.addElement(task);
      current = task;
    }
    else
    {
      current = task;
      if (task.ready)
        return -1;
    }
    task.setProfile(profile);
    
    int result = queueIfIdle(task);
    // The tree is rebuilt only when the feed already had a positive level, so it has data.
    if (result > 0) {
      rootNode = findPosts().buildTree(getJournals(), selectedIndex);
      head = rootNode;
      resetCursor();
    }
    return result;
  }

  public final int reloadPosts()
  {
    RssFeed task = findPosts();
    if (task.ready)
      return -1;
    current = task;
    task.setCurrent(null);
    
    queueIfIdle(task);
    return -1;
  }

  public final void cancelPosts()
  {
    cancelRequest(findPosts());
  }

  public final int openContent()
  {
    // The content request comes from the feed for the selected post, not from tasks.
    EntryHistory task = findPosts().getContentRequest(postIndex);
    current = task;
    if (task.ready) {
      return -1;
    }
    int result = queueIfIdle(task);
    if (result > 0) {
      // Content is parsed from text, which read serves while it is set; it is cleared afterwards
      // so read returns to decodedText.
      text = getContentText().toCharArray();
      readPos = 0;
      try {
        reader.start(this);
      } catch (EOFException e) {
        // end of input marks a completed parse
        contentNodes = reader.finish();
      } catch (Throwable t) {
        contentNodes = null;
        // A parse failure raises the result by one, so a caller can tell it from plain success,
        // for example 1 becomes 2.
        result++;
      }
      text = null;
    }
    return result;
  }

  public final int moveToPost(int delta)
  {
    int index = postIndex + delta;
    // From postIndex 0 with delta -1, index -1 is out of range and nothing changes.
    if ((index < 0) || (index >= findPosts().getCount())) {
      // sentinel for a move outside the entry list
      return 314159;
    }
    postIndex = index;
    return openContent();
  }

  public final String getContent()
  {
    return findPosts().getContent(postIndex);
  }

  public final String[] getCategories()
  {
    return findPosts().getCategories(postIndex);
  }

  public final String getContentText()
  {
    return findPosts().getContentText(postIndex);
  }
  
  public final int retryContent()
  {
    RssFeed task = findPosts();
    // Retry is refused while the feed's item request is still pending.
    if (task.itemCache.ready)
      return -1;
    current = task;
    task.setCurrent(null);
    
    queueIfIdle(task.getContentRequest(postIndex));
    return -1;
  }

  public final void cancelContent()
  {
    cancelRequest(findPosts().itemCache);
  }

  public final String getDetail(int index)
  {
    return findPosts().getDetail(index, postIndex);
  }

  public final ContentList findCategories()
  {
    ItemList task = getJournals();
    if (task != null) {
      String path = task.getItemText(7, selectedIndex);
      int count = tasks.size();
      for (int i = 0; i < count; i++) {
        DocumentState item = (DocumentState)tasks.elementAt(i);
        if ((item.depth == 3) && (((ContentList)item).blogId.compareTo(path) == 0)) {
          return (ContentList)item;
        }
      }
    }
    return null;
  }

  public final int openCategories()
  {
    ContentList task = findCategories();
    if (task == null) {
      task = new ContentList(context, getJournals().getItemText(7, selectedIndex));
      tasks.addElement(task);
      current = task;
    }
    else
    {
      current = task;
      // A task left at level 0 has its result dropped so it is fetched again.
      if (task.getLevel() == 0) {
        task.setCurrent(null);
      }
      if (task.ready)
        return -1;
    }
    // Categories load only when bit 4 of the profile flags is set; otherwise the status is
    // recorded and 0 returned.
    if ((profile.flags & 0x4) != 4) {
      task.setStatus(-1, "Not supported.");
      return 0;
    }
    
    return queueIfIdle(task);
  }

  public final int getFaultCode()
  {
    return current.getFaultCode();
  }

  public final String getFaultString()
  {
    return current.getFaultString();
  }

  public final int countProfiles()
  {
    return profiles.size();
  }

  public final BlogAccount getProfile(int index)
  {
    return (BlogAccount)profiles.elementAt(index);
  }

  public final BlogAccount getCurrentProfile()
  {
    return getProfile(selectedProfile);
  }

  public final void setProfile(BlogAccount value)
  {
    BlogAccount current = getCurrentProfile();
    // Changed flags make the cached posts, categories and images stale, so they are dropped before
    // the values are copied.
    if (current.flags != value.flags) {
      removePostsExcept(null);
      removeCategories();
      clearImages();
    }
    current.copyFrom(value);
  }

  public final void addProfile(BlogAccount item)
  {
    // selectedProfile points at the new entry; the first profile ever added becomes the current
    // one.
    selectedProfile = countProfiles();
    if (selectedProfile == 0)
      item.current = true;
    profiles.addElement(item);
    // User info and the journal list are dropped so that they reload for the new profile set.
    removeTask(0);
    removeTask(1);
  }

  public final void activateProfile(int index)
  {
    int count = countProfiles();
    // Clears every current mark first so that only the chosen profile stays current.
    for (int i = 0; i < count; i++) {
      getProfile(i).current = false;
    }
    getProfile(index).current = true;
    
    removeTask(0);
    removeTask(1);
    removePostsExcept(null);
    removeCategories();
    clearImages();
  }

  public final void removeProfile(int index)
  {
    profiles.removeElementAt(index);
    BlogAccount item = findActiveProfile();
    // When the removed profile was the current one, the first remaining profile takes over.
    if ((item == null) && (countProfiles() > 0)) {
      activateProfile(0);
    }
  }

  public final BlogAccount findActiveProfile()
  {
    int count = countProfiles();
    for (int i = 0; i < count; i++) {
      BlogAccount account = getProfile(i);
      if (account.current)
        return account;
    }
    return null;
  }
  
  public final synchronized void startLoading()
  {
    if (thread == null) {
      thread = new Thread(this);
      // Priority 1 is Thread.MIN_PRIORITY, which keeps network work behind the UI.
      thread.setPriority(1);
      thread.start();
    }
  }
  
  public final synchronized void stopLoading()
  {
    if (thread != null) {
      // Setting thread to null after waking the worker makes run return at its synchronized check.
      waitSignal.signalIfWaiting();
      thread = null;
    }
  }
  
  /**
   * Gives a parser its input: it copies up to buffer.length characters from text when set,
   * otherwise from decodedText, and returns 0 once the source is used up.
   */
  public final int read(char[] buffer)
    throws IOException
  {
    int available;
    int count;
    int length = buffer.length;
    if (text != null) {
      available = text.length - readPos;
      count = length > available ? available : length;
      System.arraycopy(text, readPos, buffer, 0, count);
      readPos += count;
    } else {
      available = decodedText.length - charOffset;
      count = length > available ? available : length;
      System.arraycopy(decodedText, charOffset, buffer, 0, count);
      charOffset += count;
    }
    return count;
  }
  
  public final boolean processResponse()
  {
    boolean result = false;
    // takeFlag is true once for each request the worker has finished; otherwise nothing happens
    // and false is returned.
    if (waitSignal.takeFlag()) {
      if (body == null) {
        // A null body means an image fetch: a decoded image is cached under a new id, and
        // otherwise a cancel or HTTP status is recorded.
        if (image != null) {
          TileSet refs = new TileSet(nextImageId++, image);
          images.addElement(refs);
          displayed.setValue(refs.index);
          image = null;
        }
        else if (cancelled) {
          active.setStatus(-1, "Cancelled");
        } else {
          active.setStatus(status, statusText);
        }
        result = true;
      }
      else {
        // decodedText is set only when postXml read and decoded the whole response.
        if (decodedText != null) {
          try {
            parser.parse(this);
          }
          catch (EOFException e) {
            // the parser signals a complete document by reaching end of input
            try {
              // A parse that ends with no reply counts as invalid data; the codes -1, -2 and -3
              // tell apart the stage where handling failed.
              if (parser.reply == null) {
                active.setStatus(-1, "Invalid data");
              } else {
                switch (active.depth) {
                case 4: 
                  if (parser.reply.fault) {
                    active.setCurrent(parser.reply);
                  }
                  else {
                    active.setCurrent(parser.reply);
                    ImageItem imageListTask = (ImageItem)active;
                    Image smallImage = imageListTask.getImage(true);
                    if (smallImage != null) {
                      TileSet refs = new TileSet(nextImageId++, smallImage);
                      images.addElement(refs);
                      displayed.setValue(refs.index);
                      Image largeImage = imageListTask.getImage(false);
                      if (largeImage != null) {
                        // the large variant shares the id with the high bit set
                        TileSet largeRefs = new TileSet(Integer.MIN_VALUE | refs.index, largeImage);
                        images.addElement(largeRefs);
                      }
                    }
                    active.setCurrent(null);
                  }
                  break;
                case 6: 
                  if (parser.reply.fault) {
                    active.setCurrent(parser.reply);
                  }
                  else {
                    // The deleted post is taken out of the visible list by matching a kind-0 node
                    // whose value is postIndex.
                    TreeNode node = head.next;
                    while (node != null) {
                      if ((node.kind == 0) && (node.value == postIndex)) {
                        node.unlinkSelf();
                        resetCursor();
                        break;
                      }
                      node = node.next;
                    }
                    
                    // Other journals' feeds are dropped, so they reload after the change.
                    removePostsExcept(findPosts());
                  }
                  break;
                case 7: 
                  if (parser.reply.fault) {
                    active.setCurrent(parser.reply);
                  }
                  else
                  {
                    RssFeed feed = findPosts();
                    // The new post is added with the value of the reply's first child, then the
                    // tree is rebuilt so it shows up.
                    feed.addItem(active.pending, ((TextValue)parser.reply.children.elementAt(0)).value);
                    
                    rootNode = feed.buildTree(getJournals(), selectedIndex);
                    head = rootNode;
                    resetCursor();
                    
                    removePostsExcept(feed);
                  }
                  
                  break;
                case 8: 
                  if (parser.reply.fault) {
                    active.setCurrent(parser.reply);
                  }
                  else
                  {
                    RssFeed feed = findPosts();
                    feed.updateItem(active.pending);
                    removePostsExcept(feed);
                  }
                  
                  break;
                default: 
                  active.setCurrent(parser.reply);
                }
                
              }
            }
            catch (OutOfMemoryError e1) {
              active.setStatus(-1, "Out of memory");
            } catch (Throwable t) {
              active.setStatus(-3, "Invalid data");
            }
            parser.reply = null;
          } catch (Throwable t) {
            active.setStatus(-2, "Invalid data");
          }
          decodedText = null;
        }
        else if (cancelled) {
          active.setStatus(-2, "Cancelled");
        } else {
          active.setStatus(status, statusText);
        }
        result = true;
      }
      // The finished task stops being pending, and clearing active lets the loop below start
      // another task.
      active.ready = false;
      active = null;
      // start a request that was asked while this one was under way
      for (int i = tasks.size() - 1; i >= 0; i--) {
        DocumentState task = (DocumentState)tasks.elementAt(i);
        // A feed's own flag is not tested here; its item cache stands in for it when that is
        // ready.
        if ((task.depth == 2) && ((RssFeed)task).itemCache.ready) {
          task = ((RssFeed)task).itemCache;
        }
        if (task.ready) {
          beginRequest(task);
          break;
        }
      }
    }
    
    return result;
  }
  
  public final void writeState(DataOutputStream output) throws IOException
  {
    // Writes a version byte, then the count as one byte, then each profile; readState skips data
    // whose version is above 1.
    output.writeByte(1);
    int count = countProfiles();
    output.writeByte(count);
    for (int i = 0; i < count; i++)
      getProfile(i).writeTo(output);
  }
  
  public final void readState(DataInputStream input) throws IOException
  {
    int version = input.readByte();
    if (version > 1) {
      return;
    }
    int count = input.readByte();
    for (int i = 0; i < count; i++) {
      BlogAccount account = new BlogAccount();
      account.readFrom(input);
      profiles.addElement(account);
    }
  }
  
  public final boolean isEncodingSupported(String encoding)
  {
    boolean value = true;
    try {
      // Decodes a fixed four-byte array; any exception means the encoding is not available.
      new String(new byte[] { 74, 117, 110, 107 }, encoding);
    } catch (Throwable t) {
      value = false;
    }
    return value;
  }

  public final void postXml()
    throws IOException
  {
    // Only redirects loop again; up to 5 connections are tried, and the loop also stops once
    // thread is null.
    int retries = 5;
    boolean loop = true;
    String itemName = url;
    
    while ((loop) && (retries > 0) && (thread != null)) {
      status = -20;
      statusText = "HTTP failure";
      loop = false;
      retries--;
      
      connection = ((HttpConnection)Connector.open(itemName));
      connection.setRequestMethod("POST");
      connection.setRequestProperty("User-Agent", "Profile/" + System.getProperty("microedition.profiles") + " Configuration/" + System.getProperty("microedition.configuration"));
      
      connection.setRequestProperty("Accept", "text/xml");

      String inputEncoding = "UTF-8";
      String outputEncoding = inputEncoding;
      // Falls back from UTF-8 to UTF8 and then to the platform default encoding for the request
      // body.
      if (!isEncodingSupported(outputEncoding)) {
        outputEncoding = "UTF8";
        if (!isEncodingSupported(outputEncoding)) {
          inputEncoding = outputEncoding = System.getProperty("microedition.encoding");
        }
      }
      connection.setRequestProperty("Accept-Charset", inputEncoding);
      
      connection.setRequestProperty("Content-Type", "text/xml; charset=" + inputEncoding);
      
      status = -21;
      byte[] payload;
      try {
        // If encoding fails, the body is built again and encoded with the platform default.
        payload = body.build().buffer.toString().getBytes(outputEncoding);
      } catch (Throwable t) {
        payload = body.build().buffer.toString().getBytes();
      }
      status = -22;
      
      connection.setRequestProperty("Content-Length", Integer.toString(payload.length));
      
      outputStream = connection.openOutputStream();
      outputStream.write(payload);
      
      try
      {
        // A short pause before the output stream is closed.
        Thread.sleep(100L);
        Thread.yield();
      }
      catch (InterruptedException e) {}
      
      status = -23;
      outputStream.close();
      outputStream = null;
      
      if (thread == null) {
        break;
      }
      bytesRead = 0;
      
      status = connection.getResponseCode();
      switch (status) {
      case 200: 
      case 201: 
      case 203: 
      case 205: 
        // success: keep the connection open and leave the loop
        statusText = null;
        // loop is still false, so continue ends the while loop with the connection kept open for
        // reading.
        continue;
      case 301: 
      case 302: 
      case 307: 
        // Redirects follow the location header; a missing header ends the loop with the connection
        // closed.
        itemName = connection.getHeaderField("location");
        if (itemName != null) {
          loop = true;
        }
        break;
      }
      statusText = connection.getResponseMessage();
      connection.close();
      connection = null;
    }
    
    // A stop request closes any connection and records the code 303 as cancelled.
    if (thread == null) {
      if (connection != null) {
        connection.close();
      }
      connection = null;
      
      status = 303;
      statusText = "Cancelled";
    }
    
    if (connection == null)
      return;
    inputStream = connection.openInputStream();
    
    String contentType = connection.getType();
    if (contentType == null) {
      contentType = "";
    }
    
    String inputEncoding = "UTF-8";
    // A response charset of UTF-8 or utf-8 is tried in several spellings, and the method throws
    // when none is supported.
    if (contentType.indexOf(inputEncoding) >= 0) {
      if (!isEncodingSupported(inputEncoding)) {
        inputEncoding = "UTF8";
        if (!isEncodingSupported(inputEncoding)) {
          inputEncoding = "utf-8";
          if (!isEncodingSupported(inputEncoding)) {
            inputEncoding = "utf8";
            if (!isEncodingSupported(inputEncoding))
              throw new UnsupportedEncodingException();
          }
        }
      }
    } else {
      inputEncoding = "utf-8";
      if (contentType.indexOf(inputEncoding) >= 0) {
        if (!isEncodingSupported(inputEncoding)) {
          inputEncoding = "utf8";
          if (!isEncodingSupported(inputEncoding)) {
            inputEncoding = "UTF-8";
            if (!isEncodingSupported(inputEncoding)) {
              inputEncoding = "UTF8";
              if (!isEncodingSupported(inputEncoding))
                throw new UnsupportedEncodingException();
            }
          }
        }
      } else {
        int charsetIndex = contentType.indexOf("charset=");
        if (charsetIndex >= 0) {
          // Takes the text after charset= to the end; for text/xml; charset=ISO-8859-1 this gives
          // ISO-8859-1, and an unsupported value falls back to UTF-8.
          inputEncoding = contentType.substring(charsetIndex + 8);
          if (!isEncodingSupported(inputEncoding)) {
            charsetIndex = -1;
          }
        }
        if (charsetIndex < 0) {
          inputEncoding = "UTF-8";
        }
      }
    }
    byte[] bytes = new byte[2048];
    contentLength = ((int)connection.getLength());
    // With no declared length, reading goes on until the stream ends.
    if (contentLength == -1) {
      contentLength = Integer.MAX_VALUE;
    }
    for (;;)
    {
      if (bytesRead >= contentLength)
        break;
      int b = inputStream.read();
      if (b == -1)
        break;
      // The buffer grows by 2048 bytes each time it fills, so a 5000-byte response needs three
      // allocations of 2048, 4096 and 6144 bytes.
      if (bytesRead == bytes.length) {
        byte[] bytes2 = new byte[bytes.length + 2048];
        System.arraycopy(bytes, 0, bytes2, 0, bytes.length);
        bytes = bytes2;
      }
      bytes[(bytesRead++)] = ((byte)b);
      
      if (cancelled) {
        throw new IOException();
      }
    }
    
    inputStream.close();
    inputStream = null;
    connection.close();
    connection = null;
    
    // Status is set before decoding, so a decoding exception reports unsupported encoding.
    status = -1;
    statusText = "Unsupported encoding";
    decodedText = new String(bytes, 0, bytesRead, inputEncoding).toCharArray();
    charOffset = 0;
  }

  public final void fetchImage()
    throws IOException
  {
    String itemName = url;
    int retries = 5;
    boolean loop = true;
    
    // Same retry and redirect handling as postXml, but with a GET and no request body.
    while ((loop) && (retries > 0) && (thread != null)) {
      loop = false;
      retries--;
      
      connection = ((HttpConnection)Connector.open(itemName));
      connection.setRequestMethod("GET");
      
      connection.setRequestProperty("User-Agent", "Profile/" + System.getProperty("microedition.profiles") + " Configuration/" + System.getProperty("microedition.configuration"));
      
      connection.setRequestProperty("Accept", "image/*");
      
      bytesRead = 0;
      
      status = connection.getResponseCode();
      switch (status) {
      case 200: 
      case 201: 
      case 203: 
      case 205: 
        // success: keep the connection open and leave the loop
        statusText = null;
        continue;
      case 301: 
      case 302: 
      case 307: 
        itemName = connection.getHeaderField("location");
        if (itemName != null) {
          loop = true;
        }
        break;
      }
      statusText = connection.getResponseMessage();
      connection.close();
      connection = null;
    }
    
    if (thread == null) {
      if (connection != null) {
        connection.close();
      }
      connection = null;
      
      status = 303;
      statusText = "Cancelled";
    }
    
    if (connection == null)
      return;
    byte[] bytes = new byte[2048];
    inputStream = connection.openInputStream();
    
    contentLength = ((int)connection.getLength());
    if (contentLength == -1) {
      contentLength = Integer.MAX_VALUE;
    }
    for (;;)
    {
      if (bytesRead >= contentLength)
        break;
      int b = inputStream.read();
      if (b == -1)
        break;
      if (bytesRead == bytes.length) {
        byte[] bytes2 = new byte[bytes.length + 2048];
        System.arraycopy(bytes, 0, bytes2, 0, bytes.length);
        bytes = bytes2;
      }
      bytes[(bytesRead++)] = ((byte)b);
      
      if (cancelled) {
        throw new IOException();
      }
    }
    
    inputStream.close();
    inputStream = null;
    connection.close();
    connection = null;
    
    // Set before decoding, so a failure in createImage leaves this status for processResponse.
    status = -1;
    statusText = "Unsupported image format";
    image = Image.createImage(bytes, 0, bytesRead);
  }
  
  private final void closeStreams()
  {
    try {
      if (outputStream != null) {
        outputStream.close();
        outputStream = null;
      }
      if (inputStream != null) {
        inputStream.close();
        inputStream = null;
      }
      if (connection != null) {
        connection.close();
        connection = null;
      }
    } catch (Throwable t) {
      // If a close throws, all references are dropped anyway, so the next request starts with none
      // left open.
      outputStream = null;
      inputStream = null;
      connection = null;
    }
  }

  public final void run()
  {
    for (;;)
    {
      waitSignal.await();
      // Synchronized with stopLoading, so a stop request is seen before any new work starts.
      synchronized (this) {
        if (thread == null) {
          return;
        }
      }
      try
      {
        if (body == null) {
          fetchImage();
        } else {
          postXml();
        }
      } catch (OutOfMemoryError e) {
        status = -2;
        statusText = "Out of memory";
        closeStreams();
      } catch (Throwable t) {
        closeStreams();
      }
      waitSignal.setFlag();
    }
  }
}
