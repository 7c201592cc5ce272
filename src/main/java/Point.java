/**
 * Mutable pair of integer x and y coordinates.
 */
public final class Point {

    int x;
    int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

}
