/*
 * Shows the selected auction item of Wireless.service as labelled text items, with commands that
 * depend on the kind of list the item came from. showItem rebuilds the form from scratch each
 * time, so one form serves every item. commandAction either moves the selection through the
 * service and calls showItem again, or hands Watch, Bid, Delete and Sync to the shared Wireless
 * instance.
 */
package app.auction;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

class ItemForm
	extends Form
	implements CommandListener {
	/**
	 * Static, so every ItemForm uses the instance passed to the most recently run constructor.
	 */
	static Wireless wireless;

	Command nextCommand = new Command("Next", Command.SCREEN, 1);
	Command prevCommand = new Command("Prev", Command.SCREEN, 1);
	Command backCommand = new Command("Back", Command.BACK, 1);
	Command syncCommand = new Command("Sync", Command.ITEM, 1);
	Command watchCommand = new Command("Watch", Command.ITEM, 1);
	Command bidCommand = new Command("Bid", Command.ITEM, 1);
	Command deleteCommand = new Command("Delete", Command.ITEM, 1);

	public ItemForm(Wireless wireless) {
		super("Abidia Wireless");
		this.wireless = wireless;
	}

	public void commandAction(Command cmd, Displayable screen) {
		// Watch, Bid, Delete and Sync return here; getCurrent() may still be the phone's menu.
		Wireless.returnScreen = this;
		if(nextCommand == cmd) {
			// moveSelection returns false when there is no item in that direction; the alert is
			// then shown and the form keeps the item it already holds.
			if(!Wireless.service.moveSelection(true)){
				Alert info = new Alert("Abidia Wireless", "There are no more items in this list.", null, AlertType.INFO);
				info.setTimeout(Alert.FOREVER);
				Wireless.display.setCurrent(info);
			} else {
				showItem();
			}
		} else if(prevCommand == cmd) {
			if(!Wireless.service.moveSelection(false)) {
				Alert info = new Alert("Abidia Wireless", "You are at the begining of the list.", null, AlertType.INFO);
				info.setTimeout(Alert.FOREVER);
				Wireless.display.setCurrent(info);
			} else {
				showItem();
			}
		} else if(backCommand == cmd) {
			Wireless.display.setCurrent(MainMenuScreen.itemList);
		} else if(watchCommand == cmd) {
			wireless.watchItem();
		} else if(bidCommand == cmd) {
			wireless.showBidEntry();
		} else if(deleteCommand == cmd) {
			wireless.deleteItem();
		} else if(syncCommand == cmd) {
			// The worker shows the refreshed item once the refresh ends.
			wireless.refreshItem();
		}
	}

	public void showItem() {
		// The form is reused for every item, so all old items are removed first; delete(0) shifts
		// the rest down.
		while(0 != this.size()) {
			this.delete(0);
		}

		// Any failure while loading or wrapping the image is swallowed, so the item is shown
		// without a picture.
		if(AuctionClient.imageLoadEnabled) {
			try {
				ImageItem imageItem = new ImageItem(null, Wireless.service.loadImage(), ImageItem.LAYOUT_CENTER, "::Image::");
				this.append(imageItem);
			} catch (Exception ex) { }
		}

		this.append(new StringItem(null, Wireless.service.item.description));

		// Each of these strings is read with length(), so it must be non-null; empty ones produce
		// no line.
		if(0 != Wireless.service.item.price.length()) { this.append(new StringItem("Price: ", Wireless.service.item.price)); }
		if(0 != Wireless.service.item.buyNow.length()) { this.append(new StringItem("Buy: ", Wireless.service.item.buyNow)); }
		if(0 != Wireless.service.item.quantity.length()) { this.append(new StringItem("Qty: ", Wireless.service.item.quantity)); }
		if(0 != Wireless.service.item.bidPrice.length()) { this.append(new StringItem("Bids: ", Wireless.service.item.bidPrice)); }
		if(0 != Wireless.service.item.endTime.length()) { this.append(new StringItem("Ends: ", Wireless.service.item.endTime)); }

		if(0 != Wireless.service.item.seller.length()) {
			this.append(new StringItem("Seller: ", Wireless.service.item.seller + " [" + Wireless.service.item.sellerRating + "]"));
		}

		if(0 != Wireless.service.item.bidder.length()) {
			String bidder = Wireless.service.item.bidder;
			String bidderStatus;
			if(0 == bidder.length()) {
				bidderStatus = "none";
			} else {
				bidderStatus = bidder + " [" + Wireless.service.item.bidderRating + "]";
			}
			this.append(new StringItem("Bidder: ", bidderStatus));
		}

		// Adding a command already on the screen has no effect. Bid and Delete are removed so that
		// a list kind seen for an earlier item does not leave them behind.
		this.addCommand(nextCommand);
		this.addCommand(prevCommand);
		this.addCommand(backCommand);
		this.addCommand(syncCommand);
		this.addCommand(watchCommand);
		this.removeCommand(bidCommand);
		this.removeCommand(deleteCommand);
		// Example: kind 0 ends with Next, Prev, Back, Sync, Delete and Bid; kinds 1 and 8 keep
		// Watch and add Bid; any other kind gets neither Bid nor Delete.
		switch(Wireless.service.listData.kind) {
		case 0:
			this.addCommand(deleteCommand);
			this.removeCommand(watchCommand);
			// falls through: this list also offers bidding
		case 1:
		case 8:
			this.addCommand(bidCommand);
			break;
		default:
			break;
		}
		this.setCommandListener(this);
	}
}
