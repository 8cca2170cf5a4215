import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts Messenger in headless MicroEmulator, with empty in-memory record stores, and works its screens as a user would. */
public abstract class PhoneTestCase {

    Messenger m;

    /** The screen the last command was chosen on */
    Displayable pressedOn;

    @Before
    public void startPhone() throws Exception {
        // The system class loader makes the emulator's Messenger the same class as the test's, so
        // the cast and the static fields like Messenger.mainMenu work.
        Headless.main(new String[] { "--appclassloader", "system", "Messenger" });
        m = (Messenger) MIDletBridge.getCurrentMIDlet();
        // Also called directly by tests, for a new emulator start.
        menu(-1);
    }

    /** A new start of the MIDlet as the emulator does it; the record stores stay */
    void restart() throws Exception {
        // startMidlet is declared in Common and reached by reflection to start the MIDlet again
        // without a new emulator.
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), Messenger.class, MIDletBridge.getMIDletAccess());
        m = (Messenger) MIDletBridge.getCurrentMIDlet();
        // Cleared so the first screen of the new start is accepted, even if it is the same object
        // as before.
        pressedOn = null;
    }

    Displayable current() {
        return Display.getDisplay(m).getCurrent();
    }

    /** Waits for a screen, other than the one last pressed on, whose title or content holds the text */
    Displayable waitFor(String text) throws InterruptedException {
        // Gives up after 500 x 20 ms = 10 s.
        for (int i = 0; i < 500; i++) {
            Displayable d = current();
            // Skipping pressedOn keeps the screen a command was chosen on from matching before it
            // has changed.
            if (d != null && d != pressedOn && text(d).indexOf(text) >= 0)
                return d;
            Thread.sleep(20);
        }
        fail("No screen shows \"" + text + "\"; the screen: " + text(current()));
        return null;
    }

    /** Chooses a command on the current screen, handed to the screen's own listener */
    void press(Command command) throws Exception {
        // Gives the MIDlet 50 ms to finish the last screen change before the current screen is
        // taken.
        Thread.sleep(50);
        pressedOn = current();
        // The command goes straight to the screen's listener, without a key press or the
        // emulator's soft buttons.
        Method getListener = Displayable.class.getDeclaredMethod("getCommandListener");
        getListener.setAccessible(true);
        ((CommandListener) getListener.invoke(pressedOn)).commandAction(command, pressedOn);
    }

    /** Selects an item of the current list */
    void select(int index) throws Exception {
        ((List) current()).setSelectedIndex(index, true);
        press(List.SELECT_COMMAND);
    }

    /** Chooses a main menu item, waiting for the menu first; -1 only waits */
    void menu(int index) throws Exception {
        // Cleared so the main menu is found even when the last press was on it.
        pressedOn = null;
        // Loops because waitFor matches text only, and another screen could hold the menu title.
        while (current() != Messenger.mainMenu)
            waitFor(Messenger.mainMenu.getTitle());
        if (index >= 0)
            select(index);
    }

    /** Chooses a command for the item of the current list that starts with the text */
    void choose(String item, Command command) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(item))
                list.setSelectedIndex(i, true);
        press(command);
    }

    /** Opens Compose with a text and a login to send it to */
    void compose(String text, String login) throws Exception {
        menu(0);
        waitFor("New Message");
        press(m.loginCommand);
        waitFor("Login");
        type(new String[] { login });
        press(m.okCommand);
        waitFor("Login:" + login);
        Messenger.messageText.setString(text);
    }

    /** Adds a contact from the main menu and goes back to it */
    void addContact(String name, String login, String email) throws Exception {
        menu(6);
        waitFor("Contacts");
        press(m.addCommand);
        waitFor("Name");
        type(new String[] { name, login, email });
        press(m.addCommand);
        waitFor(name);
        press(m.backCommand);
    }

    /** Types the values into Setup from the main menu and saves them */
    void saveSettings(String[] values) throws Exception {
        menu(8);
        waitFor("Setup");
        type(values);
        press(m.saveCommand);
        waitFor("Settings has been saved.");
    }

    /** Types into the form's text fields in order */
    void type(String[] values) {
        Form form = (Form) current();
        // v counts the values used. Items that are not text fields take no value, and fields past
        // the last value keep their text.
        for (int i = 0, v = 0; i < form.size() && v < values.length; i++)
            if (form.get(i) instanceof TextField)
                ((TextField) form.get(i)).setString(values[v++]);
    }

    /** Title and content of a screen as the phone shows them */
    static String text(Displayable d) {
        if (d == null)
            return "(none)";
        // A screen with no title gives "null" on the first line.
        StringBuffer s = new StringBuffer(d.getTitle() + "\n");
        if (d instanceof Alert)
            s.append(((Alert) d).getString());
        if (d instanceof Choice)
            choices((Choice) d, s, false);
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                if (item.getLabel() != null)
                    s.append(item.getLabel() + ": ");
                if (item instanceof StringItem)
                    s.append(((StringItem) item).getText());
                if (item instanceof TextField)
                    s.append(((TextField) item).getString());
                if (item instanceof Choice)
                    choices((Choice) item, s, true);
                s.append("\n");
            }
        }
        return s.toString();
    }

    /** The items of a choice, in a form the ticked ones marked [x] */
    static void choices(Choice choice, StringBuffer s, boolean ticks) {
        for (int i = 0; i < choice.size(); i++)
            s.append(choice.getString(i) + (ticks && choice.isSelected(i) ? " [x]" : "") + "\n");
    }

    /** The string records of a store, in record ID order; the store is left open, as the MIDlet keeps it */
    static ArrayList<String> records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        ArrayList<String> records = new ArrayList<String>();
        // IDs start at 1. Deleted IDs throw InvalidRecordIDException and are skipped, so only live
        // records are returned. Each record must begin with a writeUTF string.
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                records.add(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF());
            } catch (InvalidRecordIDException e) {
            }
        }
        return records;
    }
}
