/*
 * Edits the application's settings, which live in static fields of AuctionClient. The constructor
 * copies those fields into text fields, a multiple choice group and a site choice. Done copies the
 * edited values back and calls saveSettings, Defaults deletes the options record store and calls
 * loadSettings, and Cancel keeps the old values. Each of the three commands then shows
 * Wireless.returnScreen.
 */
package app.auction;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The commands are static and shared; each SettingsForm has its own items, as an item belongs to
 * one form only.
 */
public class SettingsForm
	extends Form
	implements CommandListener {
	/**
	 * Static, so each SettingsForm constructor replaces the instance that every form sees.
	 */
	static Wireless wireless = null;
	TextField usernameField = new TextField("eBay Username:", "", 64, 0);
	TextField passwordField = new TextField("eBay Password:", "", 64, TextField.PASSWORD);
	TextField serialField = new TextField("Serial Number:", "", 64, 0);
	ChoiceGroup networkOptions = new ChoiceGroup("Network Options:", ChoiceGroup.MULTIPLE);
	ChoiceGroup siteChoice = null;
	TextField gatewayIpField = new TextField("WAP Gateway IP:", "", 16, 0);
	TextField gatewayApnField = new TextField("WAP Gateway APN:", "", 128, TextField.URL);
	TextField gatewayPortField = new TextField("WAP Gateway Port:", "", 8, TextField.NUMERIC);
	TextField gatewayUserField = new TextField("WAP Gateway User:", "", 64, 0);
	TextField gatewayPassField = new TextField("WAP Gateway Pass:", "", 64, TextField.PASSWORD);

	static Command doneCommand = new Command("Done", Command.OK, 1);
	static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	static Command defaultsCommand = new Command("Defaults", Command.SCREEN, 3);

	public SettingsForm(Wireless wireless) {
		super("Abidia Wireless");
		this.wireless = wireless;

		// Use a popup choice where supported, else fall back to an exclusive list
		try {
		                // POPUP needs a device that supports it; where the constructor or the
		                // append throws, the catch below builds an EXCLUSIVE group instead.
		                siteChoice = new ChoiceGroup("eBay Site:", ChoiceGroup.POPUP);
                		this.append(siteChoice);
				// Empty the form again; delete throws once nothing is left
				try {
		                // Removing the group also frees it for the append further down, since a
		                // MIDP item that already belongs to a form cannot be appended again.
		                while(true) {
		                       this.delete(0);
		                    }
				} catch (Exception ex) { }
			} catch (Exception ex) {
				siteChoice = new ChoiceGroup("eBay Site:", ChoiceGroup.EXCLUSIVE);
			}

		this.addCommand(doneCommand);
		this.addCommand(cancelCommand);
		this.addCommand(defaultsCommand);
		this.setCommandListener(this);

		this.append(new StringItem(null, "Settings"));

		networkOptions.append("Auto Sync", null);
		networkOptions.append("Enable Images", null);
		networkOptions.append("Ask for Pass", null);
		networkOptions.append("Save Items", null);
		// The array is sized after the four appends. Positions 0 to 3 map to the same
		// AuctionClient fields as in commandAction, so a new option needs both places changed.
		boolean[] networkFlags = new boolean[networkOptions.size()];
		networkFlags[0] = AuctionClient.cacheEnabled;
		networkFlags[1] = AuctionClient.imageLoadEnabled;
		networkFlags[2] = AuctionClient.autoRefresh;
        networkFlags[3] = AuctionClient.verified;
		networkOptions.setSelectedFlags(networkFlags);

		usernameField.setString(AuctionClient.userName);
		passwordField.setString(AuctionClient.password);
		serialField.setString(AuctionClient.serialNumber);

		// The order of these entries is the index used by the selection chain below and by the
		// switch in commandAction, so a new site must be added in all three places.
		siteChoice.append("[US] eBay US", null);
		siteChoice.append("[CA] eBay Canada", null);
		siteChoice.append("[UK] eBay UK", null);
		siteChoice.append("[DE] eBay Germany", null);
		siteChoice.append("[NL] eBay Nederland", null);
		siteChoice.append("[AU] eBay Austrialia", null);
		siteChoice.append("[AT] eBay \u00d6sterreich", null);
		siteChoice.append("[IT] eBay Italy", null);
		siteChoice.append("[FR] eBay France", null);
		siteChoice.append("[TW] eBay Taiwan", null);
		siteChoice.append("[CH] eBay Schweiz", null);
		siteChoice.append("[ES] eBay Spain", null);
		siteChoice.append("[SG] eBay Singapore", null);
		// Index 0 stays selected when site is null or matches no code, since equals on a literal
		// returns false for null. For example, site "DE" selects index 3, which Done maps back to
		// "DE".
		siteChoice.setSelectedIndex(0, true);
		if("CA".equals(AuctionClient.site)) siteChoice.setSelectedIndex(1, true);
		else if("UK".equals(AuctionClient.site)) siteChoice.setSelectedIndex(2, true);
		else if("DE".equals(AuctionClient.site)) siteChoice.setSelectedIndex(3, true);
		else if("NL".equals(AuctionClient.site)) siteChoice.setSelectedIndex(4, true);
		else if("AU".equals(AuctionClient.site)) siteChoice.setSelectedIndex(5, true);
		else if("AT".equals(AuctionClient.site)) siteChoice.setSelectedIndex(6, true);
		else if("IT".equals(AuctionClient.site)) siteChoice.setSelectedIndex(7, true);
		else if("FR".equals(AuctionClient.site)) siteChoice.setSelectedIndex(8, true);
		else if("TW".equals(AuctionClient.site)) siteChoice.setSelectedIndex(9, true);
		else if("CH".equals(AuctionClient.site)) siteChoice.setSelectedIndex(10, true);
		else if("ES".equals(AuctionClient.site)) siteChoice.setSelectedIndex(11, true);
		else if("SG".equals(AuctionClient.site)) siteChoice.setSelectedIndex(12, true);

		this.append(usernameField);
		this.append(passwordField);
		this.append(networkOptions);
		this.append(serialField);
		this.append(siteChoice);
		// setString throws IllegalArgumentException when a stored value breaks its field's limit,
		// such as more than eight characters or a non-digit for the port. The catch then skips the
		// rest of the block, so the later fields are neither filled nor appended.
		try {
			if(AuctionClient.wapGatewayEnabled) {
				gatewayIpField.setString(AuctionClient.wapGatewayIp);
				gatewayApnField.setString(AuctionClient.wapGatewayApn);
				gatewayPortField.setString(AuctionClient.wapGatewayPort);
				gatewayUserField.setString(AuctionClient.tunnelUsername);
				gatewayPassField.setString(AuctionClient.tunnelPassword);
				this.append(gatewayIpField);
				this.append(gatewayApnField);
				this.append(gatewayPortField);
				this.append(gatewayUserField);
				this.append(gatewayPassField);
			}
		} catch (Exception ex) { }
	}

	public void commandAction(Command command, Displayable screen) {
		if(doneCommand == command) {
			try {
				// The gateway fields are read only when wapGatewayEnabled, matching the
				// constructor, which appends them only in that case.
				if(AuctionClient.wapGatewayEnabled) {
					AuctionClient.wapGatewayIp = gatewayIpField.getString();
					AuctionClient.wapGatewayApn = gatewayApnField.getString();
					AuctionClient.wapGatewayPort = gatewayPortField.getString();
					AuctionClient.tunnelUsername = gatewayUserField.getString();
					AuctionClient.tunnelPassword = gatewayPassField.getString();
				}
			} catch (Exception ex) { }
			AuctionClient.userName = usernameField.getString();
			AuctionClient.password = passwordField.getString();
			AuctionClient.serialNumber = serialField.getString();
			// getSelectedFlags needs an array at least as long as the group, hence the sizing from
			// size(); the index meanings match the constructor.
			boolean[] networkFlags = new boolean[networkOptions.size()];
			networkOptions.getSelectedFlags(networkFlags);
			AuctionClient.cacheEnabled = networkFlags[0];
			AuctionClient.imageLoadEnabled = networkFlags[1];
			AuctionClient.autoRefresh = networkFlags[2];
            AuctionClient.verified = networkFlags[3];
			// Index 0 and any unexpected index, including -1 from an empty selection, fall to the
			// default and store "US".
			switch(siteChoice.getSelectedIndex()) {
			case 1: AuctionClient.site = "CA"; break;
			case 2: AuctionClient.site = "UK"; break;
			case 3: AuctionClient.site = "DE"; break;
			case 4: AuctionClient.site = "NL"; break;
			case 5: AuctionClient.site = "AU"; break;
			case 6: AuctionClient.site = "AT"; break;
			case 7: AuctionClient.site = "IT"; break;
			case 8: AuctionClient.site = "FR"; break;
			case 9: AuctionClient.site = "TW"; break;
			case 10: AuctionClient.site = "CH"; break;
			case 11: AuctionClient.site = "ES"; break;
			case 12: AuctionClient.site = "SG"; break;
			default: AuctionClient.site = "US";
			}
			Wireless.service.saveSettings();
			Wireless.display.setCurrent(Wireless.returnScreen);
		} else if(defaultsCommand == command) {
			try {
				// RecordStoreException, which covers a store that does not exist, is ignored so
				// that loadSettings still runs. The deletion comes first so that loadSettings runs
				// with no options store present.
				RecordStore.deleteRecordStore(AuctionClient.optionsStoreName);
			} catch (RecordStoreException ex) { }
			Wireless.service.loadSettings();
			Wireless.display.setCurrent(Wireless.returnScreen);
		} else if(cancelCommand == command) {
			// Cancel writes nothing back; the edits live only in this form's items.
			Wireless.display.setCurrent(Wireless.returnScreen);
		}
	}
}
