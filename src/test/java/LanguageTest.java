import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language file replaces the English strings at start; in a class of its own, as they stay replaced */
public class LanguageTest extends PhoneTestCase {

    /**
     * Expected title of the main menu once the language file has been applied.
     */
    static final String MENU_RU = "\u041c\u0435\u043d\u044e";

    @Test
    public void languageFileReplacesTheStringsAtTheNextStart() throws Exception {
        // Only the first Setup field, the language, is typed; the other fields keep their values.
        saveSettings(new String[] { "ru" });
        // Saving alone leaves the strings already loaded unchanged.
        assertEquals("Menu", Messenger.mainMenu.getTitle());
        restart();
        menu(-1);
        assertEquals(MENU_RU, Messenger.mainMenu.getTitle());
        assertEquals("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c", Messenger.mainMenu.getString(0)); // Написать
        assertEquals("\u0412\u044b\u0445\u043e\u0434", m.quitCommand.getLabel()); // Выход
        assertEquals("\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", m.aboutCommand.getLabel()); // О программе

        // A first start takes the phone's language when there is a file for it
        System.setProperty("microedition.locale", "de-DE");
        startPhone();
        // With no language file for de, the first settings record falls back to en.
        assertEquals("en", records("MessengerSettings").get(0));
        System.setProperty("microedition.locale", "ru-RU");
        startPhone();
        // Cleared after the start so later tests run with no locale set.
        System.clearProperty("microedition.locale");
        assertEquals("ru", records("MessengerSettings").get(0));
    }
}
