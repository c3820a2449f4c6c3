import java.util.Vector;

// Document state exposing the children of the first element as a list of items.
public final class ItemList extends DocumentState {
  public ItemList(ResourceSource owner)
  {
    // The second argument is passed through to DocumentState unchanged.
    super(owner, 1);
  }

  // Returns the children vector of the first child of the current element.
  public final Vector getItems() {
    // Requires the current element to have a first child that is a ContainerElement, or this
    // throws.
    return ((ContainerElement)current.children.elementAt(0)).children;
  }

  // Returns the number of items in the list
  public final int getCount() {
    return getItems().size();
  }

  // Returns the text of a field of the given item.
  public final String getItemText(int fieldRef, int itemIndex) {
    // fieldRef is turned into a field name through getStringAt before the lookup.
    return getStringValue((ValueGroup)getItems().elementAt(itemIndex), getStringAt(fieldRef));
  }

  // Same as getItemText.
  public final String getText(int fieldRef, int itemIndex) {
    return getItemText(fieldRef, itemIndex);
  }
}
