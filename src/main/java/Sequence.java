/**
 * One animation sequence: the frame indices it plays, in order.
 */
final class Sequence {
    int[] indices;
}
