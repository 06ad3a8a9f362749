package app.auction;

import bidsync.BidSyncServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: the BidSync stand-in on a free port, and auction.AuctionApp started in headless
 * MicroEmulator through the shipped JAD pointed at it, driven through its screens' commands.
 */
class Phone {
	static BidSyncServer server;
	static MemoryRecordStoreManager stores;
	static File jad;

	/** A first start: fresh stores and a fresh server; the lines are added to the JAD. */
	static MainMenuScreen start(String... jadLines) throws Exception {
		if (null != server) server.stop();
		server = BidSyncServer.start(0, "stubs/bidsync.txt");
		String text = new String(Files.readAllBytes(Paths.get("src/main/resources/auction.jad")), "UTF-8")
			.replace("localhost:8642", "localhost:" + server.port());
		jad = File.createTempFile("auction", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), (text + String.join("\n", jadLines) + "\n").getBytes("UTF-8"));
		stores = new MemoryRecordStoreManager();
		return restart();
	}

	/** Starts the MIDlet again on the same record stores, as a new VM would (fresh statics). */
	static MainMenuScreen restart() throws Exception {
		Common common = new Common(new EmulatorContext() {
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		});
		common.setRecordStoreManager(stores);
		common.initParams(new ArrayList<>(Arrays.asList("--appclassloader", "system", "--propertiesjad", jad.getPath(), "auction.AuctionApp")),
			new DeviceEntry("Default device", "", "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		MainMenuScreen.itemList = null;
		ItemListScreen.itemDetail = null;
		common.initMIDlet(true);
		for (int i = 0; i < 50 && !(current() instanceof MainMenuScreen); i++) Thread.sleep(100);
		return (MainMenuScreen) current();
	}

	/** The screen on show, once every event queued so far has run. */
	static Displayable current() throws Exception {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Display display = Display.getDisplay(midlet);
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display.callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
		}
		return display.getCurrent();
	}

	/** Gives the command to the screen's listener and waits for the workers it starts. */
	static Displayable press(Displayable screen, Command command) throws Exception {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(screen)).commandAction(command, screen);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
		}
		return current();
	}

	/** The command picked from the phone's Menu, which is still the current screen when it runs. */
	static Displayable menu(Displayable screen, Command command) throws Exception {
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		current();
		return press(screen, command);
	}

	/** New, the keyword, Done: a search list on the main menu. */
	static void search(MainMenuScreen menu, String keyword) throws Exception {
		((TextBox) press(menu, menu.newCommand)).setString(keyword);
		press(MainMenuScreen.searchBox, menu.doneCommand);
	}

	/** The row of the list that starts with the text, after highlighting it. */
	static String select(List list, String start) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(start)) {
				list.setSelectedIndex(i, true);
				return list.getString(i);
			}
		}
		return null;
	}

	/** The highlighted row. */
	static String selected(List list) {
		return list.getString(list.getSelectedIndex());
	}

	/** The labels of the commands on the screen. */
	static String commands(Displayable screen) throws Exception {
		Method get = Displayable.class.getDeclaredMethod("getCommands");
		get.setAccessible(true);
		StringBuilder labels = new StringBuilder();
		for (Object command : (Vector<?>) get.invoke(screen)) labels.append(((Command) command).getLabel()).append(' ');
		return labels.toString();
	}

	/** The form's items as text: "label text" a line, "[picture]" for an image. */
	static String text(Form form) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof ImageItem) text.append(null == ((ImageItem) item).getImage() ? "[no picture]" : "[picture]");
			else text.append(null == item.getLabel() ? "" : item.getLabel()).append(((StringItem) item).getText());
			text.append('\n');
		}
		return text.toString();
	}
}
