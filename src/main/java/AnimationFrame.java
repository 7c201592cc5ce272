/**
 * One frame of animation: bounds, pivot and four-short part records.
 */
public final class AnimationFrame
{
    ShortRect bounds = new ShortRect();
    ShortRect pivot = new ShortRect();
    short[][] parts;
}
