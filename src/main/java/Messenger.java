/*
 * Runs a phone messaging client as one MIDlet whose screens are numbered states: showScreen stores
 * the number in screenState and calls startApp, which rebuilds that screen, and commandAction
 * branches on the same number to act on each button. Messages of every folder share one record
 * store and are told apart by a leading tag letter, while contacts and settings live in two more
 * stores that are opened for each use. SearchThread, SendThread and ReceiveThread post form data
 * over HTTP to scripts under APP_URL, show progress forms, and write their results back into the
 * message store. Static fields carry the state that the screens, helpers and threads share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet is the CommandListener for all its own screens; the worker threads install themselves
 * as listener on the forms and lists they show, so their Back goes straight to mainMenu.
 */
public class Messenger extends MIDlet implements CommandListener {

    /** Base address of the server scripts */
    public static final String APP_URL = "http://messenger.example/j2me/messenger";

    /**
     * Obtained at the end of the constructor; every screen change, from handlers and worker
     * threads alike, goes through it.
     */
    private Display display;

    /** Default (English) strings, replaced from the language file */
    static String[] strings = {

            "Menu", "Inbox", "Compose", "Setup", "Quit", "Back", "Save",
            "Language", "Login", "Password", "Refresh (min)",
            "Language file name in jar file. Use WinRAR for adding new languages.",
            "Login and password for your account on messenger.example.",
            "Auto getting new messages delay. 0=don't get messages automatically.",
            "Alert",
            "Settings has been saved. Language will have changed after restart application.",
            "Contacts", "You have no contacts.",
            "Add", "Edit", "Delete", "Name", "Login", "E-mail",
            "Messenger - program for messaging. If you want to use this program, you must be registered users of messenger.example site. For registration, please, visit http://messenger.example or http://wap.messenger.example.",
            "To", "New Message", "Text", "Error!",
            "Nothing to add!", "Ok", "Outbox", "Drafts",
            "Send&Get", "Send",
            "Sent", "Folder is empty!", "Clean", "Read",
            "Unread", "Message", "Date Format",
            "Receiving", "Wait...",
            "Connecting", "Total: ", " bytes",
            "Error near connecting server.",
            "Messages successfully received.", "Sending",
            "Sending messages...", "Messages successfully sent.",
            "Some letters was not sent (see outbox).", "Nothing for send.",
            "Wrong login or password!",
            "Account not activated. Please, visit messenger.example and confirm your E-mail. Registration is free.",
            "Service error!",
            "Help", "Cleaning", "Search", "Age",
            "Gender", "Keywords",
            "Unimportant", "Female", "Male", "From", "To",
            "Results", "Empty results!", "Country", "City",
            "Record saved!", "About", "Refresh", "You have no new messages.",
            "Not specified.", "Reply" };

    /** Contacts screen buttons */
    Command addCommand, editCommand, deleteCommand;

    /**
     * Every commandAction matches commands by object identity, so each screen must add these same
     * instances rather than new ones with the same label.
     */
    static Command backCommand, saveCommand, okCommand;
    /**
     * contactsCommand, outboxCommand and draftsCommand serve several screens, and their effect
     * depends on screenState when pressed; for example outboxCommand saves the form on Compose but
     * retags the selected record on Inbox, Drafts and Sent.
     */
    Command contactsCommand, cleanCommand, outboxCommand, draftsCommand,
            sendCommand;
    /**
     * Open the single-field forms of states 13 and 14, which add a typed login or e-mail address
     * to the recipients.
     */
    Command loginCommand, emailCommand;
    /**
     * replyCommand exists only on the inbox list; aboutCommand only on the main menu.
     */
    Command quitCommand, aboutCommand, refreshCommand, replyCommand;

    /** About screen */
    Canvas aboutCanvas;

    /** Composite screens objects */
    static List mainMenu;
    /**
     * Rebuilt by each list screen; commandAction reads getSelectedIndex from it, so it must be the
     * list on display when a list command arrives.
     */
    List currentList;
    /**
     * Gender choice of the search screen; its selected index, 0, 1 or 2, is posted as the gender
     * code.
     */
    ChoiceGroup genderGroup;
    /**
     * Recipients of the compose form, each entry being text such as 'Login:bob' or 'Email:a@b', or
     * a raw address taken from a stored message; only checked entries are saved or sent.
     */
    static ChoiceGroup recipients;
    /**
     * Rebuilt by each form screen; SendThread also sets it for the nothing-to-send notice.
     */
    Form currentForm;
    /**
     * Built once in the constructor and reused, so recipients and text survive leaving and
     * reopening the compose screen until clearRecipients runs.
     */
    static Form composeForm;
    /**
     * Reused across screens: Settings, New Contact, Edit Contact, Add Login, Add E-mail and Search
     * each create new fields into these same variables, so a handler may read them only while its
     * own screen is shown.
     */
    TextField firstField, secondField, thirdField, refreshField,
            dateFormatField;
    static TextField messageText;
    /** Currently opened record store */
    static RecordStore currentStore;
    /**
     * Holds every message, with the folder given by the first character of the stored string: 'i'
     * inbox, 'o' outbox, 'd' drafts, 's' sent. It is opened in the constructor and closed in
     * destroyApp.
     */
    static RecordStore messageStore;
    /** Preferences */
    String language;
    /**
     * Loaded from settings records 2 and 3 and posted by SendThread and ReceiveThread with every
     * request.
     */
    static String login, password;
    /**
     * Auto-receive period in minutes, settings record 4; 0 means no timer is scheduled.
     */
    static int refreshMinutes;
    /**
     * Number of the screen on display: 0 menu, 1 inbox, 2 compose, 3 settings, 4 contacts, 5 new
     * contact, 6 edit contact, 7 address choice, 8 drafts, 9 outbox, 10 sent, 11 received message,
     * 12 sent message, 13 add login, 14 add e-mail, 15 search, 16 help, 17 clean, 18 about.
     */
    static int screenState; // Current screen
    /**
     * Set from contactIds just before state 6 opens, and used again by its Save to overwrite the
     * same record.
     */
    int contactId; // Record ID of the contact being edited
    /**
     * Carries data into the next screen: a whole contact entry 'name\tlogin\temail' for state 7,
     * or an address to prefill for state 5.
     */
    String pendingEntry;
    /**
     * Raw contact strings 'name\tlogin\temail', index-aligned with contactIds and with the rows of
     * the contacts list.
     */
    static Vector contactEntries; // Contacts list (from database)
    static Vector contactIds; // Contact IDs for editing
    /**
     * Record IDs of the rows in the current folder list, in the same order, so row i maps to
     * element i; it is rebuilt together with the list.
     */
    Vector recordIds;
    /**
     * ID of the draft or outbox record opened in the compose form, or -1 while the form holds a
     * new message; saving overwrites that record instead of adding one.
     */
    static int selectedRecordId;
    /**
     * Posted as parameter d with every send and receive request, and kept in settings record 5.
     */
    static String dateFormat;

    /**
     * Opens the stores, loads settings and language strings, then builds commands and the fixed
     * screens; the order matters because commands and menus take their labels from strings, which
     * must already hold the translated text.
     */
    public Messenger() {
        display = null;
        // Defaults that stay in effect when a settings record is missing or cannot be read.
        language = "en"; // English language
        login = "";
        password = "";
        refreshMinutes = 0;
        screenState = 0;
        contactId = 0;
        pendingEntry = "";
        messageStore = null;

        // -1 marks that no stored message is being edited in the compose form.
        selectedRecordId = -1;

        // Kept only as text: shown in settings and posted to the server, never applied to a date
        // here.
        dateFormat = "Y/m/d H:i:s";

        // Open messages store
        try {
            // The second argument true creates the store on first run; a failure leaves
            // messageStore null.
            messageStore = RecordStore.openRecordStore("MessengerMessages",
                    true);
        } catch (RecordStoreException e) {

        }

        // Load contacts
        loadContacts();
        // Settings are read by fixed record IDs 1 to 5, which initSettings creates in that order
        // on a new store.
        try {
            currentStore = RecordStore.openRecordStore("MessengerSettings",
                    true);
            // Fill default settings if the store is empty
            initSettings();

            // Load saved settings
            String tempS;
            // Each value replaces its default only when readString returns non-null, so a missing
            // record leaves the default in place.
            if ((tempS = readString(currentStore, 1)) != null)
                language = tempS;
            if ((tempS = readString(currentStore, 2)) != null)
                login = tempS;
            if ((tempS = readString(currentStore, 3)) != null)
                password = tempS;
            int tempI;
            // readInt returns -1 on error, so only a value of 0 or more is taken.
            if ((tempI = readInt(currentStore, 4)) >= 0)
                refreshMinutes = tempI;
            if ((tempS = readString(currentStore, 5)) != null)
                dateFormat = tempS;

            // Closed right away; every later settings access opens the store again.
            currentStore.closeRecordStore();
        } catch (RecordStoreException e) {

        }

        // The language setting is the file name, e.g. 'en' loads /languages/en from the jar; a
        // missing file keeps the built-in English table.
        try {
            InputStream is;
            // Replace the default strings with the lines of the language file
            if ((is = getClass().getResourceAsStream(
                    "/languages/" + language)) != null) {
                // Each byte becomes one char without any charset decoding, so text beyond single
                // bytes has to be written as backslash-u escapes, which decodeText converts.
                StringBuffer strs = new StringBuffer();
                int c;
                while ((c = is.read()) != -1) {
                    strs.append((char) c);
                }

                char[] charArray = new char[strs.length()];
                strs.getChars(0, strs.length(), charArray, 0);
                // decodeText also drops every carriage return, so lines ending in CR LF split
                // cleanly on LF below.
                String str = decodeText(charArray);

                // Line k of the file replaces strings[k]; a file with fewer lines than the table
                // leaves the remaining defaults in place.
                int newLinePos = 0;
                int newLinePosOld = str.indexOf("\n");
                int i = 0;
                while (newLinePosOld != -1) {
                    strings[i++] = str.substring(newLinePos, newLinePosOld);
                    newLinePos = newLinePosOld + 1;
                    newLinePosOld = str.indexOf("\n", newLinePos);
                }
                // The text after the last newline fills one more slot, so a file ending in a
                // newline sets that slot to the empty string.
                strings[i] = str.substring(newLinePos);
            }
        } catch (IOException e) {

        }

        // Create commands
        backCommand = new Command(strings[5], Command.BACK, 1);
        // Labels are taken by fixed index, e.g. strings[6] is Save and strings[18] is Add, so a
        // language file must keep the same line order as the default table.
        saveCommand = new Command(strings[6], Command.SCREEN, 1);
        addCommand = new Command(strings[18], Command.SCREEN, 1);
        editCommand = new Command(strings[19], Command.SCREEN, 1);
        deleteCommand = new Command(strings[20], Command.SCREEN, 1);
        okCommand = new Command(strings[30], Command.SCREEN, 1);
        contactsCommand = new Command(strings[16], Command.SCREEN, 1);
        cleanCommand = new Command(strings[37], Command.SCREEN, 1);
        outboxCommand = new Command(strings[31], Command.SCREEN, 1);
        draftsCommand = new Command(strings[32], Command.SCREEN, 1);
        sendCommand = new Command(strings[34], Command.SCREEN, 1);
        loginCommand = new Command(strings[22], Command.SCREEN, 1);
        emailCommand = new Command(strings[23], Command.SCREEN, 1);
        quitCommand = new Command(strings[4], Command.EXIT, 1);
        aboutCommand = new Command(strings[73], Command.HELP, 1);
        refreshCommand = new Command(strings[74], Command.SCREEN, 1);
        replyCommand = new Command(strings[77], Command.SCREEN, 1);

        // MULTIPLE so each recipient can be toggled on its own; only checked entries go into saved
        // or sent messages.
        recipients = new ChoiceGroup(strings[25], Choice.MULTIPLE);
        messageText = new TextField(strings[27], "", 1024, TextField.ANY);
        // Create compose screen
        composeForm = new Form(strings[26]);
        // The compose form is built once here; state 2 of startApp only shows it again.
        composeForm.append(recipients);
        composeForm.append(messageText);
        composeForm.addCommand(backCommand);
        composeForm.addCommand(loginCommand);
        composeForm.addCommand(emailCommand);
        composeForm.addCommand(contactsCommand);
        composeForm.addCommand(outboxCommand);
        composeForm.addCommand(sendCommand);
        composeForm.addCommand(draftsCommand);
        composeForm.addCommand(cleanCommand);

        // Auto-refresh
        if (refreshMinutes > 0) {
            // Each tick starts a new ReceiveThread, which puts its progress and result forms over
            // whatever screen is current.
            TimerTask refreshTimer = new TimerTask() {
                public final void run() {
                    ReceiveThread refreshThread = new ReceiveThread();
                    refreshThread.start();
                }
            };

            // Delay and period are the minutes converted to milliseconds, e.g. 5 gives 5 * 1000 *
            // 60 = 300000 ms. The timer is scheduled only here, so a changed setting takes effect
            // on the next start.
            new Timer().schedule(refreshTimer, refreshMinutes * 1000 * 60,
                    refreshMinutes * 1000 * 60);
        }

        // Row order fixes the indices handled in commandAction for state 0: 0 compose, 1 send and
        // get, 2 inbox, 3 outbox, 4 drafts, 5 sent, 6 contacts, 7 search, 8 settings, 9 help, 10
        // clean, 11 quit.
        String[] mainMenuItems = new String[] { strings[2], strings[33],
                strings[1], strings[31], strings[32], strings[35], strings[16],
                strings[59], strings[3], strings[57], strings[58], strings[4] };
        // Icons follow the same order; if one image fails to load, the catch skips the rest,
        // leaving those slots null and their rows without an icon.
        Image[] images = new Image[mainMenuItems.length];
        try {
            images[0] = Image.createImage("/images/new.png");
            images[1] = Image.createImage("/images/sendAndGet.png");
            images[2] = Image.createImage("/images/inbox.png");
            images[3] = Image.createImage("/images/outbox.png");
            images[4] = Image.createImage("/images/drafts.png");
            images[5] = Image.createImage("/images/sent.png");
            images[6] = Image.createImage("/images/contacts.png");
            images[7] = Image.createImage("/images/search.png");
            images[8] = Image.createImage("/images/settings.png");
            images[9] = Image.createImage("/images/help.png");
            images[10] = Image.createImage("/images/cleaning.png");
            images[11] = Image.createImage("/images/quit.png");
        } catch (IOException e) {
        }

        // Create main menu
        mainMenu = new List(strings[0], Choice.IMPLICIT, mainMenuItems, images);
        // Rows act through List.SELECT_COMMAND; Quit and About are the only extra commands of the
        // menu.
        mainMenu.addCommand(quitCommand);
        mainMenu.addCommand(aboutCommand);

        display = Display.getDisplay(this);
    }

    /**
     * Builds and shows the screen numbered by screenState; showScreen calls it after setting the
     * number, and the platform calls it on start and resume, which redraws the same screen. Folder
     * screens reread the store on each call, so earlier changes show up.
     */
    public final void startApp() {

        switch (screenState) {
        // Also reached for any number without its own case.
        default: // Main menu
            mainMenu.setCommandListener(this);
            display.setCurrent(mainMenu);
            break;

        case 1: // Inbox
            // All folders share messageStore, so every record is read and only those tagged 'i'
            // become inbox rows.
            currentList = new List(strings[1], Choice.IMPLICIT);
            recordIds = new Vector();
            try {
                // A null filter and comparator enumerate all records in no set order; keepUpdated
                // false means the enumeration does not follow later changes.
                RecordEnumeration re = messageStore.enumerateRecords(null,
                        null, false);
                ByteArrayInputStream inputByteStream = null;
                DataInputStream inputDataStream = null;
                String inputString = null;
                int recordId = 0;
                while (re.hasNextElement()) {
                    try {
                        recordId = re.nextRecordId();
                        inputByteStream = new ByteArrayInputStream(messageStore
                                .getRecord(recordId));
                        inputDataStream = new DataInputStream(inputByteStream);
                        // Each record holds a single writeUTF string, the format appendString and
                        // writeStringRecord produce.
                        inputString = inputDataStream.readUTF();
                        if (inputString.substring(0, 1).compareTo("i") != 0)
                            continue;
                        // Inbox layout is 'i', a read flag, the body, a tab, the sender, a tab and
                        // a last field; e.g. 'i0Hi\tbob\tX' lists as Unread, then bob, then X.
                        int firstTab = inputString.indexOf("\t");
                        int secondTab = inputString.indexOf("\t", firstTab + 1);
                        // Flag '0' picks strings[39] (Unread) and any other flag strings[38]
                        // (Read); the body itself is not shown in the row.
                        currentList.append(
                                (inputString.substring(1, 2).compareTo("0") == 0 ? strings[39]
                                        : strings[38])
                                        + "\n"
                                        + inputString.substring(firstTab + 1,
                                                secondTab)
                                        + "\n"
                                        + inputString.substring(secondTab + 1),
                                null);
                        // Added only for records that became rows, which keeps recordIds aligned
                        // with list positions.
                        recordIds.addElement(new Integer(recordId));
                    } catch (IOException e) {
                    }
                }
            } catch (RecordStoreException e) {
            }

            // An empty folder gets a form with the folder-empty text instead, which offers only
            // Back and Refresh.
            if (currentList.size() > 0) {
                currentList.addCommand(backCommand);
                currentList.addCommand(refreshCommand);
                currentList.addCommand(deleteCommand);
                currentList.addCommand(contactsCommand);
                currentList.addCommand(replyCommand);
                currentList.addCommand(outboxCommand);
                currentList.addCommand(draftsCommand);
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else {
                currentForm = new Form(strings[1]);
                currentForm.append(strings[36]);
                currentForm.addCommand(backCommand);
                currentForm.addCommand(refreshCommand);
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }
            break;

        case 2: // Compose
            composeForm.setCommandListener(this);
            display.setCurrent(composeForm);
            break;

        case 3: // Settings
            // Fields start from the current values; the maximum sizes cap input, e.g. refresh
            // minutes at 2 digits, so at most 99.
            firstField = new TextField(strings[7], language, 6, TextField.ANY);
            secondField = new TextField(strings[8], login, 30, TextField.ANY);
            thirdField = new TextField(strings[9], password, 30,
                    TextField.PASSWORD);
            refreshField = new TextField(strings[10], String
                    .valueOf(refreshMinutes), 2, TextField.NUMERIC);
            dateFormatField = new TextField(strings[41], dateFormat, 15,
                    TextField.ANY);
            currentForm = new Form(strings[3]);
            currentForm.append(firstField);
            currentForm.append(strings[11]);
            currentForm.append(secondField);
            currentForm.append(thirdField);
            currentForm.append(strings[12]);
            currentForm.append(refreshField);
            currentForm.append(strings[13]);
            currentForm.append(dateFormatField);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(saveCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            break;

        case 4: // Contacts
            // contactEntries is reloaded by loadContacts after every add, edit and delete, so this
            // screen needs no store read.
            if (contactEntries.size() > 0) {
                currentList = new List(strings[16], Choice.IMPLICIT);

                // Enumerate contacts
                Enumeration elements = contactEntries.elements();
                String currentName = "";
                while (elements.hasMoreElements()) {
                    // Each row shows only the name, the text before the first tab.
                    currentName = elements.nextElement().toString();
                    currentList.append(currentName.substring(0, currentName
                            .indexOf("\t")), null);
                }
                currentList.addCommand(backCommand);
                currentList.addCommand(addCommand);
                currentList.addCommand(editCommand);
                currentList.addCommand(deleteCommand);
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else {
                currentForm = new Form(strings[16]);
                currentForm.append(strings[17]);
                currentForm.addCommand(backCommand);
                currentForm.addCommand(addCommand);
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }
            break;

        case 5: // New Contact
            // pendingEntry is empty when coming from the contacts Add command, or holds the sender
            // of an inbox message when coming from the inbox Contacts command.
            firstField = new TextField(strings[21], "", 30, TextField.ANY);
            // Only entries of 1 to 30 chars prefill; the first six chars pick the field, 'Login:'
            // filling Login and anything else E-mail, and the text after them is used, e.g.
            // 'Login:bob' gives Login 'bob'.
            if (pendingEntry.length() > 0 && pendingEntry.length() <= 30) {
                if (pendingEntry.substring(0, 6).compareTo("Login:") == 0) {
                    secondField = new TextField(strings[22], pendingEntry
                            .substring(6, pendingEntry.length()), 30,
                            TextField.ANY);
                    thirdField = new TextField(strings[23], "", 30,
                            TextField.EMAILADDR);
                } else {
                    secondField = new TextField(strings[22], "", 30,
                            TextField.ANY);
                    thirdField = new TextField(strings[23], pendingEntry
                            .substring(6, pendingEntry.length()), 30,
                            TextField.EMAILADDR);
                }
            } else {
                secondField = new TextField(strings[22], "", 30, TextField.ANY);
                thirdField = new TextField(strings[23], "", 30,
                        TextField.EMAILADDR);
            }
            currentForm = new Form(strings[16]);
            currentForm.append(firstField);
            currentForm.append(secondField);
            currentForm.append(thirdField);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(addCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            break;

        case 6: // Edit Contact
            // The fallback of two tabs splits into three empty fields when the record cannot be
            // read.
            String entryString = "\t\t";
            // Get contact form store
            try {
                currentStore = RecordStore.openRecordStore("MessengerContacts",
                        true);
                // contactId was taken from contactIds for the selected row before this screen
                // opened.
                entryString = readString(currentStore, contactId);
                currentStore.closeRecordStore();

            } catch (RecordStoreException e) {
            }

            if (entryString == null)
                entryString = "\t\t";

            int firstTabIndex = entryString.indexOf("\t");
            int secondTabIndex = entryString.indexOf("\t", firstTabIndex + 1);

            firstField = new TextField(strings[21], entryString.substring(0,
                    firstTabIndex), 30, TextField.ANY);
            secondField = new TextField(strings[22], entryString.substring(
                    firstTabIndex + 1, secondTabIndex), 30, TextField.ANY);
            thirdField = new TextField(strings[23], entryString
                    .substring(secondTabIndex + 1), 30, TextField.EMAILADDR);
            currentForm = new Form(strings[16]);
            currentForm.append(firstField);
            currentForm.append(secondField);
            currentForm.append(thirdField);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(saveCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            break;

        case 7: // Contact list
            // pendingEntry holds the full contact 'name\tlogin\temail'; commandAction opens this
            // state only when both login and e-mail are non-empty.
            int firstTabI = pendingEntry.indexOf("\t");
            int secondTabI = pendingEntry.indexOf("\t", firstTabI + 1);
            String selectedLogin = pendingEntry.substring(firstTabI + 1,
                    secondTabI);
            String selectedEmail = pendingEntry.substring(secondTabI + 1);

            // MULTIPLE so login, e-mail or both can be checked; the name becomes the title, and
            // the rows carry the same 'Login:' and 'Email:' prefixes used in recipients.
            currentList = new List(pendingEntry.substring(0, firstTabI),
                    Choice.MULTIPLE);
            if (selectedLogin.length() > 0)
                currentList.append("Login:" + selectedLogin, null);
            if (selectedLogin.length() > 0)
                currentList.append("Email:" + selectedEmail, null);
            currentList.addCommand(backCommand);
            currentList.addCommand(okCommand);
            currentList.setCommandListener(this);
            display.setCurrent(currentList);
            break;

        case 8: // Drafts
            // Draft rows show the body cut to 15 chars, e.g. a 20-char body shows its first 15.
            currentList = new List(strings[32], Choice.IMPLICIT);
            recordIds = new Vector();
            try {
                RecordEnumeration re = messageStore.enumerateRecords(null,
                        null, false);
                ByteArrayInputStream inputByteStream = null;
                DataInputStream inputDataStream = null;
                String inputString = null;
                int recordId = 0;
                while (re.hasNextElement()) {
                    try {
                        recordId = re.nextRecordId();
                        inputByteStream = new ByteArrayInputStream(messageStore
                                .getRecord(recordId));
                        inputDataStream = new DataInputStream(inputByteStream);
                        inputString = inputDataStream.readUTF();
                        if (inputString.substring(0, 1).compareTo("d") != 0)
                            continue;
                        int firstTab = inputString.indexOf("\t");
                        // Layout of 'd' and 'o' records is the tag, the body, a tab, then the
                        // recipients separated by ';'.
                        String displayName = inputString.substring(1, firstTab);
                        currentList
                                .append(
                                        displayName.length() > 15 ? displayName
                                                .substring(0, 15)
                                                : displayName, null);
                        recordIds.addElement(new Integer(recordId));
                    } catch (IOException e) {
                    }
                }
            } catch (RecordStoreException e) {
            }

            if (currentList.size() > 0) {
                currentList.addCommand(backCommand);
                currentList.addCommand(deleteCommand);
                currentList.addCommand(outboxCommand);
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else {
                currentForm = new Form(strings[32]);
                currentForm.append(strings[36]);
                currentForm.addCommand(backCommand);
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }
            break;

        case 9: // Outbox
            currentList = new List(strings[31], Choice.IMPLICIT);
            recordIds = new Vector();
            try {
                RecordEnumeration re = messageStore.enumerateRecords(null,
                        null, false);
                ByteArrayInputStream inputByteStream = null;
                DataInputStream inputDataStream = null;
                String inputString = null;
                int recordId = 0;
                while (re.hasNextElement()) {
                    try {
                        recordId = re.nextRecordId();
                        inputByteStream = new ByteArrayInputStream(messageStore
                                .getRecord(recordId));
                        inputDataStream = new DataInputStream(inputByteStream);
                        inputString = inputDataStream.readUTF();
                        // Same layout and display as Drafts, filtered by tag 'o'.
                        if (inputString.substring(0, 1).compareTo("o") != 0)
                            continue;
                        int firstTab = inputString.indexOf("\t");
                        String displayName = inputString.substring(1, firstTab);
                        currentList
                                .append(
                                        displayName.length() > 15 ? displayName
                                                .substring(0, 15)
                                                : displayName, null);
                        recordIds.addElement(new Integer(recordId));
                    } catch (IOException e) {
                    }
                }
            } catch (RecordStoreException e) {
            }

            if (currentList.size() > 0) {
                currentList.addCommand(backCommand);
                currentList.addCommand(sendCommand);
                currentList.addCommand(deleteCommand);
                currentList.addCommand(draftsCommand);
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else {
                currentForm = new Form(strings[31]);
                currentForm.append(strings[36]);
                currentForm.addCommand(backCommand);
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }
            break;

        case 10: // Sent
            // Sent rows show the recipients and the last field, which SendThread fills from the
            // first line of the server reply.
            currentList = new List(strings[35], Choice.IMPLICIT);
            recordIds = new Vector();
            try {
                RecordEnumeration re = messageStore.enumerateRecords(null,
                        null, false);
                ByteArrayInputStream inputByteStream = null;
                DataInputStream inputDataStream = null;
                String inputString = null;
                int recordId = 0;
                while (re.hasNextElement()) {
                    try {
                        recordId = re.nextRecordId();
                        inputByteStream = new ByteArrayInputStream(messageStore
                                .getRecord(recordId));
                        inputDataStream = new DataInputStream(inputByteStream);
                        inputString = inputDataStream.readUTF();
                        if (inputString.substring(0, 1).compareTo("s") != 0)
                            continue;
                        // Sent layout is 's', the body, a tab, the recipients, a tab, then that
                        // reply line.
                        int firstTab = inputString.indexOf("\t");
                        int secondTab = inputString.indexOf("\t", firstTab + 1);
                        currentList.append(inputString.substring(firstTab + 1,
                                secondTab)
                                + "\n" + inputString.substring(secondTab + 1),
                                null);
                        recordIds.addElement(new Integer(recordId));
                    } catch (IOException e) {
                    }
                }
            } catch (RecordStoreException e) {
            }

            if (currentList.size() > 0) {
                currentList.addCommand(backCommand);
                currentList.addCommand(deleteCommand);
                currentList.addCommand(outboxCommand);
                currentList.addCommand(draftsCommand);
                currentList.setCommandListener(this);
                display.setCurrent(currentList);
            } else {
                currentForm = new Form(strings[35]);
                currentForm.append(strings[36]);
                currentForm.addCommand(backCommand);
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }
            break;

        case 11: // View received message
            // Opening an unread message rewrites it with flag '1', keeping the rest, e.g.
            // 'i0Hi\tbob\tX' becomes 'i1Hi\tbob\tX'.
            String selectedMessage = readString(messageStore, selectedRecordId);
            if (selectedMessage.substring(1, 2).compareTo("0") == 0)
                writeStringRecord(messageStore, selectedRecordId, "i1"
                        + selectedMessage.substring(2));
            // Reset so that a later save from the compose form does not overwrite this inbox
            // record.
            selectedRecordId = -1;

            int firstTab = selectedMessage.indexOf("\t");
            int secondTab = selectedMessage.indexOf("\t", firstTab + 1);

            currentForm = new Form(strings[40]);
            // Shows the sender and the last field first, then the body, which starts at index 2
            // after the tag and flag.
            currentForm.append(selectedMessage.substring(firstTab + 1,
                    secondTab)
                    + "\n");
            currentForm.append(selectedMessage.substring(secondTab + 1) + "\n");
            currentForm.append(selectedMessage.substring(2, firstTab));
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);

            break;

        case 12: // View sent message
            String selectedOutMsg = readString(messageStore, selectedRecordId);
            // Reset before display for the same reason as in state 11.
            selectedRecordId = -1;
            int oFTab = selectedOutMsg.indexOf("\t");
            int oSTab = selectedOutMsg.indexOf("\t", oFTab + 1);

            currentForm = new Form(strings[40]);
            currentForm.append(selectedOutMsg.substring(oFTab + 1, oSTab)
                    + "\n");
            currentForm.append(selectedOutMsg.substring(oSTab + 1) + "\n");
            // The body starts at index 1 because sent records carry no read flag.
            currentForm.append(selectedOutMsg.substring(1, oFTab));
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);

            break;

        case 13: // Add login
            currentForm = new Form(strings[22]);
            firstField = new TextField(strings[22], "", 30, TextField.ANY);
            currentForm.append(firstField);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(okCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            break;

        case 14: // Add E-mail
            currentForm = new Form(strings[23]);
            firstField = new TextField(strings[23], "", 30,
                    TextField.EMAILADDR);
            currentForm.append(firstField);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(okCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            break;

        case 15: // Search
            // Rows are Unimportant, Female, Male; the selected index becomes the gender code 0, 1
            // or 2.
            String[] genderItems = { strings[63], strings[64], strings[65] };
            genderGroup = new ChoiceGroup(strings[61], Choice.EXCLUSIVE,
                    genderItems, null);
            // Settings field variables are reused: first and second hold the age range,
            // refreshField the country, dateFormatField the city and thirdField the keywords,
            // matching the order SearchThread's constructor takes them.
            firstField = new TextField(strings[66], "", 2, TextField.NUMERIC);
            secondField = new TextField(strings[67], "", 2, TextField.NUMERIC);
            thirdField = new TextField(strings[62], "", 30, TextField.ANY);
            refreshField = new TextField(strings[70], "", 30, TextField.ANY);
            dateFormatField = new TextField(strings[71], "", 30, TextField.ANY);
            currentForm = new Form(strings[59]);
            currentForm.append(genderGroup);
            currentForm.append(strings[60] + "\n");
            currentForm.append(firstField);
            currentForm.append(secondField);
            currentForm.append(refreshField);
            currentForm.append(dateFormatField);
            currentForm.append(thirdField);
            currentForm.addCommand(backCommand);
            currentForm.addCommand(okCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            break;

        case 16: // Help
            currentForm = new Form(strings[57]);
            // The help text is strings[24]; unescapeNewlines turns the two-char sequence
            // backslash-n written in a language file into line breaks.
            currentForm.append(unescapeNewlines(strings[24]));
            currentForm.addCommand(backCommand);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
            break;

        case 17: // Clean
            // Row order 0 inbox, 1 outbox, 2 drafts, 3 sent must match the isSelected checks in
            // the clean handler.
            String[] cleanMenuItems = new String[] { strings[1], strings[31],
                    strings[32], strings[35] };
            Image[] cleanMenuImages = new Image[4];
            try {
                cleanMenuImages[0] = Image.createImage("/images/inbox.png");
                cleanMenuImages[1] = Image.createImage("/images/outbox.png");
                cleanMenuImages[2] = Image.createImage("/images/drafts.png");
                cleanMenuImages[3] = Image.createImage("/images/sent.png");
            } catch (IOException e) {
            }
            currentList = new List(strings[58], Choice.MULTIPLE,
                    cleanMenuItems, cleanMenuImages);
            currentList.addCommand(backCommand);
            currentList.addCommand(cleanCommand);
            currentList.setCommandListener(this);
            display.setCurrent(currentList);
            break;

        case 18: // About canvas
            // A new AboutCanvas is made on each visit; Back returns to the menu.
            aboutCanvas = new AboutCanvas();
            aboutCanvas.addCommand(backCommand);
            aboutCanvas.setCommandListener(this);
            display.setCurrent(aboutCanvas);
            break;

        }
    }

    /**
     * Nothing is released on pause; on resume startApp rebuilds the current screen from
     * screenState.
     */
    public final void pauseApp() {
    }

    /**
     * Closes the message store, the only one kept open; settings and contacts stores are closed
     * after each use. Quit calls this itself before notifyDestroyed.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            messageStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Handles commands from every screen whose listener is this MIDlet: SELECT_COMMAND is a row
     * pick in the current list, other commands branch on screenState and then on command identity.
     * Each branch either changes the store and calls showScreen, or starts a worker thread and
     * sets screenState to 0, because that thread's Back returns to mainMenu without going through
     * showScreen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == List.SELECT_COMMAND) {
            if (screenState == 0) { // Main menu
                switch (mainMenu.getSelectedIndex()) {
                case 0: // New
                    // Clearing also resets selectedRecordId, so the new message will be added
                    // rather than written over an old record.
                    clearRecipients();
                    showScreen(2);
                    break;
                case 1: { // Send&Get
                    // Get outbox messages
                    Vector outMessages = new Vector();
                    Vector outId = new Vector();
                    try {
                        RecordEnumeration re = messageStore.enumerateRecords(
                                null, null, false);
                        ByteArrayInputStream inputByteStream = null;
                        DataInputStream inputDataStream = null;
                        String inputString = null;
                        int recordId = 0;
                        while (re.hasNextElement()) {
                            try {
                                recordId = re.nextRecordId();
                                inputByteStream = new ByteArrayInputStream(
                                        messageStore.getRecord(recordId));
                                inputDataStream = new DataInputStream(
                                        inputByteStream);
                                inputString = inputDataStream.readUTF();
                                if (inputString.substring(0, 1).compareTo("o") == 0) {
                                    outMessages.addElement(inputString);
                                    outId.addElement(new Integer(recordId));
                                }
                            } catch (IOException e) {
                            }
                        }
                    } catch (RecordStoreException e) {
                    }

                    // true makes the thread receive new messages after sending, even when the
                    // outbox is empty.
                    SendThread sendAndGetThread = new SendThread(outMessages,
                            outId, true);
                    sendAndGetThread.start();
                    // The thread's forms return to mainMenu directly, so the state is set to match
                    // it.
                    screenState = 0;
                    break;
                }
                case 2: // Inbox
                    showScreen(1);
                    break;
                case 3: // Outbox
                    showScreen(9);
                    break;
                case 4: // Drafts
                    showScreen(8);
                    break;
                case 5: // Sent
                    showScreen(10);
                    break;
                case 6: // Contacts
                    showScreen(4);
                    break;
                case 7: // Search
                    showScreen(15);
                    break;
                case 8: // Settings
                    showScreen(3);
                    break;
                case 9: // Help
                    showScreen(16);
                    break;
                case 10: // Clean
                    showScreen(17);
                    break;
                case 11: // Quit
                    destroyApp(true);
                    notifyDestroyed();
                    break;
                }
            } else if (screenState == 1) { // Inbox
                // The row position maps to a record ID through recordIds; toString and parseInt
                // unwrap the stored Integer.
                selectedRecordId = Integer.parseInt(recordIds.elementAt(
                        currentList.getSelectedIndex()).toString());
                showScreen(11);
            } else if (screenState == 4) { // Contacts
                String entryString = "\t\t";
                int firstTabIndex = 0;
                int secondTabIndex = 0;

                // Get current entry
                entryString = contactEntries.elementAt(
                        currentList.getSelectedIndex()).toString();

                // Entry format is 'name\tlogin\temail'.
                firstTabIndex = entryString.indexOf("\t");
                secondTabIndex = entryString.indexOf("\t", firstTabIndex + 1);

                // Counts the non-empty addresses: none shows a warning, one is added straight
                // away, two open state 7 to choose.
                int showFormCount = 0;
                String receivedLogin = entryString.substring(firstTabIndex + 1,
                        secondTabIndex);
                String receivedEmail = entryString
                        .substring(secondTabIndex + 1);

                if (receivedLogin.length() > 0)
                    showFormCount++;
                if (receivedEmail.length() > 0)
                    showFormCount++;

                if (showFormCount == 0) {
                    // With a FOREVER timeout the alert waits to be dismissed, then the display
                    // returns to the contacts list.
                    Alert alertNothing = new Alert(strings[28]);
                    alertNothing.setString(strings[29]);
                    alertNothing.setTimeout(Alert.FOREVER);
                    display.setCurrent(alertNothing);
                } else if (showFormCount == 1) {
                    if (receivedLogin.length() > 0)
                        addRecipient("Login:" + receivedLogin);
                    else if (receivedEmail.length() > 0)
                        addRecipient("Email:" + receivedEmail);

                    showScreen(2);
                } else if (showFormCount > 1) {
                    pendingEntry = entryString;
                    showScreen(7);
                }
            } else if (screenState == 8) { // Drafts
                // Loads the draft into the compose form; selectedRecordId is set after
                // clearRecipients because that call resets it.
                clearRecipients();
                // Set current draft message id by selected item
                selectedRecordId = Integer.parseInt(recordIds.elementAt(
                        currentList.getSelectedIndex()).toString());

                // Get draft from store
                String draftString = readString(messageStore, selectedRecordId)
                        .substring(1);

                // Get current entry
                int lastIndex = draftString.indexOf("\t");
                // The text after the first tab is the ';'-separated recipients, e.g.
                // 'Login:bob;Email:a@b' gives two entries.
                String selectedRecipients = draftString
                        .substring(lastIndex + 1);

                // Appends each part ending in ';'; the part after the last ';' is appended below,
                // so a string without ';' yields one entry.
                int startPos = 0;
                int beforePos = selectedRecipients.indexOf(";");
                while (beforePos != -1) {
                    recipients.append(selectedRecipients.substring(startPos,
                            beforePos), null);
                    startPos = ++beforePos;
                    beforePos = selectedRecipients.indexOf(";", startPos);
                }
                recipients.append(
                        selectedRecipients.substring(startPos, selectedRecipients.length()),
                        null);

                // All loaded recipients start checked, so saving again keeps them.
                for (int i = 0; i < recipients.size(); i++) {
                    recipients.setSelectedIndex(i, true);
                }

                // The body is everything before the first tab of the tag-stripped string.
                messageText.setString(draftString.substring(0, draftString
                        .indexOf("\t")));

                showScreen(2);
            } else if (screenState == 9) { // Outbox
                // Same loading as for Drafts; saving again overwrites this outbox record.
                clearRecipients();
                // Set current outbox message id by selected item
                selectedRecordId = Integer.parseInt(recordIds.elementAt(
                        currentList.getSelectedIndex()).toString());

                // Get message from store
                String outMessageString = readString(messageStore, selectedRecordId)
                        .substring(1);

                // Get current entry
                int lastIndex = outMessageString.indexOf("\t");
                String selectedRecipients = outMessageString
                        .substring(lastIndex + 1);

                int startPos = 0;
                int beforePos = selectedRecipients.indexOf(";");
                while (beforePos != -1) {
                    recipients.append(selectedRecipients.substring(startPos,
                            beforePos), null);
                    startPos = ++beforePos;
                    beforePos = selectedRecipients.indexOf(";", startPos);
                }
                recipients.append(
                        selectedRecipients.substring(startPos, selectedRecipients.length()),
                        null);

                for (int i = 0; i < recipients.size(); i++) {
                    recipients.setSelectedIndex(i, true);
                }

                messageText.setString(outMessageString.substring(0,
                        outMessageString.indexOf("\t")));

                showScreen(2);
            } else if (screenState == 10) { // Sent
                // Set current out message id by selected item
                selectedRecordId = Integer.parseInt(recordIds.elementAt(
                        currentList.getSelectedIndex()).toString());
                showScreen(12);
            }
        } else {
            if (screenState == 0) { // Main menu
                if (command == quitCommand) {
                    destroyApp(true);
                    notifyDestroyed();
                } else if (command == aboutCommand)
                    showScreen(18);
            } else if (screenState == 1) { // Inbox
                if (command == replyCommand) {
                    // Reply starts a new message to the sender field, the text between the first
                    // two tabs, of the selected inbox record.
                    clearRecipients();
                    String inMessageString = readString(messageStore,
                            Integer.parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    int firstTabI = inMessageString.indexOf("\t");
                    int secondTabI = inMessageString
                            .indexOf("\t", firstTabI + 1);
                    String inMessageRecipient = inMessageString.substring(
                            firstTabI + 1, secondTabI);
                    recipients.append(inMessageRecipient, null);
                    recipients.setSelectedIndex(recipients.size() - 1, true);
                    showScreen(2);
                } else if (command == contactsCommand) {
                    // Passes the sender field to New Contact, whose first six chars decide which
                    // field it fills.
                    String inMessageString = readString(messageStore,
                            Integer.parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    int firstTabI = inMessageString.indexOf("\t");
                    int secondTabI = inMessageString
                            .indexOf("\t", firstTabI + 1);
                    pendingEntry = inMessageString.substring(firstTabI + 1,
                            secondTabI);
                    showScreen(5);
                } else if (command == backCommand)
                    showScreen(0);
                else if (command == refreshCommand) {
                    // Receives in the background; new messages land in the store and show up the
                    // next time the inbox is opened.
                    ReceiveThread refreshThread = new ReceiveThread();
                    refreshThread.start();
                    screenState = 0;
                } else if (command == deleteCommand) {
                    try {
                        // After deleting, showScreen(1) rebuilds the list so rows and recordIds
                        // line up again.
                        messageStore.deleteRecord(Integer.parseInt(recordIds
                                .elementAt(currentList.getSelectedIndex())
                                .toString()));
                    } catch (RecordStoreException e) {
                    }
                    showScreen(1);
                } else if (command == outboxCommand) {
                    // Retags an inbox message as outbox, keeping the body and making the sender
                    // the recipient; the read flag and last field are dropped, e.g. 'i1Hi\tbob\tX'
                    // becomes 'oHi\tbob'.
                    String currentRecord = readString(messageStore, Integer
                            .parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    int firstTab = currentRecord.indexOf("\t");
                    int secondTab = currentRecord.indexOf("\t", firstTab + 1);
                    writeStringRecord(messageStore, Integer.parseInt(recordIds
                            .elementAt(currentList.getSelectedIndex())
                            .toString()), "o" + currentRecord.substring(2,
                            firstTab)
                            + "\t"
                            + currentRecord.substring(firstTab + 1, secondTab));
                    showScreen(9);
                } else if (command == draftsCommand) {
                    // Same as the outbox move but tagged 'd', e.g. 'i1Hi\tbob\tX' becomes
                    // 'dHi\tbob'.
                    String currentRecord = readString(messageStore, Integer
                            .parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    int firstTab = currentRecord.indexOf("\t");
                    int secondTab = currentRecord.indexOf("\t", firstTab + 1);
                    writeStringRecord(messageStore, Integer.parseInt(recordIds
                            .elementAt(currentList.getSelectedIndex())
                            .toString()), "d" + currentRecord.substring(2,
                            firstTab)
                            + "\t"
                            + currentRecord.substring(firstTab + 1, secondTab));
                    showScreen(8);
                }
            } else if (screenState == 2) { // Compose
                // Clean empties the recipients and the text and resets selectedRecordId, but stays
                // on the compose form.
                if (command == cleanCommand)
                    clearRecipients();
                else if (command == contactsCommand)
                    showScreen(4);
                else if (command == backCommand)
                    showScreen(0);
                else if (command == outboxCommand) {
                    // A selectedRecordId below 0 means a new message, added as a record; otherwise
                    // the opened draft or outbox record is overwritten in place and may change
                    // folder, e.g. an opened draft saved here becomes 'o' + text + tab +
                    // recipients.
                    if (selectedRecordId < 0)
                        appendString(messageStore, "o"
                                + messageText.getString() + "\t"
                                + selectedRecipients());
                    else
                        writeStringRecord(messageStore, selectedRecordId, "o"
                                + messageText.getString() + "\t"
                                + selectedRecipients());

                    showScreen(9);
                } else if (command == draftsCommand) {
                    // Same rule as for Outbox, with tag 'd'.
                    if (selectedRecordId < 0)
                        appendString(messageStore, "d"
                                + messageText.getString() + "\t"
                                + selectedRecipients());
                    else
                        writeStringRecord(messageStore, selectedRecordId, "d"
                                + messageText.getString() + "\t"
                                + selectedRecipients());
                    showScreen(8);
                } else if (command == sendCommand) {
                    // Sends only this message; outId holds the ID of the opened draft or outbox
                    // record, or -1 for a new one, and storeRecord overwrites the former or adds
                    // the latter once the reply arrives.
                    Vector outMessages = new Vector();
                    Vector outId = new Vector();

                    outMessages.addElement("o"
                            + messageText.getString() + "\t"
                            + selectedRecipients());
                    outId.addElement(new Integer(selectedRecordId));

                    SendThread sendThread = new SendThread(outMessages, outId,
                            false);
                    sendThread.start();
                    screenState = 0;
                } else if (command == loginCommand)
                    showScreen(13);
                else if (command == emailCommand)
                    showScreen(14);
            } else if (screenState == 4) { // Contacts
                if (command == backCommand)
                    showScreen(0);
                else if (command == addCommand) {
                    // An empty pendingEntry makes state 5 open with blank fields.
                    pendingEntry = "";
                    showScreen(5);
                } else if (command == editCommand) {
                    // Set current contact id by selected item
                    contactId = Integer.parseInt(contactIds.elementAt(
                            currentList.getSelectedIndex()).toString());
                    showScreen(6);
                } else if (command == deleteCommand) {
                    try {
                        // Each contacts action opens the store, works, closes it and calls
                        // loadContacts, so the list and vectors match the store again.
                        currentStore = RecordStore.openRecordStore(
                                "MessengerContacts", true);
                        currentStore.deleteRecord(Integer.parseInt(contactIds
                                .elementAt(currentList.getSelectedIndex())
                                .toString()));
                        currentStore.closeRecordStore();
                        loadContacts();
                    } catch (RecordStoreException e) {
                    }
                    showScreen(4);
                }
            } else if (screenState == 5) { // New Contact
                if (command == backCommand)
                    showScreen(4);
                else if (command == addCommand) {
                    try {
                        try {
                            currentStore = RecordStore.openRecordStore(
                                    "MessengerContacts", true);
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            DataOutputStream outputD = new DataOutputStream(
                                    output);
                            // Contact records are one string of name, login and e-mail joined by
                            // tabs, the layout all contact readers split on.
                            outputD.writeUTF(firstField.getString() + "\t"
                                    + secondField.getString() + "\t"
                                    + thirdField.getString());
                            currentStore.addRecord(output.toByteArray(), 0,
                                    output.toByteArray().length);
                            currentStore.closeRecordStore();
                            loadContacts();
                        } catch (IOException e) {
                        }
                    } catch (RecordStoreException e) {
                    }
                    showScreen(4);
                }
            } else if (screenState == 6) { // Edit Contact
                if (command == backCommand)
                    showScreen(4);
                else if (command == saveCommand) {
                    try {
                        currentStore = RecordStore.openRecordStore(
                                "MessengerContacts", true);
                        // Overwrites the record by its ID, so the contact keeps its place and ID.
                        writeStringRecord(currentStore, contactId, firstField
                                .getString()
                                + "\t"
                                + secondField.getString()
                                + "\t"
                                + thirdField.getString());
                        currentStore.closeRecordStore();
                        loadContacts();
                    } catch (RecordStoreException e) {
                    }
                    showScreen(4);
                }
            } else if (screenState == 3) { // Settings
                if (command == backCommand)
                    showScreen(0);
                else if (command == saveCommand) {
                    try {
                        // Writes records 1 to 5 in the order the constructor reads them; the
                        // in-memory fields change too, but strings and the refresh timer are set
                        // up only in the constructor.
                        currentStore = RecordStore.openRecordStore(
                                "MessengerSettings", true);
                        language = firstField.getString();
                        writeStringRecord(currentStore, 1, language);
                        login = secondField.getString();
                        writeStringRecord(currentStore, 2, login);
                        password = thirdField.getString();
                        writeStringRecord(currentStore, 3, password);
                        try {
                            // An empty or non-numeric field saves 0, which means no auto-receive
                            // timer on the next start.
                            refreshMinutes = Integer
                                    .parseInt(refreshField.getString());
                        } catch (NumberFormatException e) {
                            refreshMinutes = 0;
                        }
                        writeIntRecord(currentStore, 4, refreshMinutes);
                        dateFormat = dateFormatField.getString();
                        writeStringRecord(currentStore, 5, dateFormat);
                        currentStore.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }

                    // Back to menu state before the alert, whose second argument shows mainMenu
                    // once it is dismissed.
                    screenState = 0;
                    Alert tempAlert = new Alert(strings[14]);
                    tempAlert.setString(strings[15]);
                    tempAlert.setTimeout(Alert.FOREVER);
                    display.setCurrent(tempAlert, mainMenu);
                }
            } else if (screenState == 7) { // Contact list
                if (command == backCommand)
                    showScreen(4);
                else if (command == okCommand) {
                    // Adds each checked address; addRecipient skips texts already present in
                    // recipients.
                    for (int i = 0; i < currentList.size(); i++)
                        if (currentList.isSelected(i))
                            addRecipient(currentList.getString(i));
                    showScreen(2);
                }
            } else if (screenState == 8) { // Drafts
                if (command == deleteCommand) {
                    try {
                        // Deletes the selected draft's record, then showScreen(8) rebuilds the
                        // list and recordIds.
                        messageStore.deleteRecord(Integer.parseInt(recordIds
                                .elementAt(currentList.getSelectedIndex())
                                .toString()));
                    } catch (RecordStoreException e) {
                    }
                    showScreen(8);
                } else if (command == backCommand)
                    showScreen(0);
                else if (command == outboxCommand) {
                    // Get current message
                    String currentRecord = readString(messageStore, Integer
                            .parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    // Get current entry
                    int lastIndex = currentRecord.indexOf("\t");

                    // Drafts to outbox keeps body and recipients and only swaps the tag, e.g.
                    // 'dHi\tLogin:bob' becomes 'oHi\tLogin:bob'.
                    writeStringRecord(messageStore, Integer.parseInt(recordIds
                            .elementAt(currentList.getSelectedIndex())
                            .toString()), "o"
                            + currentRecord.substring(1, lastIndex) + "\t"
                            + currentRecord.substring(lastIndex + 1));
                    showScreen(9);
                }
            } else if (screenState == 9) { // Outbox
                // Sends every outbox message, not only the selected one; fetchAfter false means no
                // receive follows.
                if (command == sendCommand) {
                    // Get outbox messages
                    Vector outMessages = new Vector();
                    Vector outId = new Vector();
                    try {
                        RecordEnumeration re = messageStore.enumerateRecords(
                                null, null, false);
                        ByteArrayInputStream inputByteStream = null;
                        DataInputStream inputDataStream = null;
                        String inputString = null;
                        int recordId = 0;
                        while (re.hasNextElement()) {
                            try {
                                recordId = re.nextRecordId();
                                inputByteStream = new ByteArrayInputStream(
                                        messageStore.getRecord(recordId));
                                inputDataStream = new DataInputStream(
                                        inputByteStream);
                                inputString = inputDataStream.readUTF();
                                if (inputString.substring(0, 1).compareTo("o") == 0) {
                                    outMessages.addElement(inputString);
                                    outId.addElement(new Integer(recordId));
                                }
                            } catch (IOException e) {
                            }
                        }
                    } catch (RecordStoreException e) {
                    }

                    SendThread sendThread = new SendThread(outMessages, outId,
                            false);
                    sendThread.start();
                    screenState = 0;
                } else if (command == deleteCommand) {
                    try {
                        messageStore.deleteRecord(Integer.parseInt(recordIds
                                .elementAt(currentList.getSelectedIndex())
                                .toString()));
                    } catch (RecordStoreException e) {
                    }
                    showScreen(9);
                } else if (command == backCommand)
                    showScreen(0);
                else if (command == draftsCommand) {
                    // Get current message
                    String currentRecord = readString(messageStore, Integer
                            .parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    // Get current entry
                    int lastIndex = currentRecord.indexOf("\t");

                    // Outbox to drafts keeps body and recipients and swaps the tag to 'd'.
                    writeStringRecord(messageStore, Integer.parseInt(recordIds
                            .elementAt(currentList.getSelectedIndex())
                            .toString()), "d"
                            + currentRecord.substring(1, lastIndex) + "\t"
                            + currentRecord.substring(lastIndex + 1));
                    showScreen(8);
                }
            } else if (screenState == 10) { // Sent
                if (command == deleteCommand) {
                    try {
                        messageStore.deleteRecord(Integer.parseInt(recordIds
                                .elementAt(currentList.getSelectedIndex())
                                .toString()));
                    } catch (RecordStoreException e) {
                    }
                    showScreen(10);
                } else if (command == backCommand)
                    showScreen(0);
                else if (command == outboxCommand) {
                    // Sent to outbox keeps body and recipients but drops the reply line, e.g.
                    // 'sHi\tLogin:bob\tX' becomes 'oHi\tLogin:bob'.
                    String currentRecord = readString(messageStore, Integer
                            .parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    int firstTab = currentRecord.indexOf("\t");
                    int secondTab = currentRecord.indexOf("\t", firstTab + 1);
                    writeStringRecord(messageStore, Integer.parseInt(recordIds
                            .elementAt(currentList.getSelectedIndex())
                            .toString()), "o"
                            + currentRecord.substring(1, firstTab) + "\t"
                            + currentRecord.substring(firstTab + 1, secondTab));
                    showScreen(9);
                } else if (command == draftsCommand) {
                    // Same as the outbox move but tagged 'd', e.g. 'sHi\tLogin:bob\tX' becomes
                    // 'dHi\tLogin:bob'.
                    String currentRecord = readString(messageStore, Integer
                            .parseInt(recordIds.elementAt(
                                    currentList.getSelectedIndex()).toString()));
                    int firstTab = currentRecord.indexOf("\t");
                    int secondTab = currentRecord.indexOf("\t", firstTab + 1);
                    writeStringRecord(messageStore, Integer.parseInt(recordIds
                            .elementAt(currentList.getSelectedIndex())
                            .toString()), "d"
                            + currentRecord.substring(1, firstTab) + "\t"
                            + currentRecord.substring(firstTab + 1, secondTab));
                    showScreen(8);
                }
            } else if (screenState == 11) { // View received message
                // Back returns to the folder the message was opened from.
                if (command == backCommand)
                    showScreen(1);
            } else if (screenState == 12) { // View sent message
                if (command == backCommand)
                    showScreen(10);
            } else if (screenState == 13) { // Add login
                if (command == backCommand)
                    showScreen(2);
                else if (command == okCommand) {
                    // The typed login is appended with the 'Login:' prefix without comparing
                    // against existing entries, then checked as the last row.
                    recipients.append("Login:" + firstField.getString(),
                            null);
                    recipients.setSelectedIndex(recipients.size() - 1, true);
                    showScreen(2);
                }
            } else if (screenState == 14) { // Add E-mail
                if (command == backCommand)
                    showScreen(2);
                else if (command == okCommand) {
                    recipients.append("Email:" + firstField.getString(),
                            null);
                    recipients.setSelectedIndex(recipients.size() - 1, true);
                    showScreen(2);
                }
            } else if (screenState == 15) { // Search
                if (command == backCommand)
                    showScreen(0);
                else if (command == okCommand) {
                    // Arguments follow the constructor's order: gender index, age from, age to,
                    // country, city, keywords.
                    SearchThread searchThread = new SearchThread(genderGroup
                            .getSelectedIndex(), firstField.getString(),
                            secondField.getString(), refreshField.getString(),
                            dateFormatField.getString(), thirdField.getString());
                    searchThread.start();
                    screenState = 0;
                }
            } else if (screenState == 16) { // Help
                if (command == backCommand)
                    showScreen(0);
            } else if (screenState == 17) { // Clean
                if (command == backCommand)
                    showScreen(0);
                else if (command == cleanCommand) {
                    // Deletes every record whose tag belongs to a checked folder; rows 0 to 3
                    // stand for 'i', 'o', 'd' and 's'.
                    try {
                        // Delete messages of the selected folders
                        RecordEnumeration re = messageStore.enumerateRecords(
                                null, null, false);
                        ByteArrayInputStream inputByteStream = null;
                        DataInputStream inputDataStream = null;
                        String inputString = null;
                        int recordId = 0;
                        while (re.hasNextElement()) {
                            try {
                                recordId = re.nextRecordId();
                                inputByteStream = new ByteArrayInputStream(
                                        messageStore.getRecord(recordId));
                                inputDataStream = new DataInputStream(
                                        inputByteStream);
                                inputString = inputDataStream.readUTF();
                                // Each record's first char is tested against the checked state of
                                // its folder row.
                                if ((inputString.substring(0, 1).compareTo("i") == 0 && currentList
                                        .isSelected(0))
                                        || (inputString.substring(0, 1)
                                                .compareTo("o") == 0 && currentList
                                                .isSelected(1))
                                        || (inputString.substring(0, 1)
                                                .compareTo("d") == 0 && currentList
                                                .isSelected(2))
                                        || (inputString.substring(0, 1)
                                                .compareTo("s") == 0 && currentList
                                                .isSelected(3)))
                                    messageStore.deleteRecord(recordId);
                            } catch (IOException e) {
                            }
                        }
                    } catch (RecordStoreException e) {
                    }
                    showScreen(0);
                }
            } else if (screenState == 18) { // About
                if (command == backCommand)
                    showScreen(0);
            }
        }
    }

    /**
     * Empties the compose form and forgets the edited record, so the next save adds a new one.
     */
    final static void clearRecipients() {
        // Deletes from the end so that the indices still to be deleted stay valid as entries are
        // removed.
        for (int i = recipients.size() - 1; i >= 0; i--)
            recipients.delete(i);
        messageText.setString("");
        selectedRecordId = -1;
    }

    /**
     * Joins the checked recipients with ';' into the form stored after the tab, e.g. checked
     * 'Login:bob' and 'Email:a@b' give 'Login:bob;Email:a@b'; an empty result means nothing was
     * checked.
     */
    final String selectedRecipients() {
        String recipientsString = "";
        for (int i = 0; i < recipients.size(); i++) {
            if (recipients.isSelected(i)) {
                recipientsString += recipients.getString(i);
                if (i < recipients.size() - 1)
                    recipientsString = recipientsString + ";";
            }
        }
        return recipientsString;
    }

    /**
     * Adds an address to the compose recipients only when no entry has exactly the same text
     * (compareTo, so case matters).
     */
    final static void addRecipient(String selection) {
        boolean alreadyExists = false;
        for (int i = 0; i < recipients.size(); i++) {
            if (recipients.getString(i).compareTo(selection) == 0) {
                alreadyExists = true;
            }
        }

        if (!alreadyExists)
            recipients.append(selection, null);
        // Checks the last row, which is the new one whenever an entry was appended.
        recipients.setSelectedIndex(recipients.size() - 1, true);
    }

    /**
     * The way handlers switch screens: the number must be stored before startApp reads it.
     */
    final void showScreen(int i) {
        screenState = i;
        startApp();
    }

    /**
     * Reloads contactEntries and contactIds from the contacts store, filling both vectors in step
     * so index i of one matches index i of the other. Runs in the constructor and after each add,
     * edit or delete; a store error leaves the vectors empty or partly filled.
     */
    final static void loadContacts() {
        contactEntries = new Vector();
        contactIds = new Vector();
        try {
            currentStore = RecordStore.openRecordStore("MessengerContacts",
                    true);
            // Record order comes from StringRecordComparator, and the contacts list shows rows in
            // this order.
            RecordEnumeration re = currentStore.enumerateRecords(null,
                    new StringRecordComparator(), false);
            ByteArrayInputStream inputByteStream = null;
            DataInputStream inputDataStream = null;
            String inputString = null;
            int recordId = 0;
            while (re.hasNextElement()) {
                try {
                    recordId = re.nextRecordId();
                    inputByteStream = new ByteArrayInputStream(currentStore
                            .getRecord(recordId));
                    inputDataStream = new DataInputStream(inputByteStream);
                    inputString = inputDataStream.readUTF();
                    contactEntries.addElement(inputString);
                    contactIds.addElement(new Integer(recordId));
                } catch (IOException e) {
                }
            }
            currentStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Appends a string to a given record store.
     * 
     * @param store
     *            The record store.
     * 
     * @param str
     *            The string to be appended.
     * 
     * @return false if the record could not be added.
     */
    final boolean appendString(RecordStore store, String str) {
        // Writes one writeUTF string as a new record whose ID the store assigns; a new store
        // numbers its records from 1, which initSettings relies on.
        boolean status = true;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream outputD = new DataOutputStream(output);
        try {
            outputD.writeUTF(str);
        } catch (IOException e) {
        }

        try {
            store.addRecord(output.toByteArray(), 0, output.toByteArray().length);
        } catch (RecordStoreException e) {
            status = false;
        }
        return status;
    }

    /**
     * Appends an int to a given record store.
     * 
     * @param store
     *            The record store.
     * 
     * @param i
     *            The int to be appended.
     * 
     * @return false if the record could not be added.
     */
    final boolean appendInt(RecordStore store, int i) {
        boolean status = true;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream outputD = new DataOutputStream(output);
        try {
            // Four bytes, big-endian, the form readInt expects.
            outputD.writeInt(i);
        } catch (IOException e) {
        }

        try {
            store.addRecord(output.toByteArray(), 0, output.toByteArray().length);
        } catch (RecordStoreException e) {
            status = false;
        }
        return status;
    }

    /**
     * Initializes the currentStore if it has no records.
     */
    final void initSettings() {
        // If the store has records then don't init it
        try {
            // Returns when records exist, so defaults are written only into an empty store and
            // saved values are never overwritten here.
            if (currentStore.getNumRecords() > 0)
                return;
        } catch (RecordStoreException e) {
            return;
        }

        // Store the default options
        // Get language
        String wantLang = "en";
        // A locale such as 'en-US' is cut to 'en' before looking for a language file.
        String currentLocale = System.getProperty("microedition.locale");
        String localeLang = currentLocale;
        // The locale may come without a region part
        if (currentLocale != null && currentLocale.indexOf("-") >= 0)
            localeLang = currentLocale.substring(0, currentLocale
                    .indexOf("-"));

        // A language is chosen only when its file exists in the jar, so a locale without a file
        // keeps 'en'.
        if (localeLang != null
                && getClass().getResourceAsStream("/languages/" + localeLang) != null) {
            wantLang = localeLang;
        }

        // Store the selected language
        if (!appendString(currentStore, wantLang))
            return;

        // Store the default Login
        if (!appendString(currentStore, login))
            return;

        // Store the default Password
        if (!appendString(currentStore, password))
            return;

        // The five appends create IDs 1 to 5: language, login, password, refresh minutes, date
        // format. The first failure stops the rest, and those records stay missing, so the
        // constructor keeps its defaults for them.
        if (!appendInt(currentStore, refreshMinutes))
            return;

        if (!appendString(currentStore, dateFormat))
            return;
    }

    /**
     * Reads an integer from the given record store.
     * 
     * @param store
     *            The record store.
     * 
     * @param index
     *            The ID of the record to be read.
     * 
     * @return The integer value (-1 on error).
     */
    final int readInt(RecordStore store, int index) {
        // Starts at -1, so a missing record or too few bytes returns -1; callers treat negatives
        // as absent.
        int result = -1;
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(store
                    .getRecord(index));
            DataInputStream inputD = new DataInputStream(input);
            try {
                result = inputD.readInt();
            } catch (IOException e) {
            }
        } catch (RecordStoreException e) {
        }
        return result;
    }

    /**
     * Reads a string from the given record store.
     * 
     * @param store
     *            The record store.
     * 
     * @param index
     *            The ID of the record to be read.
     * 
     * @return The string value (null on error).
     */
    final String readString(RecordStore store, int index) {
        // Null stays the result on any store or read error, and callers test for it before using
        // the value.
        String result = null;
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(store
                    .getRecord(index));
            DataInputStream inputD = new DataInputStream(input);
            try {
                result = inputD.readUTF();
            } catch (IOException e) {
            }
        } catch (RecordStoreException e) {
        }

        return result;
    }

    /**
     * Writes an integer to the given record store.
     * 
     * @param store
     *            The record store.
     * 
     * @param index
     *            The ID of the record to be written.
     * 
     * @param value
     *            The value to write to the record.
     */
    final void writeIntRecord(RecordStore store, int index, int value) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream outputD = new DataOutputStream(output);
            try {
                outputD.writeInt(value);
                // setRecord replaces an existing record by ID; a missing ID raises a
                // RecordStoreException, which is swallowed and leaves the store unchanged.
                store.setRecord(index, output.toByteArray(), 0, output
                        .toByteArray().length);
            } catch (IOException e) {
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Writes an string to the given record store.
     * 
     * @param store
     *            The record store.
     * 
     * @param index
     *            The ID of the record to be written.
     * 
     * @param value
     *            The value to write to the record.
     */
    final void writeStringRecord(RecordStore store, int index, String value) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream outputD = new DataOutputStream(output);
            try {
                // Used for settings, contact edits and the folder moves made from the list
                // screens, all of which keep the record's ID.
                outputD.writeUTF(value);
                store.setRecord(index, output.toByteArray(), 0, output
                        .toByteArray().length);
            } catch (IOException e) {
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Turns one-char-per-byte text from a language file or server reply into a String, dropping
     * every carriage return and replacing each backslash-u escape with its char, e.g. backslash,
     * 'u', '0041' becomes 'A'.
     */
    final static String decodeText(char[] a) {
        String s = "";
        String hexNumString;
        int hexCode;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != '\r') {
                // Check whether it is special character
                if ((a[i] == '\\') && ((i + 1) < a.length) && (a[i + 1] == 'u')) {
                    try {
                        hexNumString = new String(a, i + 2, 4);
                        // If the four chars are not hex, the catch adds nothing for the backslash
                        // and the loop goes on at 'u', which is then copied as plain text.
                        hexCode = Integer.parseInt(hexNumString, 16);
                        // Skips the 'u' and four hex digits; with the loop's own increment the
                        // index moves six chars, past the whole escape.
                        i += 5;

                        s += new String(new char[] { (char) hexCode });
                    } catch (NumberFormatException e) {
                    }
                } else
                    s += a[i];
            }
        }
        return s;
    }

    /**
     * Left-pads a hex number to four digits, e.g. '41' becomes '0041'; longer input is returned
     * unchanged.
     */
    final static String padHex(String s) {
        while (s.length() < 4) {
            s = "0" + s; // Pad with leading zero
        }
        return s;
    }

    /**
     * Escapes every char, ASCII included, as a backslash, 'u' and four hex digits, e.g. 'H' (0x48)
     * becomes backslash, 'u', '0048', which decodeText reverses. Used for message bodies and
     * search text so those parts of a request are plain ASCII.
     */
    final static String encodeText(String str) {
        String s = "";
        char[] a = new char[str.length()];
        str.getChars(0, str.length(), a, 0);
        for (int i = 0; i < a.length; i++) {
            s += "\\u" + padHex(Integer.toHexString(a[i]));
        }
        return s;
    }

    /** Escapes the chars that split a form body, as %XX */
    final static String encodeParam(String str) {
        // Only &, =, % and + are escaped, in lowercase hex without padding, e.g. '&' (0x26) gives
        // '%26' and '+' gives '%2b'; all other chars pass through. The send and receive threads
        // apply it to the password.
        String s = "";
        char[] a = new char[str.length()];
        str.getChars(0, str.length(), a, 0);
        for (int i = 0; i < a.length; i++) {
            if ("&=%+".indexOf(a[i]) >= 0)
                s += "%" + Integer.toHexString(a[i]);
            else
                s += a[i];
        }
        return s;
    }

    /**
     * Replaces each two-char sequence backslash-n with a real newline; other backslashes stay as
     * they are.
     */
    final static String unescapeNewlines(String str) {
        String s = "";
        char[] a = new char[str.length()];
        str.getChars(0, str.length(), a, 0);
        for (int i = 0; i < a.length; i++) {
            if (a[i] == '\\' && i < a.length - 1 && a[i + 1] == 'n') {
                s += "\n";
                // Skips the 'n' consumed together with the backslash.
                i++;
            } else {
                s += a[i];
            }
        }
        return s;
    }

    /**
     * Posts search criteria to the search script, shows a progress gauge while reading the reply,
     * then lists the results and handles their commands itself: select shows details, OK starts a
     * message to that login, Save adds a contact.
     */
    public final class SearchThread extends Thread implements CommandListener {

        /**
         * Age bounds are posted as typed; country, city and keywords are stored already passed
         * through encodeText.
         */
        int genderCode;
        String ageFrom, ageTo, city, country, keywords;

        List resultList;
        /**
         * Full text of each result, index-aligned with the rows of resultList.
         */
        Vector resultBodies;

        public SearchThread(int genderCode, String ageFrom, String ageTo,
                String country, String city, String keywords) {
            this.genderCode = genderCode;
            this.ageFrom = ageFrom;
            this.ageTo = ageTo;
            this.country = encodeText(country);
            this.city = encodeText(city);
            this.keywords = encodeText(keywords);
        }

        public final void run() {
            resultList = new List(strings[68], Choice.IMPLICIT);
            resultBodies = new Vector();

            HttpConnection connection = null;
            InputStream is = null;
            OutputStream os = null;

            // Form body, e.g. gender 1 and ages 20 to 30 give
            // 'gender=1&ageFrom=20&ageTo=30&country=...'; getBytes uses the platform default
            // encoding, and the text parts are already ASCII escapes.
            byte[] postData = ("gender=" + genderCode + "&ageFrom=" + ageFrom
                    + "&ageTo=" + ageTo + "&country=" + country + "&city="
                    + city + "&keywords=" + keywords).getBytes();
            StringBuffer inputContent = null;

            // Shown at once; this thread is its listener, so Back returns to mainMenu while the
            // request carries on.
            Form waitForm = new Form(strings[59]);
            waitForm.append(strings[44]);
            waitForm.addCommand(backCommand);
            waitForm.setCommandListener(this);
            display.setCurrent(waitForm);

            try {
                // The third argument true asks for timeout exceptions, which the catch below turns
                // into an error form.
                connection = (HttpConnection) Connector.open(APP_URL
                        + "_search.php", Connector.READ_WRITE, true);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("User-Agent",
                        "Example Messenger");
                connection.setRequestProperty("Content-Length", ""
                        + postData.length);
                os = connection.openOutputStream();
                os.write(postData);

                if (connection.getResponseCode() == HttpConnection.HTTP_OK) {

                    Form f = new Form(strings[44]);

                    int progressCurVal = 1;
                    // The content length sizes the gauge; when the server sends none, getLength
                    // gives -1 and the maximum becomes 1.
                    int progressMaxVal = (int) connection.getLength();
                    if (progressMaxVal < 0)
                        progressMaxVal = 1;

                    Gauge progressGauge = new Gauge(strings[43], false,
                            progressMaxVal, 0);
                    f.append(progressGauge);
                    f.addCommand(backCommand);
                    f.setCommandListener(this);
                    display.setCurrent(f);

                    is = connection.openInputStream();

                    int c;
                    inputContent = new StringBuffer();

                    while ((c = is.read()) != -1) {
                        inputContent.append((char) c);
                        // Rises by one per byte read; Gauge sets any value above its maximum to
                        // the maximum.
                        progressGauge.setValue(progressCurVal++);
                    }

                } else {
                    // A reply other than 200 shows the error text with the server's status
                    // message; inputContent stays null, so the finally block does nothing.
                    Form f = new Form(strings[28]);
                    f
                            .append(strings[47] + "\n------\n"
                                    + connection.getResponseMessage());
                    f.addCommand(backCommand);
                    f.setCommandListener(this);
                    display.setCurrent(f);
                }

            } catch (Exception e) {
                // Null here also keeps the finally block from building a result list.
                inputContent = null;
                Form f = new Form(strings[28]);
                f.append(strings[47] + "\n------\n" + e.getMessage());
                f.addCommand(backCommand);
                f.setCommandListener(this);
                display.setCurrent(f);
            } finally {
                // Runs after success and failure alike; a reply of 2 chars or more becomes a
                // result list, while a reply of 0 or 1 char shows the empty-results form.
                if (inputContent != null) {
                    if (inputContent.length() > 1) {
                        // Conversion
                        char[] charArray = new char[inputContent.length()];
                        inputContent.getChars(0, inputContent.length(),
                                charArray, 0);
                        String cvs = decodeText(charArray);
                        // Results are separated by '||', two tabs and '||'; each result is lines
                        // split by '\n', and the row shows its first line.
                        String delim = "||\t\t||";
                        int nextDelimPos = 0;
                        int nextDelimPosOld = cvs.indexOf(delim);
                        while (nextDelimPosOld != -1) {
                            resultBodies.addElement(cvs.substring(nextDelimPos,
                                    nextDelimPosOld));
                            resultList.append(cvs.substring(nextDelimPos,
                                    nextDelimPosOld).substring(0,
                                    cvs.substring(nextDelimPos, nextDelimPosOld)
                                            .indexOf("\n")), null);
                            nextDelimPos = nextDelimPosOld
                                    + delim.length();
                            nextDelimPosOld = cvs.indexOf(delim, nextDelimPos);
                        }
                        // The text after the last delimiter is one more result; with no delimiter
                        // the whole reply is a single result.
                        resultBodies.addElement(cvs.substring(nextDelimPos));
                        resultList.append(cvs.substring(nextDelimPos).substring(
                                0,
                                cvs.substring(nextDelimPos).indexOf("\n")),
                                null);

                        resultList.addCommand(backCommand);
                        resultList.addCommand(okCommand);
                        resultList.addCommand(saveCommand);
                        resultList.setCommandListener(this);

                        display.setCurrent(resultList);

                        // Streams and the connection are closed on this result path.
                        try {
                            if (os != null)
                                os.close();
                            if (is != null)
                                is.close();
                            if (connection != null)
                                connection.close();
                        } catch (IOException e) {
                        }

                    } else {
                        Form f = new Form(strings[28]);
                        f.append(strings[69]);
                        f.addCommand(backCommand);
                        f.setCommandListener(this);
                        display.setCurrent(f);
                    }
                }
            }
        }

        /**
         * Handles the results list and the thread's own forms.
         */
        public final void commandAction(Command command, Displayable displayable) {
            if (command == List.SELECT_COMMAND) {
                // Get entry
                String cvs = resultBodies.elementAt(
                        resultList.getSelectedIndex()).toString();

                // Result lines are: 0 the login, 1 a gender code, 2 the age, 3 and 4 shown joined
                // by ', ', then the rest; pos2 to pos6 are the first five line breaks.
                int pos1 = 0;
                int pos2 = cvs.indexOf("\n");
                int pos3 = cvs.indexOf("\n", pos2 + 1);
                int pos4 = cvs.indexOf("\n", pos3 + 1);
                int pos5 = cvs.indexOf("\n", pos4 + 1);
                int pos6 = cvs.indexOf("\n", pos5 + 1);

                Alert a = new Alert(cvs.substring(pos1, pos2));
                // Gender code '0' shows strings[76] (Not specified), '1' Female, and any other
                // code Male.
                a.setString(strings[61]
                        + ": "
                        + (cvs.substring(pos2 + 1, pos3).compareTo("0") == 0 ? strings[76]
                                : (cvs.substring(pos2 + 1, pos3).compareTo("1") == 0 ? strings[64]
                                        : strings[65]))
                        + "\n" + strings[60]
                        + ": "
                        + unescapeNewlines(cvs.substring(pos3 + 1, pos4))
                        + "\n" + unescapeNewlines(cvs.substring(pos4 + 1, pos5))
                        + ", " + unescapeNewlines(cvs.substring(pos5 + 1, pos6))
                        + "\n" + unescapeNewlines(cvs.substring(pos6 + 1)));
                a.setTimeout(Alert.FOREVER);
                display.setCurrent(a);
            } else if (command == backCommand) {
                // screenState was set to 0 when the thread started, so the main listener is
                // already in menu state.
                display.setCurrent(mainMenu);
            } else if (command == okCommand) {
                // Get content
                String cvs = resultBodies.elementAt(
                        resultList.getSelectedIndex()).toString();

                // Get login
                String login = cvs.substring(0, cvs.indexOf("\n"));

                // Clear recipient&message
                clearRecipients();

                // Add selected login as recipient and open compose screen
                addRecipient("Login:" + login);
                // clearRecipients and addRecipient act on the static compose form, which
                // showScreen then displays with this login checked.
                showScreen(2);

            } else if (command == saveCommand) {
                // Save to contacts book
                try {
                    // Get content
                    String cvs = resultBodies.elementAt(
                            resultList.getSelectedIndex()).toString();

                    // Get login
                    String login = cvs.substring(0, cvs.indexOf("\n"));

                    // Saves the login as both name and login with an empty e-mail, e.g.
                    // 'bob\tbob\t', then reloads the contacts.
                    try {
                        currentStore = RecordStore.openRecordStore(
                                "MessengerContacts", true);
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        DataOutputStream outputD = new DataOutputStream(output);
                        outputD.writeUTF(login + "\t" + login + "\t");
                        currentStore.addRecord(output.toByteArray(), 0, output
                                .toByteArray().length);
                        currentStore.closeRecordStore();
                        loadContacts();
                    } catch (IOException e) {
                    }
                } catch (RecordStoreException e) {
                }
                // The alert shows whether or not saving worked, and the display goes back to the
                // results list after it.
                Alert tempAlert = new Alert(strings[16]);
                tempAlert.setString(strings[72]);
                tempAlert.setTimeout(Alert.FOREVER);
                display.setCurrent(tempAlert);
            }
        }
    }

    /**
     * Posts a batch of messages to the send script, then uses the per-message status lines of the
     * reply to move sent ones into the Sent folder and write the others back unchanged; with
     * fetchAfter set it then starts a ReceiveThread.
     */
    public final class SendThread extends Thread implements CommandListener {

        /**
         * messages holds whole record strings ('o' + body + tab + recipients) and recordIds their
         * IDs in the same order, -1 for a message not yet saved.
         */
        Vector messages, recordIds;
        boolean fetchAfter;

        public SendThread(Vector messages, Vector recordIds, boolean fetchAfter) {
            this.messages = messages;
            this.recordIds = recordIds;
            this.fetchAfter = fetchAfter;
        }

        public final void run() {
            if (messages.size() > 0) {
                HttpConnection connection = null;
                InputStream is = null;
                OutputStream os = null;
                StringBuffer inputContent = new StringBuffer();

                Form waitForm = new Form(strings[49]);
                waitForm.append(strings[50]);
                waitForm.addCommand(backCommand);
                waitForm.setCommandListener(this);
                display.setCurrent(waitForm);

                // inputContent first holds the request body, then is reused for the reply.
                try {
                    // Set and send params
                    inputContent.append("l=" + login + "&p="
                            + encodeParam(password) + "&d="
                            + dateFormat + "&data=");
                    // Each message becomes its tag, the escaped body, a tab, the recipients and
                    // the delimiter, e.g. 'oHi\tLogin:bob' gives 'o', the six-char escapes of 'H'
                    // and 'i', a tab, 'Login:bob' and '||', two tabs, '||'; the last message ends
                    // with the delimiter too.
                    Enumeration elements = messages.elements();
                    String currentMsg;
                    int tabI;
                    while (elements.hasMoreElements()) {
                        currentMsg = elements.nextElement().toString();
                        tabI = currentMsg.indexOf("\t");
                        inputContent.append(currentMsg.substring(0, 1)
                                + encodeText(currentMsg.substring(1, tabI))
                                + "\t" + currentMsg.substring(tabI + 1));
                        inputContent.append("||\t\t||");
                    }

                    // Keeps the low 8 bits of each char; the body is plain ASCII after encodeText.
                    byte[] postData = new byte[inputContent.length()];
                    char[] charArray = new char[inputContent.length()];
                    inputContent.getChars(0, inputContent.length(), charArray,
                            0);
                    for (int i = 0; i < inputContent.length(); i++) {
                        postData[i] = (byte) charArray[i];
                    }
                    // Cleared so that the finally block sees null unless a reply is read.
                    inputContent = null;

                    connection = (HttpConnection) Connector.open(APP_URL
                            + "_send.php", Connector.READ_WRITE, true);
                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    connection.setRequestProperty("User-Agent",
                            "Example Messenger");
                    connection.setRequestProperty("Content-Length", ""
                            + postData.length);
                    os = connection.openOutputStream();
                    os.write(postData);

                    // Only a 200 reply is read; any other status shows the error form and leaves
                    // inputContent null.
                    if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                        is = connection.openInputStream();

                        int c;
                        inputContent = new StringBuffer();

                        while ((c = is.read()) != -1) {
                            inputContent.append((char) c);
                        }
                    } else {
                        Form f = new Form(strings[28]);
                        f.append(strings[47] + "\n------\n"
                                + connection.getResponseMessage());
                        f.addCommand(backCommand);
                        f.setCommandListener(this);
                        display.setCurrent(f);
                    }
                } catch (Exception e) {
                    inputContent = null;
                    Form f = new Form(strings[28]);
                    f.append(strings[47] + "\n------\n" + e.getMessage());
                    f.addCommand(backCommand);
                    f.setCommandListener(this);
                    display.setCurrent(f);
                } finally {
                    if (inputContent != null) {
                        // A two-char reply starting with '-' is an error code: '-1' wrong login or
                        // password, '-2' account not activated, any other service error.
                        if (inputContent.length() == 2
                                && inputContent.charAt(0) == '-') {
                            Form f = new Form(strings[28]);
                            switch (inputContent.charAt(1)) {
                            case '1':
                                f.append(strings[54]);
                                break;
                            case '2':
                                f.append(strings[55]);
                                break;
                            default:
                                f.append(strings[56]);
                            }
                            f.addCommand(backCommand);
                            f.setCommandListener(this);
                            display.setCurrent(f);
                        } else {
                            waitForm.append(strings[52]);
                            Vector statuses = new Vector();
                            // Get statuses
                            String str = null;
                            String firstLine = null;
                            boolean error = false;
                            // Parse it
                            str = inputContent.toString();

                            // Reply lines: the first is kept for the sent records, and each later
                            // line is one message's status in send order, '0' meaning sent; e.g.
                            // 'X\n0\n1' moves the first message to Sent and keeps the second in
                            // the outbox.
                            int newLinePosOld = str.indexOf("\n");
                            firstLine = str.substring(0, newLinePosOld);
                            int newLinePos = ++newLinePosOld;
                            newLinePosOld = str.indexOf("\n", newLinePosOld);
                            while (newLinePosOld != -1) {
                                statuses.addElement(str.substring(newLinePos,
                                        newLinePosOld));
                                if (str.substring(newLinePos, newLinePosOld)
                                        .compareTo("0") != 0)
                                    error = true;
                                newLinePos = newLinePosOld + 1;
                                newLinePosOld = str.indexOf("\n", newLinePos);
                            }
                            // The text after the last newline is the final status.
                            statuses.addElement(str.substring(newLinePos));
                            if (str.substring(newLinePos).compareTo("0") != 0)
                                error = true;

                            Form f = new Form(strings[49]);
                            // Any status other than '0' shows the partial-failure text, otherwise
                            // the success text.
                            if (error) {
                                f.append(strings[52]);
                            } else {
                                f.append(strings[51]);
                            }

                            f.addCommand(backCommand);
                            f.setCommandListener(this);
                            display.setCurrent(f);
                            // Move sent messages to "Sent", keep the others
                            try {
                                // Walks messages and statuses together by index r; a sent message
                                // is rewritten as 's' + body + tab + recipients + tab + first
                                // line, others are stored back as they were.
                                int r = 0;
                                Enumeration elements2 = messages.elements();
                                while (elements2.hasMoreElements()) {
                                    if (statuses.elementAt(r).toString()
                                            .compareTo("0") == 0)
                                        storeRecord(Integer
                                                .parseInt(recordIds.elementAt(
                                                        r).toString()), "s"
                                                + elements2.nextElement()
                                                        .toString()
                                                        .substring(1)
                                                + "\t" + firstLine);
                                    else
                                        storeRecord(Integer
                                                .parseInt(recordIds.elementAt(
                                                        r).toString()),
                                                elements2.nextElement()
                                                        .toString());

                                    // Handled entries are nulled so that the catch below stores
                                    // only those not yet handled.
                                    recordIds.setElementAt(null, r);
                                    messages.setElementAt(null, r);
                                    r++;
                                }
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                // Reached when the reply has fewer status lines than messages:
                                // elementAt throws, and each remaining non-null message is stored
                                // back unchanged.
                                int r = 0;
                                Enumeration elements2 = messages.elements();
                                while (elements2.hasMoreElements()) {
                                    Object remaining = elements2.nextElement();
                                    if (remaining != null)
                                        storeRecord(Integer
                                                .parseInt(recordIds.elementAt(
                                                        r).toString()),
                                                remaining.toString());
                                    r++;
                                }
                            }

                            try {
                                if (os != null)
                                    os.close();
                                if (is != null)
                                    is.close();
                                if (connection != null)
                                    connection.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } else if (!fetchAfter) {
                // Nothing to send and no receive to follow, so the user is told; with fetchAfter
                // an empty batch goes straight to receiving.
                currentForm = new Form(strings[28]);
                currentForm.append(strings[53]);
                currentForm.addCommand(backCommand);
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }

            if (fetchAfter) {
                try {
                    // Waits one second before starting the receive request.
                    sleep(1000);
                } catch (InterruptedException e) {
                }
                ReceiveThread refreshThread = new ReceiveThread();
                refreshThread.start();
            }
        }

        /**
         * Writes a message string to messageStore: a positive index overwrites that record, and
         * any other index adds a new record, as for a message sent from compose with ID -1.
         */
        final void storeRecord(int index, String inputString) {

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream outputD = new DataOutputStream(output);
            try {
                outputD.writeUTF(inputString);
                try {
                    if (index > 0)
                        messageStore.setRecord(index, output.toByteArray(), 0,
                                output.toByteArray().length);
                    else
                        messageStore.addRecord(output.toByteArray(), 0, output
                                .toByteArray().length);
                } catch (RecordStoreException e) {
                }
            } catch (IOException e) {
            }
        }

        /**
         * Back from any of the thread's forms goes to mainMenu, which matches the screenState of 0
         * set when the thread started.
         */
        public final void commandAction(Command command, Displayable displayable) {
            if (command == backCommand)
                display.setCurrent(mainMenu);
        }
    }

    /**
     * Fetches new messages from the get script with the saved login, password and date format,
     * shows progress, and stores each returned message as a new unread inbox record.
     */
    public final class ReceiveThread extends Thread implements CommandListener {

        public final void run() {
            HttpConnection connection = null;
            InputStream is = null;
            OutputStream os = null;

            // Body is 'l=' login, '&p=' the escaped password, '&d=' the date format; only the
            // password passes through encodeParam.
            byte[] postData = ("l=" + login + "&p=" + encodeParam(password)
                    + "&d=" + dateFormat).getBytes();
            StringBuffer inputContent = null;

            // Form shown last; the result line is appended to it
            Form statusForm = new Form(strings[42]);
            statusForm.append(strings[44]);
            statusForm.addCommand(backCommand);
            statusForm.setCommandListener(this);
            display.setCurrent(statusForm);

            try {
                connection = (HttpConnection) Connector.open(APP_URL
                        + "_get.php", Connector.READ_WRITE, true);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("User-Agent",
                        "Example Messenger");
                connection.setRequestProperty("Content-Length", ""
                        + postData.length);
                os = connection.openOutputStream();
                os.write(postData);

                if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    // Replaced by a form with the byte total, e.g. 'Total: 512  bytes'
                    // (strings[45], the number, a space, strings[46]), and a gauge; the success
                    // line is appended to this form later.
                    statusForm = new Form(strings[42]);

                    int progressCurVal = 1;
                    // Sized as in SearchThread: -1 from getLength gives a maximum of 1.
                    int progressMaxVal = (int) connection.getLength();
                    if (progressMaxVal < 0)
                        progressMaxVal = 1;
                    statusForm.append(strings[45] + String.valueOf(progressMaxVal) + " "
                            + strings[46]);

                    Gauge progressGauge = new Gauge(strings[43], false,
                            progressMaxVal, 0);
                    statusForm.append(progressGauge);
                    statusForm.addCommand(backCommand);
                    statusForm.setCommandListener(this);
                    display.setCurrent(statusForm);

                    is = connection.openInputStream();

                    int c;
                    inputContent = new StringBuffer();

                    while ((c = is.read()) != -1) {
                        inputContent.append((char) c);
                        progressGauge.setValue(progressCurVal++);
                    }
                } else {
                    statusForm = new Form(strings[28]);
                    statusForm
                            .append(strings[47] + "\n------\n"
                                    + connection.getResponseMessage());
                    statusForm.addCommand(backCommand);
                    statusForm.setCommandListener(this);
                    display.setCurrent(statusForm);
                }
            } catch (Exception e) {
                inputContent = null;
                statusForm = new Form(strings[28]);
                statusForm.append(strings[47] + "\n------\n" + e.getMessage());
                statusForm.addCommand(backCommand);
                statusForm.setCommandListener(this);
                display.setCurrent(statusForm);
            } finally {
                if (inputContent != null) {
                    // Same error codes as in SendThread, plus '-3' for no new messages.
                    if (inputContent.length() == 2
                            && inputContent.charAt(0) == '-') {
                        Form f = new Form(strings[28]);
                        switch (inputContent.charAt(1)) {
                        case '1':
                            f.append(strings[54]);
                            break;
                        case '2':
                            f.append(strings[55]);
                            break;
                        case '3':
                            f.append(strings[75]);
                            break;
                        default:
                            f.append(strings[56]);
                        }
                        f.addCommand(backCommand);
                        f.setCommandListener(this);
                        display.setCurrent(f);
                    } else {
                        // Conversion
                        char[] charArray = new char[inputContent.length()];
                        inputContent.getChars(0, inputContent.length(),
                                charArray, 0);
                        // Decodes backslash-u escapes, then splits on the same delimiter as search
                        // results; each piece is one message.
                        String cvs = decodeText(charArray);
                        String delim = "||\t\t||";
                        int nextDelimPos = 0;
                        int nextDelimPosOld = cvs.indexOf(delim);
                        while (nextDelimPosOld != -1) {
                            storeMessage(cvs.substring(nextDelimPos,
                                    nextDelimPosOld));
                            nextDelimPos = nextDelimPosOld
                                    + delim.length();
                            nextDelimPosOld = cvs.indexOf(delim, nextDelimPos);
                        }
                        // The piece after the last delimiter is stored too.
                        storeMessage(cvs.substring(nextDelimPos));

                        // Appended to the gauge form, which is still on display.
                        statusForm.append(strings[48]);

                        try {
                            if (os != null)
                                os.close();
                            if (is != null)
                                is.close();
                            if (connection != null)
                                connection.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        /**
         * Prefixes 'i0' so the record is an unread inbox message, e.g. 'Hi\tbob\tX' is stored as
         * 'i0Hi\tbob\tX'; the content must carry the tab-separated fields the inbox screens split
         * on.
         */
        final void storeMessage(String contentString) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream outputD = new DataOutputStream(output);
            try {
                outputD.writeUTF("i0" + contentString);
                try {
                    messageStore.addRecord(output.toByteArray(), 0, output
                            .toByteArray().length);
                } catch (RecordStoreException e) {
                }
            } catch (IOException e) {
            }
        }

        /**
         * Back from the progress or error forms goes to the main menu.
         */
        public final void commandAction(Command command, Displayable displayable) {
            if (command == backCommand)
                display.setCurrent(mainMenu);
        }
    }
}
