/*
 * Paints horizontal color bands down the area, clipped to bounds, with each color channel stepping
 * by altColor's channel per band. The constructor stores the area height divided by one stream
 * byte as the band count. When the host has 65536 colors or fewer, a single full-height band is
 * filled in the color reached at the middle step.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class BlockPaint extends MovingActor {
    public BlockPaint(ContentView content, DataInputStream stream) throws IOException {
        super(content, stream);
        steps = area.height() / stream.readByte();
        bounds2 = Rect.create();
        cursor = Rect.create();
    }

    public int steps;
    public Rect bounds2;
    public Rect cursor;

    // Fills the bounds, then draws horizontal bands whose color advances by altColor per band.
    public final void draw(Painter paint) {
        paint.clipTo(bounds);
        int effectiveSteps = steps;
        if (host.colorCount <= 65536) {
            effectiveSteps = 1;
        }
        // Rounds up so the bands cover the whole height: a height of 100 over 7 steps gives stride
        // 15, so seven bands span 105.
        int stride = area.height() / effectiveSteps;
        if (area.height() % effectiveSteps != 0) {
            stride++;
        }
        Rect row = cursor;
        row.setFrom(area);
        row.bottom = row.top + stride;
        int r = color & 0xff0000;
        int g = color & 0xff00;
        int b = color & 0xff;
        int dr = altColor & 0xff0000;
        int dg = altColor & 0xff00;
        int db = altColor & 0xff;
        for (int i = 0; i < steps; i++) {
            // Bands above the clip are skipped, but the color still advances so each band keeps
            // the color for its position.
            if (row.bottom >= bounds.top) {
                boolean shouldDraw;
                if (effectiveSteps > 1) {
                    shouldDraw = true;
                } else {
                    // With a single band only the middle step is drawn.
                    shouldDraw = effectiveSteps == 1 && i == steps >> 1;
                }
                if (shouldDraw && !bounds2.setClipEmpty(row, bounds)) {
                    paint.fillRect(bounds2, r + g + b);
                }
            }
            // A channel whose byte is 0xfc or more is pinned to full value instead of stepping
            // further.
            if (r < 0xfc0000) {
                r += dr;
            } else {
                r = 0xff0000;
            }
            if (g < 0xfc00) {
                g += dg;
            } else {
                g = 0xff00;
            }
            if (b < 252) {
                b += db;
            } else {
                b = 255;
            }
            if (effectiveSteps > 1) {
                row.top = row.bottom;
                row.bottom += stride;
                if (row.top > bounds.bottom) break;
            }
        }
    }
}
