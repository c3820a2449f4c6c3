/*
 * Element of type 6 that holds labeled children, each wrapped in an ActionItem that pairs the
 * label with an integer, text, date or arbitrary element. writeTyped emits a container tag taken
 * from string 14 and wraps each child's own output in a tag taken from string 9.
 */
import java.util.Date;
import java.util.Vector;

public final class ValueGroup extends Element {
    public Vector children = new Vector(4);

    public final int getType() {
        return 6;
    }

    public final void addNode(String label, Element node) {
        children.addElement(new ActionItem(resources, label, node));
    }

    public ValueGroup(ResourceSource resources) {
        super(resources);
    }

    public final void addInt(String label, int value) {
        addNode(label, new IntegerElement(resources, value));
    }

    public final void addString(String label, String value) {
        addNode(label, new TextValue(resources, value));
    }

    public final void addDate(String label, Date date) {
        addNode(label, new DateValue(resources, date));
    }

    /**
     * Children are written in the order they were added; an empty group produces only the opening
     * and closing container tags.
     */
    public final void writeTyped(XmlWriter writer) {
        String containerTag = getStringAt(14);
        String childTag = getStringAt(9);
        writer.writeElement(containerTag);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            writer.writeElement(childTag);
            Element child = (Element) children.elementAt(i);
            child.writeAll(writer);
            writer.writeClosingElement(childTag);
        }
        writer.writeClosingElement(containerTag);
    }
}
