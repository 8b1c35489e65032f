/*
 * Offers the interface languages from the preferences in an implicit list, preselecting the
 * current one. OK stores the selected index with setUILg. Any other command, including the list's
 * own select action, returns to the main panel without saving.
 */
package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class LanguageList extends List implements CommandListener {
	private   Preferences preferences;	
	private	Command okCommand;	
	private	Command cancelCommand;	
	public LanguageList(Preferences  p) {
		super(p.getTrans("Languages"),List.IMPLICIT,
	                  				p.getUILanguages()    ,null);
	  preferences=p;
  	  cancelCommand=	   new Command(preferences.getTrans("Cancel"),Command.CANCEL,1);
		  okCommand=			 new Command("OK",Command.OK,1);
	  addCommand(cancelCommand);
		addCommand(okCommand);
		this.setSelectedIndex(preferences.getUILg(),true);
		setCommandListener(this);
		Display display=preferences.getDisplay(); display.setCurrent(this);
	}
	public void commandAction(Command c,Displayable s) {
		if(c==okCommand) {
			// The stored index follows the order of getUILanguages, the same array the list was
			// built from.
			preferences.setUILg(this.getSelectedIndex());		
		}
			Display display=preferences.getDisplay();
			display.setCurrent(preferences.getMainPanel());
	}
}
