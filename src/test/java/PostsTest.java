import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Recent posts of a journal as a tree, and post details, with the stand-in as server. */
public class PostsTest {
    /**
     * The collapsed tree: the journal's title row, then one row per post title.
     */
    private static final String[] TRAVEL = {"Travel Notes", "Rainy day in the mountains", "The old harbour",
        "Weekend on the islands", "Packing for the coast"};

    @Before
    public void home() throws Exception {
        // Every test starts from Phone.home(), which the fixed lookups and screen numbers in
        // openJournal rely on.
        Phone.home();
    }

    /** Opens the journal's posts for the default profile with these protocols and max posts. */
    static void openJournal(int flags, int maxPosts, int journal) throws Exception {
        BlogAccount profile = Phone.client().model.getProfile(0);
        // Set before activateProfile below, so the activated profile carries these values.
        profile.flags = flags;
        profile.maxPosts = maxPosts;
        Phone.run(() -> Phone.client().model.activateProfile(0));
        Phone.lookup(1);
        Phone.waitScreen(4);
        // Moves the cursor to the chosen journal before lookup(26) opens it.
        Phone.run(() -> ((LineBlock) Phone.item(4)).setOffset(0, journal));
        Phone.lookup(26);
        Phone.waitScreen(6);
    }

    /** The rows of the tree, read on the event thread, which also seeks the tree's nodes as it paints. */
    static String[] rows() throws Exception {
        ListItem list = (ListItem) Phone.item(4);
        String[] rows = new String[list.length];
        // Seeking nodes off the event thread could race the paint, which seeks them too.
        Phone.serially(() -> {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = Phone.client().model.seekNode(i).describe();
            }
        });
        return rows;
    }

    /** Select on a row of the tree, as the cursor and the select key do. */
    static void selectRow(int row) throws Exception {
        Phone.run(() -> ((ListItem) Phone.item(4)).setOffset(0, row));
        Phone.key(-5, Canvas.FIRE);
    }

    @Test
    public void aTitleOpensAndClosesItsRowsAndTheDateRowOpensTheDetails() throws Exception {
        openJournal(15, 15, 0);
        assertArrayEquals(TRAVEL, rows());
        selectRow(2);
        String[] open = rows();
        // Opening row 2 adds its three detail rows under it: 5 + 3 = 8 rows, children at 3 to 5.
        assertEquals(8, open.length);
        assertEquals("21 Mar 2026 12:05", open[3]);
        assertEquals("Photos", open[4]);
        assertTrue(open[5], open[5].startsWith("<p>This is the old harbour"));
        selectRow(2);
        assertArrayEquals(TRAVEL, rows());
        selectRow(0);
        // Selecting the journal title collapses the whole tree to that one row.
        assertArrayEquals(new String[] {"Travel Notes"}, rows());
        selectRow(0);
        assertArrayEquals(TRAVEL, rows());

        selectRow(2);
        // Row 3 is the opened post's date row, which opens the details screen.
        selectRow(3);
        Phone.waitScreen(8);
        assertArrayEquals(new String[] {"The old harbour", "21 Mar 2026 12:05", "Photos", "1", "3"}, Phone.lines());
        Phone.lookup(51);
        Phone.waitScreen(6);
        Phone.lookup(28);
        Phone.waitScreen(4);
    }

    @Test
    public void theCursorCrossesTheEmptyRowsOfANewPostsDetails() throws Exception {
        openJournal(3, 15, 1);
        PostEditTest.newPost("Soon gone", "Short");
        selectRow(1);
        selectRow(2);
        Phone.waitScreen(8);
        assertArrayEquals(new String[] {"Soon gone", null, null}, new String[] {Phone.lines()[0], Phone.lines()[2], Phone.lines()[3]});
        LineBlock details = (LineBlock) Phone.item(4);
        Phone.key(-2, Canvas.DOWN);
        Phone.key(-2, Canvas.DOWN);
        Phone.key(-4, Canvas.RIGHT);
        Phone.key(-2, Canvas.DOWN);
        assertEquals(3, details.offset + details.cursor.y);
        Phone.lookup(51);
        Phone.waitScreen(6);
        // The server keeps posts between tests. Without this delete, a later maxPosts 2 read of
        // this journal would list this post instead of a seeded one.
        PostEditTest.deletePost(1);
    }

    @Test
    public void eachProtocolGivesTheSameTitlesLimitedToMaxPosts() throws Exception {
        openJournal(1, 15, 0);
        assertArrayEquals(TRAVEL, rows());
        selectRow(2);
        assertEquals("Photos", rows()[4]);
        assertTrue(rows()[5].startsWith("<p>This is the old harbour"));

        openJournal(3, 2, 1);
        // maxPosts 2 gives the title row plus two posts, so 3 rows.
        assertArrayEquals(new String[] {"Kitchen Diary", "My first sourdough", "Simple tomato soup"}, rows());
        selectRow(1);
        assertEquals("Baking,Recipes", rows()[3]);

        openJournal(4, 15, 0);
        assertArrayEquals(TRAVEL, rows());
        selectRow(2);
        // With these flags the body row offers a fetch instead of the body text.
        assertEquals("Fetch article...", rows()[4]);

        Phone.lookup(31);
        Phone.waitScreen(6);
        assertArrayEquals(TRAVEL, rows());
    }
}
