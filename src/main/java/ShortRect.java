/**
 * Rectangle of four edges stored as shorts; the int constructor truncates each value.
 */
public final class ShortRect {
   short left;
   short top;
   short right;
   short bottom;

   public ShortRect() {
   }

   public ShortRect(int left, int top, int right, int bottom) {
      this.left = (short)left;
      this.top = (short)top;
      this.right = (short)right;
      this.bottom = (short)bottom;
   }

}
