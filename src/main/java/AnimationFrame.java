/**
 * One frame of animation: body box, attack box and four-short part records.
 */
public final class AnimationFrame
{
    ShortRect bodyBox = new ShortRect();
    ShortRect attackBox = new ShortRect();
    short[][] parts;
}
