/**
 * Base class for XML serialization elements.
 * Contains utility procedures for output naming and tag writing.
 * Specific serializable objects are derived from this class.
 */
public abstract class Element {
	/** Document this element belongs to. */
	public  ResourceSource resources;

	/**
	 * Create an XML serialization element.
	 * @param document XML document used with this element.
	 */
	public Element(ResourceSource document) {
		this.resources = document;
	}

	/**
	 * Every tag name comes from string table resource 1 of the document.
	 */
	public final StringTable getXmlNames() {
		return resources.getResource(1);
	}

	/**
	 * The index must exist in that table.
	 */
	public final String getStringAt(int index) {
		return getXmlNames().entryAt(index).text;
	}

	/**
	 * Write the initial element name.
	 * @param writer the write stream to use
	 */
	public final void writeStartName(XmlWriter writer) {
		// Names use string 15, and value sections use string 13.
		writer.writeElement(getStringAt(15));
	}

	/**
	 * Write the final element name.
	 * @param writer the write stream to use
	 */
	public final void writeEndName(XmlWriter writer) {
		writer.writeClosingElement(getStringAt(15));
	}

	/**
	 * Start the element value section.
	 * @param writer the write stream to use
	 */
	public final void writeStartValue(XmlWriter writer) {
		writer.writeElement(getStringAt(13));
	}

	/**
	 * Close the element value section.
	 * @param writer the write stream to use
	 */
	public final void writeEndValue(XmlWriter writer) {
		writer.writeClosingElement(getStringAt(13));
	}

	/**
	 * Write the thing that makes this element what it is.
	 * @param writer the write stream to use
	 */
	public void writeTyped(XmlWriter writer) {
		// The tag is chosen by getTagIndex, which is 0 unless a subclass overrides it.
		String tag;
		
		// Create starting and ending tags for element
		tag = getStringAt(getTagIndex());
		writer.writeElement(tag);
		// Write element-specific object
		writeContent(writer);
		writer.writeClosingElement(tag);
	}


	/**
	 * Get the string index of the tag name of this element type.
	 * @return index of the tag name
	 */
	public int getTagIndex() {
		return 0;
	}

	/**
	 * Write the content between the tags of this element.
	 * @param writer the write stream to use
	 */
	public void writeContent(XmlWriter writer) {
	}

	/**
	 * Serialize and write this XML element.
	 * @param writer the write stream to use
	 */
	public void writeAll(XmlWriter writer) {
		// Every element is wrapped in value tags. Because ContainerElement overrides only
		// writeTyped, its children are wrapped too.
		writeStartValue(writer);
		writeTyped(writer);
		writeEndValue(writer);
	}

	/**
	 * Get the serialization element type identifier.
	 * @return element type value
	 */
	public abstract int getType();

}
