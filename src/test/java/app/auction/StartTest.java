/*
 * Checks a first start, with no JAD account: the main menu shows exactly eight empty lists, and
 * each one has an icon.
 */
package app.auction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenuWithTheEightDefaultLists() throws Exception {
		List menu = Phone.start();
		// A TreeSet sorts the rows, so the check does not depend on the order the menu gives them.
		Set<String> rows = new TreeSet<>();
		for (int i = 0; i < menu.size(); i++) {
			rows.add(menu.getString(i));
			assertNotNull(menu.getImage(i));
		}
		assertEquals("[Bidding [0] , Lost [0] , Pending [0] , Selling [0] , Sold [0] , Unsold [0] , Watching [0] , Won [0] ]", rows.toString());
		assertEquals(8, menu.size());
	}
}
