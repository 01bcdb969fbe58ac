package app.relay;

/** A position as latitude (x) and longitude (y), in degrees. */
public class Vector2 {
    public double x;
    public double y;

    public Vector2() {
    }

    public Vector2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
