/**
 * Element holding one string: a string value, the name of a member or the
 * name of a method call.
 */
public abstract class StringValue extends Element {
	/** The string held. */
	public String value;

	public StringValue(ResourceSource res, String value) {
		super(res);
		this.value = value;
	}

	public StringValue(ResourceSource res) {
		super(res);
	}

	/** @see Element#getType() */
	public int getType() {
		return 2;
	}

	/** @see Element#writeContent(XmlWriter) */
	public void writeContent(XmlWriter writer) {
		// The value is escaped so that markup characters, such as < in a password, keep the
		// document well formed.
		writer.appendEscaped(value);
	}

	/**
	 * Write the value between the tags of this element type.
	 * @param writer the write stream to use
	 */
	public final void writeValue(XmlWriter writer) {
		writeTyped(writer);
	}
}
