/*
 * Holds the user settings (source and target column indexes, interface language, selected data
 * file) together with the tags parsed from the selected file's header resource. A record store
 * keeps the registration in record 1 and the settings in record 2. If that store cannot be opened,
 * it is rebuilt from the header lines and read again. The from, to, interface-language and
 * open-file setters all go through updateLanguages, which pushes an "X -> Y" label to the app and
 * writes record 2 back. Titles and column names are looked up by interface-language code and fall
 * back to the "" key.
 */
package taltafen.j2me;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import taltafen.TaltaFenME;

/**
 * Stores the preferences.
 * Preferences are saved each time they are modified.
 */
public class Preferences
{
    public static final String NOT_REGISTERED = "Not registered";
    public static final String HEADER_RECORD_NAME = "TaltaFen2_Headers.txt";
    
    private String registerName = NOT_REGISTERED;
    
    // Other settings
    private int from = 0;
    private int to = 1;
    private int uiLg = 0;
    private int openFile = 0;
    private int nbWords;
    private Hashtable titles = new Hashtable();
    private Hashtable columns = new Hashtable();
    
    private String defaultOpenFiles [] = {"vocabulary", "departments", "countries", "morse", "elements", "irregular_verbs"};
    private String allOpenFiles [] = {"vocabulary", "departments", "countries", "morse", "elements", "irregular_verbs", "personalized"};
    
    private TaltaFenME app;
    
    /**
     * Constructeur
     */
    public Preferences(TaltaFenME app)
    {
        this.app = app;
        
        try
        {
            readRecordStore();
            readHeaders();
        }
        catch (RecordStoreException ex1)
        {
            try
            {
                // When the store cannot be opened, readHeaders has not run yet, but
                // createRecordStore calls it, so the tables still get filled.
                createRecordStore();
                // The rebuilt store holds one record per header line, so the header file's first
                // two lines become the default registration and the default settings.
                readRecordStore(); // To set the defaults
            }
            catch (Exception e) 
            {
                System.err.println("creating : " + e.getMessage());
            }
        }
        catch (IOException e)
        {
            // When the header resource cannot be read, the title and column tables stay empty.
            System.err.println("error reading headers : " + e.getMessage());
        }
    }
    
    /**
     * Create data
     */
    public void createRecordStore() throws Exception
    {
        RecordStore recordStore = null;
        
        try
        {
            // Deleting first makes the new store number its records from 1 again. If the delete
            // fails, for example because no store exists yet, the failure is only logged.
            RecordStore.deleteRecordStore(HEADER_RECORD_NAME);
        }
        catch (Exception e)
        {
            System.err.println("deleting : " + e.getMessage());
        }
        
        recordStore = RecordStore.openRecordStore(HEADER_RECORD_NAME, true);
        
        // Headers
        String [] headers = readHeaders();
        for (int i = 0; i < headers.length; i++)
        {
            recordStore.addRecord(headers[i].getBytes(), 0, headers[i].length());
        }
        
        recordStore.closeRecordStore();
    }
    
    /**
     * Read headers
     */
    public String [] readHeaders() throws IOException
    {
        Vector v = new Vector();
        String file = null;

        // Header file depends on the file to open
        if (openFile == 0)
        {
            file = "/headers.txt";
        }
        else
        {
            file = "/headers_" + allOpenFiles[openFile] + ".txt";
        }

        byte [] data = IOReader.readBytes(file, 1024, getClass());
        int startLine = 0;
        // Lines are cut at '\n'. Bytes after the last newline are never added, so the final line
        // must end with one.
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == '\n')
            {
                byte [] tmp = new byte[i - startLine];

                System.arraycopy(data, startLine, tmp, 0, i - startLine);
                String s = new String(tmp);
                // Lines are decoded with the platform default encoding, except lines starting with
                // '{' (the tags), which are decoded again as UTF-8.
                if ((tmp.length > 0) && (tmp[0] == '{')) // The line starts with an opening accolade : update with UTF-8
                {
                    try
                    {
                        s = new String(tmp, "UTF-8");
                    }
                    catch (UnsupportedEncodingException uee)
                    {
                        // Should never occur
                    }
                }

                v.addElement(s);
                
                startLine = i + 1;
            }
        }
        
        String [] headers = new String[v.size()];
        v.copyInto(headers);
        
        // The first three lines and the last line are never parsed as tags. The tables hold only
        // this header file's tags.
        titles.clear();
        columns.clear();
        for (int i = 3; i < headers.length - 1; i++)
        {
            if (headers[i].startsWith("{title="))
            {
                // "{title=" is 7 characters long. For "{title_fr=Foo", substring(7, 9) gives the
                // key "fr" and substring(10) gives "Foo".
                titles.put("", headers[i].substring(7));
            }
            else if (headers[i].startsWith("{title_"))
            {
                titles.put(headers[i].substring(7, 9), headers[i].substring(10));
            }
            else if (headers[i].startsWith("{LEStruct="))
            {
                columns.put("", string2StringArray(headers[i].substring(10), ";"));
            }
            else if (headers[i].startsWith("{LEStruct_"))
            {
                // "{LEStruct_" is 10 characters long. For "{LEStruct_nl=a;b", the key is "nl" and
                // the value is {"a", "b"}.
                columns.put(headers[i].substring(10, 12), string2StringArray(headers[i].substring(13), ";"));
            }
        }
        
        // Set the number of words
        byte [] tmp = headers[headers.length - 1].getBytes();
        // The word count is decoded from the first two bytes of the last line, so the file needs
        // at least one line and that line needs at least two bytes.
        nbWords = IOReader.decodeInt(tmp[0], tmp[1]);
        
        return headers;
    }
    
    /**
     * Read the registration and the settings from the record store.
     */
    public void readRecordStore() throws RecordStoreException
    {
        RecordStore recordStore = null;
        
        try
        {
            // Passing false means a missing store throws RecordStoreException instead of creating
            // an empty store.
            recordStore = RecordStore.openRecordStore(HEADER_RECORD_NAME, false);
            
            // Preferences
            byte [] tmp = recordStore.getRecord(1);
            // Record 1 holds the text "name;key".
            loadRegisterName(new String(tmp));
            
            tmp = recordStore.getRecord(2);
            // Record 2 holds four signed bytes, in the same order that saveRecordStore writes
            // them.
            from = tmp[0];
            to = tmp[1];
            openFile = tmp[2];
            uiLg = tmp[3];
            
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            if (recordStore != null)
            {
                recordStore.closeRecordStore();
            }
            // The exception is rethrown after closing, so the constructor can rebuild the store.
            throw e;
        }
    }
    
    public void saveRecordStore()
    {
        // Only record 2 is rewritten. Each value is cast to a byte, so indexes above 127 would
        // wrap.
        byte [] tmp = new byte[4];
        
        tmp[0] = (byte)from;
        tmp[1] = (byte)to;
        tmp[2] = (byte)openFile;
        tmp[3] = (byte)uiLg;
        
        RecordStore recordStore = null;
        
        try
        {
            recordStore = RecordStore.openRecordStore(HEADER_RECORD_NAME, false);
            recordStore.setRecord(2, tmp, 0, tmp.length);
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            // A failed write is swallowed after closing the store, so the values in memory stay
            // changed but are not saved.
            try
            {
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {}
        }
    }
    
    /**
     * Utilitary method to split a string to a string array using a delimiter (e.g. semi colon)
     *
     * @param s the string
     * @param delim the delimiter
     * @return a string array
     */
    public static String [] string2StringArray(String s, String delim)
    {
        // For example, "a;;b" gives {"a", "", "b"}, "a;" gives {"a", ""}, and "" gives {""}.
        Vector v = new Vector();
        int oldDelim = 0;
        int delim1 = 0;

        delim1 = s.indexOf(delim);
        while (delim1 != -1)
        {
            v.addElement(s.substring(oldDelim, delim1));
            // Moving past the match by one character assumes the delimiter is a single character.
            oldDelim = delim1 + 1;
            delim1 = s.indexOf(delim, oldDelim);
        }
        v.addElement(s.substring(oldDelim));

        String [] tokens = new String[v.size()];
        for (int i = 0; i < v.size(); i++)
        {
            tokens[i] = (String)v.elementAt(i);
        }
        return tokens;
    }
    
    /**
     * Save the preferences. 
     */
    public void save()
    {
    }
    
    /**
     * Get the window title.
     * 
     * @return the window title
     */
    public String getTitle()
    {
        String [] locales = {"", "fr", "nl", "de", "it", "cs"};
        // The locale array follows the uiLg index, so uiLg 2 looks up "nl". Without a "{title_nl="
        // tag it falls back to "{title=", and it returns null if neither tag exists.
        String s = (String)titles.get(locales[uiLg]);
        if (s == null)
        {
            s = (String)titles.get("");
        }
        
        return s;
    }
    
    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
        updateLanguages();
    }

    public int getTo() {
        return to;
    }

    public void setTo(int to) {
        this.to = to;
        updateLanguages();
    }
    
    private void updateLanguages()
    {
        // from and to index into the column names for the current interface language, so both must
        // be below columns.length. This is also why changing the interface language refreshes the
        // label.
        String [] columns = getColumns();
        String languages = columns[from] + " -> " + columns[to];
        app.setLanguages(languages);
        
        saveRecordStore();
    }

    /**
     * Get the User Interface language.
     * 
     * @return the language
     */
    public int getUILg()
    {
        return uiLg;
    }
    
    /**
     * Set the User Interface language.
     * 
     * @param lg the new language
     */
    public void setUILg(int lg)
    {
        uiLg = lg;
        updateLanguages();
    }
    
    public int getOpenFile()
    {
        return openFile;
    }
    
    public void setOpenFile(int openFile) 
    {
        this.openFile = openFile;
        
        // Reload the headers
        try
        {
            readHeaders();
            
            // Update from and to
            String [] columns = getColumns();
            
            // If the new file has fewer columns, out-of-range indexes are reset. With 2 columns
            // and from at 3, from becomes 0.
            if (from >= columns.length)
            {
                from = 0;
            }
            if (to >= columns.length)
            {
                to = 1;
            }
            updateLanguages();
        }
        catch (IOException ioex)
        {
            // On a read failure the new index stays in memory but is not saved, and the tables
            // keep the previous file's tags.
            ioex.printStackTrace();
        }
    }
    
    public int getNbWord()
    {
        return nbWords;
    }

    /**
     * Get the locales.
     * 
     * @return the supported locles
     */
    public String [] getUILanguages()
    {
        // The order matches the locale arrays and the columns of getTrans, so the position in this
        // array is the uiLg value.
        String [] tmp =  { "English", "Français", "Nederlands", "Deutch", "Italiano", "Čeština"};
        
        return tmp;
    }
    
    /**
     * Get the open files.
     * 
     * @return the open files
     */
    public String [] getOpenFiles()
    {
        // The seventh entry is offered only when the personalized header resource exists. The
        // positions match allOpenFiles, which readHeaders indexes.
        if (getClass().getResourceAsStream("/headers_personalized.txt") != null) // Check that the personalized file is present
        {
            return allOpenFiles;
        }
        else
        {
            return defaultOpenFiles;
        }
    }
    
    public final String getRegisterName()
    {
        return registerName;
    }
    
    /**
     * Translate a message into the User Interface language.
     * 
     * @param s the message to translate
     * @return the localized message, if locale is supported
     */
    public String getTrans(String s)
    {
        // Interface language 0 returns the text unchanged. Each known key picks the uiLg-th entry
        // of its row (for "Open" with uiLg 3 that is "Öffnen"), and unknown text is returned
        // unchanged.
        if (uiLg == 0)
        {
            return s;
        }
        
        if (s.equals("Translate"))
        {
            String [] tmp =  { "Translate", "Traduire", "Vertalen", "Übersetzen", "Tranduci", "Přeložit"};
            return tmp[uiLg];
        }
        
        if (s.equals("Word not found."))
        {
            String [] tmp =  { "Word not found.", "Mot non trouvé", "Woord niet gevonden", "Wort nicht gefunden.", "Parola non trovato.", "Slovo nenalezeno"};
            return tmp[uiLg];
        }

        if (s.equals("Translation not found."))
        {
            String [] tmp =  { "Translation not found.", "Traduction non trouvée.", "Vertaling niet gevonden.", "Übersetzung nicht gefunden.", "Traduzione non trovato.", "Překlad nenalezen"};
            return tmp[uiLg];
        }

        if (s.equals("From"))
        {
            String [] tmp =  { "From", "De", "Van", "Von", "Da", "Z"};
            return tmp[uiLg];
        }

        if (s.equals("To"))
        {
            String [] tmp =  { "To", "Vers", "Naar", "Nach", "A", "Do"};
            return tmp[uiLg];
        }

        if (s.equals("Open"))
        {
            String [] tmp =  { "Open", "Ouvrir", "Openen", "Öffnen", "Apri", "Otevřít"};
            return tmp[uiLg];
        }

        if (s.equals("Language"))
        {
            String [] tmp =  { "Language", "Langue", "Taal", "Sprache", "Lingua", "Jazyk"};
            return tmp[uiLg];
        }

        if (s.equals("About"))
        {
            String [] tmp =  { "About", "A propos", "Over", "Über", "Informazioni", "O programu"};
            return tmp[uiLg];
        }

        if (s.equals("Exit"))
        {
            String [] tmp =  { "Exit", "Quitter", "Exit", "Exit", "Exit", "Konec"};
            return tmp[uiLg];
        }

        if (s.equals("English"))
        {
            String [] tmp =  { "English", "Anglais", "Engels", "Englisch", "inglese", "Angličtina"};
            return tmp[uiLg];
        }

        if (s.equals("French"))
        {
            String [] tmp =  { "French", "Français", "Frans", "Französisch", "francese", "Francouzština"};
            return tmp[uiLg];
        }

        if (s.equals("Spanish"))
        {
            String [] tmp =  { "Spanish", "Espagnol", "Spaans", "Spanisch", "espagnol", "Španělština"};
            return tmp[uiLg];
        }

        if (s.equals("Dutch"))
        {
            String [] tmp =  { "Dutch", "Néerlandais", "Nederlands", "Holländisch", "olandese", "Holandština"};
            return tmp[uiLg];
        }

        if (s.equals("German"))
        {
            String [] tmp =  { "German", "Allemand", "Duits", "Deutsch", "tedesco", "Němčina"};
            return tmp[uiLg];
        }

        if (s.equals("Italian"))
        {
            String [] tmp =  { "Italian", "Italien", "Italians", "Italienisch", "italiano", "Italština"};
            return tmp[uiLg];
        }

        if (s.equals("Czech"))
        {
            String [] tmp =  { "Czech", "Tchèque", "Tsjechisch", "Tschechisch", "Cèco", "Čeština"};
            return tmp[uiLg];
        }

        return s;
    }
    
    private final void loadRegisterName(String tmp)
    {
        // The text is split at the first ';'. A missing ';' or a key that is not an integer leaves
        // registerName at NOT_REGISTERED.
        int i = tmp.indexOf(";");
        if (i == -1)
        {
            return;
        }
        String name = tmp.substring(0, i);
        int key = 0;
        
        try
        {
            key = Integer.parseInt(tmp.substring(i + 1));
        }
        catch (Exception e) { return; }
        
        if (isValidKey(name, key))
        {
            registerName = name;
        }
    }
    
    public static boolean register(String name, String key)
    {
        try
        {
            int i = Integer.parseInt(key);
            // An invalid key returns false without touching the store.
            if (!isValidKey(name, i))
            {
                return false;
            }

            RecordStore recordStore = null;

            recordStore = RecordStore.openRecordStore(HEADER_RECORD_NAME, false);

            String tmp = name + ";" + key;
            // Only record 1 is written. An existing Preferences keeps its registerName until a new
            // one reads the record. Any exception, such as a non-numeric key or a missing store,
            // ends in the false return.
            recordStore.setRecord(1, tmp.getBytes(), 0, tmp.length());

            recordStore.closeRecordStore();
            
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    private static final boolean isValidKey(String name, int key)
    {
        // The key is valid when it equals hash * 3 + 13252 or hash * 4 + 13254. The two negations
        // cancel out.
        boolean bRet = (((computeHash(name) * 3) + 13252 == key) || ((computeHash(name) * 4) + 13254 == key)) ? false : true;
        return !bRet;
    } 
    
    private static final int computeHash(String s)
    {
        int hash = 0;
        
        for (int i = 0; i < s.length(); i++)
        {
            int exp = 1;
            // The inner loop raises 31 to the power (length - 1 - i), and int overflow wraps, so
            // the result equals String.hashCode. For "ab" it gives 97 * 31 + 98 = 3105.
            for (int j = 1; j < s.length() - i; j++)
            {
                exp *= 31;
            }
            
            hash += ((int)s.charAt(i) * exp);
        }
        
        return hash;
    }
    
    public Display getDisplay() { return app.getMainDisplay(); }
    public Displayable getMainPanel() { return app.getMainPanel(); }
    
    public String [] getColumns()
    {
        String [] locales = {"", "fr", "nl", "de", "it", "cs"};
        // The same locale fallback as getTitle is used here. It returns null when no "{LEStruct"
        // tag was parsed.
        String [] s = (String [])columns.get(locales[uiLg]);
        if (s == null)
        {
            s = (String [])columns.get("");
        }
        
        return s;
    }
}
