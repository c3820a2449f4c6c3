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
	/** User's password, or null. */
    public String		password;
	/** Name of the profile. */
    public String		profileName;
	/** API URL. */
    public String		apiUrl;
	/** Site name on the service's own blogs. */
    public String		siteName;
	/** Most posts fetched at a time. */
    public int			maxPosts = 15;
	/** Blogging service: 0 and 1 the service's own, 8 TypePad, 9 LiveJournal, 10 Blogger, other values a custom server. */
    public int			provider;
	/** Whether this is the current profile. */
    public boolean		current;
	/** Account flags. */
    public int			flags = 15;
	/** Name of the blogging service, as chosen. */
    public String		providerName;

	/**
	 * Maps a provider code to its display name; codes 2 to 7 and anything above 10 all give
	 * "Other".
	 */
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
	 * Copy the fields of another account, except whether it is current.
	 */
	public final void copyFrom(BlogAccount other) {
		// current is deliberately not copied, so copying into the current profile keeps it
		// current.
		username = other.username;
		password = other.password;
		profileName = other.profileName;
		apiUrl = other.apiUrl;
		siteName = other.siteName;
		maxPosts = other.maxPosts;
		provider = other.provider;
		flags = other.flags;
		providerName = other.providerName;
	}
	
	/** 
	 * Export account data to permanent storage.
	 */
	public final void writeTo(DataOutputStream stream) throws IOException {
		// Write the format version
		stream.writeByte(1);
		// writeUTF throws NullPointerException on null, so username, profileName, apiUrl and
		// siteName must be set before writing.
		stream.writeUTF(username);
		// Write a presence flag, then the password if not null.
		if(password == null) {
			stream.writeByte(0);
		} else {
			stream.writeByte(1);
			stream.writeUTF(password);
		}

		stream.writeUTF(profileName);
		stream.writeUTF(apiUrl);
		stream.writeUTF(siteName);
		// writeByte keeps only the low 8 bits, so maxPosts 300 is stored as 44. provider is read
		// back signed, so values above 127 return negative.
		stream.writeByte(maxPosts);
		stream.writeByte(provider);
		stream.writeByte(current ? 1 : 0);
		// Only 16 bits are kept, and readShort sign-extends, so bit 15 reads back as a negative
		// flags value.
		stream.writeShort(flags);

	}
	
	/** 
	 * Import account data from permanent storage.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		byte type;
		
		// A version byte above 1 reads nothing further and leaves every field unchanged.
		type = stream.readByte();
		// Only format versions up to 1 are read
		if(type <= 1) {
			username = stream.readUTF();
			// Check password presence flag
			password = null;
			if (stream.readByte() == 1) {
				password = stream.readUTF();
			}
			profileName = stream.readUTF();
			apiUrl = stream.readUTF();
			siteName = stream.readUTF();
			maxPosts = stream.readUnsignedByte();
			provider = stream.readByte();
			// Only a stored 1 counts as current.
			current = stream.readByte() == 1 ? true : false;
			flags = stream.readShort();
		}
	}
}
