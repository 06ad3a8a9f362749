/*
 * Runs the client's screen flow: the constructor grabs the Display and builds a splash, startApp
 * creates the client, settings and menu objects and falls back to an error alert and exit if any
 * of them throws. run() shows a spinner, syncs according to the static syncMode, reloads the lists
 * and then shows returnScreen. The show* methods and the bid entry box all share the static
 * returnScreen, which each one sets before switching screens so that alerts and Cancel can bring
 * the user back.
 */
package app.auction;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class of the auction client.
 *
 * Shows the splash screen, creates the AuctionClient, SettingsForm and MainMenuScreen components,
 * runs list synchronisation in the background and handles bid entry.
 */
public class AuctionMidlet
   extends Wireless
   implements Runnable, CommandListener {
   //
   static AuctionClient bidSync = null;
   //
   static SettingsForm settings = null;   
   static MainMenuScreen listView = null; 
   // 0 = sync the list, 1 = sync everything, 2 = nothing to sync
   static int syncMode = -1;
   static Display display =null;
   static SplashCanvas splashScreen =null;  // splash, and login/welcome
   
   /**
    * Built when the instance is created; if the descriptor has no MIDlet-Version property,
    * getAppProperty returns null and this becomes "vnull".
    */
   String version = "v" + this.getAppProperty("MIDlet-Version");
   
   /**
    * Screen to go back to after an alert, settings or bid entry; set to listView at startup and
    * overwritten by showSettings, showSplash and showBidEntry.
    */
   static Displayable returnScreen=null;   
   
   public AuctionMidlet () {
      // Done in the constructor so the splash exists before startApp makes it current.
      display = Display.getDisplay(this);
      splashScreen = new SplashCanvas(this); // show something right away!
   }
   public void startApp() {
      display.setCurrent(splashScreen);        // Show the Logo for a second
      try {
         // The order matters: listView is built last, and the components receive this MIDlet, so
         // they can reach display and the other statics.
         bidSync = new AuctionClient(this);
         settings = new SettingsForm(this);
         //         
         listView = new MainMenuScreen(this); // create the listView 
         //
         listView.refreshMenu(); // make it active
         // Until a show* method replaces it, run() and the alerts come back to the main menu.
         returnScreen=listView;
      } catch (Exception e) {    
         // If the exception has no message, the text shows "[null]".
         String szError = "Bidnest Mobile startup error. [" + e.getMessage() +"]";
         Alert alert = new Alert("Bidnest Error", szError, null, AlertType.ERROR);   
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);    
         try{
            // The 2500 ms pause keeps the startup error alert on screen before the MIDlet tears
            // itself down.
            Thread.sleep(2500);
         }
         catch (InterruptedException ie){
            ;
         }         
         // destroyApp clears the static references first, then notifyDestroyed tells the platform
         // the MIDlet has ended.
         destroyApp( true );
         this.notifyDestroyed(); // not relying on the auto return from start
         return; 
      }
      splashScreen.showAfterDelay(1000);
   }
   
   public void pauseApp(){ } 
   
   public void destroyApp(boolean unconditional) 
   {
      // Nulling every static means any later startApp rebuilds all components; the unconditional
      // flag is ignored.
      display = null;
      listView = null;
      splashScreen = null;
      settings = null;        
      bidSync = null;
   }
   // 
   public void run(){
	   // The spinner stays up while the blocking fetch runs, so this method is meant to run on its
	   // own thread. For example, with syncMode 0 a failed fetchList shows lastError and leads
	   // back to returnScreen once the alert is dismissed.
	   SpinnerCanvas wait = new SpinnerCanvas(20, 300);
	   display.setCurrent(wait);
      if(0 == syncMode) {
         if(! bidSync.fetchList()) {
			   // Display the Error Message         
			   Alert alert = new Alert("Bidnest Error", AuctionClient.lastError, null, AlertType.ERROR);   
			   alert.setTimeout(Alert.FOREVER);
			   display.setCurrent(alert, returnScreen);
            // The item list is reloaded even after a failure, so the screen shows whatever data is
            // stored; this is skipped if that screen was never created.
            if(null != MainMenuScreen.itemList)
               MainMenuScreen.itemList.loadItems(); 
            listView.refreshMenu(); 
            AlertType.ERROR.playSound( display );
            return;		    
         } 
         else if(null != MainMenuScreen.itemList){
            MainMenuScreen.itemList.loadItems(); 
         }
         listView.refreshMenu(); 
      } 
      else if(1 == syncMode) {
         if(! bidSync.fetchAllItems()) {
			   // Display the Error Message         
			   Alert alert = new Alert("Bidnest Error", AuctionClient.lastError, null, AlertType.ERROR);   
			   alert.setTimeout(Alert.FOREVER);
			   display.setCurrent(alert, returnScreen);
            if(null != MainMenuScreen.itemList)
               MainMenuScreen.itemList.loadItems(); 
            listView.refreshMenu(); 
            AlertType.ERROR.playSound( display );
            return;
         } 
         else if(null != MainMenuScreen.itemList){
            MainMenuScreen.itemList.loadItems(); 
         }
         listView.refreshMenu(); 
      }
      else if(2 == syncMode) {
         
      }
      
      // Mode 2 and any other value, including the initial -1, skip syncing and arrive here
      // directly, so their only effect is to remove the spinner.
      display.setCurrent(returnScreen);
      
      
   }
   //
   public  void showSettings(Displayable returnTo) { 
		// Stored so the settings screen can later return to the caller's screen.
		returnScreen = returnTo;
		display.setCurrent(settings);
	}
	// 
	public  void showSplash() {
		// The current screen is captured before the splash replaces it, so it can be restored
		// afterwards.
		returnScreen = display.getCurrent();
		display.setCurrent(splashScreen);
	}
   // 
   public  void showAbout() {
      String szAbout="Bidnest Mobile\n\n";
      // app description screen
      szAbout+="Bidnest Mobile has been designed to be very simple to understand and easy to use, "+
               "combining the freedom of a wireless phone and the power of your ebay account. "+
               "To use Bidnest Mobile you should understand the basics of ebay, and the online auction process.\n\n";
      szAbout+="Bidding upon an auction involves a few initial setup steps, and a few recurring steps."+ 
               " To bid on an auction, you will need an ebay account. You can use your current ebay account, "+
               "or you can create a new ebay account specifically for your phone. Setting up a new ebay "+
               "account must be done on a PC.\n\n";                      
      szAbout+="Bidnest Mobile is a comprised or two or more modules and services working together to provide" + 
               " online auctions to your wireless phone. These modules include the user interface on the mobile "+
               "phone, which allow you to interact with the auctions via the keypad, or other input methods. The "+
               "BidSync module which communicates with ebay (either directly, or transparently via Bidnest BidSync "+
               "online services) to keep the auction items stored on your mobile phone current with the actual "+
               "auctions on the ebay site. Screen shots vary from one wireless phone to another. You should be able "+
               "to identify the similarities between platforms, and navigate the user interface for each "+
               "platform from these instructions.\n\n";
      // list detail
      szAbout+="When you select a list Bidnest Mobile will show you all of the items in the list. From this "+
               "list you have the option to look at information for specific items, add the item to your watch "+
               "list, or bid on the item. These lists are important for buyers and sellers, a buyer can quickly "+
               "see the status of all of the items they are bidding upon, and determine which items they have won."+
               " A seller can monitor their active auctions, find out how many bids items have, and determine quickly"+
               " which items have sold. Sellers can also watch other items status for pricing and comparison.\n\n";
      // item detail
      szAbout+="When you view an individual auction item, you will see the items image and all pertinent auction " +
               "information on your screen. Different editions of Bidnest Mobile may look slightly different based"+
               " upon the size of your wireless phones screen.\n\n";
      szAbout+="\n\n";

      szAbout+="(C)2002-2004 Bidnest.\n" ;
      szAbout+="All Rights Reserved.\n" ;
      szAbout+="http://bidnest.example\n" ;
      // setCurrent is given no next screen, so after the user dismisses this alert the display
      // goes back to the screen that was current before it.
      Alert alert = new Alert("Bidnest Mobile", szAbout, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert); 
	}
   //
   public  void showWatch() {
		// Display the Error Message
      Alert alert = new Alert("Bidnest Error", "Watch is not implemented yet. ", null, AlertType.ERROR);
		
      alert.setTimeout(Alert.FOREVER);
		// Like the about box, this alert returns to the previous screen when it is dismissed.
		display.setCurrent(alert);		
	}

   /**
    * Non-null only while a bid entry is open; Done and Cancel reset it to null.
    */
   TextBox bidBox = null;   
	Command buyCommand = new Command("Buy", Command.SCREEN, 1);
	/**
	 * Only doneCommand and cancelCommand are added to the box; commandAction matches them by
	 * reference, so only these instances are recognised.
	 */
	Command doneCommand = new Command("Done", Command.OK, 1);
   Command  cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	
   /**
    * A single command listener for the bid entry box.
    */
   public void commandAction(Command c, Displayable d) { 
      //    
		if (buyCommand == c) {
		   ;
		} 
		else if (doneCommand == c ) {
         String szBid;
		   // The raw text of the box goes to addItemWithMax, and its boolean result picks which
		   // message is shown.
		   if(bidSync.addItemWithMax( bidBox.getString())){
			   szBid = "Your Bid was accepted.";
           
		   } 
		   else{
			   szBid = "You Bid was not accepted. Please try again.";
           
		   }         
		   // Display the bid result         
		   Alert alert = new Alert("Bidnest Mobile", szBid, null, AlertType.INFO);			
         alert.setTimeout(Alert.FOREVER);
			// After the result alert is dismissed, the user lands on the screen that was current
			// before bid entry began.
			display.setCurrent(alert, returnScreen);
         // Dropping the box means each showBidEntry starts with a fresh, empty one.
         bidBox = null;         
		} 
		else if(cancelCommand == c) {
         display.setCurrent(returnScreen);
         bidBox = null;         
      }
   }
    public void showBidEntry() {
		// NUMERIC allows only an integer with an optional minus sign. A null initial text starts
		// the box empty, so an empty string can reach addItemWithMax.
		bidBox = new TextBox("Enter your maximum bid:", null, 256, TextField.NUMERIC);
      bidBox.addCommand(doneCommand);
		bidBox.addCommand(cancelCommand);		
		bidBox.setCommandListener( this );
		// This must run before setCurrent(bidBox); swapped, returnScreen would be the bid box
		// itself and Done or Cancel would never leave it.
		returnScreen = display.getCurrent();
		display.setCurrent(bidBox);
	}  
}
