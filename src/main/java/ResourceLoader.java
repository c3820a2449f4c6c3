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
  
  public Vector images;
  public Vector profiles;
  public int profileIndex;
  public int selectedIndex;
  public int nextImageId;
  
  public Vector tasks;

  public HttpConnection connection;

  public XmlParser tree;
  public TreeNode cursor;

  public TextNode parseError;

  public TreeNode rootNode;
  public TreeNode head;
  public int lastRow;
  public int rowIndex;

  public HtmlParser parser;
  public HtmlTagProcessor reader;
  public OptionMenu body;
  public OutputStream outputStream;
  public InputStream inputStream;
  public String url;
  public BlogAccount profile;
  public boolean cancelled;
  public TextNode displayed;
  public WaitSignal cache;
  public DocumentState active;
  public DocumentState current;
  public String hexDigits;

  public Thread thread;
  public int profileCount;
  public int cursorIndex;
  public int charOffset;
  public char[] text;
  public char[] decodedText;
  public Image image;
  public boolean taskActive;
  public int contentLength;
  public int readPos;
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
    this.cache = new WaitSignal();
    this.reader = new HtmlTagProcessor(ctx, tree);
    this.images = new Vector(4);
    this.hexDigits = "0123456789ABCDEF";
    tasks.addElement(new DocumentState(ctx, 6));
    tasks.addElement(new DocumentState(ctx, 7));
    tasks.addElement(new DocumentState(ctx, 8));
    tasks.addElement(new DocumentState(ctx, 9));
    tasks.addElement(new ImageItem(ctx));
    images.addElement(new TileSet(0, placeholder));
    nextImageId = 1;
  }
  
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
    while (i > 0) {
      images.removeElementAt(i--);
    }
    displayed = null;
  }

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

  public final void removeSessionsExcept(DocumentState exclude)
  {
    for (int i = tasks.size() - 1; i >= 0; i--) {
      DocumentState task = (DocumentState)tasks.elementAt(i);
      if ((task.depth == 2) && (task != exclude))
        tasks.removeElementAt(i);
    }
  }
  
  public final void removeListTasks()
  {
    for (int i = tasks.size() - 1; i >= 0; i--) {
      DocumentState task = (DocumentState)tasks.elementAt(i);
      if (task.depth == 3)
        tasks.removeElementAt(i);
    }
  }

  public final void beginRequest(DocumentState task)
  {
    active = task;
    task.ready = true;
    
    if (task.depth == 9) {
      body = null;
      url = task.label;
    }
    else if ((task.depth == 6) || (task.depth == 7) || (task.depth == 8)) {
      body = task.pending;
      url = profile.apiUrl;
    }
    else {
      body = active.createChild(hexDigits, profile.username, profile.password);
      url = profile.apiUrl;
    }
    
    cancelled = false;
    bytesRead = -1;
    contentLength = -1;
    
    cache.signal();
  }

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
    task.current = null;
    
    if (active == null) {
      beginRequest(task);
    } else {
      task.ready = true;
    }
  }

  public final void releaseTask(DocumentState task) {
    if ((task.ready) && (active != task)) {
      task.ready = false;
    }
    cancelled = true;
  }
  
  public final SelectionMenu getHeadTask()
  {
    return (SelectionMenu)findTask(0);
  }
  
  public final ItemList getSettingsTask()
  {
    return (ItemList)findTask(1);
  }

  public final void resetCursor()
  {
    cursorIndex = 0;
    cursor = head;
  }
  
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
    
    if (head == rootNode) {
      lastRow = node.startOffset;
      rowIndex = node.endOffset;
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
    for (i = 0; node != target.parent; i++) {
      node = node.nextSelected();
    }
    return i;
  }
  
  public final int readNodeInt(int target)
  {
    TreeNode node = seekNode(target);
    int value = 0;
    if (!node.isMarked()) {
      value = node.countSelected();
      resetCursor();
    }
    return value;
  }

  public final int readNodeWord(int target)
  {
    TreeNode node = seekNode(target);
    int value = node.clearSelected();
    resetCursor();
    return value;
  }

  public final void queueFirstTask()
  {
    OptionMenu child = findSessionEntry().newDatedItem(hexDigits, profile.username, profile.password, rowIndex);
    DocumentState task = findTask(6);
    task.pending = child;
    resetAndQueue(task);
  }

  public final int checkFirstTask()
  {
    DocumentState task = findTask(6);
    if (task.ready) {
      return -1;
    }
    current = task;
    return task.current != null ? 0 : 1;
  }
  
  public final void queueSecondTask(String path, String[] values, String title, boolean update)
  {
    OptionMenu child = findSessionEntry().newEntry(hexDigits, profile.username, profile.password, path, values, title, update);
    DocumentState task = findTask(7);
    task.pending = child;
    resetAndQueue(task);
  }
  
  public final void dismissSecondTask()
  {
    resetAndQueue(findTask(7));
  }

  public final int checkSecondTask()
  {
    DocumentState task = findTask(7);
    if (task.ready) {
      return -1;
    }
    current = task;
    return task.current != null ? 0 : 1;
  }
  
  public final void queueThirdTask(String path, String[] values, String title, boolean update)
  {
    OptionMenu child = findSessionEntry().newEntryAt(hexDigits, profile.username, profile.password, rowIndex, path, values, title, update);
    DocumentState task = findTask(8);
    task.pending = child;
    resetAndQueue(task);
  }
  
  public final void dismissThirdTask()
  {
    resetAndQueue(findTask(8));
  }

  public final int checkThirdTask()
  {
    DocumentState task = findTask(8);
    if (task.ready) {
      return -1;
    }
    current = task;
    return task.current != null ? 0 : 1;
  }
  
  public final int checkCurrentTask()
  {
    DocumentState task = taskActive ? findTask(4) : findTask(9);
    current = task;
    if (task.ready)
      return -1;
    return task.current != null ? 0 : 1;
  }
  
  public final void dropCurrentTask()
  {
    if (taskActive) {
      resetAndQueue(findTask(4));
    }
    else {
      resetAndQueue(findTask(9));
    }
  }
  
  public final void finishCurrentTask()
  {
    if (taskActive) {
      releaseTask(findTask(4));
    } else {
      releaseTask(findTask(9));
    }
  }

  public final ImageItem getOptionTask()
  {
    ImageItem task = (ImageItem)findTask(4);
    task.name = getSettingsTask().getItemText(7, selectedIndex);
    return task;
  }
  
  public final void setNameAndListener(String name, TextNode target)
  {
    DocumentState task = findTask(9);
    task.label = name;
    taskActive = false;
    displayed = target;
    resetAndQueue(task);
  }
  
  public final void setOptionAndListener(ImageItem task, TextNode target)
  {
    taskActive = true;
    current = task;
    displayed = target;
    resetAndQueue(task);
  }

  private final int checkProfileIndex(SelectionMenu task)
  {
    if (profileIndex >= profiles.size()) {
      task.setStatus(-1, "No profiles defined.");
      return 0;
    }
    return 1;
  }

  public final int selectProfile(int index)
  {
    SelectionMenu task = getHeadTask();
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

  public final int refreshProfile()
  {
    SelectionMenu task = getHeadTask();
    if (task.ready)
      return -1;
    current = task;
    if (checkProfileIndex(task) == 0)
      return 0;
    task.setCurrent(null);
    
    queueIfIdle(task);
    return -1;
  }

  public final void finishProfile()
  {
    releaseTask(getHeadTask());
  }

  public final int getItemCount()
  {
    return getHeadTask().itemCount();
  }

  public final String getProfileItem(int index)
  {
    return getHeadTask().resolveIndex(index);
  }

  private final int checkActiveSettings(ItemList task)
  {
    profile = findActiveProfile();
    if (profile == null) {
      task.setStatus(-2, "No profiles defined.");
      return 0;
    }
    return 1;
  }

  public final int openSettings()
  {
    ItemList task = getSettingsTask();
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
    if (checkActiveSettings(task) == 0) {
      return 0;
    }
    return queueIfIdle(task);
  }

  public final int closeSettings()
  {
    ItemList task = getSettingsTask();
    if (task.ready)
      return -1;
    current = task;
    
    if (checkActiveSettings(task) == 0)
      return 0;
    task.setCurrent(null);
    queueIfIdle(task);
    return -1;
  }

  public final void finishSettings()
  {
    releaseTask(getSettingsTask());
  }

  public final int getSettingsCount()
  {
    return getSettingsTask().getCount();
  }

  public final String getSettingsName(int index)
  {
    return getSettingsTask().getItemText(8, index);
  }

  public final RssFeed findSessionEntry()
  {
    ItemList task = getSettingsTask();
    if (task != null) {
      String path = task.getItemText(7, selectedIndex);
      int count = tasks.size();
      for (int i = 0; i < count; i++) {
        DocumentState item = (DocumentState)tasks.elementAt(i);
        if ((item.depth == 2) && (((RssFeed)item).feedUrl.compareTo(path) == 0)) {
          return (RssFeed)item;
        }
      }
    }
    return null;
  }

  public final int openSession()
  {
    RssFeed task = findSessionEntry();
    if (task == null) {
      task = new RssFeed(context, getSettingsTask().getItemText(7, selectedIndex));
      tasks.addElement(task);
      current = task;
    }
    else
    {
      current = task;
      if (task.ready)
        return -1;
    }
    task.setFeedInfo(profile);
    
    int result = queueIfIdle(task);
    if (result > 0) {
      rootNode = findSessionEntry().buildTree(getSettingsTask(), selectedIndex);
      head = rootNode;
      resetCursor();
    }
    return result;
  }

  public final int closeSession()
  {
    RssFeed task = findSessionEntry();
    if (task.ready)
      return -1;
    current = task;
    task.setCurrent((OptionMenu)null);
    
    queueIfIdle(task);
    return -1;
  }

  public final void finishSession()
  {
    releaseTask(findSessionEntry());
  }

  public final int readEntry()
  {
    EntryHistory task = findSessionEntry().getArticle(rowIndex);
    current = task;
    if (task.ready) {
      return -1;
    }
    int result = queueIfIdle(task);
    if (result > 0) {
      text = getNodeText().toCharArray();
      readPos = 0;
      try {
        reader.start(this);
      } catch (EOFException e) {
        // end of input marks a completed parse
        parseError = reader.finish();
      } catch (Throwable t) {
        parseError = null;
        result++;
      }
      text = null;
    }
    return result;
  }

  public final int moveAndRead(int delta)
  {
    int index = rowIndex + delta;
    if ((index < 0) || (index >= findSessionEntry().getCount())) {
      // sentinel for a move outside the entry list
      return 314159;
    }
    rowIndex = index;
    return readEntry();
  }

  public final String getNodeName()
  {
    return findSessionEntry().getContent(rowIndex);
  }

  public final String[] getNodeValues()
  {
    return findSessionEntry().getCategories(rowIndex);
  }

  public final String getNodeText()
  {
    return findSessionEntry().getRawCategories(rowIndex);
  }
  
  public final int closeNodeEntry()
  {
    RssFeed task = findSessionEntry();
    if (task.itemCache.ready)
      return -1;
    current = task;
    task.setCurrent((OptionMenu)null);
    
    queueIfIdle(task.getArticle(rowIndex));
    return -1;
  }

  public final void finishNodeEntry()
  {
    releaseTask(findSessionEntry().itemCache);
  }

  public final String getNodeValue(int index)
  {
    return findSessionEntry().getFieldDisplay(index, rowIndex);
  }

  public final ContentList findListEntry()
  {
    ItemList task = getSettingsTask();
    if (task != null) {
      String path = task.getItemText(7, selectedIndex);
      int count = tasks.size();
      for (int i = 0; i < count; i++) {
        DocumentState item = (DocumentState)tasks.elementAt(i);
        if ((item.depth == 3) && (((ContentList)item).name.compareTo(path) == 0)) {
          return (ContentList)item;
        }
      }
    }
    return null;
  }

  public final int openListEntry()
  {
    ContentList task = findListEntry();
    if (task == null) {
      task = new ContentList(context, getSettingsTask().getItemText(7, selectedIndex));
      tasks.addElement(task);
      current = task;
    }
    else
    {
      current = task;
      if (task.getLevel() == 0) {
        task.setCurrent(null);
      }
      if (task.ready)
        return -1;
    }
    if ((profile.flags & 0x4) != 4) {
      task.setStatus(-1, "Not supported.");
      return 0;
    }
    
    return queueIfIdle(task);
  }

  public final int getCurrentCount()
  {
    return current.getFirstIntValue();
  }

  public final String getCurrentName()
  {
    return current.getFirstStringValue();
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
    return getProfile(profileCount);
  }

  public final void setProfile(BlogAccount value)
  {
    BlogAccount current = getCurrentProfile();
    if (current.flags != value.flags) {
      removeSessionsExcept(null);
      removeListTasks();
      clearImages();
    }
    current.copyFrom(value);
  }

  public final void addProfile(BlogAccount item)
  {
    profileCount = countProfiles();
    if (profileCount == 0)
      item.current = true;
    profiles.addElement(item);
    removeTask(0);
    removeTask(1);
  }

  public final void activateProfile(int index)
  {
    int count = countProfiles();
    for (int i = 0; i < count; i++) {
      getProfile(i).current = false;
    }
    getProfile(index).current = true;
    
    removeTask(0);
    removeTask(1);
    removeSessionsExcept(null);
    removeListTasks();
    clearImages();
  }

  public final void removeProfile(int index)
  {
    profiles.removeElementAt(index);
    BlogAccount item = findActiveProfile();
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
      thread.setPriority(1);
      thread.start();
    }
  }
  
  public final synchronized void stopLoading()
  {
    if (thread != null) {
      cache.signalIfWaiting();
      thread = null;
    }
  }
  
  public final int parse(char[] buffer)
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
    if (cache.takeFlag()) {
      if (body == null) {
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
        if (decodedText != null) {
          try {
            parser.parse(this);
          }
          catch (EOFException e) {
            // the parser signals a complete document by reaching end of input
            try {
              if (parser.pendingText == null) {
                active.setStatus(-1, "Invalid data");
              } else {
                switch (active.depth) {
                case 4: 
                  if (parser.pendingText.editable) {
                    active.setCurrent(parser.pendingText);
                  }
                  else {
                    active.setCurrent(parser.pendingText);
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
                  if (parser.pendingText.editable) {
                    active.setCurrent(parser.pendingText);
                  }
                  else {
                    TreeNode node = head.next;
                    while (node != null) {
                      if ((node.startOffset == 0) && (node.endOffset == rowIndex)) {
                        node.unlinkSelf();
                        resetCursor();
                        break;
                      }
                      node = node.next;
                    }
                    
                    removeSessionsExcept(findSessionEntry());
                  }
                  break;
                case 7: 
                  if (parser.pendingText.editable) {
                    active.setCurrent(parser.pendingText);
                  }
                  else
                  {
                    RssFeed feed = findSessionEntry();
                    feed.addItem(active.pending, ((TextValue)parser.pendingText.children.elementAt(0)).value);
                    
                    rootNode = feed.buildTree(getSettingsTask(), selectedIndex);
                    head = rootNode;
                    resetCursor();
                    
                    removeSessionsExcept(feed);
                  }
                  
                  break;
                case 8: 
                  if (parser.pendingText.editable) {
                    active.setCurrent(parser.pendingText);
                  }
                  else
                  {
                    RssFeed feed = findSessionEntry();
                    feed.updateItem(active.pending);
                    removeSessionsExcept(feed);
                  }
                  
                  break;
                default: 
                  active.setCurrent(parser.pendingText);
                }
                
              }
            }
            catch (OutOfMemoryError e1) {
              active.setStatus(-1, "Out of memory");
            } catch (Throwable t) {
              active.setStatus(-3, "Invalid data");
            }
            parser.pendingText = null;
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
      active.ready = false;
      active = null;
      // start a request that was asked while this one was under way
      for (int i = tasks.size() - 1; i >= 0; i--) {
        DocumentState task = (DocumentState)tasks.elementAt(i);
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
      new String(new byte[] { 74, 117, 110, 107 }, encoding);
    } catch (Throwable t) {
      value = false;
    }
    return value;
  }

  public final void postXml()
    throws IOException
  {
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
    inputStream = connection.openInputStream();
    
    String contentType = connection.getType();
    if (contentType == null) {
      contentType = "";
    }
    
    String inputEncoding = "UTF-8";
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
      outputStream = null;
      inputStream = null;
      connection = null;
    }
  }

  public final void run()
  {
    for (;;)
    {
      cache.await();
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
      cache.setFlag();
    }
  }
}
