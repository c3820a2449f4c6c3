import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A picture fetched through the service's own theZpace.getMediaObject(blogid,
 * username, password, {url, img_data: [{type, width, height}, ..]}); the reply
 * is {url, src_type, src_width, src_height, img_data: [{type, width, height,
 * bytes, data}, ..]}, one picture for each size asked, in the same order.
 */
public final class ImageItem extends DocumentState {
	/** Id of the blog the picture belongs to. */
	public String blogId;
	/** Bounds of the picture shown inline in the text. */
	public int inlineWidth, inlineHeight;
	/** Bounds of the large picture, scrolled on its own. */
	public int largeWidth, largeHeight;
	/** URL of the picture. */
	public String pictureUrl;
	/** Path of the picture on its host. */
	public String path;

	public ImageItem(ResourceSource owner) {
		super(owner, 4);
	}

	/** @see DocumentState#createRequest(String, String, String) */
	public final OptionMenu createRequest(String id, String user, String password) {
		OptionMenu node = new OptionMenu(owner, getStringAt(30));
		node.addTextOption(blogId);
		node.addTextOption(user);
		node.addTextOption(password);
		ContainerElement sizes = new ContainerElement(owner);
		// The order matters. The reply holds the pictures in the order asked, so getImage takes
		// index 0 as inline and 1 as large.
		sizes.addChild(newSize(inlineWidth, inlineHeight));
		sizes.addChild(newSize(largeWidth, largeHeight));
		ValueGroup picture = new ValueGroup(owner);
		picture.addString(getStringAt(6), pictureUrl);
		picture.addNode(getStringAt(34), sizes);
		node.addChild(picture);
		return node;
	}

	private final ValueGroup newSize(int w, int h) {
		ValueGroup size = new ValueGroup(owner);
		// Both sizes are asked as PNG, the format Image.createImage decodes in getImage.
		size.addString(getStringAt(35), "image/png");
		size.addInt(getStringAt(36), w);
		size.addInt(getStringAt(37), h);
		return size;
	}

	/**
	 * @param thumbnail true for the inline picture, false for the large one
	 * @return the decoded picture of the reply, or null if it holds none
	 */
	public final Image getImage(boolean thumbnail) {
		// This is the member the request sends the sizes under (string 34). The reply must hold
		// it.
		ActionItem data = findEntry(getFirstBlock(), getStringAt(34));
		Vector pictures = ((ContainerElement) data.action).children;
		int index = thumbnail ? 0 : 1;
		// The reply can hold fewer pictures than were asked. A missing one gives null, not an
		// index error.
		if (index >= pictures.size()) {
			return null;
		}
		// Only an entry of type 5 is decoded. An entry of any other type counts as no picture.
		ActionItem bytes = findEntryOfType((ValueGroup) pictures.elementAt(index), getStringAt(39), 5);
		if (bytes == null) {
			return null;
		}
		byte[] png = ((Base64Decoder) bytes.action).decodeStoredString();
		return Image.createImage(png, 0, png.length);
	}
}
