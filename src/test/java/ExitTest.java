import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit saves the profiles to the record store, then ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitSavesTheProfilesAndEndsTheMidlet() throws Exception {
        TheZpace midlet = Phone.start();
        Phone.run(() -> {
            BlogAccount mine = new BlogAccount();
            mine.profileName = "Mine";
            mine.username = "me";
            mine.apiUrl = "http://me.openzpace.com/home/xmlrpc.php";
            mine.siteName = "me";
            Phone.client().model.addProfile(mine);
        });
        ResourceLoader model = Phone.client().model;
        // The placeholder is taken while the view still exists.
        TileSet placeholder = Phone.midlet.view.findTileSet(5);
        // Action 5 is Exit. It uses serially, not run, so that no second task is queued after the
        // MIDlet has ended.
        Phone.serially(() -> Phone.client().lookup(5));
        // Ending the MIDlet clears client.
        assertNull(midlet.client);

        RecordStore store = RecordStore.openRecordStore("moJave", false);
        // A fresh loader reads record 1 back, so the check covers what was actually written.
        ResourceLoader read = new ResourceLoader(model.context, placeholder);
        read.readState(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        store.closeRecordStore();
        // The built-in profile stays first and the added one follows it.
        assertArrayEquals(new String[] {"moJave site", "Mine"},
            new String[] {read.getProfile(0).profileName, read.getProfile(1).profileName});
    }
}
