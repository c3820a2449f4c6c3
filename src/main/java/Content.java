/**
 * Declares a count plus two index lookups, one for text and one for an int.
 */
public interface Content {
  int getCount();

  String getText(int index);

  int getIndex(int i);
}
