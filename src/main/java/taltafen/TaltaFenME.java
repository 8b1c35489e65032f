/*
 * Runs the dictionary lookup screen as a MIDlet. startApp creates the Preferences and an IOReader
 * over them, then builds a form with a text field and a result line; the field's label shows the
 * source and target language names. commandAction dispatches each menu command: translate passes
 * the typed word to the reader and shows the translation plus neighbouring entries, and swap
 * exchanges the language pair. The other commands open secondary screens that take over the
 * display themselves. Preferences and the reader are shared with those screens, so a language
 * change made there reaches the same reader used here.
 */
package taltafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import taltafen.j2me.About;
import taltafen.j2me.FromToList;
import taltafen.j2me.IOReader;
import taltafen.j2me.LanguageList;
import taltafen.j2me.OpenList;
import taltafen.j2me.Preferences;
import taltafen.j2me.Register;

public class TaltaFenME extends MIDlet implements CommandListener {
	private Display display=Display.getDisplay(this);
	private Form mainForm;
	private Preferences preferences;
	private IOReader reader;
	/**
	 * English menu labels, looked up by position and passed through preferences.getTrans; index 6
	 * serves both translate commands, so reordering this array changes which label each command
	 * gets.
	 */
	public static String[] commands_en=	{	 "From",	       "To",	  "Languages",   "About",      "Register",      "<->",      "Translate",      "Exit",     "Open"};
	private         String[] languages;
	private           TextField languageField;
	private    StringItem resultItem;
	private    StringItem previousItem;
	private    StringItem nextItem;
	private    Command swapCommand;
	private    Command translateCommand;
	private    Command translateBackCommand;
	private    Command fromCommand;
	private    Command toCommand;
	private    Command openCommand;
	private    Command languagesCommand;
	private    Command aboutCommand;
	private    Command registerCommand;
	private    Command exitCommand;
	/**
	 * Priorities set the menu order: Translate first, Register after Languages, About and Exit
	 * last (30, 40).
	 */
	public void createMainCommands() {
		String[] commands=commands_en;
		// Translate is also registered as a BACK command so the device's back key runs a lookup;
		// both carry the same label and commandAction treats them alike.
		translateBackCommand=new Command(  preferences.getTrans(commands[6]),Command.BACK,1    );
		mainForm.addCommand(translateBackCommand);
		translateCommand=new Command(  preferences.getTrans(commands[6]),Command.SCREEN,1    );
		mainForm.addCommand(translateCommand);
		swapCommand=new Command(  preferences.getTrans(commands[5]),Command.SCREEN,2    );
		mainForm.addCommand(swapCommand);
		fromCommand=new Command(  preferences.getTrans(commands[0]),Command.SCREEN,3    );
		mainForm.addCommand(fromCommand);
		toCommand=new Command(  preferences.getTrans(commands[1]),Command.SCREEN,4    );
		mainForm.addCommand(toCommand);
		openCommand=new Command(  preferences.getTrans(commands[8]),Command.SCREEN,5    );
		mainForm.addCommand(openCommand);
		languagesCommand=new Command( preferences.getTrans(commands[ 2]),Command.SCREEN,6    );
		mainForm.addCommand(languagesCommand);
		registerCommand=new Command( preferences.getTrans(commands[4]),Command.SCREEN,7    );
		mainForm.addCommand(registerCommand);
		aboutCommand=new Command(   preferences.getTrans(commands[3]),Command.SCREEN,30    );
		mainForm.addCommand(aboutCommand);
		exitCommand=new Command(    preferences.getTrans(commands[7]),Command.SCREEN,40    );
		mainForm.addCommand(exitCommand);
	}
	public Display getDisplay() { return display; } 
	public Display getMainDisplay() { return display; } 
	public Displayable getMainPanel() { return mainForm; }
	public void setLanguages(String label) {
		// Only the label changes; the word already typed in the field is kept.
		languageField.setLabel(label);
	}
	public void startApp() {
		// Preferences must exist before the reader, whose constructor reads the open file and
		// source language from them.
		preferences=new Preferences(this);
		reader=new IOReader(preferences);
		mainForm=  new Form("TaltaFenME - "+preferences.getTitle());
		languages  =  preferences.getColumns();
		// The column names at the stored from and to indexes, joined by " -> ".
		String label=  languages[preferences.getFrom()]+" -> "+languages[preferences.getTo()];
		// Input is limited to 30 characters of any kind.
		languageField=   new TextField(label, "",
		                               30,
                                     TextField.ANY );
		mainForm.append(languageField);
		// resultItem sits at form index 1, right after the input field at index 0; updateWordItems
		// relies on these positions.
		resultItem=new StringItem(null, " : ");
		mainForm.append(resultItem);
		createMainCommands();
		mainForm.setCommandListener(this);
		display.setCurrent(mainForm);
	}
	// Adds, updates or removes the previous/next word items below the result (previous at index 2, next after it)
	private void updateWordItems() {
			// An item is created only when the reader has a word and none is shown yet; if the
			// next item already exists, inserting at 2 keeps previous above it.
			if(reader.previousWord!=null && previousItem==null) {
				previousItem=new StringItem("", " < "+reader.previousWord+"\n");
				if(nextItem!=null) {
					mainForm.insert(2,previousItem);
				}
				else {
					mainForm.append(previousItem);
				}
			}
			else if(reader.previousWord!=null && previousItem!=null){ previousItem.setText(" < "+reader.previousWord+"\n"); }
			else  {
				// When present, the previous item is always at index 2.
				if(previousItem!=null) {
					mainForm.delete(2);
					previousItem=null;
				}
			}
			if(reader.nextWord!=null && nextItem==null) {
				nextItem=new StringItem("", " > "+reader.nextWord);
				mainForm.append(nextItem);
			}
			else if(reader.nextWord!=null && nextItem!=null){ nextItem.setText(" > "+reader.nextWord); }
			else  {
				if(nextItem!=null) {
					// The next item sits at index 3 when a previous item precedes it, otherwise at
					// 2; previousItem was already updated above, so this test matches the current
					// layout.
					mainForm.delete(previousItem!=null?3:2);
					nextItem=null;
				}
			}
		}
		
	/**
	 * Dropping the references lets them be collected; startApp builds fresh ones when the MIDlet
	 * is resumed.
	 */
	public void pauseApp()   { preferences=null; reader=null; previousItem=null; nextItem=null; }
  public void destroyApp(boolean force) { preferences=null; reader=null; previousItem=null; nextItem=null; }
	public void commandAction(Command c,Displayable s) {
		// Exchanges the indexes and relabels the field, then reloads the sort index for the new
		// source language, because the reader searches in that language's order.
		if(c==swapCommand) {
			int from=  preferences.getFrom(); 
			preferences.setFrom(preferences.getTo());
			preferences.setTo(from); 
			String[] lgs=preferences.getColumns();
			String label=  lgs[preferences.getFrom()]+" -> "+lgs[preferences.getTo()];
			languageField.setLabel(label);
			reader.loadIndexes(preferences.getFrom());
  	}
		if(c==translateCommand || c==translateBackCommand) {
		// Placeholder shown while findWord runs; findWord waits until the reader's index and
		// position data have loaded, so this call can block.
		resultItem.setText(": -*-*-");
		String word=		languageField.getString();
		String translation=reader.findWord(word);
		resultItem.setText(": "+translation+"\n");
		// Refreshes the neighbour lines from the reader's previousWord and nextWord, which
		// findWord has just set.
		updateWordItems();
		}
		 // These screens make themselves current in their constructors.
		 if(c==fromCommand) { new FromToList(FromToList.FROM,preferences,reader); }
		 if(c==toCommand)   { new FromToList(FromToList.TO,preferences,reader); }
		 if(c==openCommand) { new OpenList(preferences,reader); }
		 if(c==languagesCommand) { new LanguageList(preferences); }
		 if(c==aboutCommand) { new About(preferences); }
		 if(c==registerCommand) { new Register(preferences); }
		 // destroyApp(false) clears the references, then notifyDestroyed tells the platform the
		 // MIDlet has ended.
		 if(c==exitCommand) { destroyApp(false);
                          notifyDestroyed();            }
	}
}
