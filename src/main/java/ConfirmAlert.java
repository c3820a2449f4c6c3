import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The ConfirmAlert class presents and handles confirmation alerts.
 */
public final class ConfirmAlert
	extends Alert
	implements CommandListener {
	/** Action to take if the user affirms. */
	private final Command		yesCommand;
	/** Action to take if user denies. */
	private final Command		noCommand;
	/** User defined callback for the decision. */
	private final Lookup listener;
	/** Value to send to listener when the user declines. */
	private final int			choice;
	
	/**
	 * Display and handle confirmation.
	 * The decision is relayed to the listener as the choice parameter,
	 * plus one if the user affirms.
	 * @param listener
	 *            object to call when a choice is made
	 * @param choice
	 *            code to offer user object
	 */
	public ConfirmAlert(Lookup listener, int choice) {
		// Title and text come from labels 39 and 40, with no image.
		super(BlogClient.labels[39], BlogClient.labels[40], null, AlertType.CONFIRMATION);
		// With no timeout the alert stays until a command is chosen, so the listener always
		// receives a decision.
		setTimeout(Alert.FOREVER);
		// Set up references
		this.listener = listener;
		this.choice = choice;
		// Make commands
		yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 2);
        addCommand(yesCommand);
        addCommand(noCommand);
        // Subscribe to events
        setCommandListener(this);
	}

	/** Notify listener of choice. */
	public final void commandAction(Command command, Displayable displayable) {
		int code;
		
		// Get answer code from user
		code = choice;
		// Any command other than yes counts as a decline. Declining sends choice, affirming sends
		// choice + 1.
		if (command == yesCommand) {
			++code;
		}
		listener.lookup(code);
	}
}
