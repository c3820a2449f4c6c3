/**
 * Writes an int as escaped decimal text inside the tag at name index 2; the String constructor
 * uses Integer.parseInt, which throws NumberFormatException on non-numeric text.
 */
public final class IntegerElement extends Element {
	public int value;

	public final void writeContent(XmlWriter writer) {
		String text;
		
		text = Integer.toString(value);
		writer.appendEscaped(text);
	}

	public final int getTagIndex() {
		return 2;
	}

	public final int getType() {
		return 0;
	}

    public IntegerElement(ResourceSource document, int value) {
		super(document);
		this.value = value;
	}

	public IntegerElement(ResourceSource document, String text) {
		super(document);
		this.value = Integer.parseInt(text);
	}

}
