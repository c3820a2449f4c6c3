/*
 * Double-buffers a ContentView onto an LCDUI Canvas and tracks changed regions as up to eight
 * dirty rectangles. Each drawing call first intersects the current clip with the viewport, shifts
 * it into back-buffer coordinates and then paints into the off-screen image. A Timer posts this
 * object to the display's serial queue every tick, so run executes on the UI thread. There it
 * fires the animator and updates the content, and flushDirty repaints each dirty area into the
 * buffer before asking the canvas to copy the combined bounding box to the screen. clipBounds
 * doubles as scratch space for clipping, sprite layout and merging dirty rectangles.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CanvasRenderer implements Runnable {
    public ContentView content;
    public Canvas canvas;
    public Display display;
    public Timer timer;
    public TimerTask timerTask;
    public Callback animator;
    public Graphics graphics;
    public Image backBuffer;
    public Rect clipBounds;
    public Rect clip;
    public Rect viewport;
    public Rect tempRect;
    public Rect tempRect2;
    /**
     * Fixed pool of eight Rect objects. Entries 0 to dirtyCount-1 are live, and values are copied
     * with setFrom so each slot keeps its own object.
     */
    public Rect[] dirtyRects;
    public int dirtyCount;

    public CanvasRenderer(ContentView contentView, Display displayImpl, Canvas canvasImpl) {
        this.content = contentView;
        this.display = displayImpl;
        this.canvas = canvasImpl;
        this.clip = Rect.create();
        this.clipBounds = Rect.create();
        this.tempRect = Rect.create();
        this.tempRect2 = Rect.create();
        this.dirtyRects = new Rect[8];

        for(int i = 0; i < 8; ++i) {
            this.dirtyRects[i] = Rect.create();
        }

        int width = canvasImpl.getWidth();
        int height = canvasImpl.getHeight();
        this.viewport = new Rect(0, 0, width, height);
        this.backBuffer = Image.createImage(width, height);
        this.graphics = this.backBuffer.getGraphics();
        this.fillArea(this.viewport, 16777215);
    }

    public final void drawBuffer(Graphics g) {
        g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs on the display thread through callSerially. Each stage is flushed on its own: animator
     * changes are flushed even while the canvas is hidden, and content updates run only while it
     * is shown.
     */
    public final void run() {
        if(this.animator != null) {
            this.animator.onEvent();
            this.flushDirty();
        }

        if(this.canvas.isShown()) {
            this.content.updateAll();
            this.flushDirty();
        }
    }

    /**
     * Does nothing while a timer exists. The period is tickTime * 10 milliseconds and is also the
     * first delay, so tickTime 5 gives a tick every 50 ms. The timer thread only queues run
     * through callSerially and never draws.
     */
    public final synchronized void startTimer() {
        if(this.timer == null) {
            this.timerTask = new TimerTask() {
                public void run() {
                    CanvasRenderer.this.display.callSerially(CanvasRenderer.this);
                }
            };
            this.timer = new Timer();
            int interval = this.content.tickTime * 10;
            this.timer.schedule(this.timerTask, interval, interval);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so both references are cleared to let startTimer
     * build a fresh one.
     */
    public final synchronized void stopTimer() {
        if(this.timer != null) {
            this.timer.cancel();
        }

        this.timer = null;
        this.timerTask = null;
    }

    /**
     * Fills r exactly as given, in back-buffer coordinates, within whatever clip is currently set
     * on the graphics.
     */
    public final void fillArea(Rect r, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(r.left, r.top, r.width(), r.height());
    }

    /**
     * Intersects clip with the viewport into clipBounds. When setClipEmpty reports a non-empty
     * result, that result is shifted by the viewport origin and set as the graphics clip. Returns
     * false when nothing is visible, so callers skip drawing.
     */
    public final boolean setupClip() {
        Rect clipped = this.clipBounds;
        if(!clipped.setClipEmpty(this.viewport, this.clip)) {
            clipped.offset(-this.viewport.left, -this.viewport.top);
            this.graphics.setClip(clipped.left, clipped.top, clipped.width(), clipped.height());
            return true;
        } else {
            return false;
        }
    }

    public final void clipTo(Rect r) {
        // The values of r are copied, so later changes to the caller's Rect do not move the clip.
        // The new clip takes effect at the next setupClip.
        this.clip.setFrom(r);
    }

    public final void fillIfVisible(Rect r, int color) {
        if(this.setupClip()) {
            this.fillArea(r, color);
        }
    }

    public final void drawText(Font font, int color, String text, int x, int y) {
        if(this.setupClip()) {
            Graphics g = this.graphics;
            g.setColor(color);
            g.setFont(font);
            // Text positions are in content space and are shifted by the viewport origin into
            // buffer space.
            g.drawString(text, x - this.viewport.left, y - this.viewport.top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawSprite(TileSet sprite, int x, int y, int cellX, int cellY) {
        if(this.setupClip()) {
            // clipBounds is reused here: after setupClip, layoutCell overwrites it with the cell's
            // source rectangle. The clip is narrowed to a cell-sized box at (x, y), and the whole
            // image is drawn shifted back by the cell origin, so only that cell shows there.
            Rect vp = this.clipBounds;
            sprite.layoutCell(cellX, cellY, vp);
            Rect viewport = this.viewport;
            this.graphics.clipRect(x - viewport.left, y - viewport.top, vp.width(), vp.height());
            this.graphics.drawImage(sprite.image, x - viewport.left - vp.left,
                    y - viewport.top - vp.top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shifts the entries after index down one slot by copying values. Callers lower dirtyCount
     * first, so the last copy reads dirtyRects[dirtyCount], which is the old last entry.
     */
    public final void removeRect(int index) {
        int remaining;
        for(remaining = this.dirtyCount - index; remaining > 0; ++index) {
            this.dirtyRects[index].setFrom(this.dirtyRects[index + 1]);
            remaining--;
        }
    }

    /**
     * Merges the first intersecting pair into the lower index, removes the other entry and returns
     * true. Callers repeat the call until it returns false; the loop ends because each merge
     * lowers dirtyCount.
     */
    public final boolean mergeOverlaps() {
        Rect tmp = this.clipBounds;

        for(int i = 0; i < this.dirtyCount - 1; ++i) {
            for(int j = i + 1; j < this.dirtyCount; ++j) {
                tmp.setFrom(this.dirtyRects[i]);
                if(tmp.intersects(this.dirtyRects[j])) {
                    tmp.unionWith(this.dirtyRects[j]);
                    this.dirtyRects[i].setFrom(tmp);
                    this.dirtyCount--;
                    this.removeRect(j);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clips r to the viewport into tempRect2 and drops it if the result is empty. If it overlaps
     * an existing entry, that entry grows and the list is merged again; otherwise the rectangle is
     * appended.
     */
    public final void addRect(Rect r) {
        Rect tmp = this.tempRect2;
        if(tmp.setClipEmpty(r, this.viewport)) {
            return;
        }

        int count = this.dirtyCount;

        for(int i = 0; i < count; ++i) {
            if(this.dirtyRects[i].intersects(tmp)) {
                Rect target = this.dirtyRects[i];
                target.unionWith(tmp);

                do {
                    ;
                } while(this.mergeOverlaps());

                return;
            }
        }

        // With all eight slots in use, the pair whose union has the smallest area is merged to
        // free a slot. addRect then runs again with the new rectangle and finds at most seven
        // entries. Example: if two unions cover 100 and 400 pixels, the 100-pixel pair is merged.
        if(count == 8) {
            int bestI = 0;
            int bestJ = 0;
            int bestArea = Integer.MAX_VALUE;
            // dirtyCount is lowered before the search. So i stops one short, j still reaches slot
            // 7 to cover every pair, and removeRect sees the reduced count.
            count = --this.dirtyCount;
            Rect tmp2 = this.clipBounds;

            for(int i = 0; i < count; ++i) {
                for(int j = i + 1; j < 8; ++j) {
                    tmp2.setFrom(this.dirtyRects[i]);
                    tmp2.unionWith(this.dirtyRects[j]);
                    int area;
                    if((area = tmp2.width() * tmp2.height()) < bestArea) {
                        bestI = i;
                        bestJ = j;
                        bestArea = area;
                    }
                }
            }

            Rect merged = this.dirtyRects[bestI];
            merged.unionWith(this.dirtyRects[bestJ]);
            this.removeRect(bestJ);

            do {
                ;
            } while(this.mergeOverlaps());

            this.addRect(tmp);
        } else {
            this.dirtyRects[this.dirtyCount++].setFrom(tmp);
        }

    }

    public final void addBoundsChange(Rect oldBounds, Rect newBounds) {
        // Overlapping old and new bounds become one rectangle. Disjoint bounds are added
        // separately, so the gap between them is not repainted.
        if(oldBounds.intersects(newBounds)) {
            Rect merged;
            (merged = this.tempRect).setFrom(oldBounds);
            merged.unionWith(newBounds);
            this.addRect(merged);
        } else {
            this.addRect(oldBounds);
            this.addRect(newBounds);
        }

    }

    /**
     * Each dirty rectangle is repainted into the buffer on its own, but the screen refreshes only
     * their combined bounding box, shifted into canvas coordinates. serviceRepaints makes that
     * paint happen before this method returns.
     */
    public final void flushDirty() {
        int count;
        if((count = this.dirtyCount) > 0) {
            Rect tmp = this.tempRect;
            tmp.setFrom(this.dirtyRects[0]);

            for(int i = 0; i < count; ++i) {
                tmp.unionWith(this.dirtyRects[i]);
                this.content.repaintArea(this.dirtyRects[i]);
            }

            this.dirtyCount = 0;
            tmp.offset(-this.viewport.left, -this.viewport.top);
            this.canvas.repaint(tmp.left, tmp.top, tmp.width(), tmp.height());
            this.canvas.serviceRepaints();
        }

    }

    public final void keyPressed(int keyCode, int gameAction) {
        this.content.pressKey(keyCode, gameAction);
    }

    /**
     * A release can dispatch the key and change content, so it is flushed at once; keyPressed
     * leaves its changes for the next tick.
     */
    public final void keyReleased() {
        this.content.releaseKey();
        this.flushDirty();
    }
}
