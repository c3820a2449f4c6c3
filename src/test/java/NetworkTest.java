import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;

/** My Journals, User Info, and the Communicating and Fault screens, with the stand-in as server. */
public class NetworkTest {
    @Before
    public void home() throws Exception {
        Phone.home();
    }

    @Test
    public void myJournalsListsTheBlogsOfTheCurrentProfile() throws Exception {
        Phone.lookup(1);
        Phone.waitScreen(4);
        assertArrayEquals(new String[] {"Travel Notes", "Kitchen Diary"}, Phone.lines());
        Phone.lookup(25);
        Phone.waitScreen(0);
    }

    @Test
    public void userInfoShowsTheFieldsOfTheSelectedProfile() throws Exception {
        Phone.lookup(2);
        Phone.waitScreen(9);
        Phone.lookup(37);
        Phone.waitScreen(5);
        assertArrayEquals(new String[] {"Guest", "User", "guest", "guest@openspot.example",
            "http://mojave.openspot.example/", "1"}, Phone.lines());
        Phone.lookup(27);
        Phone.waitScreen(9);
    }

    @Test
    public void aFaultShowsItsCodeAndTextAndRetryAsksAgain() throws Exception {
        BlogAccount profile = Phone.client().model.getProfile(0);
        profile.password = "wrong";
        // The profile is activated again, so the next request uses the changed password.
        Phone.run(() -> Phone.client().model.activateProfile(0));
        Phone.lookup(1);
        Phone.waitScreen(3);
        assertEquals("Fault 801", ((TextItem) Phone.item(13)).content.toString());
        assertEquals("Wrong user name or password.", ((TextItem2) Phone.item(12)).text);

        // The password is restored before Retry (23), which asks again and must now succeed.
        profile.password = "YOUR_PASSWORD";
        Phone.lookup(23);
        Phone.waitScreen(4);
        assertArrayEquals(new String[] {"Travel Notes", "Kitchen Diary"}, Phone.lines());
    }

    @Test
    public void cancelLeavesTheCommunicatingScreenAndTheNextRequestStillRuns() throws Exception {
        // The proxy port is saved, so the proxy can point back at the test server afterwards.
        String proxy = System.getProperty("http.proxyPort");
        Phone.run(() -> Phone.client().model.activateProfile(0));
        // This socket accepts connections but never answers, so the request stays on the
        // Communicating screen.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(silent.getLocalPort()));
            Phone.lookup(2);
            Phone.waitScreen(9);
            Phone.lookup(37);
            Phone.waitScreen(2);
            assertEquals("Connecting..", ((TextItem) Phone.item(3)).content.toString());
            // Cancel (22) returns home while the request is still pending.
            Phone.lookup(22);
            Phone.waitScreen(0);
            System.setProperty("http.proxyPort", proxy);
            Phone.lookup(1);
            // The next request must still reach the Communicating screen and not be blocked by the
            // cancelled one.
            assertEquals(2, Phone.client().screenId);
        }
        // This waits after the silent socket is closed, so the journals can load.
        Phone.waitScreen(4);
    }

    @Test
    public void aRequestIsWrittenAsAnXmlRpcMethodCall() {
        // The three parameters go out as strings, in order, with < escaped to &lt;.
        OptionMenu call = new ItemList(Phone.client()).createRequest("0123456789ABCDEF", "Guest", "a<b");
        assertEquals("<?xml version=\"1.0\"?><methodCall><methodName>blogger.getUsersBlogs</methodName><params>"
            + "<param><value><string>0123456789ABCDEF</string></value></param>"
            + "<param><value><string>Guest</string></value></param>"
            + "<param><value><string>a&lt;b</string></value></param></params></methodCall>",
            call.build().buffer.toString());
    }
}
