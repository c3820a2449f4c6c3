/*
 * Shows a loader's progress as text: advance derives a state from the loader's content length and
 * byte count, and setConnectionState rewrites the text only when that state changes.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ConnectionProgress extends TextItem {
	public ResourceLoader info;

	//connection state and byte counts:
	public int state;
	public int bytesRead;
	public int totalBytes;

	public ConnectionProgress(ContentView contentView, DataInputStream stream, ResourceLoader fetchInfo)  throws IOException {
		super(contentView, stream);
		info= fetchInfo;
		repeatDelay= 100;
		setConnectionState(CONNECTING);
	}

	public static final int CONNECTING= 1;
	public static final int CONNECTED= 2;

	public final boolean setConnectionState(int next) {
		// Returns false when nothing changed, which skips the text rebuild.
		if (next == state) {
			return false;
		}
		state= next;

		switch(next) {
		case CONNECTING:
			setText("Connecting..");
			break;
		case CONNECTED:
			setText("Connected");
			break;
		default:
			//Fall back to "Read ..."
			StringBuffer value= new StringBuffer("Read ");
			value.append(bytesRead);
			if (totalBytes == Integer.MAX_VALUE) {
				value.append(" bytes");
			} else {
				value.append(" of ");
				value.append(totalBytes);
			}
			setContent(value);
		}
		return true;
	}

	public final boolean advance() {
		int status= CONNECTING;

		totalBytes= info.contentLength;
		if (totalBytes > 0) {
			status= CONNECTED;

			int read;
			// Counts of 1 or 2 would clash with CONNECTING and CONNECTED, so only counts above 2
			// become the state. With 500 of 1200 bytes read, the state is 500 and the default
			// branch shows "Read 500 of 1200".
			if ((read= info.bytesRead) > 2) {
				bytesRead= read;
				//the byte count itself is used as the state, so every new count is shown:
				status= read;
			}
		}
		addFlags(256);
		return setConnectionState(status);
	}
}
