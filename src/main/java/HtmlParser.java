/*
 * Builds a value tree from tokenizer callbacks that arrive through handle: code 6 starts an
 * element, 0 ends one and 7 delivers its text. Element names become codes through the string table
 * in host resource 1. startElement either sets a scalar state for the next text or pushes a
 * container onto one of the stacks. setData turns text into an element according to that state.
 * attachValue adds each finished element to the container named by the top of typeStack, and
 * endElement pops finished containers and attaches them one level up. parse clears all of this
 * state first, so one parser can be reused, and reply holds the result afterwards.
 */
import java.io.IOException;
import java.util.Vector;

public final class HtmlParser implements IntReader {
  public XmlParser tokenizer;
  /**
   * Code of the last scalar element opened, which selects the element type setData builds; 0 means
   * text is ignored.
   */
  public int state;
  public OptionMenu reply;
  /**
   * Integer codes 9, 10 or 12 naming the container that attachValue fills; elementStack, listStack
   * and formStack hold the matching objects.
   */
  public Vector typeStack;
  public Vector elementStack;
  public Vector listStack;
  public Vector formStack;
  public ResourceSource host;
  /**
   * Set by code 18, after which code 10 creates a fresh reply.
   */
  public boolean inResponse;

  /**
   * Fetched from host on every call; its indexOf maps an element name to the code switched on by
   * startElement and endElement.
   */
  public final StringTable getRoot() {
    return host.getResource(1);
  }

  public final void popType() {
    typeStack.removeElementAt(typeStack.size() - 1);
  }

  /**
   * The target depends on the top of typeStack. Code 9 sets the top ActionItem's action, 10 adds
   * to reply and 12 adds to the top form; any other code drops v. typeStack must not be empty, or
   * elementAt(-1) throws.
   */
  public final void attachValue(Element v) {
    Integer x = (Integer) typeStack.elementAt(typeStack.size() - 1);
    switch (x.intValue()) {
    case 9:
      ActionItem it = (ActionItem) elementStack.elementAt(elementStack.size() - 1);
      it.action = v;
      break;
    case 10:
      reply.addChild(v);
      break;
    case 12:
      ContainerElement form = (ContainerElement) formStack.elementAt(formStack.size() - 1);
      form.addChild(v);
      break;
    }
  }

  /**
   * Codes 1 to 8 and 19 only record which value the next text becomes, and code 13 reuses state 4,
   * so its text also becomes a TextValue. Code 14 pushes a list without pushing a type, so values
   * inside it still go to the enclosing container.
   */
  public final void startElement(String name) {
    int code = getRoot().indexOf(name);
    switch (code) {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 19:
      state = code;
      break;
    case 13:
      state = 4;
      break;
    // Codes 10 and 11 both push type 10. Code 10 replaces reply only after inResponse is set,
    // while code 11 always creates one, passing true.
    case 10:
      typeStack.addElement(new Integer(10));
      if (inResponse) {
        reply = new OptionMenu(host, false);
      }
      return;
    case 18:
      inResponse = true;
      break;
    case 11:
      typeStack.addElement(new Integer(10));
      reply = new OptionMenu(host, true);
      return;
    case 12:
      typeStack.addElement(new Integer(12));
      ContainerElement form = new ContainerElement(host);
      formStack.addElement(form);
      return;
    case 9:
      elementStack.addElement(new ActionItem(host, name, null));
      typeStack.addElement(new Integer(9));
      return;
    case 14:
      ValueGroup x = new ValueGroup(host);
      listStack.addElement(x);
      break;
    default:
      break;
    }
  }

  /**
   * States 8 and 19 store the text directly instead of building an element. States 0, 5 and any
   * unknown code produce nothing, so attachValue is not called.
   */
  public final void setData(String value) {
    Element elem = null;
    switch (state) {
    case 1:
    case 2:
      elem = new IntegerElement(host, value);
      break;
    case 3:
      elem = new BooleanSetting(host, value);
      break;
    case 4:
      elem = new TextValue(host, value);
      break;
    case 6:
      elem = new DateValue(host, value);
      break;
    case 7:
      elem = new Base64Decoder(host, value);
      break;
    case 8:
      ActionItem it = (ActionItem) elementStack.elementAt(elementStack.size() - 1);
      it.value = value;
      break;
    case 19:
      reply = new OptionMenu(host, value);
      break;
    case 5:
    default:
      break;
    }
    if (elem != null) {
      attachValue(elem);
    }
  }

  /**
   * Each container is popped before it is attached, so it lands in its parent. For example, a form
   * inside a reply leaves typeStack as [10, 12]; popType leaves [10], and attachValue adds the
   * form through reply.addChild.
   */
  public final void endElement(String name) {
    int code = getRoot().indexOf(name);
    switch (code) {
    // The finished ActionItem goes into the innermost ValueGroup, so a code 9 element must sit
    // inside a code 14 one, or listStack.elementAt(-1) throws.
    case 9:
      popType();
      int i = elementStack.size() - 1;
      ActionItem it = (ActionItem) elementStack.elementAt(i);
      ValueGroup x = (ValueGroup) listStack.elementAt(listStack.size() - 1);
      x.children.addElement(it);
      elementStack.removeElementAt(i);
      break;
    case 10:
    case 11:
      popType();
      break;
    case 12:
      popType();
      int j = formStack.size() - 1;
      ContainerElement form = (ContainerElement) formStack.elementAt(j);
      formStack.removeElementAt(j);
      attachValue(form);
      break;
    // No popType here, because startElement code 14 pushes no type.
    case 14:
      int n = listStack.size() - 1;
      ValueGroup group = (ValueGroup) listStack.elementAt(n);
      listStack.removeElementAt(n);
      attachValue(group);
      break;
    // Closing any scalar element clears state, so text that follows it is ignored until another
    // scalar element opens.
    default:
      state = 0;
      break;
    }
  }

  /**
   * Always returns 0; only event codes 0, 6 and 7 are handled.
   */
  public final int handle(int offset) throws IOException {
    switch (offset) {
    case 6:
      startElement(tokenizer.tokenString());
      break;
    case 0:
      endElement(tokenizer.tokenString());
      break;
    case 7:
      setData(tokenizer.contentString());
      break;
    default:
      break;
    }
    return 0;
  }

  public HtmlParser(ResourceSource host, XmlParser tokenizer) {
    this.host = host;
    this.tokenizer = tokenizer;
    this.typeStack = new Vector(4);
    this.elementStack = new Vector(4);
    this.listStack = new Vector(4);
    this.formStack = new Vector(4);
  }

  /**
   * Reset before tokenizing, so a previous parse leaves no partial stacks or reply behind.
   */
  public final void parse(TextParser src) throws IOException {
    typeStack.removeAllElements();
    elementStack.removeAllElements();
    listStack.removeAllElements();
    formStack.removeAllElements();
    inResponse = false;
    reply = null;
    tokenizer.parse(src, this, false);
  }
}
