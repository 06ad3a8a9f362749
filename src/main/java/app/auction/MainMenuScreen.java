package app.auction;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Shows one row per list in the client, with a type icon and item count, and edits search lists.
 */
public class MainMenuScreen extends List implements CommandListener 
{
  static Wireless app = null;
  static ItemListScreen itemList = null;
  static TextBox searchBox = null;
  static String searchText = null;
  /**
   * Indexed by kind, so types must be 0 to 8. Entries 4 and 7 use the same image.
   */
  static Image[] listIcons = new Image[9];
  
  // Commands
  Command viewCommand =      new Command("View", Command.OK, 1);
  Command syncCommand =      new Command("Sync", Command.ITEM,  2);
  Command syncAllCommand =   new Command("Sync All", Command.ITEM,  3);
  Command newCommand =      new Command("New", Command.SCREEN, 4);
  Command editCommand =      new Command("Edit", Command.SCREEN, 5);
  Command deleteCommand =    new Command("Delete", Command.ITEM, 6);
  Command settingsCommand =  new Command("Settings", Command.SCREEN, 7);
  Command exitCommand =      new Command("Exit", Command.EXIT, 8);
  Command helpCommand =      new Command("Help", Command.HELP, 9);
  Command aboutCommand =     new Command("About", Command.SCREEN, 10);
  /**
   * Done and Cancel belong to the search box, whose listener is this screen.
   */
  Command doneCommand =    new Command("Done", Command.OK, 1);
  Command cancelCommand =  new Command("Cancel", Command.CANCEL, 2);

  /**
   * Constructor. Create the main menu.
   */
  public MainMenuScreen(Wireless app)
  {
    super("Auctora Mobile", List.IMPLICIT);
    MainMenuScreen.app = app;

    this.addCommand(viewCommand);
    this.addCommand(syncCommand);
    this.addCommand(syncAllCommand);
    this.addCommand(newCommand);
    this.addCommand(editCommand);
    this.addCommand(deleteCommand);
    this.addCommand(settingsCommand);
    this.addCommand(exitCommand);
    this.addCommand(helpCommand);
    this.addCommand(aboutCommand);
    this.setCommandListener(this);
    
    try
    {
      // A failed load leaves this icon and every later one null, and those rows show text only.
      listIcons[0] = Image.createImage("/Res/watchicon.png");
      listIcons[1] = Image.createImage("/Res/bidicon.png");
      listIcons[2] = Image.createImage("/Res/wonicon.png");
      listIcons[3] = Image.createImage("/Res/losticon.png");
      listIcons[4] = Image.createImage("/Res/sellicon.png");
      listIcons[5] = Image.createImage("/Res/soldicon.png");
      listIcons[6] = Image.createImage("/Res/unsoldicon.png");
      listIcons[7] = Image.createImage("/Res/sellicon.png");
      listIcons[8] = Image.createImage("/Res/searchicon.png");
    }
    catch (Exception e){}
    
 }// constructor



  /**
   * Handle commands.
   */
  public void commandAction( Command c, Displayable d )
  {
    boolean viewItem = ( (SELECT_COMMAND == c) | (viewCommand == c) );

    // open selected list
    if ( viewItem )
    {
      openItemList();
    }//?viewItem
    
    // sync
    else if ( syncCommand == c )
    {
      Wireless.returnScreen = this;
      // Points the client at the highlighted list before the worker syncs it.
      Wireless.service.moveToIndex( this.getSelectedIndex() );
      Thread runner = new Thread(app);
      Wireless.action = Wireless.RUN_SYNC;
      runner.start();
    }//?syncCommand
    
    // sync all
    else if ( syncAllCommand == c )
    {
      Wireless.returnScreen = this;
      Wireless.service.moveToIndex( this.getSelectedIndex() );
      Thread runner = new Thread(app);
      Wireless.action = Wireless.RUN_SYNC_ALL;
      runner.start();
    }//?syncAllCommand
    
    // exit command
    else if ( exitCommand == c )
    {
      // notifyDestroyed() does not call destroyApp(), so it is called first.
      app.destroyApp( true );
      app.notifyDestroyed();
    }// ?exitCommand
    
    // new search
    else if ( newCommand == c )
    {
      showSearchBox(true);
    }// ?newCommand
    
    // edit search
    else if ( editCommand == c )
    {
      showSearchBox(false);
    }// ?editCommand
    
    // done command
    else if ( doneCommand == c )
    {
      saveSearch();
    }// ?doneCommand
    
    // cancel command
    else if ( cancelCommand == c )
    {
      Wireless.display.setCurrent(this);
      searchBox = null;
    }

    // delete search
    else if ( deleteCommand == c )
    {
      deleteSearch();
    }// ?deleteCommand

    // show settings
    else if ( settingsCommand == c){ app.showSettings(this); }

    // show help
    else if ( helpCommand == c){ app.showHelp(); }

    // show about
    else if ( aboutCommand == c){ app.showAbout(); }
  }// commandAction

  
  /** Open the selected item list. */
  public void openItemList ()
  {
    boolean empty = false;
    
    Wireless.service.moveToIndex( this.getSelectedIndex() );
    
    
    // An empty list is synced first only when caching is on. Otherwise it opens as it is.
    if (0 == Wireless.service.listData.items.size() && AuctionClient.cacheEnabled) empty = true;
    
    // Created before the sync so the worker can reload it and return to it.
    if (null == itemList) itemList = new ItemListScreen(app);

    if (true == empty)
    {
      Wireless.returnScreen = itemList; 
      Thread runner = new Thread(app);
      Wireless.action = Wireless.RUN_SYNC;
      runner.start();
    }
    else
    {
      itemList.loadItems();
      Wireless.display.setCurrent(itemList);
    }
    
  }// openItemList

  
  /** Display a search form. */
  public void showSearchBox (boolean newSearch)
  {
    // New searches start with an empty box. Edits are prefilled with the selected list's name.
    searchText = null;
    
    if ( false == newSearch ) 
    {
      Wireless.service.moveToIndex( this.getSelectedIndex() );
      searchText = Wireless.service.listData.name;
    }
    
    // Keyword of up to 256 characters, any input.
    searchBox = new TextBox("Search Keyword", searchText, 256, 0);
    searchBox.addCommand(doneCommand);
    searchBox.addCommand(cancelCommand);
    searchBox.setCommandListener(this);
    
    Wireless.display.setCurrent(searchBox);
  }// showSearchBox
  
  
  /** Save the search box text as a new list. */
  public void saveSearch ()
  {
    if ( null != searchBox)
    {
      String keyword = searchBox.getString();
      // The keyword becomes a one-element search document. For example, "lamp" gives "<search
      // name='lamp' />"; a keyword that holds ' is quoted with ", as extractValue takes either.
      char quote = ( -1 == keyword.indexOf('\'') ) ? '\'' : '"';
      if( false == Wireless.service.parseLists( new StringBuffer().append("<search name=").append(quote).append(keyword).append(quote).append(" />").toString() ) )
      {
        String errorMessage  = "Unable to add new search list.";
        Alert alert = new Alert("Auctora Mobile", errorMessage, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Wireless.display.setCurrent(alert);
      }
      else
      {
        Wireless.service.moveToIndex(0);
        while ( !keyword.equals(Wireless.service.listData.name) && Wireless.service.stepRecord(true) );
      }
      // Rebuilt whether or not parsing succeeded.
      this.refreshMenu();
    }
    Wireless.display.setCurrent(this);
    searchBox = null;
  }// saveSearch


  /** Delete a selected search list. */
  public void deleteSearch()
  {
    Wireless.service.moveToIndex( this.getSelectedIndex() );
    
    // try to delete the selected record
    if ( Wireless.service.deleteCurrentRecord() )
    {
      this.refreshMenu();
    }
    
    else
    {      
      // When no record can be reached at index 0, the list store is reopened instead of showing an
      // alert.
      if ( false == Wireless.service.moveToIndex(0) )
      {
        Wireless.service.openListStore();
      }
      else
      {
        String errorMessage  = "Unable to delete. You can only delete search lists.";
        Alert alert = new Alert("Auctora Mobile", errorMessage, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Wireless.display.setCurrent(alert);
      }
    }
  }// deleteSearch





  /** Fill the menu based upon the existing searches in AuctionClient. */
  public void refreshMenu ()
  {
    // clear the list
    while ( 0 != this.size() )
    {
      this.delete(0);
    }
    
    // add the menu entries
    int selected = AuctionClient.currentIndex;
        
    // The selection was saved before this line, because moveToIndex and stepRecord change the
    // current index.
    if ( Wireless.service.moveToIndex(0) )
    {
      String menuString;
      int iconIndex = 0;
      int itemCount = 0;
      
      do
      {
        try
        {
          // A kind outside 0 to 8 throws here, and that row is skipped.
          iconIndex = Wireless.service.listData.kind;
          itemCount = Wireless.service.listData.items.size();
          menuString=  new StringBuffer().append(Wireless.service.listData.name).append(" [").append(itemCount).append("] ").toString();
          this.append( menuString , listIcons[iconIndex] );
        }catch (Exception e){}
      }
      while ( Wireless.service.stepRecord(true) );
      // The walk leaves the client on the last list, so it goes back to the one it was on.
      Wireless.service.moveToIndex( selected );
    }// ?moveToIndex
    
    // reset the selection
    try{this.setSelectedIndex( selected, true );} catch (Exception e) {}
    
  }// refreshMenu


}// MainMenuScreen
