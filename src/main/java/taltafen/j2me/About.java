package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public class About extends Form implements CommandListener {
	private Preferences preferences;	
	private Command okCommand;	
	public About(Preferences p) {
		// The title is translated through preferences.
		super(p.getTrans("About"));
		preferences=p;
		append(new StringItem(null, "TaltaFenME v 1.6.\n" 
 ));
		append(new StringItem(null, "http://www.wordtool.example/phone/\n" 
 ));
		append(new StringItem(null, "(c) Copyright 2003-2006.\n" 
 ));
		append(new StringItem(null, "Author: dev@wordtool.example" 
 ));
 	  setTicker(new Ticker("Please, donate or buy the PC version."));
		okCommand=				new Command("OK",Command.OK,1);
		addCommand(okCommand);
		setCommandListener(this);
		// The form makes itself current here, so the caller only needs to construct it.
		Display display=p.getDisplay();
		display.setCurrent(this);
	}
	public void commandAction(Command c,Displayable s) {
 		Display display=preferences.getDisplay();
		display.setCurrent(preferences.getMainPanel()); 
	}
}
