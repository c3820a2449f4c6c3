/*
 * Holds the actors of one screen in a priority-sorted list and drives their painting, per-tick
 * movement and key handling, reporting changed areas to a Painter. Every walk over the actors
 * reuses the single ElementIterator and starts with reset. Key input has two phases: pressKey
 * records the key and target actor, and updateAll repeats it each tick through dispatchKey.
 * releaseKey makes sure a short tap is delivered once before it signals the release. The class
 * also decodes packed layout tables (bounds and font tokens) and caches character widths per font
 * index for measurePrefix.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ContentView {
    /**
     * Pixel heights of the small, medium and large system fonts, in that order. fontFor uses them
     * to map a requested height to a size.
     */
    public static final int[] lineHeights = new int[]{
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight(),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight()
    };
    public Rect area;
    public int colorCount;
    public Rect dirtyRect;
    public Painter painter;
    public ElementIterator iterator;
    public SortedNodeList itemList;
    public int styleMask;
    public MovingActor focusedItem;
    public int lastWidth;
    public int focusId;
    public int tickTime;
    public int fontIndex;
    /**
     * Width tables filled on first use, indexed by the 4-bit font index from a font token.
     * readFont never fills slot 0.
     */
    public byte[][] charWidthTables;
    public int gameAction;
    public int flags;
    public int[] bounds;
    public int[] fontIds;
    public String[] labels;
    public int[] colors;
    public Vector tileSets;
    public int keyCode;

    public ContentView(int tickTime, Rect area, int[] colors, int[] bounds, String[] labels, int[] fontIds,
                int colorCount) {
        this.tickTime = tickTime;
        this.area = area;
        this.colors = colors;
        this.bounds = bounds;
        this.labels = labels;
        this.fontIds = fontIds;
        this.colorCount = colorCount;
        this.itemList = new SortedNodeList();
        this.dirtyRect = Rect.create();
        this.iterator = new ElementIterator(this.itemList);
        this.charWidthTables = new byte[4][];
    }

    /**
     * painter must be set before any repaint or invalidate call. Attaching paints the whole area
     * once.
     */
    public final void attach(Painter painter) {
        this.painter = painter;
        this.repaintArea(this.area);
    }

    /**
     * Actors with flag 1024 are skipped, so they can't be found here or take key focus.
     */
    public final MovingActor findById(int target) {
        this.iterator.reset();

        MovingActor actor;
        while((actor = (MovingActor) this.iterator.next()) != null) {
            if(!actor.hasFlags(1024) && actor.itemId == target) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Unlinks every actor whose bits under flagMask equal expected. Focus is dropped because the
     * focused actor may have been removed.
     */
    public final void clearFlagged(int flagMask, int expected) {
        this.iterator.reset();

        MovingActor actor;
        while((actor = (MovingActor) this.iterator.next()) != null) {
            if((actor.flags & flagMask) == expected) {
                actor.unlinkIfLinked();
            }
        }
        this.focusedItem = null;
    }

    public final void toggleAll(int flag, boolean set) {
        this.iterator.reset();

        MovingActor actor;
        while((actor = (MovingActor) this.iterator.next()) != null) {
            if(set) {
                actor.addFlags(flag);
            } else {
                actor.clearFlags(flag);
            }
        }
    }

    public final void repaintArea(Rect dirtyArea) {
        // Asks every actor to paint itself through the painter against the given area; an empty
        // area paints nothing.
        if(!dirtyArea.isEmpty()) {
            this.iterator.reset();

            MovingActor actor;
            while((actor = (MovingActor) this.iterator.next()) != null) {
                actor.paint(this.painter, dirtyArea);
            }
        }
    }

    public final void scheduleRepaint(Rect r) {
        this.painter.invalidate(r);
    }

    /**
     * Sets bit 2 to record that the held key has been delivered at least once. The area before the
     * move is saved first, so a positive result from repeatKey invalidates both the old and new
     * areas. A negative result ends focus and any further repeats.
     */
    public final void dispatchKey() {
        this.flags |= 2;
        this.dirtyRect.setFrom(this.focusedItem.area);
        int result;
        if((result = this.focusedItem.repeatKey(this.keyCode, this.gameAction, this.tickTime)) > 0) {
            this.painter.invalidateMove(this.dirtyRect, this.focusedItem.area);
        } else if(result < 0) {
            this.focusedItem = null;
        }
    }

    /**
     * Per-tick step. dirtyRect holds each actor's area from before advanceBy, so a move
     * invalidates both the old and new positions. Actors with flag 256 are invalidated every tick
     * even when they don't move. A held key then repeats once per tick.
     */
    public final synchronized void updateAll() {
        this.iterator.reset();

        MovingActor actor;
        while((actor = (MovingActor) this.iterator.next()) != null) {
            this.dirtyRect.setFrom(actor.area);
            if(actor.advanceBy(this.tickTime)) {
                this.painter.invalidateMove(this.dirtyRect, actor.area);
            } else if(actor.hasFlags(256)) {
                this.painter.invalidateMove(this.dirtyRect, actor.area);
            }
        }

        if(this.focusedItem != null) {
            this.dispatchKey();
        }
    }

    /**
     * Only records the key and looks up the target by focusId; nothing is delivered until the next
     * tick or the release. Clearing bit 2 marks this press as not yet delivered.
     */
    public final synchronized void pressKey(int keyCode, int gameAction) {
        this.keyCode = keyCode;
        this.gameAction = gameAction;
        this.focusedItem = this.findById(this.focusId);
        this.flags &= ~2;
    }

    /**
     * If no tick delivered the key between press and release, it is dispatched once here so a
     * short tap is not lost. Then, unless that dispatch dropped focus, repeatKey gets -1 for both
     * gameAction and tick time.
     */
    public final synchronized void releaseKey() {
        if(this.focusedItem != null) {
            if((this.flags & 2) == 0) {
                this.dispatchKey();
            }

            if(this.focusedItem != null) {
                this.focusedItem.repeatKey(this.keyCode, -1, -1);
                this.focusedItem = null;
            }
        }
    }

    public final void repaintAll() {
        this.painter.invalidate(this.area);
    }

    public final void finishAnimations() {
        this.iterator.reset();

        MovingActor actor;
        while((actor = (MovingActor) this.iterator.next()) != null) {
            actor.finishAnimation(false);
        }
    }

    /**
     * Each rectangle uses two ints. The first packs the left value in its high 16 bits and the top
     * value in its low 16 bits; the second packs the third and fourth constructor arguments the
     * same way. The high half keeps its sign through >>, and the low half is unsigned. Example:
     * 0x00100020 gives 16 and 32.
     */
    public final Rect boundsAt(int index) {
        return new Rect(this.bounds[index * 2] >> 16, this.bounds[index * 2] & '\uffff',
                this.bounds[index * 2 + 1] >> 16, this.bounds[index * 2 + 1] & '\uffff');
    }

    public final Rect currentArea() {
        return this.painter.getViewport();
    }

    public final int colorAt(int index) {
        // An index past the table falls back to white, 0xFFFFFF.
        return index < this.colors.length ? this.colors[index] : 16777215;
    }

    public final String labelAt(int index) {
        // labels may be null; a missing label gives an empty string.
        return this.labels != null && index < this.labels.length ? this.labels[index] : "";
    }

    /**
     * Picks the largest system size whose height is at most fontSize, and falls back to small when
     * none fits. Example: with heights 12, 15 and 18, fontSize 16 counts two fitting sizes and
     * gives index 1 (medium), while fontSize 10 counts none and is raised to small.
     */
    public final Font fontFor(int fontSize, int fontFace, int fontStyle) {
        int sizeIndex = -1;
        // Determine index by height
        for(int i = 0; i < 3 && lineHeights[i] <= fontSize; i++) {
            sizeIndex++;
        }
        if(sizeIndex < 0) {
            sizeIndex = 0;
        }
        return Font.getFont(fontFace, fontStyle,
                sizeIndex == 0 ? Font.SIZE_SMALL : sizeIndex == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    }

    public final Font readFont(DataInputStream dis) throws IOException {
        // The next stream byte selects a token from fontIds. The token packs the pixel size in
        // bits 24 to 31 and the width-table index in bits 20 to 23. Bits 16 to 19 are style bits
        // kept in styleMask for the caller, the face is in bits 8 to 15 and the style in bits 0 to
        // 7.
        int token = this.fontIds[dis.readByte()];
        this.styleMask = token & 983040;
        Font currentFont = fontFor(token >> 24 & 255, token >> 8 & 255, token & 255);
        this.fontIndex = token >> 20 & 15;
        // Index 0 means no table. A table is filled once, from the first font that uses its index,
        // with widths for characters 32 to 127, so fonts sharing an index share those widths.
        if(this.fontIndex != 0 && this.charWidthTables[this.fontIndex] == null) {
            byte[] widthArray = new byte[128];
            this.charWidthTables[this.fontIndex] = widthArray;

            for(int i = 32; i < 128; ++i) {
                widthArray[i] = (byte) currentFont.charWidth((char) i);
            }
        }
        return currentFont;
    }

    // Binary search for the longest prefix of str that fits into maxW
    public final int measurePrefix(Font font, byte[] charWidths, String str, int maxW) {
        // Returns the prefix length and sets lastWidth to that prefix's width. charWidths must be
        // a filled table whenever str contains characters 32 to 127; other characters are measured
        // by the font. An empty str returns 0 and leaves lastWidth unchanged.
        int best = maxW;
        int textLen;
        if((textLen = str.length()) > 0) {
            int hi = textLen;
            int lo = 0;
            int cursor = 0;
            int cumulativeWidth = 0;

            while(lo <= hi) {
                int mid = (lo + hi) >> 1;

                // Probing upward keeps cursor and width from the previous probe and adds only the
                // extra characters. Probing downward resets both to zero and sums again from the
                // start.
                for(; cursor < mid; ++cursor) {
                    char ch;
                    if((ch = str.charAt(cursor)) >= 32 && ch < 128) {
                        cumulativeWidth += charWidths[ch];
                    } else {
                        cumulativeWidth += font.charWidth(ch);
                    }

                    if(cumulativeWidth > maxW) {
                        break;
                    }
                }

                int diff;
                // An exact fit ends the search at once.
                if((diff = cumulativeWidth - maxW) == 0) {
                    textLen = mid;
                    lastWidth = cumulativeWidth;
                    break;
                }

                if(diff < 0) {

                    int gap = maxW - cumulativeWidth;

                    // Example: four 5-pixel characters with maxW 12 first probe mid 2, which is 10
                    // pixels and fits, so lo becomes 3. They then probe mid 3, which is 15 pixels
                    // and too wide, so hi becomes 2. The result is 2 with lastWidth 10.
                    if(gap <= best) {
                        best = gap;
                        textLen = mid;
                        lastWidth = cumulativeWidth;
                    }

                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                    cursor = 0;
                    cumulativeWidth = 0;
                }
            }

        }
        return textLen;
    }

    public final TileSet findTileSet(int id) {
        // Linear search by index; returns null when no tile sets are loaded or none matches.
        if(this.tileSets != null) {
            int size = this.tileSets.size();
            for(int i = 0; i < size; ++i) {
                TileSet sprite;
                if((sprite = (TileSet) this.tileSets.elementAt(i)).index == id) {
                    return sprite;
                }
            }
        }

        return null;
    }

    public final void setHeader(String newHeader) {
        HeadingBlock headingBlock;
        // The actor with id 127 is cast to HeadingBlock, whatever that actor is.
        if((headingBlock = (HeadingBlock) this.findById(127)) != null) {
            headingBlock.setText(newHeader);
        }

    }
}
