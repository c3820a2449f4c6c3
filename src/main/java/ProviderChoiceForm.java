import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for choosing service provider.
 * 
 */
public final class ProviderChoiceForm extends Form implements CommandListener 
{
	private final Command okCommand;
	private final Command cancelCommand;
	
	private final Lookup listener;
	private final int baseCode;
	private final BlogAccount settings;
	
	private int choiceIndex;	
	private String[] labels;
	private boolean[] selectedFlags;
	
	/**
	 * Form for choosing service provider.
	 * 
	 * @param settings Object to use to store results
	 * @param listener On commandAction, lookup(int) gets called (code depending on pressed command)
	 * @param baseCode lookup(code) will be called with baseCode + 1 in case user pressed 'OK',
	 * baseCode otherwise
	 */
	
	public ProviderChoiceForm (BlogAccount settings, Lookup listener, int baseCode)
	{
		super("Choose provider");
		
		this.settings = settings;
		this.listener = listener;
		this.baseCode = baseCode;
		
		// There are exactly two providers, 0 and 1; the first starts selected.
		labels = new String[2];
		labels[0] = settings.getServiceName(0);
		labels[1] = settings.getServiceName(1);
		selectedFlags = new boolean[2];		
		selectedFlags[0] = true;
		selectedFlags[1] = false;
		// append returns the item's index, which is kept so commandAction can fetch the group
		// again.
		choiceIndex = append (new ChoiceGroup ("My service is:", ChoiceGroup.EXCLUSIVE, labels, null));
		((ChoiceGroup)get(choiceIndex)).setSelectedFlags(selectedFlags);
		
		okCommand = new Command ("OK", Command.OK, 1);
		cancelCommand = new Command ("Cancel", Command.CANCEL, 2);

		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener (this);
	}/* constructor */

	/* Functions implementing CommandListener */
	
	/** 
	 * @see CommandListener#commandAction(Command, Displayable)
	 */
	
	public final void commandAction(Command c, Displayable d)
	{		
		int code = baseCode;
		
		if (c == okCommand)
		{
			((ChoiceGroup)get(choiceIndex)).getSelectedFlags(selectedFlags);
			// If neither flag is set, provider keeps its previous value.
			if (selectedFlags[0])
				settings.provider = 0; 
			else if (selectedFlags[1])
				settings.provider = 1;
			
			settings.providerName = settings.getServiceName(settings.provider); 
			// OK reports baseCode + 1 and any other command reports baseCode: with 40, OK gives
			// 41.
			code++;
		}/* OK command */
		
		// This runs after settings are updated, so lookup sees the new provider.
		listener.lookup(code);		
	}/* commandAction */
	
}/* class ProviderChoiceForm */
