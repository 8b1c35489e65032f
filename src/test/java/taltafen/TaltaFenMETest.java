/*
 * Runs the TaltaFenME MIDlet headlessly in MicroEmulator and checks its screens, field labels,
 * translation lines and record store, then the static string rules of IOReader and Preferences.
 * Tests drive the UI only through helpers: await polls the current screen by title, press fires a
 * command found by label and type, choose opens a list, selects and confirms it, and translate
 * types a word and reads the result items. The main field holds the current form, and translate
 * and choose read it, so it must be reassigned whenever the form's title changes.
 */
package taltafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import taltafen.j2me.IOReader;
import taltafen.j2me.Preferences;

/**
 * The jobs of shared/JOBS.md, each from the MIDlet's start in MicroEmulator with a new in-memory
 * record store, then the rules they rest on.
 */
public class TaltaFenMETest {
	private static final String MAIN="TaltaFenME - Vocabulary";
	/**
	 * Set in start, and reassigned after a resume because the form then has a new title.
	 */
	private Form main;

	@Before
	public void start() throws Exception {
		// The emulator shows its screens asynchronously, so start must wait for the main form
		// rather than read it at once.
		Headless.main(new String[] { "--usesystemclassloader","taltafen.TaltaFenME" });
		main=(Form)await(MAIN);
	}

	@Test
	public void startShowsMainFormAndBuildsRecordStore() throws Exception {
		assertEquals("English -> French",field().getLabel());
		// Before any lookup, item 1 holds only the " : " prefix of a result line.
		assertEquals(" : ",((StringItem)main.get(1)).getText());
		RecordStore store=RecordStore.openRecordStore(Preferences.HEADER_RECORD_NAME,false);
		assertEquals("Not registered",new String(store.getRecord(1)));
		// This matches the settings line the packer writes, with from column 0, to column 1 and
		// the other two bytes zero.
		assertArrayEquals(new byte[] { 0,1,0,0 },store.getRecord(2));
		store.closeRecordStore();
	}

	@Test
	public void translateShowsTranslationAndNeighbours() {
		// A missing word gives the nearest entries on both sides in flattened order: "dox" falls
		// between door and dream.
		assertEquals("[: Word not found.\n,  < door - porte\n,  > dream - rêve]",translate("dox").toString());
		assertEquals("[: chien\n,  > doghouse - niche]",translate("dog").toString());
		// Upper case in the input still matches, since lookups compare flattened text.
		assertEquals("[: curriculum vitae\n]",translate("Resume").toString());
		// The entry of "towel" starts in vocab_0.bin and ends in vocab_1.bin.
		assertEquals("[: serviette\n]",translate("towel").toString());
		// The entry exists but its column 1 is empty, as readerRules shows for "to
		// google,,googeln", so the neighbours of "google" are listed instead.
		assertEquals("[: Translation not found.\n,  < good - bon\n,  > grandfather - grand-père]",translate("to google").toString());
		assertEquals(": Word not found.\n",translate("").get(0));
		assertEquals(": Word not found.\n",translate("to sauté").get(0));
		field().setString("cat");
		// Translate is also offered as a BACK command; press matches type as well as label, so
		// this reaches the second command.
		press("Translate",Command.BACK);
		assertEquals(": chat\n",((StringItem)main.get(1)).getText());
	}

	@Test
	public void swapReversesLookups() {
		press("<->",Command.SCREEN);
		assertEquals("French -> English",field().getLabel());
		assertEquals(": dog\n",translate("chien").get(0));
	}

	@Test
	public void fromAndToPickColumnsAndCancelKeepsThem() {
		choose("From",2);
		assertEquals("German -> French",field().getLabel());
		// "hund" finds "Hund" in column 2 because both sides are flattened to lower case.
		assertEquals(": chien\n",translate("hund").get(0));
		choose("To",0);
		assertEquals("German -> English",field().getLabel());
		assertEquals(": dog\n",translate("Hund").get(0));
		press("From",Command.SCREEN);
		((List)await("From")).setSelectedIndex(1,true);
		// Cancel after selecting index 1 must leave the From column at German.
		press("Cancel",Command.CANCEL);
		await(MAIN);
		assertEquals("German -> English",field().getLabel());
	}

	@Test
	public void openReadsTheChosenDictionary() {
		// "apple" reads positions that the search for "France" reads again in countries.
		assertEquals(": pomme\n",translate("apple").get(0));
		press("Open",Command.SCREEN);
		List open=(List)await("Open");
		// The Open list has six entries, and index 2 is countries.
		assertEquals(6,open.size());
		assertEquals("countries",open.getString(2));
		press("Cancel",Command.CANCEL);
		await(MAIN);
		choose("Open",2);
		assertEquals("Country -> Capital",field().getLabel());
		assertEquals(": Paris\n",translate("France").get(0));
		assertEquals(": Word not found.\n",translate("dog").get(0));
		// Continent, column 2, is out of range in the two columns of morse, so both reset.
		choose("From",2);
		choose("To",2);
		choose("Open",3);
		// The label shows that both columns went back to 0 and 1.
		assertEquals("Character -> Morse",field().getLabel());
		assertEquals(": ...\n",translate("s").get(0));
		choose("Open",0);
		assertEquals("English -> French",field().getLabel());
		assertEquals(": chien\n",translate("dog").get(0));
	}

	@Test
	public void languagesTranslateMessagesAndColumns() {
		choose("Languages",1);
		assertEquals("Anglais -> Français",field().getLabel());
		assertEquals(": Mot non trouvé\n",translate("xyzzy").get(0));
	}

	@Test
	public void aboutReturnsToMainForm() {
		press("About",Command.SCREEN);
		await("About");
		press("OK",Command.OK);
		await(MAIN);
	}

	@Test
	public void registerKeepsTheFormOnAWrongKeyAndCancelReturns() throws Exception {
		press("Register",Command.SCREEN);
		Form register=(Form)await("Register");
		((TextField)register.get(1)).setString("user@example.com");
		((TextField)register.get(3)).setString("12345");
		press("OK",Command.OK);
		assertEquals("Register - error - try again",display().getCurrent().getTitle());
		((TextField)register.get(3)).setString("");
		press("OK",Command.OK);
		assertEquals("Register - error - try again",display().getCurrent().getTitle());
		RecordStore store=RecordStore.openRecordStore(Preferences.HEADER_RECORD_NAME,false);
		assertEquals("Not registered",new String(store.getRecord(1)));
		store.closeRecordStore();
		press("Cancel",Command.CANCEL);
		await(MAIN);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Object midlet=MIDletBridge.getCurrentMIDlet();
		press("Exit",Command.SCREEN);
		// This polls for up to 100 × 50 ms, about 5 s, for the bridge to report a different
		// MIDlet.
		for(int i=0; i<100 && MIDletBridge.getCurrentMIDlet()==midlet; i++) Thread.sleep(50);
		assertNotSame(midlet,MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void pauseAndResumeKeepTheChoices() throws Exception {
		choose("To",2);
		choose("Languages",3);
		// This pauses and restarts the MIDlet through MIDletAccess as the platform would, and the
		// main form returns under the German title chosen before.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		main=(Form)await("TaltaFenME - Wortschatz");
		assertEquals("Englisch -> Deutsch",field().getLabel());
	}

	@Test
	public void readerRules() {
		// flat drops a leading "to ", lowercases, strips accents and, as asserted, turns ß into b.
		assertEquals("eat",IOReader.flat("to Eat"));
		assertEquals("tomato",IOReader.flat("tomato"));
		assertEquals("cafe creme",IOReader.flat("Café Crème"));
		assertEquals("strabe",IOReader.flat("straße"));
		assertEquals("chat",IOReader.getValueIn("cat,chat,Katze",1));
		assertEquals("Katze",IOReader.getValueIn("cat,chat,Katze",2));
		assertEquals("",IOReader.getValueIn("to google,,googeln",1));
		// Empty fields between separators are kept, and an empty input yields one empty string.
		assertArrayEquals(new String[] { "a","","b" },Preferences.string2StringArray("a;;b",";"));
		assertArrayEquals(new String[] { "" },Preferences.string2StringArray("",";"));
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable await(String title) {
		// The loop gives up after about 5 s (100 × 50 ms) with the screen that is showing at that
		// time.
		for(int i=0; i<100; i++) {
			Displayable current=display().getCurrent();
			if(current!=null && title.equals(current.getTitle())) return current;
			try { Thread.sleep(50); } catch(InterruptedException e) { throw new AssertionError(e); }
		}
		throw new AssertionError("no screen titled "+title+", current: "+display().getCurrent());
	}

	private static void press(String label,int type) {
		Vector commands=display().getCurrentUI().getCommandsUI();
		for(int i=0; i<commands.size(); i++) {
			Command command=((CommandUI)commands.elementAt(i)).getCommand();
			if(command.getLabel().equals(label) && command.getCommandType()==type) {
				// This calls commandAction directly, with the current screen as the source, as a
				// key press on that command would.
				display().commandAction(command,display().getCurrent());
				return;
			}
		}
		throw new AssertionError("no command "+label);
	}

	private void choose(String command,int index) {
		press(command,Command.SCREEN);
		((List)await(command)).setSelectedIndex(index,true);
		press("OK",Command.OK);
		// This reads main's title at call time, so main must already point to the showing form.
		await(main.getTitle());
	}

	private TextField field() {
		return (TextField)main.get(0);
	}

	/** Types the word, presses Translate and returns the result line with the neighbours. */
	private java.util.List<String> translate(String word) {
		field().setString(word);
		press("Translate",Command.SCREEN);
		java.util.List<String> lines=new java.util.ArrayList<String>();
		// Item 0 is the text field, so items from 1 onward are the result line and any neighbour
		// lines.
		for(int i=1; i<main.size(); i++) lines.add(((StringItem)main.get(i)).getText());
		return lines;
	}
}
