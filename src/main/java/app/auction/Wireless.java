/*
 * Runs the auction MIDlet: at start it builds the shared display, client, settings and menu
 * objects, then shows a splash screen. Every network action runs on a worker thread. A screen
 * stores a RUN_ code in the static action field and starts a thread on this object. run then shows
 * a spinner, calls the matching client method, reloads the item list and main menu, and shows
 * returnScreen, with an alert first for errors and for accepted bids. Bids take an extra step
 * through a text box whose Done command supplies maxBid.
 */
package app.auction;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Wireless extends MIDlet implements Runnable, CommandListener
{
  // worker thread actions
  static final int RUN_SYNC     = 0;
  /**
   * Each code selects one branch of run; a screen stores the code in action before it starts a
   * thread on this MIDlet.
   */
  static final int RUN_SYNC_ALL = 1;
  static final int RUN_BID      = 2;
  static final int RUN_WATCH    = 3;
  static final int RUN_REFRESH  = 4;
  static final int RUN_DELETE   = 5;

  // fields
  static Display    display    = null;
  /**
   * The same splash serves both for startup and for About.
   */
  static SplashCanvas    splash     = null;
  /**
   * The client object that every screen and worker branch reads and moves through.
   */
  static AuctionClient service      = null;
  static SettingsForm    settings   = null;
  /**
   * The screen shown after a worker action or the splash ends; callers set it before starting
   * work, and error alerts lead back to it.
   */
  static Displayable     returnScreen = null;
  /**
   * Holds the RUN_ code for the next worker thread and is -1 until a screen sets one; for a code
   * that matches no branch, run only shows the spinner and then returnScreen.
   */
  static int action     = -1;
  static MainMenuScreen  mainMenu   = null;
  /**
   * The text of the bid box, stored by Done just before the RUN_BID thread reads it.
   */
  static String maxBid;
  /**
   * The bid entry box while it is open; Done and Cancel set it back to null.
   */
  TextBox inputBox     = null;

  Command  buyCommand    = new Command("Buy", Command.SCREEN, 1);
  Command  doneCommand   = new Command("Done", Command.OK, 1);
  Command  cancelCommand = new Command("Cancel", Command.CANCEL, 2);
  /**
   * Puts "v" in front of the MIDlet-Version attribute; if the attribute is absent, getAppProperty
   * returns null and StringBuffer appends it as the text null.
   */
  String version = new StringBuffer().append("v").append(getAppProperty("MIDlet-Version")).toString();

  /** default MIDlet constructor. */
  public Wireless ()
  {
    // display must be set before the splash is built, because the splash reads Wireless.display to
    // choose its colour or mono image.
    display = Display.getDisplay(this);
    splash = new SplashCanvas(this);
  }// MIDlet


  /** Set to main menu. */
  public void startApp ()
  {
    // The splash goes up first so that something is on screen while the client, settings and menu
    // are being built.
    display.setCurrent(splash);
    try
    {
      service = new AuctionClient(this);
      settings = new SettingsForm(this);
      mainMenu = new MainMenuScreen(this);
      // The menu is filled, and returnScreen points at it, before the splash is timed out, so
      // dismissing the splash lands on a filled menu.
      mainMenu.refreshMenu();
      returnScreen = mainMenu;
    }
    catch (Exception e)
    {
      // For example, an exception with message X shows "Auctora Mobile startup error. [X]"; a null
      // message is appended as null.
      String errorMessage = new StringBuffer().append("Auctora Mobile startup error. [").append(e.getMessage()).append("]").toString();
      Alert alert = new Alert("Auctora Error",errorMessage,null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert);
      // The pause leaves the alert on screen for 2.5 s before the MIDlet ends itself.
      try{Thread.sleep(2500);} catch (InterruptedException ie){}
      destroyApp(true);
      notifyDestroyed();
      return;
    }
    // The splash leaves after 1000 ms, or earlier on a key press or pointer release.
    splash.showAfterDelay(1000);
  }// startApp


  /** No pause. */
  public void pauseApp ()
  {
  }// pauseApp


  /** Clear memory. */
  public void destroyApp (boolean unconditional)
  {
    // Clears the shared static references; any later code that uses them reads null.
    display = null;
    mainMenu = null;
    splash = null;
    settings = null;
    service = null;
  }// destroyApp


  /** Worker thread. */
  public void run ()
  {
    Alert alert;   
    // A new spinner is made for each run and stays up while the client call blocks this thread.
    SpinnerCanvas spinner = new SpinnerCanvas(20,300);
    display.setCurrent( spinner );
    // setCurrent( spinner ) may show it later, so wait for it; a later alert is then never covered.
    while (!spinner.isShown()) try{Thread.sleep(10);} catch (InterruptedException ie){}
    
    if ( Wireless.RUN_SYNC == action )
    {
    
      // fetchList works on whichever list the client currently points at, which the calling screen
      // chose before starting the thread.
      if ( false == service.fetchList() )
      {
        alert = new Alert("Auctora Error", AuctionClient.lastError,null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // The two-argument setCurrent shows the alert and then returnScreen once it is dismissed;
        // the return below skips the final setCurrent, which would otherwise replace the alert.
        display.setCurrent( alert , returnScreen );
        // itemList exists only after a list has been opened from the menu; both views are reloaded
        // even on failure, so they show what the client now holds.
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
        AlertType.ERROR.playSound(display);
        return;
      }
      else
      {
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
      }
    }
    
    else if ( Wireless.RUN_SYNC_ALL == action )
    {
      // Same pattern as RUN_SYNC, using fetchAllItems; the main menu moves the client to its
      // selected row before choosing this action.
      if ( false == service.fetchAllItems() )
      {
        alert = new Alert("Auctora Error", AuctionClient.lastError,null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent( alert , returnScreen );
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
        AlertType.ERROR.playSound(display);
        return;
      }
      else
      {
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
      }
    }
    
    else if ( Wireless.RUN_BID == action )
    {
        // maxBid is the raw text from the bid box, passed to the client unchanged.
        if ( false == service.addItemWithMax(maxBid))
        {
          alert = new Alert("Auctora Mobile", AuctionClient.lastError,null, AlertType.ERROR);
          alert.setTimeout(Alert.FOREVER);
          display.setCurrent( alert , returnScreen );
          if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
          mainMenu.refreshMenu();
          AlertType.ERROR.playSound(display);
          return;
        }
        else
        {
          // Success also gets an alert, so this branch returns in both cases and never reaches the
          // final setCurrent.
          alert = new Alert("Auctora Mobile", "Your Bid was accepted.",null, AlertType.INFO);
          alert.setTimeout(Alert.FOREVER);
          display.setCurrent( alert , returnScreen );
          if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
          mainMenu.refreshMenu();
          AlertType.INFO.playSound(display);
          return;
        }
      }
    else if ( Wireless.RUN_WATCH == action )
    {
      // addItem acts on the item that ItemListScreen selected just before calling watchItem.
      if ( false == service.addItem())
      {
        alert = new Alert("Auctora Error", AuctionClient.lastError,null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent( alert , returnScreen );
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
        AlertType.ERROR.playSound(display);
        return;
      }
      else
      {
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
      }
    }
    else if ( Wireless.RUN_DELETE == action )
    {
      // deleteItem acts on the item that ItemListScreen selected just before calling deleteItem.
      if ( false == service.deleteItem())
      {
        alert = new Alert("Auctora Error", AuctionClient.lastError,null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent( alert , returnScreen );
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
        AlertType.ERROR.playSound(display);
        return;
      }
      else
      {
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
      }
    }
    else if ( Wireless.RUN_REFRESH == action )
    {
      if ( false == service.fetchItem())
      {
        alert = new Alert("Auctora Error", AuctionClient.lastError,null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent( alert , returnScreen );
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
        AlertType.ERROR.playSound(display);
        return;
      }
      else
      {
        if (null != MainMenuScreen.itemList) MainMenuScreen.itemList.loadItems();
        mainMenu.refreshMenu();
        // Only the item form refreshes an item, and it shows the refreshed values.
        ItemListScreen.itemDetail.showItem();
      }
    }
    
    // Reached only after a successful sync, sync all, watch, delete or refresh, or for an
    // unmatched action; it replaces the spinner.
    display.setCurrent( returnScreen );
    
  }// run


  /** Display and manage user settings. */
  public void showSettings (Displayable returnTo)
  {
    // The caller's screen becomes the one that worker actions and bid cancels later return to.
    returnScreen = returnTo;
    display.setCurrent(settings);
  }// showSettings


  /** Display the about splash screen. */
  public void showAbout ()
  {
    // Dismissing the splash goes back to the main menu, the only screen that offers About.
    returnScreen = mainMenu;
    display.setCurrent(splash);
  }// showAbout


  /** Display help information. */
  public void showHelp()
  {
    String aboutStr = "Auctora Mobile\n\n";
    aboutStr = new StringBuffer().append(aboutStr).append("Auctora Mobile has been designed to be very simple to understand and easy to use, combining the freedom of a wireless phone and the power of your ebay account. To use Auctora Mobile you should understand the basics of ebay, and the online auction process.\n\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("Bidding upon an auction involves a few initial setup steps, and a few recurring steps. To bid on an auction, you will need an ebay account. You can use your current ebay account, or you can create a new ebay account specifically for your phone. Setting up a new ebay account must be done on a PC.\n\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("Auctora Mobile is a comprised or two or more modules and services working together to provide online auctions to your wireless phone. These modules include the user interface on the mobile phone, which allow you to interact with the auctions via the keypad, or other input methods. The BidSync module which communicates with ebay (either directly, or transparently via Auctora BidSync online services) to keep the auction items stored on your mobile phone current with the actual auctions on the ebay site. Screen shots vary from one wireless phone to another. You should be able to identify the similarities between platforms, and navigate the user interface for each platform from these instructions.\n\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("When you select a list Auctora Mobile will show you all of the items in the list. From this list you have the option to look at information for specific items, add the item to your watch list, or bid on the item. These lists are important for buyers and sellers, a buyer can quickly see the status of all of the items they are bidding upon, and determine which items they have won. A seller can monitor their active auctions, find out how many bids items have, and determine quickly which items have sold. Sellers can also watch other items status for pricing and comparison.\n\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("When you view an individual auction item, you will see the items image and all pertinent auction information on your screen. Different editions of Auctora Mobile may look slightly different based upon the size of your wireless phones screen.\n\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("\n\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("(C)2002-2004 Auctora.\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("All Rights Reserved.\n").toString();
    aboutStr = new StringBuffer().append(aboutStr).append("http://auctora.example\n").toString();
    // Shown with the one-argument setCurrent, the alert returns to whatever screen was current
    // once it is dismissed.
    Alert helpAlert = new Alert("Auctora Mobile",aboutStr,null, AlertType.INFO);
    helpAlert.setTimeout(Alert.FOREVER);
    display.setCurrent(helpAlert);
  }// showHelp


  /** Handle events. */
  public void commandAction (Command c, Displayable d)
  {
    if (buyCommand == c)
    {
    }
    else if (doneCommand == c)
    {
      // maxBid and action are both written before start, because run reads them as statics; the
      // box is then dropped and the spinner replaces it.
      maxBid =  inputBox.getString();
      Thread runner = new Thread(this);
      action = Wireless.RUN_BID;
      runner.start();
      inputBox = null;
    }
    else if (cancelCommand == c)
    {
      // Goes back to returnScreen, which ItemListScreen set to itself before asking for the bid.
      display.setCurrent(returnScreen);
      inputBox = null;     
    }
  }// commandAction


  /** Display the maximum bid entry box. */
  public void showBidEntry ()
  {
    // The box takes at most 8 characters, and constraint 0 allows any text.
    inputBox = new TextBox("Enter your maximum bid:", null, 8, 0);
    inputBox.addCommand(doneCommand);
    inputBox.addCommand(cancelCommand);
    // Done and Cancel on this box are handled by this MIDlet's commandAction, not by the list that
    // opened it.
    inputBox.setCommandListener(this);
    // The ticker scrolls the item id, price and description of service.item, the item the list
    // selected just before this call.
    Ticker ebayTick = new Ticker(new StringBuffer().append(service.item.itemId).append(" | ").append(service.item.price).append(" | ").append(service.item.description).toString());
    inputBox.setTicker(ebayTick);
    display.setCurrent(inputBox);
  }// showBidEntry


  /** Watch item. */
  public void watchItem ()
  {
    // Each of these helpers creates the thread, sets action, and only then calls start, so run
    // sees the matching code.
    Thread runner = new Thread(this);
    action = Wireless.RUN_WATCH;
    runner.start();
  }// watchItem


  /** Refresh item. */
  public void refreshItem ()
  {
    Thread runner = new Thread(this);
    // On success, the RUN_REFRESH branch also calls showItem on ItemListScreen.itemDetail.
    action = Wireless.RUN_REFRESH;
    runner.start();
  }// refreshItem


  /** Delete item. */
  public void deleteItem ()
  {
    Thread runner = new Thread(this);
    // The deletion runs on the worker thread; the spinner, and an alert on failure, replace the
    // current screen.
    action = Wireless.RUN_DELETE;
    runner.start();
  }// deleteItem

}
