/*
 * Axis-aligned rectangle with public position and size. It serves as the base of drawable objects
 * and as a collision box through overlaps().
 */
package NorriTor;

public class Rect {

    public int posX;
    public int posY;
    public int width;
    public int height;

    public Rect() {
        this.posX = 0;
        this.posY = 0;
        this.width = 0;
        this.height = 0;
    }

    /**
     * A rectangle with a width or height of zero or less never overlaps anything. Edges that only
     * touch count as apart, so x 0 width 10 against x 10 width 5 gives false.
     */
    public final boolean overlaps(Rect other) {
        int w1 = this.width;
        int h1 = this.height;
        int w2 = other.width;
        int h2 = other.height;
        boolean result = true;
        if (w2 > 0 && h2 > 0 && w1 > 0 && h1 > 0) {
            int x1 = this.posX;
            int y1 = this.posY;
            int x2 = other.posX;
            int y2 = other.posY;
            int tw = w2 + x2;
            int th = h2 + y2;
            int cw = w1 + x1;
            int ch = h1 + y1;
            // Separated when one rectangle's right or bottom edge lies at or before the other's left or top edge
            if ((tw >= x2 && tw <= x1) || (th >= y2 && th <= y1) || (cw >= x1 && cw <= x2) || (ch >= y1 && ch <= y2)) {
                result = false;
            }

        } else {
            result = false;
        }
       
        
        return result;
    }
}
