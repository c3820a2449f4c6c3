import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Post content: formatted and raw, previous/next, and pictures, with the stand-in as server. */
public class ContentTest {
    @Before
    public void harbourPost() throws Exception {
        // The title at row 2 is opened first, then the content row 5 under it, which leads to the
        // content screen 7.
        Phone.home();
        PostsTest.openJournal(15, 15, 0);
        PostsTest.selectRow(2);
        PostsTest.selectRow(5);
        Phone.waitScreen(7);
    }

    static HtmlRenderer view() {
        return (HtmlRenderer) Phone.item(4);
    }

    /** The text of each run and its style and size, one entry a run. */
    static String runs(HtmlRenderer view) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < view.lineBoxes.size(); i++) {
            HtmlRenderer.Line line = (HtmlRenderer.Line) view.lineBoxes.elementAt(i);
            for (int j = 0; j < line.runs.size(); j++) {
                HtmlRenderer.Run run = (HtmlRenderer.Run) line.runs.elementAt(j);
                // Picture runs have no text of their own, so they are written as [img].
                String text = run.node.isImage() ? "[img]"
                    : run.node.describe().substring(run.start, run.start + run.length);
                // Each entry is line:text/style/size. The assertions match this form.
                all.append(i).append(':').append(text).append('/').append(run.node.getStyle())
                    .append('/').append(run.node.getFontSize()).append('\n');
            }
        }
        return all.toString();
    }

    @Test
    public void thePostIsLaidOutInLinesOfStyledRuns() {
        HtmlRenderer view = view();
        assertEquals(0, view.mode);
        String runs = runs(view);
        assertTrue(runs, runs.startsWith("0:This is the old harbour at/0/3\n"));
        assertTrue(runs, runs.contains(":[img]/"));
        assertTrue(runs, runs.contains(":eighteenth century/2/3\n"));
        assertTrue(runs, runs.contains(":early/1/3\n"));
        assertTrue(runs, runs.contains(":Don't forget a spare battery!/0/5\n"));
        // No laid-out line may be wider than the viewport.
        for (int i = 0; i < view.lineBoxes.size(); i++) {
            assertTrue(((HtmlRenderer.Line) view.lineBoxes.elementAt(i)).width <= view.viewport.width());
        }
    }

    @Test
    public void starTogglesRawTextAndBack() throws Exception {
        HtmlRenderer view = view();
        // Key 42 is '*'. It toggles raw mode, where the list length equals the wrapped line count.
        Phone.key(42, 0);
        assertEquals(1, view.mode);
        assertEquals(view.lineCount, view.length);
        // getLineText reads the line being drawn, so that line is set first.
        view.setDrawnLine(0);
        assertTrue(view.getLineText(0), view.getLineText(0).startsWith("<p>This is the old harbour"));
        Phone.key(-2, Canvas.DOWN);
        assertEquals(1, view.offset);
        Phone.key(42, 0);
        assertEquals(0, view.mode);
        // Going back to formatted mode returns the scroll to the top.
        assertEquals(0, view.offset);
    }

    @Test
    public void fiveDownloadsThePictureThenShowsItLargeUntilPound() throws Exception {
        Phone.key('5', Canvas.FIRE);
        // The picture is fetched through the Communicating screen 2, and then the content screen 7
        // comes back.
        Phone.waitScreen(2);
        Phone.waitScreen(7);
        HtmlRenderer view = view();
        TextNode picture = ((HtmlRenderer.Run) view.selectedLine.runs.elementAt(0)).node;
        TileSet inline = Phone.client().model.findImage(picture.getRawValue());
        assertTrue(inline.index != 0);
        assertTrue(inline.getCellWidth() <= view.viewport.width());
        // The large picture is found under the inline index with the sign bit set.
        TileSet large = Phone.client().model.findImage(Integer.MIN_VALUE | inline.index);
        // The large picture is taller than the frame, so scrolling it can be checked.
        assertTrue(large.getCellHeight() > view.frame.height());

        Phone.key('5', Canvas.FIRE);
        assertEquals(-1, view.mode);
        Phone.key(-2, Canvas.DOWN);
        assertTrue(view.listOffset > 0);
        // Key 35 is '#'. It leaves the large mode -1.
        Phone.key(35, 0);
        assertEquals(0, view.mode);
        Phone.key('5', Canvas.FIRE);
        Phone.lookup(48);
        assertEquals(0, view.mode);
        assertEquals(7, Phone.client().screenId);
    }

    /** A new post on top of the first journal, opened on its content. */
    private static HtmlRenderer newPostContent(String content) throws Exception {
        Phone.home();
        PostsTest.openJournal(15, 15, 0);
        PostEditTest.newPost("Notes", content);
        PostsTest.selectRow(1);
        PostsTest.selectRow(3);
        Phone.waitScreen(7);
        return view();
    }

    /** Home, the first journal again, and the new post on top deleted. */
    private static void deleteNewPost() throws Exception {
        Phone.home();
        PostsTest.openJournal(15, 15, 0);
        PostEditTest.deletePost(1);
    }

    @Test
    public void textAfterACdataSectionAndAfterAnOpenBracketIsKept() throws Exception {
        // A CDATA section ending in ']]]>' and a lone '[' check that the text after each one is
        // kept.
        String runs = runs(newPostContent("<p>Before <![CDATA[a]]]>after</p><p>Ferry [5 euros</p>"));
        assertTrue(runs, runs.contains("after/"));
        assertTrue(runs, runs.contains(":Ferry [5 euros/"));
        // Tests that add a post delete it again. The test server runs once per JVM, so other tests
        // keep seeing the same rows.
        deleteNewPost();
    }

    @Test
    public void aMissingPictureAfterADownloadedOneShowsItsFault() throws Exception {
        BlogAccount profile = Phone.client().model.getProfile(0);
        // The profile is shared by every test, so provider is set back to 0 before the post is
        // deleted.
        profile.provider = 9;
        newPostContent("<p><img src=\"/pictures/harbour.png\"></p><p><img src=\"/pictures/gone.png\"></p>");
        Phone.key('5', Canvas.FIRE);
        Phone.waitScreen(2);
        Phone.waitScreen(7);
        Phone.key('0', 0);
        Phone.key('5', Canvas.FIRE);
        Phone.waitScreen(2);
        // The second picture does not exist, so its fetch ends on the Fault screen 3.
        Phone.waitScreen(3);
        profile.provider = 0;
        deleteNewPost();
    }

    @Test
    public void previousAndNextWalkThePostsAndStopAtTheEnds() throws Exception {
        Phone.key('1', 0);
        Phone.waitScreen(7);
        assertTrue(runs(view()).startsWith("0:The forecast said"));
        Phone.key('3', 0);
        // Key '3' past the last post shows a notice instead of another post.
        assertEquals("Reached end of list", ((HeadingBlock) Phone.item(127)).text);
        Phone.key('9', 0);
        Phone.key('7', 0);
        Phone.waitScreen(7);
        assertTrue(runs(view()).startsWith("0:We took the early ferry"));
    }
}
