/**
 * String value whose tag index is always 4.
 */
public final class TextValue extends StringValue {

    public TextValue(ResourceSource resources, String value) {
        super(resources, value);
    }

    public final int getTagIndex() {
        return 4;
    }

}
