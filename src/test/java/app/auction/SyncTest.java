/*
 * Checks syncing the main menu's lists against the server's data file. The account comes from the
 * settings form, from extra JAD lines, or from ACCOUNT, which ItemTest and MenuTest also use. The
 * counts in brackets are the number of items the server returned for each list.
 */
package app.auction;

import static app.auction.Phone.press;
import static app.auction.Phone.select;
import static app.auction.Phone.selected;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SyncTest {
	/**
	 * JAD lines for the demo account, which has items in every buy list of the data file.
	 */
	static final String ACCOUNT[] = { "abidia-user: demo", "abidia-pass: secret" };

	@Test
	public void syncFetchesTheBuyListsWithTheAccountEnteredInSettings() throws Exception {
		MainMenuScreen menu = Phone.start();
		// The account is typed into the settings form here instead of being added to the JAD.
		SettingsForm settings = (SettingsForm) press(menu, menu.settingsCommand);
		settings.usernameField.setString("demo");
		settings.passwordField.setString("secret");
		press(settings, SettingsForm.doneCommand);
		select(menu, "Watching");
		// A successful sync leaves the menu on show, with no alert.
		assertEquals(menu, press(menu, menu.syncCommand));
		assertEquals("Watching [1] ", select(menu, "Watching"));
		// Sync fills every buy list at once, not only the highlighted Watching list.
		assertEquals("Bidding [2] ", select(menu, "Bidding"));
		assertEquals("Won [1] ", select(menu, "Won"));
		assertEquals("Lost [1] ", select(menu, "Lost"));
		// Plain sync fetches only the buy lists, so Selling stays at 0 here. After syncAll, the
		// same list shows 1.
		assertEquals("Selling [0] ", select(menu, "Selling"));
	}

	@Test
	public void syncWithAWrongAccountShowsTheServersErrorAndKeepsTheLists() throws Exception {
		MainMenuScreen menu = Phone.start("abidia-user: demo", "abidia-pass: wrong");
		select(menu, "Bidding");
		Alert alert = (Alert) press(menu, menu.syncCommand);
		// The alert shows the server's error message as it was sent.
		assertEquals("Unknown user or wrong password.", alert.getString());
		assertEquals(menu, press(alert, Alert.DISMISS_COMMAND));
		// A failed sync leaves the lists at their counts from before the sync.
		assertEquals("Bidding [0] ", select(menu, "Bidding"));
	}

	@Test
	public void aPasswordWithAPlusIsSentAsItIs() throws Exception {
		MainMenuScreen menu = Phone.start("abidia-user: kim", "abidia-pass: open+sesame");
		// The server URL-decodes the query, which turns a raw + into a space. So the menu stays on
		// show, with no error Alert, only if the password reaches the server intact.
		assertEquals(menu, press(menu, menu.syncCommand));
	}

	@Test
	public void syncAllFetchesTheBuySellAndSearchLists() throws Exception {
		MainMenuScreen menu = Phone.start(ACCOUNT);
		for (String keyword : new String[] { "lamp", "bench" }) {
			Phone.search(menu, keyword);
		}
		// syncAll fetches the buy lists, the sell lists and every search list in a single press.
		assertEquals(menu, press(menu, menu.syncAllCommand));
		StringBuilder rows = new StringBuilder();
		for (String name : new String[] { "Watching", "Bidding", "Won", "Lost", "Selling", "Sold", "Unsold", "Pending", "lamp", "bench" }) {
			rows.append(select(menu, name));
		}
		// lamp matches two open items and bench matches one, because the server searches within
		// the descriptions of open items.
		assertEquals("Watching [1] Bidding [2] Won [1] Lost [1] Selling [1] Sold [1] Unsold [1] Pending [1] lamp [2] bench [1] ", rows.toString());
	}

	@Test
	public void viewSyncsAnEmptyListFirstAndShowsItsItems() throws Exception {
		MainMenuScreen menu = Phone.start(ACCOUNT);
		select(menu, "Watching");
		// The empty Watching list is synced when it is viewed, so no separate Sync press is
		// needed.
		List items = (List) press(menu, menu.viewCommand);
		assertEquals("Watching [1]", items.getTitle());
		assertEquals("40.00 | Oak bookshelf & ladder ", items.getString(0));
	}

	@Test
	public void aNewSearchIsHighlightedAndSyncListsTheMatchingItems() throws Exception {
		MainMenuScreen menu = Phone.start(ACCOUNT);
		// The server matches the whole keyword, ignoring case, as one substring of the
		// description, so only the shade matches.
		Phone.search(menu, "glass lamp");
		// The new search is highlighted at once, with no items until it is synced.
		assertEquals("glass lamp [0] ", selected(menu));
		press(menu, menu.syncCommand);
		assertEquals("glass lamp [1] ", selected(menu));
		List items = (List) press(menu, menu.viewCommand);
		assertEquals("glass lamp [1]", items.getTitle());
		assertEquals("5.00 | Glass lamp shade ", items.getString(0));
	}
}
