/**
 * Holds one on/off value as an Element. writeContent escapes it out as the text 1 or 0, and the
 * String constructor reads it back so that only the number 1 gives true; other numbers give false,
 * and non-numeric text throws NumberFormatException.
 */
public final class BooleanSetting extends Element
{
  public boolean enabled;

  public final void writeContent(XmlWriter writer)
  {
    writer.appendEscaped(Integer.toString(enabled ? 1 : 0));
  }

  public final int getTagIndex()
  {
    return 3;
  }

  public final int getType()
  {
    return 1;
  }

  public BooleanSetting(ResourceSource opts, boolean value)
  {
    super(opts);
    enabled = value;
  }

  public BooleanSetting(ResourceSource opts, String value)
  {
    super(opts);
    enabled = (Integer.parseInt(value) == 1);
  }
}
