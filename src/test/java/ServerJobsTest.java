/*
 * Runs the jobs that need a server against MessengerServer, which is started on a free port before
 * each test and stopped after it. The JVM's HTTP proxy properties send the phone's requests to
 * that port. Logins, passwords and activation flags come from users.txt, and the tests depend on
 * the users they name there. dropAfter swaps in a server that breaks off in the middle of its
 * answer, so the tests can check how the MIDlet handles a cut reply. Records are checked by their
 * folder letters: 's' sent, 'i' inbox (followed by a read flag), 'o' outbox, 'd' drafts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The jobs that talk to the server at APP_URL, here the stand-in of stubs/, reached through the proxy setting */
public class ServerJobsTest extends PhoneTestCase {

    /**
     * Matches the default "Y/m/d H:i:s" format that the server fills in when no "d" field is
     * posted: a four-digit year, then two-digit fields separated by '/', ' ' and ':'.
     */
    static final String DATE = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d";

    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the port is then read back from getAddress().
        server = MessengerServer.start(0, "stubs/users.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The proxy properties are global to the JVM; each test's startServer sets them again, and
        // dropAfter replaces only the port.
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Points the phone at a server that answers 200 with the start of an answer, then drops the connection */
    void dropAfter(String start) throws IOException {
        // The field is reassigned, so the @After method stops this replacement server and not the
        // one that was already stopped.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Reads the whole posted body before answering.
            exchange.getRequestBody().readAllBytes();
            // A length of 0 makes HttpServer send the body chunked, so the phone cannot know its
            // size and reads until the stream ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(start.getBytes("ISO-8859-1"));
            exchange.getResponseBody().flush();
            // Throwing from the handler breaks off the exchange before the chunked body is
            // complete.
            throw new IOException("dropped");
        });
        server.start();
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    /** Saves login and password in Setup and comes back to the main menu */
    void logIn(String login, String password) throws Exception {
        // Only the first three Setup fields are typed: language, login and password.
        saveSettings(new String[] { "en", login, password });
        // saveSettings ends on the "saved" alert; dismissing it and then waiting with menu(-1)
        // returns to the main menu.
        press(Alert.DISMISS_COMMAND);
        menu(-1);
    }

    @Test
    public void composedMessageGoesToSentAndReachesTheLoginsInbox() throws Exception {
        logIn("alice", "alice1");
        compose("Hi Bob, \u043f\u0440\u0438\u0432\u0435\u0442!", "bob");
        press(m.sendCommand);
        waitFor("Messages successfully sent.");
        ArrayList<String> sent = records("MessengerMessages");
        assertEquals(1, sent.size());
        // A sent record is 's', the text, the recipients and the time that the server answered,
        // separated by tabs.
        assertTrue(sent.get(0), sent.get(0).matches("sHi Bob, \u043f\u0440\u0438\u0432\u0435\u0442!\tLogin:bob\t" + DATE));
        press(m.backCommand);
        menu(5);
        // The Sent list shows the recipients and then the time, which is taken here from the last
        // tab-separated field of the record.
        waitFor("Sent\nLogin:bob\n" + sent.get(0).substring(sent.get(0).lastIndexOf('\t') + 1));

        restart();
        // The server keeps the message in bob's queue in memory, so it survives the phone's
        // restart.
        logIn("bob", "bob1");
        menu(2);
        waitFor("Folder is empty!");
        press(m.refreshCommand);
        // receive() removes bob's queue, so a second refresh would get -3.
        waitFor("Messages successfully received.");
        press(m.backCommand);
        menu(2);
        String inbox = text(waitFor("Inbox\nUnread\nLogin:alice\n"));
        assertTrue(inbox, inbox.matches("Inbox\nUnread\nLogin:alice\n" + DATE + "\n"));
        select(0);
        // The message screen shows the sender, an empty line and then the time, whose year begins
        // with "20".
        waitFor("Message\nLogin:alice\n\n20");
        assertTrue(text(current()).endsWith("Hi Bob, \u043f\u0440\u0438\u0432\u0435\u0442!\n"));
        press(m.backCommand);
        // Opening the message changes its status from Unread to Read.
        waitFor("Inbox\nRead\nLogin:alice\n");

        press(m.replyCommand);
        assertTrue(text(waitFor("New Message")).startsWith("New Message\nTo: Login:alice [x]\n"));
        press(m.backCommand);
        menu(2);
        waitFor("Inbox");
        press(m.contactsCommand);
        // The contact form opens with the sender's login filled in and the name left empty.
        assertEquals("Contacts\nName: \nLogin: alice\nE-mail: \n", text(waitFor("Login: alice")));
        press(m.backCommand);
        // Going back without saving leaves no contact.
        waitFor("You have no contacts.");
        press(m.backCommand);
        menu(2);
        waitFor("Inbox");
        press(m.draftsCommand);
        waitFor("Drafts\nHi Bob, \u043f\u0440\u0438\u0432\u0435\u0442");
        // The draft addresses the sender and carries no time field; it is the second record in
        // record ID order.
        assertEquals("dHi Bob, \u043f\u0440\u0438\u0432\u0435\u0442!\tLogin:alice", records("MessengerMessages").get(1));
    }

    @Test
    public void messageToAnUnknownLoginStaysInOutbox() throws Exception {
        logIn("alice", "alice1");
        // "nobody" is not a key of the server's users map, so send() answers status 1 for this
        // message.
        compose("Anyone?", "nobody");
        press(m.sendCommand);
        waitFor("Some letters was not sent (see outbox).");
        // A refused message stays in the Outbox with its record unchanged.
        assertEquals("oAnyone?\tLogin:nobody", records("MessengerMessages").get(0));

        press(m.backCommand);
        compose("Two", "bob");
        press(m.outboxCommand);
        waitFor("Outbox\nTwo\nAnyone?");
        // The cut answer carries the send time and a status for the first message only.
        dropAfter("2026/12/11 10:00:00\n0"); // the status of the second message is lost
        press(m.sendCommand);
        waitFor("Error near connecting server.");
        Thread.sleep(500);
        // After the error alert, the screen that follows has a title beginning "Error!" and
        // reports no success.
        assertTrue(text(current()), text(current()).startsWith("Error!"));
        ArrayList<String> outbox = records("MessengerMessages");
        // Neither record becomes 's', not even the one whose status 0 did arrive.
        assertTrue(outbox.toString(), outbox.get(0).startsWith("o") && outbox.get(1).startsWith("o"));
    }

    @Test
    public void outboxSendsAllThenSentItemsAreViewedMovedAndDeleted() throws Exception {
        logIn("alice", "alice1");
        compose("One", "bob");
        press(m.outboxCommand);
        waitFor("Outbox\nOne");
        press(m.backCommand);
        compose("Two", "dave");
        press(m.outboxCommand);
        waitFor("Two");
        // Sending from the Outbox sends every outbox item; send() splits them on DELIM and answers
        // one status line for each.
        press(m.sendCommand);
        waitFor("Messages successfully sent.");
        press(m.backCommand);
        menu(5);
        waitFor("Sent\nLogin:");
        assertEquals(2, ((List) current()).size());

        choose("Login:dave", List.SELECT_COMMAND);
        assertTrue(text(waitFor("Message\nLogin:dave\n")).endsWith("\nTwo\n"));
        press(m.backCommand);
        waitFor("Sent");
        // Moving a Sent item back to the Outbox drops its time, as the "oTwo\tLogin:dave" record
        // shows.
        choose("Login:dave", m.outboxCommand);
        waitFor("Outbox\nTwo");
        press(m.backCommand);
        menu(5);
        waitFor("Sent\nLogin:bob");
        choose("Login:bob", m.draftsCommand);
        waitFor("Drafts\nOne");
        ArrayList<String> moved = records("MessengerMessages");
        assertTrue(moved.contains("oTwo\tLogin:dave"));
        assertTrue(moved.contains("dOne\tLogin:bob"));

        press(m.backCommand);
        compose("Three", "bob");
        press(m.sendCommand);
        waitFor("Messages successfully sent.");
        press(m.backCommand);
        menu(5);
        waitFor("Sent\nLogin:bob");
        // With no item chosen, Delete acts on the selected item, which is the only one.
        press(m.deleteCommand);
        waitFor("Folder is empty!");
    }

    @Test
    public void composeSavesAndSendsOnlyTheRecordItEdits() throws Exception {
        logIn("alice", "alice1");
        addContact("Bob", "bob", "");
        compose("Hello me", "alice");
        press(m.sendCommand);
        waitFor("Messages successfully sent.");
        press(m.backCommand);
        menu(2);
        press(m.refreshCommand);
        waitFor("Messages successfully received.");
        press(m.backCommand);
        menu(2);
        waitFor("Inbox\nUnread");
        select(0);
        waitFor("Message\nLogin:alice");
        press(m.backCommand);
        waitFor("Inbox\nRead");
        press(m.backCommand);
        menu(6);
        waitFor("Contacts\nBob");
        select(0);
        waitFor("Login:bob");
        Messenger.messageText.setString("Draft");
        press(m.draftsCommand);
        waitFor("Drafts\nDraft");
        ArrayList<String> saved = records("MessengerMessages");
        // After reading, the inbox record's flag is 1 ("i1"); in records that were never opened it
        // is 0.
        assertTrue(saved.toString(), saved.get(1).startsWith("i1Hello me\tLogin:alice\t"));
        assertEquals("dDraft\tLogin:alice;Login:bob", saved.get(2)); // the recipient is added to those of the last Compose

        press(m.backCommand);
        compose("Later", "bob");
        press(m.outboxCommand);
        waitFor("Outbox\nLater");
        select(0);
        // Selecting the Outbox item reopens it in Compose, so Send acts on that record.
        waitFor("Later");
        press(m.sendCommand);
        waitFor("Messages successfully sent.");
        ArrayList<String> sent = records("MessengerMessages");
        // Four records remain (sent, inbox, draft, and "Later" now marked 's'), so sending reused
        // the outbox record instead of adding a fifth.
        assertEquals(sent.toString(), 4, sent.size());
        assertTrue(sent.get(3), sent.get(3).startsWith("sLater\tLogin:bob\t"));
    }

    @Test
    public void sendAndGetSendsTheOutboxThenReceives() throws Exception {
        // The password holds '&' and '='. The server splits pairs on '&' and then on the first
        // '=', before %XX decoding, so the phone must encode these chars for the login to succeed.
        logIn("dave", "dave&1=");
        compose("Note to self", "dave");
        press(m.outboxCommand);
        waitFor("Outbox\nNote to self");
        press(m.backCommand);
        // Send&Get sends the outbox first, so dave's note to himself is already queued when
        // receiving starts.
        menu(1);
        waitFor("Messages successfully received.");
        ArrayList<String> messages = records("MessengerMessages");
        assertTrue(messages.get(0), messages.get(0).startsWith("sNote to self\tLogin:dave\t"));
        // The unread inbox copy is flagged 0 ("i0").
        assertTrue(messages.get(1), messages.get(1).startsWith("i0Note to self\tLogin:dave\t"));
    }

    @Test
    public void autoRefreshReceivesEveryRefreshMinutes() throws Exception {
        logIn("alice", "alice1");
        compose("Ping", "bob");
        press(m.sendCommand);
        waitFor("Messages successfully sent.");
        press(m.backCommand);
        // The fourth value is the refresh period in minutes.
        saveSettings(new String[] { "en", "bob", "bob1", "1" });
        restart(); // the timer starts with the MIDlet
        // Polls for up to 80 seconds, once a second, until the inbox record appears.
        for (int i = 0; i < 80 && records("MessengerMessages").size() < 2; i++)
            Thread.sleep(1000);
        assertTrue(records("MessengerMessages").get(1).startsWith("i0Ping\tLogin:alice\t"));
    }

    @Test
    public void receiveShowsTheServersRefusals() throws Exception {
        logIn("alice", "wrong");
        menu(2);
        press(m.refreshCommand);
        // The wrong password makes the server answer -1.
        waitFor("Wrong login or password!");
        press(m.backCommand);
        logIn("carol", "carol1");
        menu(2);
        press(m.refreshCommand);
        // The test expects carol to exist with an activation flag other than "1", which the server
        // answers with -2.
        waitFor("Account not activated.");
        press(m.backCommand);
        logIn("alice", "alice1");
        menu(2);
        press(m.refreshCommand);
        // alice has no waiting messages, so receive() answers -3.
        waitFor("You have no new messages.");
        press(m.backCommand);
        // With the server stopped, the connection itself fails.
        server.stop(0);
        menu(2);
        press(m.refreshCommand);
        waitFor("Error near connecting server.");
        // None of these failures creates a record.
        assertEquals(0, records("MessengerMessages").size());

        press(m.backCommand);
        // One complete message, DELIM, then a second message cut short; the check below shows that
        // nothing is stored, not even the complete first message.
        dropAfter("Hi\tLogin:bob\t2026/12/11 10:00:00||\t\t||Hel");
        menu(2);
        press(m.refreshCommand);
        waitFor("Error near connecting server.");
        Thread.sleep(500);
        assertTrue(text(current()), text(current()).indexOf("successfully") < 0);
        assertEquals(0, records("MessengerMessages").size());
    }

    @Test
    public void searchFindsPeopleShowsDetailsWritesAndSaves() throws Exception {
        menu(7);
        Form search = (Form) waitFor("Search");
        ((ChoiceGroup) search.get(0)).setSelectedIndex(1, true); // Female
        // Upper-case "RUSSIA" still matches, because search() compares countries with
        // equalsIgnoreCase; "chess" is looked for in the login plus the about text, lower-cased.
        type(new String[] { "20", "", "RUSSIA", "", "chess" }); // age from, to, country, city, keywords
        press(m.okCommand);
        waitFor("Results\nalice\n");

        select(0);
        // The details are built from the six result lines: login as the title, then gender, age,
        // "country, city" and the about text.
        assertEquals("alice\nGender: Female\nAge: 25\nRussia, Moscow\nLikes chess and travel.\nWrites poems.",
                text(waitFor("alice\nGender")));
        press(Alert.DISMISS_COMMAND);
        waitFor("Results");
        press(m.saveCommand);
        waitFor("Record saved!");
        // The saved contact takes the found login as both name and login, with no e-mail.
        assertEquals("alice\talice\t", records("MessengerContacts").get(0));
        press(Alert.DISMISS_COMMAND);
        waitFor("Results");
        press(m.okCommand);
        // OK on a result opens Compose addressed to that login.
        assertTrue(text(waitFor("New Message")).startsWith("New Message\nTo: Login:alice [x]\n"));

        press(m.backCommand);
        menu(7);
        waitFor("Search");
        type(new String[] { "50" });
        press(m.okCommand);
        // An age from 50, with no other filters, matches no user the test expects.
        waitFor("Empty results!");

        press(m.backCommand);
        menu(7);
        waitFor("Search");
        // The answer stops in the middle of the about text, so the search ends in an error instead
        // of a result list.
        dropAfter("alice\n1\n25\nRussia\nMoscow\nLikes ch");
        press(m.okCommand);
        waitFor("Error near connecting server.");
        Thread.sleep(500);
        assertTrue(text(current()), text(current()).startsWith("Error!"));
    }
}
