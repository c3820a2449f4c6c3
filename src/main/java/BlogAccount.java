import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A user-level account on a blogging service.
 * 
 */
public final class BlogAccount {
	/** User's login name. */
    public String		username;
	/** Optional account token. */
    public String		token;
	/** Blog access URL. */
    public String		blogUrl;
	/** API URL. */
    public String		apiUrl;
	/** Feed URL. */
    public String		feedUrl;
	/** Blogging service identifier. */
    public int			kind = 15;
	/** Account version. */
    public int			version;
	/** Whether the account is enabled. */
    public boolean		enabled;
	/** Account flags. */
    public int			flags = 15;
	/** Name of the blogging service, as chosen. */
    public String		providerName;

	public final String getServiceName(int identifier) {
		String name;
		
		switch(identifier) {
			case 0:
				name = "Fernhollow";
				break;
			case 1:
				name = "Brightmere";
				break;
			case 8:
				name = "TypePad";
				break;
			case 9:
				name = "LiveJournal";
				break;
			case 10:
				name = "Blogger";
				break;
			default:
				name = "Other";
				break;
		}
		return name;
	}
	
	/** 
	 * Copy the fields of another account, except the enabled state.
	 */
	public final void copyFrom(BlogAccount other) {
		username = other.username;
		token = other.token;
		blogUrl = other.blogUrl;
		apiUrl = other.apiUrl;
		feedUrl = other.feedUrl;
		kind = other.kind;
		version = other.version;
		flags = other.flags;
		providerName = other.providerName;
	}
	
	/** 
	 * Export account data to permanent storage.
	 */
	public final void writeTo(DataOutputStream stream) throws IOException {
		// Write the format version
		stream.writeByte(1);
		stream.writeUTF(username);
		// Write a presence flag, then the token if not null.
		if(token == null) {
			stream.writeByte(0);
		} else {
			stream.writeByte(1);
			stream.writeUTF(token);
		}

		stream.writeUTF(blogUrl);
		stream.writeUTF(apiUrl);
		stream.writeUTF(feedUrl);
		stream.writeByte(kind);
		stream.writeByte(version);
		stream.writeByte(enabled ? 1 : 0);
		stream.writeShort(flags);

	}
	
	/** 
	 * Import account data from permanent storage.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		byte type;
		
		type = stream.readByte();
		// Only format versions up to 1 are read
		if(type <= 1) {
			username = stream.readUTF();
			// Check token presence flag
			token = null;
			if (stream.readByte() == 1) {
				token = stream.readUTF();
			}
			blogUrl = stream.readUTF();
			apiUrl = stream.readUTF();
			feedUrl = stream.readUTF();
			kind = stream.readUnsignedByte();
			version = stream.readByte();
			enabled = stream.readByte() == 1 ? true : false;
			flags = stream.readShort();
		}
	}
}
