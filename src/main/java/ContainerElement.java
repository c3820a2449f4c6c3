/*
 * Serializes a list of child elements: writeTyped opens two nested tags from the document's name
 * table, writes each child's full output in the order addChild added it, then closes both.
 */
import java.util.Vector;

public final class ContainerElement extends Element {
	public Vector children;

	public final void writeTyped(XmlWriter writer) {
		String qName;
		String intName;
		int i;
		int n;
		Element child;

		qName = getStringAt(12);
		intName = getStringAt(16);
		writer.writeElement(qName);
		writer.writeElement(intName);
		n = children.size();
		for (i = 0; i < n; ++i) {
			child = (Element) children.elementAt(i);
			child.writeAll(writer);
		}
		// Tags close in reverse order so the inner tag ends before the outer one.
		writer.writeClosingElement(intName);
		writer.writeClosingElement(qName);
	}

	public final int getType() {
		return 7;
	}

	public ContainerElement(ResourceSource document) {
		super(document);
		this.children = new Vector(4);
	}

	public final void addChild(Element child) {
		children.addElement(child);
	}

}
