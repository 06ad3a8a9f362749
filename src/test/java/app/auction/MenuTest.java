/*
 * Checks the main menu's commands (settings, edit, delete, help, about and exit) by pressing them
 * through Phone. Phone.restart keeps the same in-memory record stores but starts with fresh
 * statics, so a restart shows only what the app has stored. Phone.start begins with empty stores
 * and a new server.
 */
package app.auction;

import static app.auction.Phone.press;
import static app.auction.Phone.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class MenuTest {
	/**
	 * Set by each test and read by syncWatching.
	 */
	static MainMenuScreen menu;

	/**
	 * Syncs Watching and returns its row. The count in brackets tells which account the sync used:
	 * demo has 1 watched item, and lee has 0.
	 */
	static String syncWatching() throws Exception {
		select(menu, "Watching");
		press(menu, menu.syncCommand);
		return select(menu, "Watching");
	}

	@Test
	public void settingsAreKeptAcrossARestartAndSentWithTheNextRequest() throws Exception {
		menu = Phone.start();
		SettingsForm settings = (SettingsForm) press(menu, menu.settingsCommand);
		settings.usernameField.setString("demo");
		settings.passwordField.setString("secret");
		// Clears the second network option, so after the restart only that flag is false.
		settings.networkOptions.setSelectedIndex(1, false);
		// Index 3 is the DE site, which the restart shows as the selected row out of 13.
		settings.siteChoice.setSelectedIndex(3, true);
		assertEquals(menu, press(settings, SettingsForm.doneCommand));
		// Only the record stores survive the restart, so the values read back below were stored by
		// Done.
		menu = Phone.restart();
		settings = (SettingsForm) press(menu, menu.settingsCommand);
		assertEquals("demo", settings.usernameField.getString());
		assertEquals(13, settings.siteChoice.size());
		assertEquals("[DE] eBay Germany", settings.siteChoice.getString(settings.siteChoice.getSelectedIndex()));
		boolean[] options = new boolean[4];
		settings.networkOptions.getSelectedFlags(options);
		assertArrayEquals(new boolean[] { true, false, true, true }, options);
		press(settings, SettingsForm.doneCommand);
		assertEquals("Watching [1] ", syncWatching());
		// The chosen site goes out as the last query parameter of the request.
		assertTrue(AuctionClient.queryParams.endsWith("&site=DE"));
	}

	@Test
	public void cancelLeavesTheSettingsAsTheyWere() throws Exception {
		menu = Phone.start(SyncTest.ACCOUNT);
		press(menu, menu.settingsCommand);
		// Wireless.settings is the same form that the Settings command showed.
		Wireless.settings.usernameField.setString("nobody");
		// Cancel drops the edit, so the sync below still runs as the JAD's demo account.
		assertEquals(menu, press(Wireless.settings, SettingsForm.cancelCommand));
		assertEquals("Watching [1] ", syncWatching());
	}

	@Test
	public void defaultsDeletesTheStoredOptionsAndGoesBackToTheJadsAccount() throws Exception {
		menu = Phone.start(SyncTest.ACCOUNT);
		press(menu, menu.settingsCommand);
		Wireless.settings.usernameField.setString("lee");
		Wireless.settings.passwordField.setString("garden");
		press(Wireless.settings, SettingsForm.doneCommand);
		// lee watches nothing, so the count of 0 shows the new account was used.
		assertEquals("Watching [0] ", syncWatching());
		press(menu, menu.settingsCommand);
		// Defaults goes straight back to the menu and deletes the options record store.
		assertEquals(menu, press(Wireless.settings, SettingsForm.defaultsCommand));
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(AuctionClient.optionsStoreName));
		// With no stored options, the account falls back to the demo lines in the JAD.
		assertEquals("Watching [1] ", syncWatching());
	}

	@Test
	public void aStoredGatewayIsShownAndKeptByDone() throws Exception {
		Phone.start();
		// Sets the gateway statics by hand and saves them, so the restart has to load them from
		// the store into the form.
		AuctionClient.wapGatewayEnabled = true;
		AuctionClient.wapGatewayIp = AuctionClient.wapSourceIp = "10.0.0.1";
		AuctionClient.wapGatewayApn = AuctionClient.wapGatewayPort = AuctionClient.wapSourcePort = "9201";
		AuctionClient.tunnelUsername = AuctionClient.tunnelPassword = AuctionClient.wtlsOption = AuctionClient.site = "";
		Wireless.service.saveSettings();
		menu = Phone.restart();
		SettingsForm settings = (SettingsForm) press(menu, menu.settingsCommand);
		assertEquals("10.0.0.1", settings.gatewayIpField.getString());
		// Done writes the form's fields back to the statics, so the stored gateway IP survives.
		press(settings, SettingsForm.doneCommand);
		assertEquals("10.0.0.1", AuctionClient.wapGatewayIp);
	}

	@Test
	public void editOpensTheBoxWithTheSelectedListsName() throws Exception {
		menu = Phone.start();
		Phone.search(menu, "lamp");
		Phone.search(menu, "bench");
		// Won is highlighted first, so the edit box can only show lamp because selecting lamp
		// moved the highlight.
		select(menu, "Won");
		select(menu, "lamp");
		TextBox box = (TextBox) press(menu, menu.editCommand);
		assertEquals("lamp", box.getString());
		assertEquals(menu, press(box, menu.doneCommand));
		// 10 rows are the 8 default lists plus the 2 searches. Done with the same name adds no
		// row.
		assertEquals(10, menu.size());
		assertEquals("lamp [0] ", Phone.selected(menu));
	}

	@Test
	public void deleteRemovesTheSelectedListFromTheMenuAndTheStore() throws Exception {
		menu = Phone.start();
		Phone.search(menu, "lamp");
		Phone.search(menu, "bench");
		select(menu, "lamp");
		assertEquals(menu, press(menu, menu.deleteCommand));
		// Removing one of the 10 rows leaves 9.
		assertEquals(9, menu.size());
		// After the delete, the highlight is on Pending.
		assertEquals("Pending [0] ", Phone.selected(menu));
		assertNull(select(menu, "lamp"));
		// The list store keeps one record for each of the 9 remaining lists.
		assertEquals(9, RecordStore.openRecordStore(AuctionClient.listStoreName, false).getNumRecords());
	}

	@Test
	public void helpShowsTheHelpText() throws Exception {
		menu = Phone.start();
		Alert help = (Alert) press(menu, menu.helpCommand);
		assertTrue(help.getString().startsWith("Auctora Mobile\n\nAuctora Mobile has been designed"));
		assertEquals(menu, press(help, Alert.DISMISS_COMMAND));
	}

	@Test
	public void aboutShowsTheSplashThatAKeyDismisses() throws Exception {
		menu = Phone.start();
		// The about command is taken from the phone's Menu, and it shows the splash canvas.
		assertTrue(Phone.menu(menu, menu.aboutCommand) instanceof SplashCanvas);
		DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Releasing a key leaves the splash on show, and only the press that follows dismisses it.
		keys.keyReleased(Canvas.KEY_NUM5);
		assertTrue(Phone.current() instanceof SplashCanvas);
		keys.keyPressed(Canvas.KEY_NUM5);
		assertEquals(menu, Phone.current());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		menu = Phone.start();
		press(menu, menu.exitCommand);
		// Exit clears Wireless.display, and the emulator no longer runs this MIDlet.
		assertNull(Wireless.display);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Wireless);
	}
}
