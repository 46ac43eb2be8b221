package app.data;

/**
 * A sign-pad point in screen units, or (as SignPadSpec.scale) the factors that map the pad's
 * 128 x 64 grid to the drawing area. connected is true when the point continues the stroke of the
 * point before it, false when it starts a new stroke.
 */
public class ScalePoint {
    public float x;
    public float y;
    public boolean connected;

    /** A scale of 1 on both axes. */
    public ScalePoint() {
        this(1f, 1f, false);
    }

    public ScalePoint(float x, float y, boolean connected) {
        this.x = x;
        this.y = y;
        this.connected = connected;
    }
}
