/*
 * Acts as the MIDlet entry point: the constructor measures a canvas, picks a tile code table and a
 * colour map for that screen size, and builds the ContentView and the GameScreen that share it.
 * startApp creates a BlogClient only when none exists, loads the startup records into the view
 * once, and opens screen 0. pauseApp stops the canvas, saves settings and drops the client, so the
 * next startApp builds a new client and opens screen 0 again. The static block assembles the cell
 * arrays into per-screen layouts and the startup and screen lists handed to BlogClient.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TheZpace extends MIDlet
    implements DisplayHandler {
  /**
   * Passed unchanged to the ContentView constructor together with the chosen tileCodes and
   * colorMap; like every spriteSet array it holds nine values.
   */
  private static final int[] colors = {0, 16777215, 16764465, 9752064, 128, 16777215, 131584, 16764465, 11184895};

  /**
   * Fallback for tileCodes when no size test in the constructor matches, for example a 240x320
   * canvas, which fails every width and height check.
   */
  private static final int[] defaultBounds = {0, 9175180, 1441792, 8323091, 262164, 8257660, 65556, 8323167, 131169, 8257648,
      131184, 8257663, 1441792, 8323091, 262164, 8257660, 65556, 8323199, 131188, 8257660, 131092, 8257576,
      131122, 8257606, 131092, 8257571, 131109, 8257623, 131074, 8257662};

  /**
   * Each tileData array is an alternative to defaultBounds; the constructor picks exactly one of
   * them from the canvas width and height.
   */
  private static final int[] tileDataB = {0, 11534480, 1441794, 8323091, 262164, 11272334, 65556, 11468916, 131190, 11403394,
      131202, 11403406, 1441794, 8323091, 262164, 11272334, 65556, 11468942, 131204, 11403404, 131092, 11403304,
      131122, 11403334, 131092, 11403297, 131107, 11403372, 131074, 11403406};

  private static final int[] tileDataC = {0, 13107400, 1441792, 11468819, 262164, 11272362, 65556, 11468942, 131216,
      11403423, 131231, 11403438, 1441792, 11468819, 262164, 11272364, 131092, 11403439, 131236, 11403436, 131092,
      11403304, 131122, 11403334, 131092, 11403297, 131107, 11403398, 131074, 11403438};

  private static final int[] tileDataD = {0, 11534518, 1441792, 11468819, 262164, 11272362, 65556, 11468942, 131216,
      11403423, 131231, 11403438, 1441792, 11468819, 262164, 11272364, 131092, 11403439, 131242, 11403442, 131092,
      11403304, 131122, 11403334, 131092, 11403297, 131107, 11403398, 131074, 11403444};

  private static final int[] tileDataE = {0, 11534523, 1441792, 11468820, 262165, 11272372, 65556, 11468938, 131212,
      11403424, 131232, 11403444, 1441792, 11468820, 262165, 11272372, 131092, 11403444, 131244, 11403444, 131092,
      11403304, 131122, 11403334, 131092, 11403304, 131114, 11403424, 131074, 11403444};

  private static final int[] tileDataF = {0, 8388707, 1441792, 8323092, 262165, 8257632, 65557, 8323126, 131128, 8257612,
      131148, 8257632, 1441792, 8323092, 262165, 8257632, 131092, 8388704, 131160, 8257632, 131092, 8257576,
      131122, 8257606, 131092, 8257576, 131114, 8257632, 131072, 8257632};

  private static final int[] tileDataG = {0, 11534544, 1441794, 11468820, 262164, 11272392, 65558, 11468964, 131238, 11403446,
      131254, 11403465, 1441794, 11468820, 262164, 11272393, 131092, 11403465, 131264, 11403464, 131092, 11403304,
      131122, 11403334, 131092, 11403301, 131111, 11403464, 131074, 11403464};

  private static final int[] tileDataH = {0, 11534536, 1441794, 11468820, 262164, 11272386, 65558, 11468960, 131234, 11403442,
      131250, 11403458, 1441794, 11468820, 262164, 11272386, 131092, 11403458, 131254, 11403454, 131092, 11403304,
      131122, 11403334, 131092, 11403301, 131111, 11403458, 131074, 11403458};

  private static final int[] tileDataI = {0, 11534512, 2228224, 11468819, 262164, 11272352, 65556, 11468928, 131202, 11403409,
      131217, 11403424, 2228224, 11468819, 262164, 11272352, 131092, 11403424, 131220, 11403420, 131092, 11403304,
      131122, 11403334, 131092, 11403301, 131111, 11403424, 131074, 11403423};

  private static final int[] tileDataJ = {0, 8388758, 1441792, 8323091, 262164, 8257676, 65556, 8323176, 131176, 8257658,
      131194, 8257676, 1441792, 8323091, 262164, 8257676, 131092, 8388748, 131202, 8257674, 131092, 8257576,
      131122, 8257606, 131092, 8257573, 131111, 8257676, 131074, 8257676};

  private static final int[] tileDataK = {0, 8388720, 1441792, 8323090, 262164, 8257645, 65556, 8323141, 131143, 8257626,
      131162, 8257645, 1441792, 8323090, 262164, 8257645, 131092, 8388717, 131170, 8257642, 131092, 8257576,
      131122, 8257606, 131092, 8257573, 131111, 8257636, 131074, 8257643};

  private static final int[] tileDataL = {0, 8388704, 1441792, 8323086, 262159, 8257632, 65551, 8323142, 131144, 8257620,
      131156, 8257632, 1441792, 8323089, 262159, 8257632, 65554, 8323168, 131158, 8257630, 131092, 8257576,
      131122, 8257606, 131092, 8257568, 131106, 8257598, 131074, 8257630};

  private static final int[] tileDataM = {0, 8388723, 1441792, 8323090, 262164, 8257651, 65556, 8323153, 131155, 8257635,
      131171, 8257651, 1441792, 8323090, 262164, 8257651, 65556, 8323187, 131174, 8257646, 131092, 8257576,
      131122, 8257606, 131092, 8257568, 131110, 8257609, 131074, 8257649};

  private static final int[] tileDataN = {0, 34275496, 1441792, 8323093, 262166, 34078888, 65558, 34275456, 131202, 34144405,
      131221, 34144424, 1441792, 8323093, 262166, 34013352, 65558, 34209960, 131224, 34144416, 131102, 34144307,
      131127, 34144332, 131094, 34144297, 131115, 34144376, 131074, 34144422};

  private static final int[] tileDataO = {0, 8650928, 2228224, 8585232, 262162, 8585390, 65554, 8585358, 131216, 8519839,
      131231, 8519854, 2228224, 8323088, 262162, 8388782, 131092, 8519854, 131238, 8519854, 131102, 8519731,
      131127, 8519756, 131094, 8519717, 131111, 8519814, 131074, 8519854};

  /**
   * spriteSetA is the fallback colorMap; the other sets replace it only through the size tests in
   * the constructor, and each set holds nine values.
   */
  private static final int[] spriteSetA = {318783488, 251674625, 252723200, 251805696, 252723200, 252723200, 251805697,
      252723200, 252723200};

  private static final int[] spriteSetB = {285229057, 218120193, 219168768, 201474048, 219168768, 219168768, 218251265,
      219168768, 219168768};

  private static final int[] spriteSetC = {318783489, 318783489, 252723200, 251805696, 252723200, 252723200, 251805697,
      252723200, 252723200};

  private static final int[] spriteSetD = {285229057, 285229057, 286277632, 285360128, 286277632, 286277632, 285360129,
      286277632, 286277632};

  private static final int[] spriteSetE = {234897408, 234897408, 235945984, 235028480, 235945984, 235945984, 235028480,
      235945984, 235945984};

  private static final int[] spriteSetF = {201342977, 201342977, 202391552, 151142400, 202391552, 202391552, 201474049,
      202391552, 202391552};

  private static final int[] spriteSetG = {268451841, 268451841, 269500416, 151142400, 269500416, 269500416, 268582913,
      269500416, 269500416};

  private static final int[] spriteSetH = {318783489, 318783489, 319832064, 318914560, 319832064, 319832064, 352468993,
      319832064, 319832064};

  private static final int[] spriteSetI = {251674625, 251674625, 202391552, 201474049, 202391552, 202391552, 251805697,
      202391552, 202391552};

  /**
   * Opens every layout except layoutP, which starts with blankCell instead.
   */
  private static final int[] emptyCell = {33621254, 294656};

  /**
   * Used only as the first entry of layoutP.
   */
  private static final int[] blankCell = {16843008, 8323072};

  private static final int[] wallCell = {327090184, 66048, 50397186, 134218521};

  private static final int[] floorCell = {67240192, 16777336};

  private static final int[] borderCell = {50528256, 16807939};

  /**
   * Referenced here only by layoutA.
   */
  public static final int[] doorCell = {134219012};

  private static final int[] keyCell = {167773184, 131074, 196864, 33619968, 2013265920};

  /**
   * These blank finals get their values in the static block at the end of the class; Java requires
   * each to be assigned exactly once there, and a layout built before its cell is assigned would
   * hold null.
   */
  private static final int[] ladderCellA;

  private static final int[] ladderCellB;

  private static final int[] ropeCell;

  private static final int[] plateCell;

  private static final int[] gemCellA;

  /**
   * Referenced here only by layoutC.
   */
  public static final int[] gemCellB;

  private static final int[] coinCell;

  private static final int[] crateCell;

  private static final int[] switchCellA;

  private static final int[] switchCellB;

  private static final int[] leverCell;

  private static final int[] portalCellA;

  private static final int[] portalCellB;

  private static final int[] spikeCellA;

  private static final int[] spikeCellB;

  private static final int[] bridgeCellA;

  private static final int[] bridgeCellB;

  private static final int[] barrierCellA;

  private static final int[] barrierCellB;

  private static final int[] enemyCellA;

  private static final int[] enemyCellB;

  private static final int[] enemyCellC;

  private static final int[] guardCell;

  private static final int[] shooterCellA;

  private static final int[] shooterCellB;

  private static final int[] bonusCell;

  private static final int[] exitCellA;

  private static final int[] exitCellB;

  private static final int[] exitCellC;

  private static final int[] signCell;

  private static final int[] pickupCell;

  private static final int[] pickupCellB;

  private static final int[] helpCell;

  private static final int[] textCell;

  private static final int[] hintCell;

  private static final int[] hintCellB;

  private static final int[] hintCellC;

  private static final int[] menuCell;

  private static final int[] menuCellB;

  private static final int[] scoreCell;

  private static final int[] timerCell;

  private static final int[] timerCellB;

  private static final int[] lifeCell;

  /**
   * Each layout is a row of cell arrays mixing this class's cells with BlogClient tables;
   * screenList collects seventeen of them in its own order rather than in letter order.
   */
  private static final int[][] layoutA;

  private static final int[][] layoutB;

  private static final int[][] layoutC;

  private static final int[][] layoutD;

  private static final int[][] layoutE;

  private static final int[][] layoutF;

  private static final int[][] layoutG;

  private static final int[][] layoutH;

  private static final int[][] layoutI;

  private static final int[][] layoutJ;

  private static final int[][] layoutK;

  private static final int[][] layoutL;

  /**
   * Used only as an entry of layoutM.
   */
  private static final int[] finalCells;

  private static final int[][] layoutM;

  /**
   * Despite the name this is a single cell array, used only as an entry of layoutP, as is layoutO.
   */
  private static final int[] layoutN;

  private static final int[] layoutO;

  private static final int[][] layoutP;

  private static final int[][] layoutQ;

  private static final int[][] layoutR;

  private static final int[][] layoutS;

  /**
   * Holds five BlogClient flag tables and is the only element of startupList.
   */
  private static final int[][] stageCells;

  /**
   * Reaches BlogClient through startupRecords, passed to loadScreen with index 0 on the first
   * start.
   */
  private static final int[][][] startupList;

  /**
   * Handed to the BlogClient constructor through the screens field.
   */
  private static final int[][][] screenList;

  /**
   * Null before the first startApp and again after pauseApp; startApp uses that null to decide
   * whether to build a new client and reopen screen 0.
   */
  public BlogClient client;

  /**
   * Built once in the constructor and kept across pause and resume, so tile sets stored in it
   * survive while the client is rebuilt.
   */
  public ContentView view;

  public GameScreen mainCanvas;

  /**
   * startupRecords and screens refer to the same static arrays, not copies.
   */
  private int[][][] startupRecords;

  private int[][][] screens;

  /**
   * tileCodes and colorMap start at the fallback tables and are replaced by the size tests in the
   * constructor.
   */
  private int[] tileCodes;

  private int[] colorMap;

  public TheZpace() {
    // This GameScreen, built with no arguments, only supplies the canvas size; the GameScreen that
    // is shown is created further down with the view.
    Canvas canvas = new GameScreen();
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    screens = screenList;
    startupRecords = startupList;
    tileCodes = defaultBounds;
    colorMap = spriteSetA;
    boolean flag = false;
    // flag is true only when the first three ContentView.lineHeights are equal; it matters only
    // for the 176x182 case and for height 96.
    if (ContentView.lineHeights[0] == ContentView.lineHeights[1] && ContentView.lineHeights[1] == ContentView.lineHeights[2])
      flag = true;
    // pick the tables matching the detected screen size
    if (w == 176) {
      // Any width of 176 starts from spriteSetC and tileDataC, which the height checks below may
      // replace; an unmatched height such as 208 keeps them.
      colorMap = spriteSetC;
      tileCodes = tileDataC;
      if (h == 144) {
        colorMap = spriteSetB;
        tileCodes = tileDataB;
      } else
      if (h == 182) {
        // At 176x182, equal line heights select spriteSetD with tileDataE; otherwise colorMap
        // stays spriteSetC and only tileCodes becomes tileDataD.
        if (flag) {
          colorMap = spriteSetD;
          tileCodes = tileDataE;
        } else {
          tileCodes = tileDataD;
        }
      } else
      if (h >= 195 && h <= 197) {
        // Heights 195 to 197 and 201 to 204 both use spriteSetE but differ in tile codes,
        // tileDataH against tileDataG.
        colorMap = spriteSetE;
        tileCodes = tileDataH;
      } else
      if (h >= 201 && h <= 204) {
        colorMap = spriteSetE;
        tileCodes = tileDataG;
      } else
      if (h == 161) {
        colorMap = spriteSetE;
        tileCodes = tileDataI;
      }
    } else
    if (h == 96) {
      // Width is not checked in this chain, so any width other than 176 with height 96 lands here,
      // for example 128x96.
      if (flag) {
        colorMap = spriteSetD;
        tileCodes = tileDataF;
      } else {
        colorMap = spriteSetF;
        tileCodes = tileDataL;
      }
    } else
    if (h >= 109 && h <= 114) {
      // For widths other than 176, heights 109 to 114 and 140 to 144 share spriteSetE but take
      // tileDataK and tileDataJ respectively.
      colorMap = spriteSetE;
      tileCodes = tileDataK;
    } else
    if (h == 115) {
      colorMap = spriteSetG;
      tileCodes = tileDataM;
    } else
    if (h >= 140 && h <= 144) {
      colorMap = spriteSetE;
      tileCodes = tileDataJ;
    } else
    if (h == 176) {
      colorMap = spriteSetI;
      tileCodes = tileDataO;
    } else
    if (w == 523) {
      // Width 523 is tested only after every height test fails, so a 523x144 canvas takes
      // tileDataJ, not tileDataN.
      colorMap = spriteSetH;
      tileCodes = tileDataN;
    }
    // k stays 2 on a display that is not colour; on a colour display it becomes the count reported
    // by numColors, for example 65536.
    int k = 2;
    if (Display.getDisplay(this).isColor())
      k = Display.getDisplay(this).numColors();
    Rect canvasRect = new Rect(0, 0, w, h);
    // The view covers the full canvas from (0, 0) and receives the chosen tables together with
    // BlogClient.labels.
    view = new ContentView(10, canvasRect, colors, tileCodes, BlogClient.labels, colorMap, k);
    mainCanvas = new GameScreen(view, Display.getDisplay(this));
    // The view is attached to the canvas that was built with it, so each refers to the other.
    view.attach(mainCanvas);
  }

  /**
   * Runs on first launch and after each resume; the client null check is what separates a fresh
   * start from a return to an existing client.
   */
  public final void startApp() throws MIDletStateChangeException {
    if (client == null) {
      // The new client gets this MIDlet as its DisplayHandler and the layout list, and then
      // becomes the canvas listener.
      client = new BlogClient(view, mainCanvas, this, screens);
      mainCanvas.setListener(client);
      // view.tileSets is still set after a pause because the view is kept, so the startup records
      // are loaded only on the first start.
      if (view.tileSets == null) {
        // If screen 0 of the startup records fails to load, throwing MIDletStateChangeException
        // tells the platform the MIDlet cannot start.
        if (!client.loadScreen(view, mainCanvas, 0, startupRecords))
          throw new MIDletStateChangeException();
        // The loaded objects move to the view and the client's reference is cleared, so only the
        // view holds them afterwards.
        view.tileSets = client.objects;
        client.objects = null;
      }
      client.loadSettings();
      client.openScreen(0);
    }
    // Runs on every start, also when a client already existed, so the canvas is made current
    // again.
    attach(mainCanvas);
  }

  public final void pauseApp() {
    // The timer is stopped first, then the listener is removed, so the canvas sends no events to
    // the client while its settings are saved and it is dropped.
    mainCanvas.stopTimer();
    view.clearFlagged(2048, 2048);
    mainCanvas.setListener(null);
    // After this, client is null, which makes the next startApp build a new client and open screen
    // 0 again.
    if (client != null) {
      client.saveSettings();
      client = null;
    }
  }

  /**
   * Saves only when a client exists; after pauseApp the client is already null and its settings
   * were saved there. The flag argument is not used.
   */
  public final void destroyApp(boolean flag) {
    if (client != null)
      client.saveSettings();
  }

  /**
   * Implements DisplayHandler by making the given Displayable current on this MIDlet's Display;
   * startApp uses it for mainCanvas.
   */
  public final void attach(Displayable d) {
    Display.getDisplay(this).setCurrent(d);
  }

  /**
   * Saves nothing itself; it drops the client and calls notifyDestroyed, after which MIDP does not
   * call destroyApp.
   */
  public final void dispose() {
    client = null;
    notifyDestroyed();
  }

  static  {
    int[] spareCell = (new int[] {
      201654535, 524288
    });
    // Each cell array is created once at class load; a cell placed in several layouts, such as
    // wallCell, is the same array object in each, so a change to it shows in all of them.
    ladderCellA = (new int[] {
      151322624, 50332160, 50397186, 33816696
    });
    ladderCellB = (new int[] {
      50790400, 67336194
    });
    ropeCell = (new int[] {
      50724864, 84113409
    });
    plateCell = (new int[] {
      202703106, 3473408
    });
    gemCellA = (new int[] {
      50855936, 100694063
    });
    gemCellB = (new int[] {
      134284592
    });
    coinCell = (new int[] {
      167774464, 458754, 196864, 33619968, 2013331456
    });
    crateCell = (new int[] {
      201982210, 3473408
    });
    switchCellA = (new int[] {
      50855936, 100694064
    });
    switchCellB = (new int[] {
      151585024, 134218240, 50397186, 67384952
    });
    leverCell = (new int[] {
      202637570, 3473408
    });
    portalCellA = (new int[] {
      50855936, 100694065
    });
    portalCellB = (new int[] {
      151584768, 134218240, 50397186, 67385208
    });
    spikeCellA = (new int[] {
      50855936, 100694066
    });
    spikeCellB = (new int[] {
      151584768, 134218240, 50397186, 67385464
    });
    bridgeCellA = (new int[] {
      50855936, 100694067
    });
    bridgeCellB = (new int[] {
      151584768, 134218240, 50397186, 67385720
    });
    barrierCellA = (new int[] {
      50855936, 100694068
    });
    barrierCellB = (new int[] {
      151584768, 134218240, 50397186, 67385976
    });
    enemyCellA = (new int[] {
      218759171, 150996836, 1310729, 67174520
    });
    enemyCellB = (new int[] {
      151715840, 167772672, 50397186, 84152184
    });
    enemyCellC = (new int[] {
      302187520, 184907776
    });
    guardCell = (new int[] {
      202768643, 917504
    });
    shooterCellA = (new int[] {
      151781376, 218104320, 50397186, 117706872
    });
    shooterCellB = (new int[] {
      235734016, 201750528
    });
    bonusCell = (new int[] {
      202834433, 17891840, 889192448
    });
    exitCellA = (new int[] {
      50528256, 16807940
    });
    exitCellB = (new int[] {
      251920900, 512, 33555201, 131328, 7865344
    });
    exitCellC = (new int[] {
      202965250, 3473408
    });
    signCell = (new int[] {
      50528256, 16807963
    });
    pickupCell = (new int[] {
      251855364, 512, 33555201, 131328, 7865088
    });
    pickupCellB = (new int[] {
      203096322, 3473408
    });
    helpCell = (new int[] {
      50528256, 16807955
    });
    textCell = (new int[] {
      203162626, 20250882, 352387607, 16914432
    });
    hintCell = (new int[] {
      50528256, 16807941
    });
    hintCellB = (new int[] {
      251986692, 512, 33555201, 131328, 7865600
    });
    hintCellC = (new int[] {
      203490818, 20250882, 352387863, 17045761, 85655811, 469762048
    });
    // Holds the same two values as hintCell but is a separate array, used only in layoutS.
    menuCell = (new int[] {
      50528256, 16807941
    });
    menuCellB = (new int[] {
      252051972, 512, 33555201, 131328, 7865856
    });
    scoreCell = (new int[] {
      204210690, 3473665, 469762048
    });
    timerCell = (new int[] {
      50528256, 16807979
    });
    timerCellB = (new int[] {
      252117508, 512, 33555201, 131328, 7866112
    });
    lifeCell = (new int[] {
      204669442, 3473665, 738197504
    });
    // These layouts read static tables from BlogClient, which makes BlogClient initialize here if
    // it has not yet; every local cell they use is assigned above, so none of their entries is
    // null.
    layoutA = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, wallCell, borderCell, doorCell, keyCell, BlogClient.packedTableR, BlogClient.packedTableK
    });
    layoutB = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, borderCell, ladderCellB, ropeCell, ladderCellA, BlogClient.packedTableM, BlogClient.packedTableL, plateCell
    });
    layoutC = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, gemCellA, gemCellB, coinCell, BlogClient.packedTableU, BlogClient.packedTableS, crateCell
    });
    // layoutD through layoutH share every entry except those at index 3 and 4, which hold the
    // matching pair of cells.
    layoutD = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, switchCellA, switchCellB, BlogClient.packedTableU, BlogClient.packedTableE, leverCell
    });
    layoutE = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, portalCellA, portalCellB, BlogClient.packedTableU, BlogClient.packedTableE, leverCell
    });
    layoutF = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, spikeCellA, spikeCellB, BlogClient.packedTableU, BlogClient.packedTableE, leverCell
    });
    layoutG = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, bridgeCellA, bridgeCellB, BlogClient.packedTableU, BlogClient.packedTableE, leverCell
    });
    layoutH = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, barrierCellA, barrierCellB, BlogClient.packedTableU, BlogClient.packedTableE, leverCell
    });
    layoutI = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, wallCell, borderCell, 
      enemyCellA, enemyCellC, enemyCellB, BlogClient.packedTableN, BlogClient.packedTableQ, guardCell
    });
    layoutJ = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, wallCell, borderCell, shooterCellA, shooterCellB, bonusCell
    });
    layoutK = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, wallCell, exitCellA, BlogClient.packedFlagsF, exitCellB, BlogClient.packedTableO, BlogClient.packedTableM2, exitCellC
    });
    layoutL = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, wallCell, signCell, BlogClient.packedFlagsF, pickupCell, BlogClient.packedTableD, BlogClient.packedTableE2, pickupCellB
    });
    // Assigned here, before layoutM, which is its only user.
    finalCells = (new int[] {
      268698624, 131074, 196864, 33619968, 51607552
    });
    layoutM = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, helpCell, BlogClient.packedFlagsT, wallCell, finalCells, BlogClient.packedTableA, BlogClient.packedTableV, textCell
    });
    // layoutN and layoutO are assigned just before layoutP, the only layout that holds them.
    layoutN = (new int[] {
      285474816, 234881536, 50397186, 2013265920
    });
    layoutO = (new int[] {
      204472834, 3473666, 369098752
    });
    layoutP = (new int[][] {
      blankCell, wallCell, layoutN, BlogClient.packedTableN2, BlogClient.packedTableG, layoutO
    });
    layoutQ = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, timerCell, BlogClient.packedFlagsF, timerCellB, BlogClient.packedTableC, BlogClient.packedTableK2, lifeCell
    });
    layoutR = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, hintCell, BlogClient.packedFlagsF2, hintCellB, BlogClient.packedTableU2, BlogClient.packedTableG2, hintCellC
    });
    layoutS = (new int[][] {
      emptyCell, BlogClient.packedFlagsS, floorCell, menuCell, BlogClient.packedFlagsF, menuCellB, BlogClient.packedTableW, BlogClient.packedTableY, scoreCell
    });
    // Gathers five BlogClient flag tables; all but packedFlagsJ also appear inside layouts, and
    // packedFlagsS is the second entry of every layout except layoutP.
    stageCells = (new int[][] {
      BlogClient.packedFlagsS, BlogClient.packedFlagsF, BlogClient.packedFlagsF2, BlogClient.packedFlagsT, BlogClient.packedFlagsJ
    });
    // Wraps stageCells as its single entry, which is the index 0 that startApp passes to
    // loadScreen.
    startupList = (new int[][][] {
      stageCells
    });
    screenList = (new int[][][] {
      layoutA, layoutB, layoutI, layoutJ, layoutK, layoutL, layoutM, layoutP, layoutQ, layoutR, 
      layoutS, layoutC, layoutD, layoutE, layoutF, layoutG, layoutH
    });
  }
}
