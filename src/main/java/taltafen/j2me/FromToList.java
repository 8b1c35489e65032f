/*
 * Lets the user pick the source or target language from the dictionary's column names, with the
 * current choice preselected; the mode FROM or TO decides which one. On OK the chosen index is
 * stored in the preferences, and a new source also reloads the reader's sort index. Every command
 * then returns to the main panel.
 */
package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class FromToList extends List implements CommandListener {
	public static final int FROM=0;
	public static final int TO=1;
	private int mode;
	private	Preferences preferences;	
	private	IOReader reader;	

	private	Command okCommand;	
	private	Command cancelCommand;	

	public FromToList(int m, Preferences p, IOReader r) {
		super((m==FROM?p.getTrans("From"):p.getTrans("To")),List.IMPLICIT,
	                  				p.getColumns()    ,null);
		mode=m;
		preferences=p;
		reader=r;
		cancelCommand=		new Command(preferences.getTrans("Cancel"),Command.CANCEL,1);
		okCommand=				new Command("OK",Command.OK,1);
		addCommand(cancelCommand);
		addCommand(okCommand);
		this.setSelectedIndex(m==FROM?preferences.getFrom():preferences.getTo(),true);
		setCommandListener(this);
		Display display=preferences.getDisplay();
		display.setCurrent(this);
	}
	public void commandAction(Command c,Displayable s) {
		if(c==okCommand) {
			int n=this.getSelectedIndex();
			if(mode==FROM) {
				preferences.setFrom(n);
				// Only the source language affects search order, so only FROM triggers an index
				// reload.
				reader.loadIndexes(preferences.getFrom());
				}
			else {
					preferences.setTo(n);
				}
		}
		Display display=preferences.getDisplay();
		display.setCurrent(preferences.getMainPanel());
	}
}
