/*
 * Shows the data files that can be opened as a list, with the current file preselected, and puts
 * itself on screen as soon as it is built. Pressing OK with a different file selected stores the
 * new index through Preferences and then asks the reader to refresh. Both OK and Cancel return to
 * the main panel.
 */
package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Choose which file to open.
 */
public class OpenList extends List implements CommandListener
{
    private Preferences preferences = null;
    private IOReader reader = null;
    private Command okCommand = null;
    private Command cancelCommand = null;
    private int initialIndex = 0;
    
    public OpenList(Preferences preferences, IOReader reader)
    {
        super(preferences.getTrans("Open"), IMPLICIT, preferences.getOpenFiles(), null);
        
        this.preferences = preferences;
        this.reader = reader;
        
        cancelCommand = new Command(preferences.getTrans("Cancel"), Command.CANCEL, 1);
        okCommand = new Command("OK", Command.OK, 1);
        this.addCommand(cancelCommand);
        this.addCommand(okCommand);
        
        // The starting index is kept so that commandAction can tell whether the user actually
        // changed the choice.
        initialIndex = preferences.getOpenFile();
        this.setSelectedIndex(initialIndex, true);
        this.setCommandListener(this);
        
        preferences.getDisplay().setCurrent(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            int selected = this.getSelectedIndex();
            if (selected != initialIndex)
            {
                // The index is stored first, so the new file's headers, columns and from/to
                // indexes are in place before the reader refreshes.
                preferences.setOpenFile(selected);
                reader.refreshAll();
            }
        }
        
        // Every command ends here, Cancel included.
        preferences.getDisplay().setCurrent(preferences.getMainPanel());
    }
}
