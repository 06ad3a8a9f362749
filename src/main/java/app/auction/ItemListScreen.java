/*
 * Shows the items of the auction client's current list as a phone list and handles the commands
 * for those items. Each row shows one item with a site icon. loadItems walks the client's items to
 * build the rows, then picks the command set from the list's kind. commandAction first has the
 * client select the highlighted row. It then either shows the shared detail form or passes the
 * work to the MIDlet, which mostly runs it on a worker thread. The static busy flag records that
 * such work was started, so Back knows the main menu may need rebuilding.
 */
package app.auction;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ItemListScreen extends List implements CommandListener 
{
  static Wireless app = null;
  static ItemForm itemDetail = null;
  /**
   * Set by Watch, Bid, Delete and Sync, and cleared by Back; while it is set, Back rebuilds the
   * main menu before showing it.
   */
  static boolean busy = false;
  /**
   * The icons are loaded on each construction; if loading fails they stay null and rows are shown
   * without an image.
   */
  static Image ebayIcon = null;
  static Image yahooIcon = null;
  
  // Commands
  Command backCommand = new Command("Back", Command.BACK, 1);
  Command viewCommand = new Command("View", Command.OK, 1);
  Command syncCommand = new Command("Sync", Command.SCREEN,  1);
  Command watchCommand = new Command("Watch", Command.ITEM,  1);
  Command bidCommand = new Command("Bid", Command.ITEM,  1);
  Command deleteCommand = new Command("Delete", Command.ITEM,  1);

  /**
   * Constructor. Create the item list.
   */
  public ItemListScreen(Wireless app)
  {
    // IMPLICIT makes selecting a row fire SELECT_COMMAND, which commandAction handles the same way
    // as View.
    super("Auctora Mobile", List.IMPLICIT);
    ItemListScreen.app = app;
    
    try
    {
      ebayIcon = Image.createImage("/Res/ebayicon.png");
      yahooIcon = Image.createImage("/Res/yahooicon.png");
    }
    catch (Exception e){}
    
 }// constructor



  /**
   * Handle commands.
   */
  public void commandAction( Command c, Displayable d )
  {
    boolean viewItem = ( (SELECT_COMMAND == c) | (viewCommand == c) );
    // Each command returns to this list; getCurrent() may still be the phone's menu.
    Wireless.returnScreen = this;

    // view selected item
    if ( viewItem )
    {
      // save selected item
      Wireless.service.selectItemAt( this.getSelectedIndex() );
      
      // push item display
      // One detail form is created on demand and then reused.
      if (null == itemDetail) itemDetail = new ItemForm(app);      
      // The form is reused across items, so showItem is called on every view, before the form is
      // shown.
      itemDetail.showItem();
      Wireless.display.setCurrent(itemDetail);
    }
    
    // watch item
    else if ( watchCommand == c )
    {
      // save selected item
      Wireless.service.selectItemAt( this.getSelectedIndex() );
      app.watchItem();
      busy = true;
    }
    
    else if ( bidCommand == c )
    {
      // save selected item
      Wireless.service.selectItemAt( this.getSelectedIndex() );
      app.showBidEntry();
      busy = true;
    }
    else if ( deleteCommand == c )
    {
      // save selected item
      Wireless.service.selectItemAt( this.getSelectedIndex() );
      app.deleteItem();
      busy = true;
    }
    else if ( syncCommand == c )
    {
      Thread runner = new Thread(app);
      // run reads action as a shared static, so it must hold RUN_SYNC before start is called.
      Wireless.action = Wireless.RUN_SYNC;
      runner.start();
      busy = true;
    }
    else if ( backCommand == c )
    {
      // The menu is rebuilt only if work was started from this screen; just looking at a list does
      // not trigger a rebuild.
      if ( true == busy) Wireless.mainMenu.refreshMenu();
      Wireless.display.setCurrent( Wireless.mainMenu );
      busy = false;
    }
  }// commandAction


  /** fill the list with items. */
  public void loadItems ()
  {
    // The title carries the list name and the item count, e.g. a list named lamp with 3 items
    // reads lamp [3].
    this.setTitle( new StringBuffer().append(Wireless.service.listData.name).append(" [").append(Wireless.service.listData.items.size()).append("]").toString() );
    
    boolean isEmpty = false;
    // The walk below moves the client's item, so the one it was on is selected again after it.
    int selected = AuctionClient.itemIndex;
    
    // clear the list
    while ( 0 != this.size() )
    {
      // Rows are removed from the front until none remain, because the whole list is rebuilt from
      // scratch.
      this.delete(0);
    }
    
    // check if list is empty
    if ( false == Wireless.service.selectItemAt(0) )
    {
      // This branch is reached when the client cannot select a first item, which means the list
      // has none.
      isEmpty = true;
    }
    
    else
    {
      do
      {
        // Each row reads the price, then " | ", then the description, then a trailing space.
        String itemString = new StringBuffer().append(Wireless.service.item.price).append(" | ").append(Wireless.service.item.description).append(" ").toString();
        // The first character of the item id picks the icon: E gets the ebay image, Y the yahoo
        // image, and anything else gets none.
        switch ( Wireless.service.item.itemId.charAt(0) )
        {
          case 'E': this.append( itemString , ebayIcon );
                    break;
                    
          case 'Y': this.append( itemString , yahooIcon );
                    break;
                    
          default : this.append( itemString , null );
                    break;
        }
      }
      while( Wireless.service.moveSelection(true) );
      Wireless.service.selectItemAt( selected );
    }
    
    if ( true == isEmpty )
    {
      // The placeholder row keeps the screen from being blank; only Sync and Back remain, so no
      // item command can act on it.
      this.append( "No Items" , null );
      this.addCommand( syncCommand );
      this.addCommand( backCommand );
      this.removeCommand( deleteCommand );
      this.removeCommand( bidCommand );
      this.removeCommand( viewCommand );
      this.removeCommand( watchCommand );
    }
    else
    {
      // This is the base set for a non-empty list; Delete and Bid are removed first so a reloaded
      // list of another kind does not keep them.
      this.addCommand( viewCommand );
      this.addCommand( syncCommand );
      this.addCommand( backCommand );
      this.addCommand( watchCommand );
      this.removeCommand( deleteCommand );
      this.removeCommand( bidCommand );
          
      // Kind 0 swaps Watch for Delete and Bid, kinds 1 and 8 add Bid, and any other kind keeps
      // View, Sync, Back and Watch.
      switch ( Wireless.service.listData.kind )
      {
        case 0: this.addCommand( deleteCommand );
                this.removeCommand( watchCommand);
                this.addCommand( bidCommand );
                break;
        case 1:
        case 8: this.addCommand( bidCommand );
                break;
      }
    }
    

    // The listener is set here and not in the constructor, so the list handles commands only after
    // it has been loaded once.
    this.setCommandListener(this);
  }// loadItems

}// ItemListScreen
