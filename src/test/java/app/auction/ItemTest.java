/*
 * Drives the auction MIDlet's item screens end to end against a BidSyncServer loaded from a fixed
 * data file, using Phone's helpers, which press commands and wait for the worker threads they
 * start. Every test calls Phone.start, and that starts a new server from the data file with empty
 * record stores. So bids and watch changes made in one test never reach the next. The search and
 * open helpers share the static menu field, so open only works after a start earlier in the same
 * test.
 */
package app.auction;

import static app.auction.Phone.commands;
import static app.auction.Phone.press;
import static app.auction.Phone.select;
import static app.auction.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ItemTest {
	/**
	 * Main menu of the latest start in this test. search or the test itself sets it, and open and
	 * the later steps of a test read it.
	 */
	static MainMenuScreen menu;

	/** The item list of a synced search for the keyword. */
	static ItemListScreen search(String keyword) throws Exception {
		// The ACCOUNT lines add the demo account to the JAD, and the server needs that account
		// before it answers any request.
		menu = Phone.start(SyncTest.ACCOUNT);
		Phone.search(menu, keyword);
		// Phone.search leaves the new search list highlighted, so this sync fills that list before
		// View opens it.
		press(menu, menu.syncCommand);
		return (ItemListScreen) press(menu, menu.viewCommand);
	}

	/**
	 * Goes back from the item list on show to the main menu, highlights the first row starting
	 * with the name and views it.
	 */
	static ItemListScreen open(String list) throws Exception {
		// The back command belongs to the shared MainMenuScreen.itemList, but it is given to
		// whichever screen is current, which may be a form.
		press(Phone.current(), MainMenuScreen.itemList.backCommand);
		select(menu, list);
		return (ItemListScreen) press(menu, menu.viewCommand);
	}

	/**
	 * Highlights the row, takes Bid from the phone's Menu, types the amount and presses Done. It
	 * returns the screen shown after the server answers, which is an Alert in every test here.
	 */
	static Displayable bid(ItemListScreen items, int row, String amount) throws Exception {
		items.setSelectedIndex(row, true);
		TextBox box = (TextBox) Phone.menu(items, items.bidCommand);
		box.setString(amount);
		// The Done command is the one held by MainMenuScreen.app, not one of the box's own fields.
		return press(box, MainMenuScreen.app.doneCommand);
	}

	@Test
	public void viewShowsTheItemAndNextAndPrevWalkTheList() throws Exception {
		ItemListScreen items = search("lamp");
		ItemForm form = (ItemForm) press(items, items.viewCommand);
		// Phone.text turns the form into this text: "[picture]" once the image has loaded, then
		// one label-and-text line per item. The values are those of the first lamp item in the
		// data file.
		assertEquals("[picture]\nBrass desk lamp\nPrice: 12.50\nBuy: 25.00\nQty: 1\nBids: 2\nEnds: 2026-12-24 18:00\n"
			+ "Seller: sam [130]\nBidder: demo [42]\n", text(form));
		assertTrue(commands(form).contains("Bid"));
		// The picture URL that AuctionClient builds for an item must carry no pass= parameter.
		assertFalse(AuctionClient.openConnection("http://127.0.0.1:" + Phone.server.port() + "/img?id=E1001", null, false).getURL().contains("pass="));
		press(form, form.nextCommand);
		assertTrue(text(form).contains("Glass lamp shade"));
		// There are two lamp items, so pressing Next on the second one gives an Alert and the form
		// does not move.
		Alert end = (Alert) press(form, form.nextCommand);
		assertEquals("There are no more items in this list.", end.getString());
		// Dismissing the alert returns to the same form object.
		assertEquals(form, press(end, Alert.DISMISS_COMMAND));
		press(form, form.prevCommand);
		assertTrue(text(form).contains("Brass desk lamp"));
		assertEquals("You are at the begining of the list.", ((Alert) press(form, form.prevCommand)).getString());
		// Pending is a sell list, so the item viewed from it gets no Bid command.
		ItemListScreen pending = open("Pending");
		assertEquals("Pending [1]", pending.getTitle());
		assertFalse(commands(press(pending, pending.viewCommand)).contains("Bid"));
	}

	@Test
	public void watchOnTheFormKeepsTheItemAndTheNextSyncShowsIt() throws Exception {
		ItemListScreen items = search("lamp");
		ItemForm form = (ItemForm) press(items, items.viewCommand);
		// Watch keeps the form on show instead of going back to the list.
		assertEquals(form, press(form, form.watchCommand));
		TextBox box = (TextBox) press(form, form.bidCommand);
		box.setString("13");
		// Done shows the server's answer as an Alert, and dismissing it returns to the form.
		press(press(box, MainMenuScreen.app.doneCommand), Alert.DISMISS_COMMAND);
		press(form, form.nextCommand);
		assertTrue(text(form).contains("Glass lamp shade"));
		// Back from the form returns the very list it was opened from.
		assertEquals(items, press(form, form.backCommand));
		press(items, items.syncCommand);
		// After the list is synced, it shows the 13 bid made on the form as 13.00, since the
		// server always formats prices with two decimals.
		assertEquals("13.00 | Brass desk lamp ", items.getString(0));
		press(items, items.backCommand);
		select(menu, "Watching");
		press(menu, menu.syncCommand);
		// Watching holds one item in the data file, and watching the lamp makes it two.
		assertEquals("Watching [2] ", select(menu, "Watching"));
	}

	@Test
	public void bidsFromTheListAreAcceptedAndChangeTheServersPrices() throws Exception {
		ItemListScreen items = search("lamp");
		Alert accepted = (Alert) bid(items, 0, "15");
		assertEquals("Your Bid was accepted.", accepted.getString());
		press(accepted, Alert.DISMISS_COMMAND);
		// The shade is priced at 5.00 (see SyncTest), so a bid of 6 is above it. That alert is
		// dismissed without being checked.
		press(bid(items, 1, "6"), Alert.DISMISS_COMMAND);
		// Bids leave the list's title and count as they were until the next sync.
		assertEquals("lamp [2]", items.getTitle());
		press(items, items.syncCommand);
		// Both rows now show the prices the server took from the two bids.
		assertEquals("15.00 | Brass desk lamp ", items.getString(0));
		assertEquals("6.00 | Glass lamp shade ", items.getString(1));
	}

	@Test
	public void aBidAtOrBelowThePriceOrNotANumberShowsTheServersReason() throws Exception {
		ItemListScreen items = search("lamp");
		// 12.50 equals the current price, and the server accepts only amounts strictly above it.
		Alert low = (Alert) bid(items, 0, "12.50");
		assertEquals("Your bid must be above the current price of 12.50.", low.getString());
		// Dismissing a rejection goes back to the list, not to the bid box.
		assertEquals(items, press(low, Alert.DISMISS_COMMAND));
		// "ten" fails the server's number parsing, and the alert shows that reason word for word.
		assertEquals("Your bid is not a number.", ((Alert) bid(items, 0, "ten")).getString());
	}

	@Test
	public void deleteOnTheListTakesTheItemOffTheServersWatchList() throws Exception {
		// Starts without a search, because only the Watching list from the data file is needed.
		menu = Phone.start(SyncTest.ACCOUNT);
		select(menu, "Watching");
		ItemListScreen items = (ItemListScreen) press(menu, menu.viewCommand);
		// Delete keeps the list on show and removes its only row, which is why the title count
		// drops to 0.
		assertEquals(items, press(items, items.deleteCommand));
		assertEquals("Watching [0]", items.getTitle());
		press(items, items.backCommand);
		// After the sync the count is still 0, so the delete reached the server's watch list and
		// not just the phone.
		press(menu, menu.syncCommand);
		assertEquals("Watching [0] ", select(menu, "Watching"));
	}

	@Test
	public void syncOnTheFormShowsTheServersValuesAndDeleteTakesTheItemOff() throws Exception {
		menu = Phone.start(SyncTest.ACCOUNT);
		select(menu, "Watching");
		ItemListScreen items = (ItemListScreen) press(menu, menu.viewCommand);
		ItemForm form = (ItemForm) press(items, items.viewCommand);
		// Another account bids 45 on the watched item straight through the server's API, so the
		// form's Sync has to fetch values the app never set.
		try (InputStream bid = new URL("http://localhost:" + Phone.server.port() + "/api/get.php?name=add&id=E1002&max=45&user=lee&pass=garden").openStream()) {
			// Reading one byte of the reply makes sure the request has run before the form syncs.
			bid.read();
		}
		assertEquals(form, press(form, form.syncCommand));
		// 45.00 is the max sent above, and the bid count is 1 because this is the first bid on the
		// item.
		assertTrue(text(form).contains("Price: 45.00\nBuy: 80.00\nQty: 1\nBids: 1\n"));
		// lee is now the high bidder, and the server renders lee's rating from the data file in
		// brackets.
		assertTrue(text(form).contains("Bidder: lee [7]"));
		assertEquals(form, press(form, form.deleteCommand));
		assertEquals(items, press(form, form.backCommand));
		// The item deleted on the form is also gone from the list it came from.
		assertEquals("Watching [0]", items.getTitle());
		press(items, items.backCommand);
		press(menu, menu.syncCommand);
		assertEquals("Watching [0] ", select(menu, "Watching"));
	}
}
