/**
 * Plain holder pairing a label string with two integer values.
 */
public final class LabelEntry {
   String label;
   int value;
   int count;
}
