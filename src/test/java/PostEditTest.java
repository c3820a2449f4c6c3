import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Before;
import org.junit.Test;

/** New, edit and delete post, through PostForm and BlogClient.lookup, with the stand-in as server. */
public class PostEditTest {
    @Before
    public void home() throws Exception {
        Phone.home();
    }

    /** Waits for the form the program shows once its request is answered. */
    static PostForm waitForm() throws Exception {
        // This polls for up to 10 s. If no PostForm appears, the cast below fails.
        for (int i = 0; i < 200 && !(Phone.shown() instanceof PostForm); i++) {
            Thread.sleep(50);
        }
        return (PostForm) Phone.shown();
    }

    /** New, the form filled in, Submit, and back to the list once the post is stored. */
    static void newPost(String title, String content) throws Exception {
        Phone.lookup(29);
        waitForm();
        Phone.type("Title", title);
        Phone.type("Content", content);
        Phone.answer("submitCommand");
        // Screen 6, the post list, shows once the server has stored the post.
        Phone.waitScreen(6);
    }

    /** Delete on the row's post, answered Yes, and back to the list. */
    static void deletePost(int row) throws Exception {
        // Offset 0 with the cursor on the row makes Delete act on that row's post.
        Phone.run(() -> ((ListItem) Phone.item(4)).setOffset(0, row));
        Phone.lookup(30);
        Phone.answer("yesCommand");
        // The delete passes through Communicating (2) before the list comes back.
        Phone.waitScreen(2);
        Phone.waitScreen(6);
    }

    static String alertText() {
        return ((Alert) Phone.shown()).getString();
    }

    @Test
    public void aNewPostWithTwoCategoriesShowsOnTopAfterTheFormChecks() throws Exception {
        PostsTest.openJournal(15, 15, 0);
        Phone.lookup(29);
        PostForm form = waitForm();
        assertEquals("New post", form.getTitle());
        ChoiceGroup categories = (ChoiceGroup) form.get(1);
        assertEquals("Photos", categories.getString(1));
        assertTrue(categories.isSelected(0));

        // Submit with an empty title is refused by the form itself, before any request is sent.
        Phone.answer("submitCommand");
        assertEquals("Please enter a title.", alertText());
        // The alert has replaced the form, so the form is shown again before typing.
        Phone.run(() -> Phone.client().showDisplayable(form));
        Phone.type("Title", "Lake trip");
        Phone.answer("submitCommand");
        assertEquals("Please enter some content.", alertText());
        Phone.run(() -> Phone.client().showDisplayable(form));
        Phone.type("Content", "<p>Blue <b>water</b></p>");
        // This selects Photos beside the default Trips, giving the 'Trips,Photos' checked below.
        categories.setSelectedIndex(1, true);
        Phone.answer("submitCommand");
        Phone.waitScreen(6);
        // The new post is row 1, under the journal name at row 0.
        assertArrayEquals(new String[] {"Travel Notes", "Lake trip", "Rainy day in the mountains", "The old harbour",
            "Weekend on the islands", "Packing for the coast"}, PostsTest.rows());

        Phone.lookup(31);
        Phone.waitScreen(6);
        // An opened title shows its date at row 2, its categories at row 3 and its content at row
        // 4.
        PostsTest.selectRow(1);
        assertArrayEquals(new String[] {"Lake trip", "Trips,Photos", "<p>Blue <b>water</b></p>"},
            new String[] {PostsTest.rows()[1], PostsTest.rows()[3], PostsTest.rows()[4]});
    }

    @Test
    public void anEditedPostShowsTheChangeInTheListAndTheContent() throws Exception {
        PostsTest.openJournal(1, 15, 1);
        newPost("Bread", "Flour and water");
        PostsTest.selectRow(1);
        PostsTest.selectRow(3);
        Phone.waitScreen(7);

        Phone.lookup(49);
        PostForm form = waitForm();
        assertEquals("Edit post", form.getTitle());
        assertEquals("Bread", ((javax.microedition.lcdui.TextField) form.get(0)).getString());
        assertEquals("Flour and water", ((javax.microedition.lcdui.TextField) form.get(1)).getString());
        Phone.type("Title", "Rye bread");
        Phone.type("Content", "Rye flour and water");
        Phone.answer("submitCommand");
        Phone.waitScreen(6);
        assertEquals("Rye bread", PostsTest.rows()[1]);
        assertEquals("Rye flour and water", PostsTest.rows()[3]);

        Phone.lookup(31);
        Phone.waitScreen(6);
        PostsTest.selectRow(1);
        assertEquals("Rye bread", PostsTest.rows()[1]);
        assertEquals("Rye flour and water", PostsTest.rows()[3]);

        PostsTest.selectRow(3);
        Phone.waitScreen(7);
        // The wrong password makes the edit end on the Fault screen. It is restored afterwards for
        // later tests.
        Phone.client().model.getProfile(0).password = "wrong";
        Phone.lookup(49);
        Phone.type("Title", "Refused");
        Phone.answer("submitCommand");
        Phone.waitScreen(3);
        assertEquals("Wrong user name or password.", ((TextItem2) Phone.item(12)).text);
        Phone.client().model.getProfile(0).password = "YOUR_PASSWORD";
        // Action 24 leaves the Fault screen for the post list.
        Phone.lookup(24);
        Phone.waitScreen(6);
    }

    @Test
    public void deleteAsksFirstThenRemovesThePost() throws Exception {
        PostsTest.openJournal(3, 15, 1);
        newPost("Soon gone", "Short");
        Phone.run(() -> ((ListItem) Phone.item(4)).setOffset(0, 1));

        Phone.lookup(30);
        // No keeps the post.
        Phone.answer("noCommand");
        assertEquals("Soon gone", PostsTest.rows()[1]);
        Phone.lookup(30);
        Phone.answer("yesCommand");
        Phone.waitScreen(2);
        Phone.waitScreen(6);
        // The journal name and the two remaining posts are left.
        assertEquals(3, PostsTest.rows().length);
        Phone.lookup(31);
        Phone.waitScreen(6);
        assertArrayEquals(new String[] {"Kitchen Diary", "My first sourdough", "Simple tomato soup"}, PostsTest.rows());
    }
}
