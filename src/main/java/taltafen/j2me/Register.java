/*
 * A form that asks for an e-mail address and a numeric key and puts itself on screen when built.
 * On OK both strings go to Preferences.register. If that fails, the title changes and the form
 * stays open for another try. Success or Cancel returns to the main panel. Unlike OpenList, its
 * labels are not passed through getTrans.
 */
package taltafen.j2me;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Allows to register the application.
 */
public final class Register extends Form implements CommandListener
{
    private Preferences preferences;
    private Command okCommand;
    private Command cancelCommand;
    private TextField emailField;
    private TextField keyField;
    
    public Register(Preferences preferences)
    {
        super("Register");
        this.preferences = preferences;
        
        this.append(new StringItem(null, "e-mail"));
        emailField = new TextField(null, "", 50, TextField.EMAILADDR);
        this.append(emailField);
        this.append(new StringItem(null, "Register key"));
        // The numeric constraint keeps the input to digits for parseInt in register. An empty
        // field fails to parse, so register returns false.
        keyField = new TextField(null, "", 20, TextField.NUMERIC);
        this.append(keyField);
        
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        okCommand = new Command("OK", Command.OK, 1);
        this.addCommand(cancelCommand);
        this.addCommand(okCommand);
        
        this.setCommandListener(this);
        
        preferences.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            boolean b = Preferences.register(emailField.getString(), keyField.getString());
            if (!b)
            {
                this.setTitle("Register - error - try again");
                // Returning here keeps this form on screen so the user can correct the input.
                return;
            }
        }
        
        preferences.getDisplay().setCurrent(preferences.getMainPanel());
    }
}
