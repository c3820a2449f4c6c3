import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

/** My Profiles: list, new, change, delete, set current, details, kept across exit and restart. */
public class ProfilesTest {
    @Before
    public void profiles() throws Exception {
        Phone.start();
        Phone.run(() -> {
            ResourceLoader model = Phone.client().model;
            // Removing index 1 shifts later profiles down, so this repeats until only the default
            // is left. Profiles outlive a restart, so earlier tests' profiles would otherwise
            // remain.
            while (model.countProfiles() > 1) {
                model.removeProfile(1);
            }
            model.activateProfile(0);
        });
        Phone.showCanvas();
        Phone.lookup(2);
        Phone.waitScreen(9);
    }

    /** Selects the profile's row, as the cursor does. */
    private static void select(int row) throws Exception {
        Phone.run(() -> ((LineBlock) Phone.item(4)).setOffset(0, row));
    }

    /** New, then the provider (0 Fernhollow, 1 Brightmere), then the profile form's fields. */
    private static void newProfile(int provider, String name, String site, String login) throws Exception {
        Phone.lookup(34);
        ((ChoiceGroup) ((ProviderChoiceForm) Phone.shown()).get(0)).setSelectedIndex(provider, true);
        Phone.answer("okCommand");
        Phone.type("Profile name", name);
        Phone.type("Site name", site);
        Phone.type("Login name", login);
        Phone.type("Password", "secret");
        Phone.answer("okCommand");
    }

    private static String alertText() {
        Displayable shown = Phone.shown();
        return shown instanceof Alert ? ((Alert) shown).getString() : null;
    }

    @Test
    public void theDefaultProfileIsSeededAndCurrent() {
        assertArrayEquals(new String[] {"moJave site"}, Phone.lines());
        // getIndex gives 0 for the current profile's row and -1 for any other. The tick tests
        // below rely on this.
        assertEquals(0, Phone.client().getIndex(0));
    }

    @Test
    public void newProfileFromEitherProviderIsAddedAndCancelAddsNothing() throws Exception {
        newProfile(1, "Bright", "bsite", "bob");
        Phone.waitScreen(9);
        assertArrayEquals(new String[] {"moJave site", "Bright"}, Phone.lines());
        BlogAccount added = Phone.client().model.getProfile(1);
        // The URL is built from the site name and the provider. Provider 1 gives
        // bsite.thezpace.com; provider 0 gives the openzpace.com host seen below.
        assertEquals("http://bsite.thezpace.com/home/xmlrpc.php", added.apiUrl);
        assertEquals("bob", added.username);
        assertEquals(15, added.flags);
        assertEquals(-1, Phone.client().getIndex(1));

        Phone.lookup(34);
        Phone.answer("okCommand");
        Phone.answer("cancelCommand");
        assertArrayEquals(new String[] {"moJave site", "Bright"}, Phone.lines());
    }

    @Test
    public void theProfileFormChecksEachFieldAndStaysOpen() throws Exception {
        Phone.lookup(34);
        Phone.answer("okCommand");
        AccountForm form = (AccountForm) Phone.shown();
        String[][] steps = {
            {"Profile name", "", "Please enter a profile name."},
            {"Profile name", "Mine", "Please enter a user name."},
            {"Login name", "me", "Please enter a site name."},
            {"Site name", "mysite", null},
            {"Max no. of posts", "0", "Please enter a number between 1 and 100."},
            {"Max no. of posts", "", "Please enter a number between 1 and 100."},
        };
        for (String[] step : steps) {
            // A failed OK leaves an alert on screen, so the form is shown again before each step.
            // Field values carry over between steps.
            Phone.run(() -> Phone.client().showDisplayable(form));
            Phone.type(step[0], step[1]);
            // A null message marks a step that only fills a field, without pressing OK.
            if (step[2] != null) {
                Phone.answer("okCommand");
                assertEquals(step[2], alertText());
                // No rejected OK may add a profile.
                assertEquals(1, Phone.client().model.countProfiles());
            }
        }
        Phone.run(() -> Phone.client().showDisplayable(form));
        Phone.type("Max no. of posts", "7");
        Phone.answer("okCommand");
        assertEquals(7, Phone.client().model.getProfile(1).maxPosts);
    }

    @Test
    public void changeComesUpWithTheStoredValuesFromListAndDetails() throws Exception {
        newProfile(0, "Fern", "fsite", "fred");
        select(1);
        Phone.lookup(38);
        AccountForm form = (AccountForm) Phone.shown();
        assertEquals("Change profile", form.getTitle());
        assertEquals("Fern", ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        assertEquals("fsite", ((javax.microedition.lcdui.TextField) form.get(1)).getString());
        assertEquals("fred", ((javax.microedition.lcdui.TextField) form.get(2)).getString());
        Phone.type("Site name", "other");
        Phone.answer("cancelCommand");
        // Cancel leaves the stored URL as it was, ignoring the typed site name.
        assertEquals("http://fsite.openzpace.com/home/xmlrpc.php", Phone.client().model.getProfile(1).apiUrl);

        Phone.lookup(39);
        Phone.waitScreen(10);
        Phone.lookup(45);
        Phone.type("Site name", "other");
        Phone.type("Profile name", "Fern 2");
        Phone.answer("okCommand");
        Phone.waitScreen(10);
        assertEquals("Fern 2", ((TextItem) Phone.item(3)).content.toString());
        BlogAccount changed = Phone.client().model.getProfile(1);
        assertEquals("http://other.openzpace.com/home/xmlrpc.php", changed.apiUrl);
        // Changing the site name rebuilds the URL but keeps the provider.
        assertEquals(0, changed.provider);
    }

    @Test
    public void aCustomServerProfileKeepsItsFetchChoice() throws Exception {
        newProfile(0, "Own", "osite", "olga");
        BlogAccount own = Phone.client().model.getProfile(1);
        // Provider 2 is set directly so the form offers a Server URL field.
        own.provider = 2;
        select(1);
        Phone.lookup(38);
        Phone.type("Server URL", "http://blog.example/xmlrpc.php");
        Phone.answer("okCommand");
        // The URL is kept exactly as typed, and the flags stay as they were.
        assertEquals("http://blog.example/xmlrpc.php", own.apiUrl);
        assertEquals(15, own.flags);
    }

    @Test
    public void setCurrentMovesTheTickAndDeleteAsksFirst() throws Exception {
        newProfile(0, "Fern", "fsite", "fred");
        select(1);
        Phone.lookup(36);
        assertEquals(-1, Phone.client().getIndex(0));
        assertEquals(0, Phone.client().getIndex(1));

        Phone.lookup(35);
        Phone.answer("noCommand");
        assertEquals(2, Phone.client().model.countProfiles());
        Phone.lookup(35);
        Phone.answer("yesCommand");
        // Deleting the current profile returns the tick to the default.
        assertArrayEquals(new String[] {"moJave site"}, Phone.lines());
        assertEquals(0, Phone.client().getIndex(0));
    }

    @Test
    public void detailsShowUserMaskedPasswordUrlAndProtocols() throws Exception {
        select(0);
        Phone.lookup(39);
        Phone.waitScreen(10);
        assertEquals("moJave site", ((TextItem) Phone.item(3)).content.toString());
        assertArrayEquals(new String[] {"Guest", "********", "http://mojave.openspot.example/home/xmlrpc.php",
            "Blogger, metaWeblog, Movable Type"}, Phone.lines());
        Phone.lookup(44);
        Phone.waitScreen(9);
    }

    @Test
    public void profilesAreKeptWhenTheHostPausesAndRestartsTheMidlet() throws Exception {
        newProfile(1, "Kept", "ksite", "kim");
        select(1);
        Phone.lookup(36);
        TheZpace midlet = Phone.midlet;
        // Pause and start run on the event thread. Checked exceptions are wrapped because the
        // lambda cannot throw them.
        Phone.run(() -> {
            midlet.pauseApp();
            // Pausing drops the client, so everything checked below must come from stored data.
            assertNull(midlet.client);
            try {
                midlet.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Phone.lookup(2);
        Phone.waitScreen(9);
        assertArrayEquals(new String[] {"moJave site", "Kept"}, Phone.lines());
        assertEquals(0, Phone.client().getIndex(1));
        BlogAccount kept = Phone.client().model.getProfile(1);
        assertEquals("ksite", kept.siteName);
        assertEquals("secret", kept.password);
        assertEquals(1, kept.provider);
    }
}
