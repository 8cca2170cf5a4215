/*
 * Drives the MIDlet through its offline screens, using the helpers inherited from PhoneTestCase to
 * open main menu items by index, press commands and type into forms. Each check compares either a
 * screen's text, as text() renders it, or the raw strings that records() reads from a record
 * store. Menu indices follow the menu's order: 0 Compose, 1 Send&Get, 2 Inbox, 3 Outbox, 4 Drafts,
 * 5 Sent, 6 Contacts, 7 Search, 8 Setup, 9 Help, 10 Cleaning, 11 Quit. Message records begin with
 * a folder letter ('o' outbox, 'd' drafts), then the text, a tab and the recipients joined by ';'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs that need no server, from the start of the MIDlet */
public class MessengerTest extends PhoneTestCase {

    @Test
    public void startShowsMainMenuWithIcons() throws Exception {
        // text() renders a List as its title followed by one item per line, with no tick marks, so
        // this exact string pins both the items and their order.
        List menu = (List) waitFor("Menu");
        assertEquals("Menu\nCompose\nSend&Get\nInbox\nOutbox\nDrafts\nSent\nContacts\nSearch\nSetup\nHelp\nCleaning\nQuit\n",
                text(menu));
        // MicroEmulator drops the images of an IMPLICIT list; the icons the menu asks for load
        String[] icons = { "new", "sendAndGet", "inbox", "outbox", "drafts", "sent", "contacts", "search",
                "settings", "help", "cleaning", "quit" };
        // Image.createImage(String) throws IOException when the resource is missing, so any absent
        // icon fails the test here.
        for (int i = 0; i < icons.length; i++)
            assertNotNull(Image.createImage("/images/" + icons[i] + ".png"));
    }

    @Test
    public void composeCollectsRecipients() throws Exception {
        // The contact is added first so that the Contacts picker opened from Compose has an entry
        // to choose.
        addContact("Ann", "ann", "");
        menu(0);
        waitFor("New Message");
        press(m.loginCommand);
        waitFor("Login");
        type(new String[] { "bob" });
        press(m.okCommand);
        // Recipients are items of a choice group on the form, and text() appends " [x]" to each
        // ticked one.
        waitFor("Login:bob [x]");
        press(m.emailCommand);
        waitFor("E-mail");
        type(new String[] { "bob@mail.example" });
        press(m.okCommand);
        waitFor("Email:bob@mail.example [x]");
        press(m.contactsCommand);
        waitFor("Ann");
        select(0); // a contact with a login only is added at once
        // The blank line comes from the newline that text() adds after the choice group, which
        // follows the newline that already ends its last choice; "Text: " is the empty message
        // field.
        assertTrue(text(waitFor("New Message")).endsWith("Login:bob [x]\nEmail:bob@mail.example [x]\nLogin:ann [x]\n\nText: \n"));

        Messenger.messageText.setString("Hi");
        press(m.cleanCommand);
        // "To: " with nothing after it shows that Clean empties the recipient list as well as the
        // text.
        assertEquals("New Message\nTo: \nText: \n", text(current()));
    }

    @Test
    public void outboxAndDraftItemsAreSavedAndReopenedToEdit() throws Exception {
        compose("Hello", "bob");
        press(m.outboxCommand);
        waitFor("Outbox\nHello");
        select(0);
        assertTrue(text(waitFor("New Message")).endsWith("Login:bob [x]\n\nText: Hello\n"));
        Messenger.messageText.setString("Hello again");
        press(m.outboxCommand);
        waitFor("Outbox\nHello again");
        // There is still only one record, so saving an item reopened from the Outbox overwrites
        // its record instead of adding a second one.
        assertEquals(Arrays.asList("oHello again\tLogin:bob"), records("MessengerMessages"));

        press(m.backCommand);
        compose("Draft", "ann");
        press(m.draftsCommand);
        waitFor("Drafts\nDraft");
        select(0);
        assertTrue(text(waitFor("New Message")).endsWith("Login:ann [x]\n\nText: Draft\n"));
        Messenger.messageText.setString("Draft 2");
        press(m.draftsCommand);
        waitFor("Drafts\nDraft 2");
        // The draft is stored as a record of its own, after the outbox record in record ID order.
        assertEquals(Arrays.asList("oHello again\tLogin:bob", "dDraft 2\tLogin:ann"), records("MessengerMessages"));
    }

    @Test
    public void outboxAndDraftsMoveAndDeleteItems() throws Exception {
        compose("One", "bob");
        press(m.outboxCommand);
        waitFor("Outbox\nOne");
        press(m.backCommand);
        compose("Two", "bob");
        press(m.outboxCommand);
        waitFor("Two");

        choose("One", m.draftsCommand);
        waitFor("Drafts\nOne\n");
        // "dOne" still comes before "oTwo", so a move rewrites the letter of the same record
        // instead of appending a new one.
        assertEquals(Arrays.asList("dOne\tLogin:bob", "oTwo\tLogin:bob"), records("MessengerMessages"));
        choose("One", m.outboxCommand);
        assertEquals(2, ((List) waitFor("Outbox")).size());
        choose("Two", m.deleteCommand);
        waitFor("Outbox\nOne\n");
        choose("One", m.draftsCommand);
        waitFor("Drafts\nOne\n");
        choose("One", m.deleteCommand);
        waitFor("Folder is empty!");
        // Deleting the last item removes its record; the folder is left empty and says so.
        assertEquals(0, records("MessengerMessages").size());
    }

    @Test
    public void contactsAreSortedEditedDeletedAndSelected() throws Exception {
        addContact("Zed", "zed", "zed@mail.example");
        addContact("Nobody", "", "");
        addContact("Ann", "ann", "");
        menu(6);
        // The contacts were added in the order Zed, Nobody, Ann, yet the list shows them sorted by
        // name.
        waitFor("Contacts\nAnn\nNobody\nZed\n");

        select(1);
        // "Nobody" has neither a login nor an e-mail, so selecting it gives an alert instead of
        // opening Compose.
        waitFor("Nothing to add!");
        press(Alert.DISMISS_COMMAND);
        waitFor("Contacts\nAnn");
        choose("Ann", m.editCommand);
        // The edit form is titled "Contacts" and holds three text fields, filled from the stored
        // contact.
        assertEquals("Contacts\nName: Ann\nLogin: ann\nE-mail: \n", text(waitFor("Name: Ann")));
        type(new String[] { "Anna", "ann", "ann@mail.example" });
        press(m.saveCommand);
        waitFor("Contacts\nAnna\nNobody\nZed\n");
        choose("Nobody", m.deleteCommand);
        waitFor("Contacts\nAnna\nZed\n");
        // A contact record is name, login and e-mail joined by tabs. "Anna" stays after "Zed"
        // because records follow record ID order and the edit reused Ann's record; the sorting is
        // only on screen.
        assertEquals(Arrays.asList("Zed\tzed\tzed@mail.example", "Anna\tann\tann@mail.example"),
                records("MessengerContacts"));

        select(0); // both a login and an e-mail: the user ticks
        waitFor("Anna\nLogin:ann\nEmail:ann@mail.example\n");
        ((List) current()).setSelectedIndex(1, true);
        press(m.okCommand);
        // Only the ticked E-mail line reaches Compose as a recipient.
        assertTrue(text(waitFor("New Message")).startsWith("New Message\nTo: Email:ann@mail.example [x]\n"));
    }

    @Test
    public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
        saveSettings(new String[] { "en", "bob", "bob1", "", "d.m.Y" }); // no refresh minutes
        // The record stores survive restart(), so the Setup values shown next are read back from
        // storage.
        restart();
        menu(8);
        String setup = text(waitFor("Setup"));
        // The check is > 0 rather than >= 0 because the title always comes first in the text.
        assertTrue(setup, setup.indexOf("Login: bob\nPassword: bob1\n") > 0);
        // The refresh field was left empty and reads back as 0.
        assertTrue(setup, setup.indexOf("Refresh (min): 0\n") > 0);
        assertTrue(setup, setup.indexOf("Date Format: d.m.Y\n") > 0);
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        menu(9);
        waitFor("Help\nMessenger - program for messaging.");
        press(m.backCommand);
        waitFor("Menu");
    }

    @Test
    public void cleaningDeletesTheTickedFolders() throws Exception {
        compose("Out", "bob");
        press(m.outboxCommand);
        waitFor("Outbox\nOut");
        press(m.backCommand);
        compose("Draft", "bob");
        press(m.draftsCommand);
        waitFor("Drafts\nDraft");
        press(m.backCommand);
        menu(10);
        // In the Cleaning list, index 1 is Outbox.
        List folders = (List) waitFor("Cleaning\nInbox\nOutbox\nDrafts\nSent\n");
        assertNotNull(folders.getImage(1));
        folders.setSelectedIndex(1, true);
        press(m.cleanCommand);
        waitFor("Menu");
        // Only the draft record remains, so cleaning removes only the folders that were ticked.
        assertEquals(Arrays.asList("dDraft\tLogin:bob"), records("MessengerMessages"));
    }

    @Test
    public void aboutPaintsAndScrollsWithTheKeys() throws Exception {
        press(m.aboutCommand);
        // Every string contains "", so this returns whichever screen replaces the one that was
        // pressed on.
        AboutCanvas about = (AboutCanvas) waitFor("");
        // The canvas paints into a 176x100 off-screen image, and the pixels are compared before
        // and after scrolling.
        Image screen = Image.createImage(176, 100);
        about.paint(screen.getGraphics());
        int[] top = new int[176 * 100];
        screen.getRGB(top, 0, 176, 0, 0, 176, 100);

        // NUM2 scrolls up and NUM8 down; scrolling down by one step moves the offset from 0 to -1.
        about.keyReleased(Canvas.KEY_NUM2); // already at the top
        assertEquals(0, about.scrollOffset);
        about.keyReleased(Canvas.KEY_NUM8);
        assertEquals(-1, about.scrollOffset);
        about.paint(screen.getGraphics());
        int[] scrolled = new int[176 * 100];
        screen.getRGB(scrolled, 0, 176, 0, 0, 176, 100);
        assertFalse(Arrays.equals(top, scrolled));

        for (int i = 0; i < 20; i++)
            about.keyRepeated(Canvas.KEY_NUM8);
        int bottom = about.scrollOffset;
        assertTrue(bottom < -1);
        about.keyReleased(Canvas.KEY_NUM8); // already at the bottom
        assertEquals(bottom, about.scrollOffset);

        press(m.backCommand);
        waitFor("Menu");
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        menu(11);
        // Waits up to 100 × 20 ms = 2 s for the emulator to let go of the MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == m; i++)
            Thread.sleep(20);
        // instanceof is false for null as well, so this passes whether or not the emulator
        // replaced the MIDlet with another one.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Messenger);
    }
}
