import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 *	Class that reads a Content (screen) from binary stream
 */

public class SceneLoader implements Content, CommandListener
{
	/* Members */
	
	/** If a command is issued from current screen, this is the listener
	 *	whose lookup(int) will be called from commandAction()
	 */
	public Lookup listener; 
	
	/** Labels read for the current screen */
	
	public Vector strings; 	
	
	/** Object currently being read */

	public MovingActor currentObject;		
	
	/** Initial scroll offsets (cell, cursor) for list items */

	public int [][] positions; 

	/** In here we manage commands used by our screen */

	public Vector commands; 

	/** Our commands' IDs start from commandBase */

	public int commandBase;

	/** In here we manage our objects */

	public Vector objects; 

	/* Streaming stuff */

	public byte []	buffer = new byte[128];
	/**
	 * The stream reads straight from buffer, so refilling buffer and calling reset rereads it. The
	 * 128 bytes hold at most 32 packed ints per record.
	 */
	public ByteArrayInputStream in =new ByteArrayInputStream(buffer);
	public DataInputStream dataIn = new DataInputStream(in);
	
	/* Member functions */
	
	public SceneLoader () {}
	
	/* Owner needs to override from here */
	
	/**	@see Content#getCount()	 */
	public int getCount () 
	{
		// strings must be set, by record 8, before getCount or getText is called.
		return strings.size();
	}/* getCount() */

	/**	@see Content#getIndex 	 */
	public int getIndex (int element)
	{
		return -2;
	}/* getIndex() */

	/**
	*	@see Content#getText 	 
	*	Get text of element
	*/

	public String getText (int i)
	{
		return(String)strings.elementAt(i);
	}/* getText() */
	

	/*
	*	Utility functions
	*/

	public final TextItem readTextItem(	ContentView cv, 
										DataInputStream dataIn) 
		throws IOException
	{
		TextItem cf = new TextItem	(cv, dataIn);
		cf.addToView (dataIn.readByte());
		return cf;
	}/* readTextItem() */


	/* Find TileSet in TileSet vector */

	public final TileSet findObject (		int ID)
	{		
		for (int i = 0, sz = objects.size(); i < sz; ++i)
		{
			TileSet ret = (TileSet) objects.elementAt (i);
			// The first match wins; null comes back when no set has this ID, and callers pass it
			// on unchecked.
			if (ret.index == ID)
				return ret;
		}/* finding TileSet */		
		return null;
	}/* findObject() */

	/* Reads an ImageBox */

	public final ImageBox readImageBox(	ContentView cv,
										DataInputStream dataIn) 
		throws IOException
	{
		// Layout: x1 byte, tile set ID, two shorts, then the layer byte.
		byte x1 = dataIn.readByte();
		byte id = dataIn.readByte();				

		TileSet tiles = findObject (id);						
		
		ImageBox pl = new ImageBox (cv, x1, tiles, 	

									dataIn.readShort(),
									dataIn.readShort());

		pl.addToView (dataIn.readByte());		

		return pl;

	}/* readImageBox() */


	/* Reads a MovingActor */

	public final MovingActor readActor (ContentView cv, 
		DataInputStream dataIn) throws IOException
	{
		MovingActor go = new MovingActor (cv, dataIn); 
		byte active = dataIn.readByte();
		
		go.addToView	(active);
		
		return go;
		
	}/* readActor() */

	/* Reads a BlockPaint */

	public final BlockPaint readBlockPaint (ContentView cv, 
		DataInputStream dataIn) throws IOException
	{
		BlockPaint tf = new BlockPaint (cv, dataIn); 
		tf.addToView (dataIn.readByte());
		return tf;
		
	}/* readBlockPaint() */


	/* Fills the given list with consecutive labels from cv */

	public final void readStrings (ContentView cv, Vector in_list, DataInputStream dataIn) 
		throws IOException
	{			
		in_list.removeAllElements(); 		
		// Labels are consecutive: size 3 from index 10 gives labels 10, 11 and 12. Both bytes are
		// signed; a negative size gives an empty list.
		int sz		= dataIn.readByte();
		int txtI	= dataIn.readByte();		
			
		for (int i = 0; i < sz; ++ i) 
		{				
			in_list.addElement (cv.labelAt (txtI++));
		}/* getting text */			
	}/* readStrings() */	

	/* Creates a new list of labels from dataIn, cv */
	
	public final Vector	readStringList(	ContentView cv, 
											int dummy, 
											DataInputStream dataIn) 
		throws IOException
	{
		Vector ret = new Vector();
		readStrings (cv, ret, dataIn);
		return ret;
	}/* readStringList() */
	

	/* Sets strings from dataIn, cv */

	public final void readStringSet(	ContentView cv, 
										int dummy, 
										DataInputStream dataIn) 
		throws IOException
	{
		strings = readStringList (cv, dummy, dataIn);
	}/* readStringSet() */

	
	/* Reads a LineBlock and sets its initial offset */


	public final LineBlock readLineBlock (ContentView cv, 
		DataInputStream dataIn) throws IOException
	{
		byte id = dataIn.readByte();
		
		TileSet anim = findObject (id);
		LineBlock ret = new LineBlock (cv, dataIn, this, anim);
		ret.addToView (dataIn.readByte());
		
		byte i = dataIn.readByte();
		// positions must already hold a row for this index: column 0 is the cell offset and column
		// 1 the cursor.
		ret.setOffset (positions [i][0], positions [i][1]);
		
		return ret;
		
	}/* readLineBlock() */

	/* Reads a TextItem2 */

	public final TextItem2 readWrappedText (ContentView cv, 
		DataInputStream dataIn) throws IOException
	{
		TextItem2 im = new TextItem2 (cv, dataIn);
		im.addToView (dataIn.readByte());
		return im;
		
	}/* readWrappedText() */

	/* Configures the current object from dataIn */

	public final void readActions (DataInputStream dataIn) 
		throws IOException
	{
		// This applies to currentObject, so the record must follow one that created a
		// WrappedBlock, or the cast throws.
		byte x1			= dataIn.readByte();
		byte y1			= dataIn.readByte();
		// Only the byte value 1 counts as bound.
		boolean bound	= dataIn.readByte() == 1 ? true : false;

		((WrappedBlock) currentObject).configure (listener, x1, y1, bound);

	}/* readActions() */
	
	/*
	*	Events
	*/

	
	public final void commandAction(	Command c, Displayable screen)
	{				
		// ID of this is commandBase + index in commands vector
		
		for (int i = 0, sz = commands.size(); i < sz; i++)
		{
			Command key = (Command) commands.elementAt(i);
			
			// Matching is by identity, so only Command objects created by readCommands are found.
			if (key == c)
			{
				listener.lookup (commandBase + i);			
				break;
			}/* command key matches c */
		} /* commands search loop */		
		
	}/* commandAction() */
	
	
	/* Command management */
	
	/**
	*	This removes our commands from the Displayable given as argument 
	*/
	public final void	removeCommands(	Displayable current)
	{
		if (commands != null)
		{
			for (int i = 0, sz = commands.size(); i < sz; ++i)
			{
				Command command = (Command) commands.elementAt (i);
				current.removeCommand (command);
			}/*commands loop */						
		}/*if (commands != null)*/
		
	}/* removeCommands() */

	/**
	*	Sets given screen's comands
	*/
	public final void addCommands(	Displayable screen)
	{
		if (commands != null)
		{						
			for	(int i = 0, sz = commands.size(); i < sz; i++)
			{
				Command command = (Command) commands.elementAt (i);				
				screen.addCommand(command);
			}/* commands loop */

			// For catching commandAction...

			screen.setCommandListener (this);
			
		}/* if (commands != null) */		
	}/* addCommands() */
	
	/* Reads commands from dataIn, cv and adds them to screen */

	public final void readCommands (	ContentView cv, Displayable screen, DataInputStream dataIn)
		throws IOException
	{
		// commandBase and the count are signed bytes; each command then takes a type, a priority
		// and a label index.
		commandBase		= dataIn.readByte();
		byte commandsSz = dataIn.readByte();
		
		for (int i = 0; i < commandsSz; ++i)
		{
			byte		type		= dataIn.readByte();
			byte		pri			= dataIn.readByte();
			String		labelS		= cv.labelAt (dataIn.readByte());
			
			Command command = new Command(labelS, type, pri);
			
						
			commands.addElement (command);
			
		}	
		
		addCommands (screen);
		
	}/* readCommands() */

	/* For extending classes */

	public MovingActor readUnknown	(									
		ContentView cv, 
		DataInputStream dataIn,
		int itemCode
		) throws IOException
	{
		return null;
	}/* readUnknown() */

	/* readRecord() from dataIn, cv */

	public final void readRecord (			
		ContentView cv,
		Displayable screen,				
		DataInputStream dataIn
		) throws IOException
	{
		int itemCode = dataIn.readByte();
		

		switch (itemCode)
		{/*switch(itemCode)*/						

		case 5:
		{			
			cv.focusId = dataIn.readByte();
			break;
		}/*5:*/					
		case 6:
		{	
			dataIn.readByte();
		
			break;
		}/*6:*/		
		case 0:
		{
			TileSet i = new TileSet(cv, dataIn);
			objects.addElement (i);
			
			break;
		}/*0:*/				

		case 7:
		{
			// The byte argument is read before the list; the list is read and discarded, and only
			// code 8 stores it in strings.
			readStringList	(
				cv, 
				dataIn.readByte(), 
				dataIn);
			break;
		}/*case 7:*/					
		case 8:
		{

			readStringSet(
				cv, 
				dataIn.readByte(), 
				dataIn);

			break;
		}/*case 8:*/										
		case 1:
		{			
			currentObject = readActor (cv, dataIn);

			break;
		}/*case 1: actor*/		
		
		case 2:
		{
			currentObject = readBlockPaint (cv, dataIn);
			break;
		}/* case 2: BlockPaint */	

		case 3:
		{
			currentObject = readTextItem (cv, dataIn);									

			// The label index follows the layer byte read inside readTextItem.
			int index = dataIn.readByte();				
	
			((TextItem)currentObject).setText (cv.labelAt (index));

			break;
		}/* case 3: TextItem */
		
		case 4:
		{
			currentObject = readImageBox (cv, dataIn);	
			break;
		}/* case 4: ImageBox  */
		
		
		case 9:		
			currentObject = readWrappedText	(	cv, dataIn);	
			break;
		case 10:		
			currentObject = readLineBlock	(	cv, dataIn);	
			break;
		case 11:		
			readActions	(	dataIn);	
			break;

		case 12:		
			readCommands (cv, screen, dataIn);
			break;		
		/* Any other, use overridable function */

		default:
			// Unknown codes go to readUnknown; its result, null by default, becomes currentObject.
			currentObject = readUnknown (cv, dataIn, itemCode);										
		} /* Case itemCode */
	} /* readRecord() */

	/**
	 * Loads screen number screenI from data.
	 *
	 * @return true if loaded screen
	 */
	
	public final boolean loadScreen (	ContentView cv, Displayable screen, 
							int screenI, 
							int data [][][])
	{
		boolean ret = true;
		
		// Existing items get flag 1024 before any record runs; the success and failure paths below
		// settle this mark in opposite ways.
		cv.toggleAll	(1024, true);									
		
		// The old objects and commands are kept so a failed load can restore them.
		Vector objects_bckup = objects;
			
		objects = new Vector (8);	
		
		// Clear commands from given screen
		
		removeCommands (screen);
		
		Vector commands_bckup = commands;
		
		commands = new Vector (8);
								

		// Read records; each record is packed into ints
		
		try
		{
			for (int i = 0, sz = data[screenI].length; i < sz; ++i)
			{
				int var = 0;
				
				// Rewinds to the start of buffer for each record; bytes past the record's end
				// still hold the earlier record's data.
				in.reset();									
			
				for (int k = 0, sz2 = data[screenI][i].length; k < sz2; ++k, ++var)
				{
					int temp = data[screenI][i][k];
					// Each int is stored big-endian: 0x0102FF80 becomes the bytes 1, 2, -1 and
					// -128.
					buffer [var++] = (byte) (temp >> 24);
					buffer [var++] = (byte) (temp >> 16);
					buffer [var++] = (byte) (temp >> 8);
					buffer [var]   = (byte) temp; 
				}/*k*/
				
						
				readRecord(cv, screen, dataIn);
				
			}/*i*/
		
			// OK completion. No need to revert to old. 

			cv.toggleAll	(2048, true);			
			cv.clearFlagged(1024, 1024);					
			
			return ret;
		
		}catch (Throwable e)
		{
			// Any Throwable, including a record too long for buffer or a failed cast, restores the
			// previous commands and objects.
			ret = false;

			// Something went wrong, revert to old state
			
			cv.toggleAll	(1024, false);
			cv.clearFlagged(2048, 0);		
			
			removeCommands (screen);
			
			commands = commands_bckup;			
			
			addCommands (screen);
			
			objects = objects_bckup;			
			
		}/*exception */

		
		return ret;
	}/* loadScreen() */

	
	
} /* class SceneLoader */
