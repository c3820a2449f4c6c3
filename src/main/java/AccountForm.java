/*
 * Edits one BlogAccount in a form whose fields depend on the account's provider value, then
 * validates the input and writes it back when OK is chosen. The constructor appends fields through
 * the build helpers and keeps each returned item index in an int field, and commandAction later
 * reads the items back by those indices. Providers 0, 1, 8, 9 and 10 get a computed or fixed
 * server URL and fixed protocol bits, while any other provider value gets free URL and protocol
 * entry. OK and Cancel both end in controller.lookup: Cancel passes resultCode, and a valid OK
 * passes resultCode plus one. A failed check shows an error code and returns without calling
 * lookup.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form implements CommandListener {
    private final Command okCommand;
    private final Command cancelCommand;
    private final BlogAccount account;
    private final Lookup controller;
    /**
     * Passed to controller.lookup unchanged on Cancel and raised by one after a successful OK, so
     * the receiver can tell the two outcomes apart.
     */
    private final int resultCode;
    private int protocolGroup;
    private int profileNameField;
    private int siteNameField;
    private int passwordField;
    private int maxPostsField;
    /**
     * Each of these arrays serves two purposes: it seeds the ChoiceGroup's first selection, and
     * later it receives the getSelectedFlags results.
     */
    private boolean[] protocolSelected;
    private String[] protocolNames;
    private int loginField;
    private int fetchGroup;
    private String[] fetchNames;
    private boolean[] fetchSelected;
    private int urlField;

    /**
     * True only when every bit of f is set in account.flags; with the single-bit masks 1, 2, 4 and
     * 8 used here it tests one option.
     */
    private boolean hasFlag(int f) {
        return (account.flags & f) == f;
    }

    private void buildFetchGroup() {
        this.fetchNames = new String[2];
        this.fetchNames[0] = "When view content";
        this.fetchNames[1] = "When fetch titles";
        this.fetchSelected = new boolean[2];
        // Exclusive choice: index 1 starts selected when bit 8 is set and index 0 otherwise, so
        // exactly one entry starts selected.
        this.fetchSelected[0] = !hasFlag(8);
        this.fetchSelected[1] = hasFlag(8);
        this.fetchGroup = this.append(new ChoiceGroup("Fetch content", Choice.EXCLUSIVE, this.fetchNames, null));
        ((ChoiceGroup) this.get(this.fetchGroup)).setSelectedFlags(this.fetchSelected);
    }

    private void buildMaxPosts() {
        // The field holds at most 3 numeric characters, so account.maxPosts must fit in three
        // digits, because TextField rejects initial text longer than its maximum size.
        this.maxPostsField = this.append(new TextField("Max no. of posts", String.valueOf(this.account.maxPosts), 3,
                TextField.NUMERIC));
    }

    private void buildCredentials() {
        this.loginField = this.append(new TextField("Login name", this.account.username, 128, TextField.ANY));
        this.passwordField = this.append(new TextField("Password", this.account.password, 128, TextField.PASSWORD));
    }

    private void buildUrlField() {
        this.urlField = this.append(new TextField("Server URL", this.account.apiUrl, 128, TextField.URL));
    }

    private void buildProtocols() {
        this.protocolNames = new String[3];
        this.protocolNames[0] = "blogger";
        this.protocolNames[1] = "metaWeblog";
        this.protocolNames[2] = "MovableType";
        this.protocolSelected = new boolean[3];
        // Each checkbox is seeded from one bit: 1 for index 0, 2 for index 1 and 4 for index 2.
        // commandAction maps them back the same way.
        this.protocolSelected[0] = hasFlag(1);
        this.protocolSelected[1] = hasFlag(2);
        this.protocolSelected[2] = hasFlag(4);
        this.protocolGroup = this.append(new ChoiceGroup("Protocols", Choice.MULTIPLE, this.protocolNames, null));
        ((ChoiceGroup) this.get(this.protocolGroup)).setSelectedFlags(this.protocolSelected);
    }

    public AccountForm(String title, BlogAccount account, Lookup controller, int resultCode) {
        super(title);
        this.account = account;
        this.controller = controller;
        this.resultCode = resultCode;
        // -2 marks that no site name field exists; commandAction tests siteNameField >= 0 to
        // decide whether a site name is required.
        this.siteNameField = -2;
        this.profileNameField = this.append(new TextField("Profile name", account.profileName, 32, TextField.ANY));

        // Providers 0 and 1 append a site name field and then fall through into case 8, so they
        // share its credentials, fetch choice and max posts fields. Providers 9 and 10 get no
        // fetch choice, and any other value also gets URL and protocol entries.
        switch(account.provider) {
            case 0:
            case 1:
                this.siteNameField = this.append(new TextField("Site name", account.siteName, 32, TextField.ANY));
            case 8:
                this.buildCredentials();
                this.buildFetchGroup();
                this.buildMaxPosts();
                break;
            case 9:
            case 10:
                this.buildCredentials();
                this.buildMaxPosts();
                break;
            default:
                this.buildCredentials();
                this.buildUrlField();
                this.buildProtocols();
                this.buildFetchGroup();
                this.buildMaxPosts();
        }

        // commandAction compares cmd against these exact instances, so any command other than
        // okCommand takes the Cancel path.
        this.okCommand = new Command("OK", Command.OK, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    /**
     * Reads the exclusive choice back into fetchSelected and returns 8 when index 1 is chosen,
     * else 0. Call it only for providers whose constructor path ran buildFetchGroup.
     */
    private int readFetchFlags() {
        int flags = 0;
        ((ChoiceGroup) this.get(this.fetchGroup)).getSelectedFlags(this.fetchSelected);
        if(this.fetchSelected[1]) {
            flags = 8;
        }

        return flags;
    }

    /**
     * On OK the checks run in this order: profile name, login, site name, then URL and protocols,
     * then max posts. The first failure shows its error code and returns before anything is
     * written to account.
     */
    public final void commandAction(Command cmd, Displayable source) {
        int result = this.resultCode;
        if(cmd == this.okCommand) {
            String profileName;
            if((profileName = ((TextField) this.get(this.profileNameField)).getString()) != null &&
                    profileName.length() != 0) {
                String login;
                if((login = ((TextField) this.get(this.loginField)).getString()) != null &&
                        login.length() != 0) {
                    String siteName = null;
                    // siteName stays null when no site field exists. Only providers 0 and 1 use it
                    // below, and their constructor path always builds that field.
                    if(this.siteNameField >= 0) {
                        if((siteName = ((TextField) this.get(this.siteNameField)).getString()) == null ||
                                siteName.length() == 0) {
                            this.controller.showError(38);
                            return;
                        }
                    }

                    int flags = 0;
                    String url = null;
                    switch(this.account.provider) {
                        case 0:
                            this.account.siteName = siteName;
                            // The lowercased site name is placed inside a fixed URL pattern. For
                            // providers 0 and 1 all three protocol bits are set, and only the
                            // fetch bit comes from the form.
                            url = "http://" + siteName.toLowerCase() + ".openzpace.com/home/xmlrpc.php";
                            flags = 1 | 2 | 4 | this.readFetchFlags();
                            break;
                        case 1:
                            this.account.siteName = siteName;
                            url = "http://" + siteName.toLowerCase() + ".thezpace.com/home/xmlrpc.php";
                            flags = 1 | 2 | 4 | this.readFetchFlags();
                            break;
                        // Providers 8, 9 and 10 use fixed URLs. Providers 9 and 10 enable only
                        // protocol bit 1 and have no fetch choice to read.
                        case 8:
                            url = "http://www.typepad.com/t/api";
                            flags = 1 | 2 | 4 | this.readFetchFlags();
                            break;
                        case 9:
                            url = "http://www.livejournal.com/interface/blogger/";
                            flags = 1;
                            break;
                        case 10:
                            url = "http://www.blogger.com/api";
                            flags = 1;
                            break;
                        default:
                            if((url = ((TextField) this.get(this.urlField)).getString()) == null ||
                                    url.length() < 8 ||
                                    !url.startsWith("http://")) {
                                this.controller.showError(35);
                                return;
                            }

                            ((ChoiceGroup) this.get(this.protocolGroup)).getSelectedFlags(this.protocolSelected);
                            // At least one protocol must be checked. The bits combine, so checking
                            // indices 1 and 2 gives 2 | 4 = 6.
                            if(!this.protocolSelected[0] && !this.protocolSelected[1] &&
                                    !this.protocolSelected[2]) {
                                this.controller.showError(33);
                                return;
                            }

                            if(this.protocolSelected[0]) {
                                flags = 1;
                            }

                            if(this.protocolSelected[1]) {
                                flags |= 2;
                            }

                            if(this.protocolSelected[2]) {
                                flags |= 4;
                            }

                            flags |= this.readFetchFlags();
                    }

                    int maxPosts;
                    // Integer.valueOf throws NumberFormatException on empty text, which the
                    // NUMERIC field can still hold. An empty field therefore reports the same
                    // error as a value below 1.
                    try {
                        maxPosts =
                                Integer.valueOf(((TextField) this.get(this.maxPostsField)).getString())
                                        .intValue();
                    } catch(NumberFormatException e) {
                        this.controller.showError(37);
                        return;
                    }

                    if(maxPosts < 1) {
                        this.controller.showError(37);
                        return;
                    }

                    // All checks have passed, so the account is changed only now. The password is
                    // stored as typed, even when empty.
                    this.account.profileName = profileName;
                    this.account.username = login;
                    this.account.password = ((TextField) this.get(this.passwordField)).getString();
                    this.account.apiUrl = url;
                    this.account.maxPosts = maxPosts;
                    // -16 clears bits 1, 2, 4 and 8 and keeps every higher bit, so the protocol
                    // and fetch bits are replaced while other flags survive. Example: old flags
                    // 0x25 with new flags 3 gives 0x20 | 3 = 0x23.
                    this.account.flags &= -16;
                    this.account.flags |= flags;
                    ++result;
                } else {
                    this.controller.showError(34);
                    return;
                }
            } else {
                this.controller.showError(36);
                return;
            }
        }

        this.controller.lookup(result);
    }
}
