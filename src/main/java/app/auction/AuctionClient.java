/*
 * Caches auction lists and items in RMS record stores and refreshes them from an HTTP API whose
 * replies are scanned with indexOf and extractValue. Lists sit one per record; the statics
 * listStore, listEnum, recordId and currentIndex mark the current list, whose fields live in
 * listData, and list moves, reads and saves go through them. Items sit in a second store, indexed
 * by the parallel vectors item.ids and item.recordIds, which parseItem, selectItemById and
 * saveItem keep in step while filling the shared item. Requests go through downloadBytes and
 * openConnection, which attach account parameters built by loadSettings, so the constructor loads
 * settings first.
 */
package app.auction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AuctionClient {
	/**
	 * Supplies host, URI path and gateway flag only in loadSettings' fallback path, when no
	 * options record could be read.
	 */
	Defaults defaults = new Defaults();
	// Adds the debug flag to every request
	static boolean debugMode = false;
	/**
	 * Set by the constructor and read by loadSettings for descriptor properties; being static, a
	 * later instance replaces it for all.
	 */
	static MIDlet midlet;

	/**
	 * Set on failure by the fetch, add, delete and network methods so a caller can show why a
	 * false or empty result came back; fetchList clears it to "" before each request.
	 */
	static String lastError;
	static String optionsStoreName = "Opts";
	static String listStoreName = "List";
	static String itemStoreName = "Item";

	/**
	 * Rebuilt by loadSettings and saveSettings, and read by openConnection on every request, so it
	 * has to be built before the first network call.
	 */
	static String queryParams; // generated from userName password serial imei site fields

	/*************************************************************************
	 * GLOBAL APPLICATION SETTINGS
	 *************************************************************************/
	static String userName;
	static String password;
	static String site;
	static String serialNumber;
	static String imei;
	static String lastMessage;

	static String queryBuffer;
	static String imageTag;

	static String userAgent;
	/**
	 * Used both as the URL host and by openConnection to tell API requests, which carry the
	 * account, from other hosts.
	 */
	static String host;
	/**
	 * Ends in "?" by default, so the "name=..." text the callers append follows it directly as the
	 * first query parameter.
	 */
	static String uriPath;
	static boolean cacheEnabled = true;
	static boolean imageLoadEnabled = true;

	static boolean autoRefresh = true;
	static boolean verified = true;

	/**
	 * Zero-based position of the current list in the list store's enumeration; parseLists sets it
	 * to -1 while a new list is being added, and saveListRecord recomputes it afterwards.
	 */
	static int currentIndex; // current menu index
	/**
	 * Position of the current item in item.ids and item.recordIds; saveItem removes the entries at
	 * this position, so it must match itemRecordId.
	 */
	static int selectedIndex; // menu index for current item data

	/*************************************************************************
	 * Proxy and WAP Gateway Settings
	 *************************************************************************/
	static boolean wapGatewayEnabled = false;
	/**
	 * These gateway fields are read and written only when wapGatewayEnabled is true, both in
	 * serializeSettings and in openConnection.
	 */
	static String wapGatewayIp;
	static String wapGatewayApn;
	static String wapGatewayPort;
	static String wapSourceIp;
	static String wapSourcePort;
	static String tunnelUsername;
	static String tunnelPassword;
	static String wtlsOption;

	/*************************************************************************
	 * FIXED SIZE MENU RELATED VARIABLES USED FOR BROWSING MENUS
	 *************************************************************************/
	ListData listData = new ListData();
	/**
	 * In-memory copy of one list record; convertListData fixes its byte layout and
	 * readCurrentRecord refills it on every move.
	 */
	public class ListData {
		String name;	// may be of any content for dynamic search menus
		int pageNumber;
		/**
		 * parseLists uses these numbers as the index into its listTag and boxLabel arrays, so a
		 * kind and a tag position are the same value.
		 */
		int kind;	// watch=0, bid=1, won=2, lost=3, sell=4, sold=5, unsold=6, pending=7
		// 8=search results
		int pageCount;
		/**
		 * Item id strings in the order the server sent them; selectItemAt and moveSelection index
		 * into this vector.
		 */
		Vector items;	// item ids of the list
	}
	/**
	 * RMS id of the current list record, or -1 when the list has no record yet, in which case
	 * saveListRecord appends a new one.
	 */
	static int recordId = -1;
	static RecordStore listStore;
	static RecordEnumeration listEnum;

	/*************************************************************************
	 * DATA OF THE CURRENT ITEM
	 *************************************************************************/
	ItemData item = new ItemData();
	/**
	 * One shared instance: its scalar fields hold the currently selected item, while ids and
	 * recordIds index every cached item in the item store.
	 */
	public class ItemData {
		String itemId;
		String price;
		String description;
		boolean hasExtras;
		String buyNow;
		String bidPrice;
		String endTime;
		// The following values are empty when hasExtras is false
		String startTime;
		String quantity;
		String seller;
		String sellerRating;
		String bidder;
		String bidderRating;
		String imageUrl;
		/**
		 * ids and recordIds are parallel: position i in both describes the same cached record, and
		 * saveItem and selectItemById depend on that pairing.
		 */
		Vector ids;
		Vector recordIds;
	}
	/**
	 * RMS id of the record the current item was read from; -1 tells saveItem to add a record
	 * without deleting one first.
	 */
	static int itemRecordId = -1;
	static RecordStore itemStore;
	static RecordEnumeration itemEnum;

	static byte[] placeholderBytes = null;  // Downloaded placeholder image bytes
	private static Image placeholderImage = null;   // Fallback image for items without a picture
	private static Image alternateImage = null;     // Fallback image for items whose id starts with 'Y'
	/**
	 * Position of the selected item within listData.items, kept in bounds by moveSelection.
	 */
	static int itemIndex = 0;
	/**
	 * While true, deserializeItem stops after the id, so loadItems can index the whole store
	 * without decoding every field.
	 */
	boolean loadingItems = true;

	/**
	 * The order matters: settings give openConnection its host and queryParams, openListStore may
	 * wipe the item store on a first run, and loadItems then indexes whatever item records remain.
	 */
	public AuctionClient( Wireless midlet_in ) {
		midlet = midlet_in;
		loadSettings();	// load settings and default resources from RMS
		openListStore(); // open current lists
		loadItems();  // cache items for easy fetching
	}

	/**
	 * Wrapper functions for RS data access and manipulation
	 * The following are generic calls which can be used for any list
	 *************************************************************************/
	boolean openListStore() {
		// Opens the list store, creating it if needed, and positions on the saved currentIndex; an
		// empty store is seeded with the eight fixed empty lists, and because those lists refer to
		// no items, the item store is deleted and re-indexed. Any exception returns false.
		try {
			listStore = RecordStore.openRecordStore(listStoreName, true);
			listEnum = listStore.enumerateRecords(null, null, false);
			int numRecords = listEnum.numRecords();

			// The record count is only the starting capacity; parseLists replaces the vector when
			// it parses each list.
			listData.items = new Vector(numRecords);

			// Initialize an empty store
			if ( 0 == numRecords ) {
				// parseLists restores to the index it starts with, so setting 0 here leaves the
				// first seeded list current.
				currentIndex = 0;
				parseLists(
				"<lists><watch /><bid /><won /><lost /><sell /><sold /><unsold /><pending /></lists>");
				// Rebuild the item store
				try {
					// deleteRecordStore fails on a store that is still open, so the item store has
					// to be closed before the delete below.
					itemStore.closeRecordStore();
					itemEnum.destroy();
				} catch ( Exception rse ) {	// also when the item store isn't open yet
					// ignore
				}
				try {
					RecordStore.deleteRecordStore(itemStoreName);
				} catch ( RecordStoreException rse ) {
					// ignore
				}
				loadItems();
			}

			// The saved index may point past the end after lists were removed; the first list is
			// the fallback, and the method returns true even if that also fails.
			if(!moveToIndex(currentIndex)) moveToIndex(0);

			// Successfully opened store!
			return true;
		} catch ( Exception e ) {
		}
		// Fall through to failure
		return false;
	}

	/**
	 * Returns true whenever recordId is set, even if getRecord or decoding throws; in that case
	 * listData keeps whatever it held before.
	 */
	boolean readCurrentRecord() {
		if ( -1 != recordId) {
			try {
				// Read the record into the ListData fields
				convertListData(listStore.getRecord(recordId));
			} catch ( Exception e ) {
			}
			return true;
		}
		// Fall through to failure
		return false;
	}
	/**
	 * Writes listData back and then recomputes currentIndex by walking a fresh enumeration until
	 * the saved record id comes up; for example, with ids enumerated 3, 5, 9 and recordId 5, the
	 * walk sees 3 (index 0) then 5 (index 1) and stops with currentIndex 1.
	 */
	boolean saveListRecord() { // Save external changes to record
		byte[] bytes = convertListData(null);	// Convert current fields to a byte array
		if ( 0 < bytes.length ) {
			try {
				// A list that has a record is saved in place, so it keeps its id and its place
				if ( -1 != recordId) listStore.setRecord(recordId, bytes, 0, bytes.length);
				else recordId = listStore.addRecord(bytes, 0, bytes.length);

				// The enumeration was created without keepUpdated, so it would not contain a newly
				// added record; closing, reopening and enumerating again brings it in.
				listStore.closeRecordStore();
				listEnum.destroy();
				// Re-open record store to rebuild record ID list
				listStore = RecordStore.openRecordStore(listStoreName, true);
				listEnum = listStore.enumerateRecords(null, null, false);
				int prevId = -1;

				listEnum.reset();
				currentIndex = -1;
				while ( recordId != prevId ) {
					if ( -1 == (prevId = listEnum.nextRecordId()) ) break;
					++currentIndex;
				}

				// Fall through to success
				return true;
			} catch ( Exception e ) {
			}
		}
		return false;
	}
	
	/**
	 * Resets the enumeration and calls nextRecordId index+1 times, so index 2 makes three calls
	 * and leaves recordId on the third record; an index past the end throws, and currentIndex is
	 * put back to its old value.
	 */
	boolean moveToIndex(int index) {
		int prevIndex = currentIndex;
		try {
			listEnum.reset();  // This should yield the first element
			int i = 0;
			do {
				recordId = listEnum.nextRecordId();
			} while (++i < (index+1));
			currentIndex = index;
			// readCurrentRecord fails only when recordId is -1, so this mainly confirms a record
			// id was obtained.
			if(readCurrentRecord()) {
				return true;
			}
		} catch ( Exception e ) {
			// including RS Exceptions
		}
		currentIndex = prevIndex;
		return false;
	}
	
	/**
	 * Moves one record in either direction and shifts currentIndex to match; at either end of the
	 * enumeration the call throws before currentIndex changes, which is how the do-while loops in
	 * fetchAllItems and parseLists stop.
	 */
	boolean stepRecord(boolean forward) {
		try {
			if(forward) recordId = listEnum.nextRecordId();
			else recordId = listEnum.previousRecordId();

			if(forward) ++currentIndex;
			else --currentIndex;

			if(readCurrentRecord()) {
				return true;
			} else {
				// Undoes the counter change when no record was read, so currentIndex stays in step
				// with recordId.
				if(forward) --currentIndex;
				else ++currentIndex;
			}
		} catch ( Exception e ) {
			// including RS Exceptions
		}
		return false;
	}
	
	/**
	 * Deletes the current list and lands on the list before it; after reopening the store it walks
	 * from the start until it meets that previous id, counting currentIndex on the way, e.g. ids
	 * 3, 5, 9 with prevId 5 stop at index 1. With no previous list prevId stays -1 and the loop
	 * takes exactly one step, to the new first record.
	 */
	boolean deleteCurrentRecord() {
		if ( -1 != recordId ) {
			try {
				int prevId = -1;
				if(listEnum.hasPreviousElement()) {
					prevId = listEnum.previousRecordId();
				}

				listStore.deleteRecord( recordId );
				listStore.closeRecordStore();
				listEnum.destroy();
				
				// Re-open record store to rebuild record ID list
				listStore = RecordStore.openRecordStore( listStoreName, true );
				listEnum = listStore.enumerateRecords( null, null, false );

				currentIndex = -1;
				listEnum.reset();  // This should yield the first element
				while ( recordId != prevId ) {
					recordId = listEnum.nextRecordId();
					++currentIndex;
					if ( -1 == prevId ) break;
				}
				// readCurrentRecord fails only if no record id was reached, in which case the
				// enumeration is stepped back once.
				if ( readCurrentRecord() ) {
				} else {
					// Read the previous entry in the list
					stepRecord(false);
				}
				// Fall through to success
				return true;
			} catch ( Exception e ) {	// includes all RecordStore exceptions

			}
		}
		return false;
	}
	
	/**
	 * Works both ways: given bytes it fills listData and returns them unchanged, given null it
	 * encodes listData and returns the new array, or null if encoding throws. The layout is name,
	 * kind, pageNumber, pageCount, item count, then that many id strings, and both branches must
	 * keep that order.
	 */
	public byte[] convertListData( byte[] bytes ) {
		if ( null != bytes ) {
			// Convert byte array to our applications fields
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
				DataInputStream dis = new DataInputStream( bais );
				listData.name = dis.readUTF();
				listData.kind = dis.readInt();
				listData.pageNumber = dis.readInt();
				listData.pageCount = dis.readInt();
				int count = dis.readInt();
				listData.items = new Vector( count );
				for ( int i = 0; i < count; ++i ) {
					listData.items.addElement( dis.readUTF() );
				}
				bais.close();
				dis.close();
			} catch ( Exception ex ) {
			}
		} else {
			// convert app. fields to byte array and to return
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( baos );
				dos.writeUTF(listData.name);
				dos.writeInt(listData.kind);
				dos.writeInt(listData.pageNumber);
				dos.writeInt(listData.pageCount);
				int osize = listData.items.size();
				dos.writeInt( osize );
				for ( int i = 0; i < osize; ++i ) dos.writeUTF( listData.items.elementAt(i).toString() );
				bytes = baos.toByteArray();
				baos.close();
				dos.close();
			} catch ( Exception ex ) {
			}
		}
		return bytes;
	}

	/**
	 * Splits the reply at each "<item": a chunk runs from one "<item" to the next or to the end,
	 * so "<item id='1'/><item id='2'/></x>" gives "<item id='1'/>" and "<item id='2'/></x>". Each
	 * chunk that parseItem accepts adds its id, the new vector replaces the list's old items, and
	 * the list is saved; it always returns true.
	 */
	boolean parseItems(String items) {
		int endI = 0;
		int startI;

		listData.items = new Vector();

		// Read items to the end of the result-set
		while( -1 != (startI = items.indexOf("<item", endI)) ) {
			if ( -1 == (endI = items.indexOf("<item", startI+1)) ) {
				endI = items.length();
			}
			String itemParams = items.substring( startI, endI );
			if ( parseItem(itemParams) ) {
				// parseItem leaves the parsed item in the shared item, so its itemId is the id of
				// this chunk.
				listData.items.addElement(item.itemId);
			} // else discard resp chunk
		}
		// save the parsed value to disk
		saveListRecord();
		return true;
	}

	/**
	 * Wrapper functions for Item RS data access and manipulation
	 *************************************************************************/
	boolean loadItems() {
		// Rebuilds the id index from the item store, decoding only the id of each record because
		// loadingItems is true; records that fail to decode are left out, and item.itemId ends up
		// holding the last id read.
		try {
			itemStore = RecordStore.openRecordStore(itemStoreName, true);
			itemEnum = itemStore.enumerateRecords(null, null, false);
			itemEnum.reset();  // This should yield the first element
			int numRecords = itemEnum.numRecords();
			item.ids = new Vector(numRecords);
			item.recordIds = new Vector(numRecords);

			loadingItems = true;

			while(itemEnum.hasNextElement()) {
				itemRecordId = itemEnum.nextRecordId();
				// Read the record into the ItemData fields
				if(deserializeItem(itemStore.getRecord(itemRecordId))) {
					item.ids.addElement(item.itemId);
					item.recordIds.addElement(new Integer(itemRecordId));
				}
			}
			itemEnum.destroy();
			loadingItems = false;
		} catch ( Exception ex ) {
			loadingItems = false;
			return false;
		}
		return true;
	}

	/**
	 * Replaces rather than updates: the old record and its index entries at selectedIndex are
	 * removed, and the new record and entries are appended. With ids [A, B, C] and B selected at
	 * 1, the result is [A, C, B], so selectedIndex no longer points at the item afterwards.
	 */
	public boolean saveItem() {
		byte[] bytes = serializeItem();
		if ( 0 < bytes.length ) {
			try {
				if ( -1 != itemRecordId ) {
					itemStore.deleteRecord( itemRecordId );
					item.ids.removeElementAt(selectedIndex);
					item.recordIds.removeElementAt(selectedIndex);
				}
				// New vector elements are added here
				itemRecordId = itemStore.addRecord( bytes, 0, bytes.length );
				item.ids.addElement(item.itemId);
				item.recordIds.addElement(new Integer(itemRecordId));
				itemStore.closeRecordStore();
				itemStore = RecordStore.openRecordStore( itemStoreName, true );
				return true;
			} catch ( Exception ex ) {
			}
		}
		return false;
	}

	// itemId and selectedIndex go hand in hand
	public boolean selectItemById(String itemId) {
		// Reads the full cached record for the id into item and records its position. If reading
		// fails, the item store is deleted and re-indexed and false is returned, so parseItem
		// treats the item as new.
		int index = item.ids.indexOf(itemId);

		// If the item file exists it will be enumerated.
		// Therefore an id is either found or it isn't.
		if(-1 != index) {
			try {
				itemRecordId = ((Integer)item.recordIds.elementAt(index)).intValue();
				deserializeItem(itemStore.getRecord( itemRecordId ));
				selectedIndex = index;
				return true;
			} catch ( Exception ex ) {
				// On any error the item store is deleted and rebuilt
				try{
					// The store must be closed before deleteRecordStore can remove it.
					itemStore.closeRecordStore();
				} catch ( RecordStoreException e ) {}
				try{
					RecordStore.deleteRecordStore(itemStoreName);
				} catch ( RecordStoreException e ) {
				}
				loadItems();
			}
		}
		return false;
	}

	/**
	 * Maps a position in the current list to an item id and selects that item, storing the
	 * position in itemIndex only on success; a negative index throws in elementAt and gives false.
	 */
	boolean selectItemAt(int index) {
		if(index < listData.items.size()) {
			try {
				if ( selectItemById( listData.items.elementAt(index).toString() ) ) {
					itemIndex = index;
					return true;
				} else {
					if(cacheEnabled) { }
				}
			} catch ( Exception ex ) {
			}
		}
		return false;
	}

	/**
	 * Moves only while a neighbour exists, e.g. forward from the last position does nothing;
	 * itemIndex is changed before the lookup, so it moves even when selectItemById then returns
	 * false.
	 */
	boolean moveSelection(boolean forward){
		if(forward) {	// move to next item
			if(itemIndex < listData.items.size()-1) {
				++itemIndex;
				return selectItemById( listData.items.elementAt(itemIndex).toString() );
			}
		} else {// move to previous item
			if(0 != itemIndex) {
				--itemIndex;
				return selectItemById( listData.items.elementAt(itemIndex).toString() );
			}
		}
		return false;
	}

	/**
	 * Always answers false.
	 */
	boolean isReady() {
		return false;
	}

	/**
	 * Reads one item element; a chunk without an id is rejected. An uncached id gets every field
	 * from the reply, even empty ones, while a cached item is first loaded by selectItemById and
	 * then only non-empty reply values overwrite it. Descriptions are then unescaped, currency
	 * codes replaced, and the result written to the item cache.
	 */
	boolean parseItem(String result) {
		String id = extractValue("id=", result);
		if ( 0 == id.length() ) {
			return false;
		}
		String price = extractValue("price=", result);
		String desc = extractValue("desc=", result);
		String buy = extractValue("buy=", result);
		String bid = extractValue("bid=", result);
		String end = extractValue("end=", result);
		String qty= extractValue("qty=", result);
		String start = extractValue("start=", result);
		String seller = extractValue("seller=", result);
		String sellerRating= extractValue("srating=", result);
		String bidder= extractValue("bidder=", result);
		String bidderRating = extractValue("brating=", result);
		String img = extractValue("img=", result);
		if(!selectItemById(id)) {
			// Both set to -1 so that saveItem adds a fresh record and removes no index entries.
			selectedIndex = -1;
			itemRecordId = -1;
			item.itemId = id;
			item.price = price;
			item.description = desc;
			item.buyNow = buy;
			item.bidPrice = bid;
			item.endTime = end;
			item.quantity = qty;
			item.startTime = start;
			item.seller = seller;
			item.sellerRating = sellerRating;
			item.bidder = bidder;
			item.bidderRating = bidderRating;
			item.imageUrl = img;
		}
		else {
			// Item found in storage: only non-empty values replace the stored ones
			item.itemId = id;
			if (0 != desc.length()) {
				item.description = desc;
			}
			if ( price.length() > 0 ) {
				item.price = price;
			}
			// buyNow is the one field copied even when empty, so a reply without buy= clears the
			// stored value.
			item.buyNow = buy;
			if ( bid.length() > 0 ) {
				item.bidPrice = bid;
			}
			if ( qty.length() > 0 ) {
				item.quantity = qty;
			}
			if ( end.length() > 0 ) {
				item.endTime = end;
			}
			if ( start.length() > 0 ) {
				item.startTime = start;
			}
			if ( seller.length() > 0 ) {
				item.seller = seller;
			}
			if ( sellerRating.length() > 0 ) {
				item.sellerRating = sellerRating;
			}
			if ( bidder.length() > 0 ) {
				item.bidder = bidder;
			}
			if ( bidderRating.length() > 0 ) {
				item.bidderRating = bidderRating;
			}
		}

		// Each entity is replaced over the whole description in turn, so the order of these passes
		// decides what happens to text that an earlier pass turns into another entity.
		item.description = replaceAll(item.description, "&quot;", "\"");
		item.description = replaceAll(item.description, "&lt;", "<");
		item.description = replaceAll(item.description, "&gt;", ">");
		item.description = replaceAll(item.description, "&#34;", "\"");
		item.description = replaceAll(item.description, "&#35;", "#");
		item.description = replaceAll(item.description, "&#36;", "$");
		item.description = replaceAll(item.description, "&#37;", "%");
		item.description = replaceAll(item.description, "&#38;", "&");
		item.description = replaceAll(item.description, "&#39;", "'");
		item.description = replaceAll(item.description, "&#40;", "(");
		item.description = replaceAll(item.description, "&#41;", ")");
		item.description = replaceAll(item.description, "&#60;", "<");
		item.description = replaceAll(item.description, "&#61;", "=");
		item.description = replaceAll(item.description, "&#62;", ">");
		item.description = replaceAll(item.description, "&amp;", "&");	// last, so "&amp;lt;" gives "&lt;"

		// Currency symbolization
		String POUND = "\u00A3";
		String EURO = "\u20AC";
		String YEN = "\u00A5";
		// The spaced code is replaced first so "GBP 12.00" becomes "£12.00" without a gap; the
		// bare-code pass then handles codes with no following space, such as "12.00GBP".
		item.price = replaceAll(item.price, "GBP ", POUND);
		item.buyNow= replaceAll(item.buyNow, "GBP ", POUND);
		item.price = replaceAll(item.price, "GBP", POUND);
		item.buyNow= replaceAll(item.buyNow, "GBP", POUND);
		item.price = replaceAll(item.price, "EUR ", EURO);
		item.buyNow= replaceAll(item.buyNow, "EUR ", EURO);
		item.price = replaceAll(item.price, "EUR", EURO);
		item.buyNow= replaceAll(item.buyNow, "EUR", EURO);
		item.price = replaceAll(item.price, "YEN ", YEN);
		item.buyNow= replaceAll(item.buyNow, "YEN ", YEN);
		item.price = replaceAll(item.price, "YEN", YEN);
		item.buyNow= replaceAll(item.buyNow, "YEN", YEN);

		// Writes the item to the cache; the method reports true whatever saveItem returns.
		saveItem();
		return true;
	}
	
	/**
	 * Writes id, description, price, buyNow, bidPrice, endTime, the hasExtras flag and then the
	 * seven extra strings, the order deserializeItem reads. hasExtras is forced true, so every
	 * record carries the extras, and all thirteen strings must be non-null because writeUTF throws
	 * on null and the method then returns null.
	 */
	public byte[] serializeItem(){
		byte[] bytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			dos.writeUTF(item.itemId);
			dos.writeUTF(item.description);
			dos.writeUTF(item.price);
			dos.writeUTF(item.buyNow);
			dos.writeUTF(item.bidPrice);
			dos.writeUTF(item.endTime);
			item.hasExtras = true;
			dos.writeBoolean(item.hasExtras);
			if(item.hasExtras) {
				dos.writeUTF(item.startTime);
				dos.writeUTF(item.quantity);
				dos.writeUTF(item.seller);
				dos.writeUTF(item.sellerRating);
				dos.writeUTF(item.bidder);
				dos.writeUTF(item.bidderRating);
				dos.writeUTF(item.imageUrl);
			}
			bytes = baos.toByteArray();
			baos.close();
			dos.close();
		} catch ( Exception ex ) {
		}
		return bytes;
	}

	/**
	 * Reads the layout serializeItem writes; during loadItems it stops after the id. Records whose
	 * flag is false get empty extras. Any read error returns false with item partly overwritten.
	 */
	public boolean deserializeItem(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
			DataInputStream dis = new DataInputStream( bais );
			item.itemId = dis.readUTF();
			if ( true == loadingItems ) {
				return true;
			}
			item.description = dis.readUTF();
			item.price = dis.readUTF();
			item.buyNow = dis.readUTF();
			item.bidPrice = dis.readUTF();
			item.endTime = dis.readUTF();

			//Optional Item Entries
			item.hasExtras = dis.readBoolean();
			if ( item.hasExtras ) {
				item.startTime = dis.readUTF();
				item.quantity = dis.readUTF();
				item.seller = dis.readUTF();
				item.sellerRating = dis.readUTF();
				item.bidder = dis.readUTF();
				item.bidderRating = dis.readUTF();
				item.imageUrl = dis.readUTF();
			} else {
				item.startTime = "";
				item.quantity = "";
				item.seller = "";
				item.sellerRating = "";
				item.bidder = "";
				item.bidderRating = "";
				item.imageUrl = "";
			}
			
		} catch ( Exception ex ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Higher level programming
	 ********************************************************************/
	boolean fetchAllItems() {
		// Refreshes every stored list from the first: kinds 0 to 3 share one "buy" request and
		// kinds 4 to 7 one "sell" request, since parseLists stores every list found in a reply,
		// while each search list needs its own request. The stepRecord loop relies on fetchList
		// leaving the position where it was, which parseLists and saveListRecord arrange; a failed
		// request returns false without restoring the position.
		boolean fetchedBuy = false;
		boolean fetchedSell = false;
		int restoreIndex = currentIndex;
		if(moveToIndex(0)) {
			do {
				if(null != listData.name) {
					switch(listData.kind) {
						case 0: case 1: case 2: case 3:
							if(!fetchedBuy) {
								if(fetchList()) fetchedBuy = true;
								else return false;
							}
							break;
						case 4: case 5: case 6: case 7:
							if(!fetchedSell) {
								if(fetchList()) fetchedSell = true;
								else return false;
							}
							break;
						default:
							if(false == fetchList()) return false;
					}
				}
			} while(stepRecord(true));
		}
		moveToIndex(restoreIndex);
		return true;
	}
	
	/**
	 * For each tag it cuts that list's text out of the reply and refreshes the stored list of that
	 * kind, or of that name for a search list, otherwise adding a new one. The text runs from
	 * "<tag" to the closing "</tag", or for a self-closing tag to just past "/>", e.g. "<watch
	 * />". Only the first occurrence of each tag is read, so one reply updates at most one search
	 * list.
	 */
	boolean parseLists(String lists) {	// Parse list lists into list items and item ids
		
		int restoreIndex = currentIndex;	// Initial state is the active page 
		
		// Tag positions equal list kinds and the null entry ends the loop; boxLabel has no search
		// entry because a search list takes its name from the reply.
		String [] listTag = { "watch", "bid", "won", "lost", "sell", "sold", "unsold", "pending", "search", null };
		String [] boxLabel = { "Watching", "Bidding", "Won", "Lost", "Selling", "Sold", "Unsold", "Pending", null };
		
		for(int tag = 0; null != listTag[tag]; ++tag) {
			
			int endI = 0;
			int beginI = 0;
			if(-1 == (beginI = lists.indexOf("<"+listTag[tag]))) { // tag doesn't exist in fetched data
				continue;
			}
			if ( -1 == (endI = lists.indexOf(("</" + listTag[tag]), beginI + 1)) ) {
				if(-1 != (endI = lists.indexOf(">", beginI + 1))) {
					if('/' == lists.charAt(endI-1)) endI = endI+1;
					else endI = lists.length();
				} else endI = lists.length();
			}
			String results = lists.substring( beginI, endI );

			boolean missingList = true;
			// The matching list becomes current before parseItems, so its record is the one
			// saveListRecord overwrites.
			if(moveToIndex(0)) {
				// Look for a stored list of this kind; search lists must also match by name
				do {
					if(null != listData.name) {
						if(listData.kind == tag) {
							if(8 == tag) {	// dynamic search content
								if(listData.name.equals(extractValue("name=", results))) {
									missingList = false;
									parseItems(results);	// use & update existing items
									break;
								}
							} else {
								missingList = false;
								parseItems(results);
								break;
							}
						}
					}
				} while(stepRecord(true));
			}
			if(missingList) { // Add only missing lists
				// With both at -1, parseItems' save appends a new record and saveListRecord then
				// finds its position.
				currentIndex = -1;
				recordId = -1;
				if(8 == tag) {
					listData.name = extractValue("name=", results);
				}
				else {
					listData.name = boxLabel[tag];
				}
				listData.kind = tag;
				listData.pageNumber = 0;
				listData.pageCount = 0;
				parseItems(results);
			}
		}
		// Returns to the list that was current on entry, which fetchAllItems needs to keep
		// stepping.
		moveToIndex(restoreIndex);
		return true;
	}

	boolean fetchList() {	// Fetch current list from network
		
		// Kinds outside 4 to 8 fall to the default and use "buy"; for a search list the encoded
		// name is itself the request, e.g. "red shoes" is sent as "red+shoes". A reply containing
		// "<error msg=" sets lastError and fails; otherwise search replies feed the current list
		// and other replies go to parseLists.
		if ( 0 == listData.name.length() ) {
			lastError = "Unknown List.";
			return false;
		}
		
		String action;			// var to track kind parameter on remote calls
		
		// Select the command name based on list type
		switch ( listData.kind ) {
			case 0: case 1: case 2: case 3:
			default: action = "buy";
				break;
			case 4: case 5: case 6: case 7:
				action = "sell";
				break;
			case 8:	// Search results.  Use listData.name as search criteria
				action = encode(listData.name);
				break;
		}

		lastError = "";
		String response = "";
		try {
			// ByteArrayOutputStream.toString decodes the body with the platform's default
			// encoding.
			response = downloadBytes( "http://" + host + uriPath + "name=" + action, true ).toString();
		} catch ( Exception ex ) {
			lastError = ex.getMessage();
			return false;
		}
		// Check for error results
		int errorPos = response.indexOf("<error msg=");
		if(-1 != errorPos) {
			// The offset 12 skips the eleven characters of "<error msg=" and the opening quote, so
			// "<error msg='Bad login'/>" yields "Bad login"; the message has to be in single
			// quotes.
			lastError = response.substring(errorPos+12, response.indexOf("'",errorPos+12));
			return false;
		}
		// Parse response XML
		if(8 == listData.kind) {
			return parseItems(response);
		} else {
			return parseLists(response);
		}
	}

	boolean fetchItem() {
		// gets details of item using id as query term
		if ( 0 == item.itemId.length() ) {
			lastError = "Unknown Item";
			return false;
		}
		String response = "";
		try {
			response = downloadBytes( "http://" + host + uriPath + "name=item&id=" + item.itemId, true ).toString();
		} catch ( Exception ex ) {
			lastError = ex.getMessage();
			return false;
		}
		if ( 0 != response.length() ) {
			parseItem(response);
		} else {
			lastError = "Network request returned no response.";
			return false;
		}
		return true;
	}

	public boolean deleteItem() {
		// lastError is preset before each stage, so a failure reports the last stage reached;
		// fetchResponse returns "" on any error, which cannot contain "<ok />".
		lastError = "Unknown Item";
		if ( 0 != item.itemId.length() ) {
			lastError = "General Network Failure.";
			if ( -1 != fetchResponse("http://" + host + uriPath + "name=del&id=" + item.itemId, true).indexOf("<ok />") ) {
				// The item leaves the current list too
				listData.items.removeElement(item.itemId);
				return saveListRecord();
			}
		}
		// Fall through to failure mode
		return false;
	}

	public boolean addItem() {
		return addItemWithMax("");
	}

	public boolean addItemWithMax( String max ) {
		// The max value is form-encoded; addItem passes "", which sends an empty "&max=". Success
		// needs a reply containing "<ok />", otherwise lastError takes the server's message or a
		// general one.
		if ( 0 == item.itemId.length() ) {
			lastError = "Unknown Item";
			return false;
		}
		String response = "";
		try {
			response = downloadBytes( "http://" + host + uriPath + "name=add&id=" + item.itemId +
					"&max=" + encode(max), true ).toString();
			if ( (0 != response.length()) && (-1 != response.indexOf("<ok />")) ) {
				return true;
			}
		} catch ( Exception ex ) {
			lastError = ex.getMessage();
			return false;
		}
		int errorPos = response.indexOf("<error msg=");
		if(-1 != errorPos) {
			lastError = response.substring(errorPos+12, response.indexOf("'",errorPos+12));
		} else {
			lastError = "General Network Error.";
		}
		return false;
	}

	public String fetchResponse( String params, boolean httpPostMode ) {
		// Returns the body only when it is non-empty and has no "<error" tag, otherwise sets
		// lastError and returns "". Values are read from the error tag onward, so "<error
		// msg='Expired' id='7'/>" gives "Expired [7] ".
		try {
			String result = downloadBytes( params, httpPostMode ).toString();
			if ( 0 == result.length() ) {
				lastError = "Network request returned no data.";
			} else {
				// Report an <error msg='...' id='...'/> response
				int errorPos = result.indexOf("<error");
				if(-1 != errorPos) {
					lastError = extractValue("msg=", result.substring(errorPos)) + " [" + extractValue("id=", result.substring(errorPos)) + "] ";
				} else {
					return result;
				}
			}
		} catch ( Exception ex ) {
			lastError = ex.getMessage();
		}
		return "";
	}

	/**
	 * Opens the connection, following redirects, accepts status 200 or 100 and copies the body in
	 * 4096-byte reads. Every failure, a bad status included, is rethrown as a plain Exception
	 * wrapping the message in "Network Error [...]". The connection and stream are closed in
	 * finally whether or not reading succeeded.
	 */
	public ByteArrayOutputStream downloadBytes( String url, boolean httpPostMode ) throws Exception {
		ByteArrayOutputStream baos = null;
		HttpConnection c = null;
		InputStream is = null;
		int rc;
		try {
			c = openConnection( url, null, httpPostMode );
			is = c.openDataInputStream();
			baos = new ByteArrayOutputStream();
			rc = c.getResponseCode();
			if ( ( rc != HttpConnection.HTTP_OK ) && ( rc != 100 ) ) {
				throw new Exception("HTTP " + rc + " " + c.getResponseMessage() );
			}
			int ch;
			byte []inputBuffer = new byte[ 4096 ];
			while( (ch = is.read(inputBuffer)) != -1 ) {
				baos.write( inputBuffer, 0, ch );
			}
		} catch ( Exception ex ) {
			throw new Exception("Network Error [" + ex.getMessage() + "]" );
		} finally {
			if ( null != c ) {
				c.close();
				if ( null != is ) is.close();
				c = null;
			}
		}
		return baos;
	}

	/**
	 * Downloads the item's picture when image loading is on and fetches the shared placeholder
	 * bytes once per run. A decoded picture is returned; otherwise ids starting with 'Y' get
	 * alternateImage and others placeholderImage.
	 */
	Image loadImage() {
		byte[] bytes = null;
		Image img = null;
		try {
			if ( imageLoadEnabled ) {
				if (0 == item.imageUrl.length()) {
					// With no stored URL, one is built from the item id without its first
					// character and kept in item.imageUrl for later calls.
					item.imageUrl = "http://thumbs.ebay.com/pict/" + item.itemId.substring(1) + ".jpg";
				}
				bytes = downloadBytes( item.imageUrl, false ).toByteArray();
			}
		} catch ( Exception ex ) {
		}
		try {
			if ( null == placeholderBytes ) {
				placeholderBytes = downloadBytes( "http://thumbs.ebay.com/pict/3111111111.jpg", false ).toByteArray();
			}
		} catch ( Exception ex ) {
		}
		boolean makingPlaceHolder = true;
		try {
			if ( null != bytes && bytes != placeholderBytes ) {
				try {
					img = Image.createImage( bytes, 0, bytes.length );
				} catch ( Exception ex ) {
					// A picture that fails to decode turns image loading off for the rest of the
					// run, and saveSettings would store that.
					imageLoadEnabled = false;
				}
				if ( null != img ) {
					makingPlaceHolder = false;
				}
			}
		} catch ( Exception ex ) {
		}

		if ( makingPlaceHolder ) {
			if ( 'Y' == item.itemId.charAt(0) ) {
				img = alternateImage;
			} else {
				img = placeholderImage;
			}
		}
		return img;
	}

	/**
	 * Opens an HTTP connection for url and follows redirects until a response that is not a
	 * redirect, returning that connection open for the caller to read and close. API-host requests
	 * get the account parameters both appended to the URL and, in POST mode, as the body; gateway
	 * options are appended to every URL. The listener sees each connection, redirects included,
	 * with the caller's original URL.
	 */
	public static HttpConnection openConnection( String url, ConnectionListener listener, boolean httpPostMode ) throws IOException {

		HttpConnection c = null;
		String originalUrl = url;

		// The body ends with a blank line; non-API hosts get only the blank line.
		String postData = queryParams + "\r\n\r\n";
		String appendedQueryBuffer = "";

		if ( wapGatewayEnabled ) { // Add any tunnel data after the query parameters
			appendedQueryBuffer += (";WapGatewayIP=" + wapGatewayIp);
			appendedQueryBuffer += (";WapGatewayAPN=" + wapGatewayApn);
			appendedQueryBuffer += (";WapGatewayPort=" + wapGatewayPort);
			appendedQueryBuffer += (";WapSourceIP=" + wapSourceIp);
			appendedQueryBuffer += (";WapSourcePort=" + wapSourcePort);
			appendedQueryBuffer += (";TunnelAuthUsername=" + tunnelUsername);
			appendedQueryBuffer += (";TunnelAuthPassword=" + tunnelPassword);
			appendedQueryBuffer += ";WapEnableWTLS=false";
			appendedQueryBuffer += wtlsOption;
		}

		// The account goes to the API host alone, not to a picture's or a redirect's other host
		boolean apiHost = url.startsWith( "http://" + host + "/" );
		while ( url != null ) { // follows redirects
			// With the default path, a call for name=buy becomes
			// ".../get.php?name=buy&user=...&pass=...", the "&" joining the account to the
			// caller's parameters, followed by any gateway options.
			c = (HttpConnection)Connector.open( url + (apiHost ? "&" + queryParams : "") + appendedQueryBuffer, Connector.READ_WRITE );
			c.setRequestProperty( "User-Agent", userAgent );
			c.setRequestProperty( "Content-Language", "en-US" );
			c.setRequestProperty( "Connection", "Close" );
			c.setRequestProperty( "Host", host );
			// The POST body must be written before getResponseCode, which sends the request.
			if ( httpPostMode ) {
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty( "Content-type", "application/x-www-form-urlencoded");
				OutputStream out = c.openOutputStream();
				out.write( (apiHost ? postData : "\r\n\r\n").getBytes() );
				out.close();
			}
			if ( listener != null ) {
				listener.onConnection( originalUrl, c );
			}
			switch ( c.getResponseCode() ) {
				case HttpConnection.HTTP_TEMP_REDIRECT:
				case HttpConnection.HTTP_SEE_OTHER:
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_MOVED_PERM:
					url = c.getHeaderField("Location"); // Parse for Location: string
					if ( (url != null) && url.startsWith( "/" ) ) {
						// Relative location: prefix host and port
						StringBuffer buf = new StringBuffer();
						buf.append( "http://" );
						buf.append( c.getHost() );
						buf.append( ':' );
						buf.append( c.getPort() );
						buf.append( url );
						url = buf.toString();
					} else if ( url != null ) {
						apiHost = url.startsWith( "http://" + host + "/" );
					}
					// Each redirect connection is closed before the next one opens; only the final
					// connection is returned.
					c.close();
					break;
				default:
					url = null;
					break;
			}
		}
		return c;
	}

	/**
	 * Called by openConnection after request setup and before the response code is read; an
	 * IOException it throws propagates out of openConnection.
	 */
	public interface ConnectionListener {
		public void onConnection(String url, HttpConnection conn) throws IOException;
	}

	/**
	 * Replaces every occurrence left to right and resumes the search after the inserted text, so a
	 * substitute containing the sample is not rescanned: "a-b-c" with "-" to "--" gives "a--b--c".
	 * A null original or sample returns the original unchanged, and a null substitute deletes the
	 * matches.
	 */
	public String replaceAll( String original, String sample, String substitute ) {
		if ( original == null ) {
			return original;
		}
		if ( sample == null ) {
			return original;
		}
		if ( substitute == null ) {
			substitute = "";
		}
		for ( int i = original.indexOf( sample ); i != -1; i = original.indexOf(sample, i + substitute.length()) ) {
			original = original.substring(0, i) + substitute + original.substring( i + sample.length() );
		}
		return original;
	}

	// Form-encodes a query value: letters, digits and -_.* stay, a space gives +, the rest %XX of UTF-8
	static String encode( String value ) {
		// For example "a b&ü" gives "a+b%26%C3%BC"; String.valueOf turns a null value into the
		// text "null" before encoding.
		StringBuffer buf = new StringBuffer();
		try {
			byte[] bytes = String.valueOf(value).getBytes("UTF-8");
			for ( int i = 0; i < bytes.length; ++i ) {
				// Java bytes are signed, so the mask keeps values 0x80 and above positive; without
				// it b >> 4 would index outside the hex table.
				int b = bytes[i] & 0xFF;
				if ( ('a' <= b && b <= 'z') || ('A' <= b && b <= 'Z') || ('0' <= b && b <= '9') || -1 != "-_.*".indexOf(b) ) buf.append( (char)b );
				else if ( ' ' == b ) buf.append( '+' );
				else buf.append( '%' ).append( "0123456789ABCDEF".charAt(b >> 4) ).append( "0123456789ABCDEF".charAt(b & 15) );
			}
		} catch ( Exception ex ) {
		}
		return buf.toString();
	}

	// Returns the value after paramName, delimited by the character that follows it
	public String extractValue( String paramName, String source ) {
		int paramStartPos;
		int paramEndPos;
		// The first character after the name is the delimiter, so extractValue("id=", "<item
		// id='42' price=\"3\"/>") finds the quote after id=, returns "42", and would read a
		// double-quoted value the same way. Only the first occurrence counts, and a missing name
		// or closing delimiter gives "".
		if (-1 != (paramStartPos = source.indexOf(paramName))) {
			paramStartPos += paramName.length();
			if (-1 != (paramEndPos = source.indexOf(source.charAt(paramStartPos), paramStartPos+1))) {
				return source.substring(paramStartPos+1, paramEndPos);
			}
		}
		return "";
	}

	/**
	 * Reads the first record of the options store, opened without create, so a missing store
	 * throws and the defaults below are set instead; a found record is decoded by
	 * serializeSettings. queryParams is built after either path.
	 */
	public boolean loadSettings() {
		RecordEnumeration optionsEnum = null;
		try {
			RecordStore optionsStore = RecordStore.openRecordStore(optionsStoreName, false);
			optionsEnum = optionsStore.enumerateRecords( null, null, false );
			optionsEnum.reset();
			if ( optionsEnum.hasNextElement() ) {
				serializeSettings(optionsStore.getRecord(optionsEnum.nextRecordId()));
			}
			optionsStore.closeRecordStore();
		} catch ( Exception ex ) {
			// No stored settings: use the defaults
			cacheEnabled = true;
			imageLoadEnabled = true;
			autoRefresh = true;
			verified = true;
			currentIndex = 0;
			selectedIndex = 0;
			/*************************************************************************
			 * IMEI
			 *************************************************************************/
			// Try to find the device IMEI
			imei = System.getProperty("phone.imei");
			// The IMEI is looked up through several system properties, then the descriptor, then
			// the fixed text "J2ME", so it is never null on this path.
			if (null == imei) {
				imei = System.getProperty("com.siemens.IMEI");
			}
			if (null == imei) {
				imei = System.getProperty("IMEI");
			}
			if (null == imei) {
				imei = System.getProperty("profiles.imei");
			}

			// JAD entry
			try {
				if (null == imei) {
					imei = midlet.getAppProperty("abidia-imei");
				}
			} catch ( Exception npex ) {
			}
			if ( null == imei ) {
				imei = "J2ME";
			}

			/*************************************************************************
			 *  URL HOST SERVER
			 *************************************************************************/
			try {
				// getAppProperty gives null for an absent descriptor entry, which selects the
				// Defaults value; the try also covers midlet being null.
				host = midlet.getAppProperty( "abidia-host" );
			} catch ( Exception npex ) {
			}
			if ( null == host ) {
				host = defaults.defaultHost;
			}
			/*************************************************************************
			 *  QUERY LOCATION
			 *************************************************************************/
			try {
				uriPath = midlet.getAppProperty( "abidia-uri" );
			} catch ( Exception npex ) {
			}
			if ( null == uriPath ) {
				uriPath = defaults.defaultUri;
			}
			/*************************************************************************
			 *  USER AGENT
			 *************************************************************************/
			userAgent = "Mobile-Client/";
			
			// The result reads "Mobile-Client/" plus the descriptor's MIDlet-Version, then the
			// platform, configuration, profiles, encoding and locale properties that exist, each
			// followed by "; " inside parentheses.
			try {
				userAgent += (midlet.getAppProperty("MIDlet-Version") + " (");
			} catch ( Exception npex ) {
				userAgent += "2.1.x (";
			}
			if( (null != System.getProperty("microedition.platform"))) {
				userAgent += (System.getProperty("microedition.platform") + "; ");
			}
			if( (null != System.getProperty("microedition.configuration"))) {
				userAgent += (System.getProperty("microedition.configuration") + "; ");
			}
			if((null != System.getProperty("microedition.profiles"))) {
				userAgent += (System.getProperty("microedition.profiles") + "; ");
			}
			if( (null != System.getProperty("microedition.encoding")) ){
				userAgent += (System.getProperty("microedition.encoding") + "; ");
			}
			if( (null != System.getProperty("microedition.locale")) ){
				userAgent += (System.getProperty("microedition.locale") + "; ");
			}
			userAgent += ")";
			
			/*************************************************************************
			 * ACCOUNT CREDENTIALS
			 *************************************************************************/
			try {
				userName = midlet.getAppProperty("abidia-user");
			} catch ( Exception npex ) {
			}
			try {
				password = midlet.getAppProperty("abidia-pass");
			} catch ( Exception npex ) {
			}
			try {
				site = midlet.getAppProperty("abidia-site");
			} catch ( Exception npex ) {
			}
			try {
				serialNumber = midlet.getAppProperty("abidia-reg#");
			} catch ( Exception npex ) {
			}
			// These three default to empty text so encode and a later writeUTF in
			// serializeSettings have a string to work with.
			if ( null == userName ) {
				userName = "";
			}
			if ( null == password ) {
				password = "";
			}
			if ( null == serialNumber ) {
				serialNumber = "";
			}
			/*************************************************************************
			 * Proxy and WAP Gateway Settings
			 *************************************************************************/
			wapGatewayEnabled = defaults.defaultWapGateway;
		} finally {
			// The enumeration is destroyed on both paths; optionsStore itself is closed only in
			// the try.
			if ( null != optionsEnum ) {
				optionsEnum.destroy();
			}
		}
		// Parameter order is user, pass, serial, imei, site; debugMode adds dbg=y at the end.
		queryParams = "user=" + encode(userName)
			+ "&pass=" + encode(password)
			+ "&serial=" + encode(serialNumber)
			+ "&imei=" + encode(imei)
			+ "&site=" + encode(site);
		if ( debugMode ) {
			queryParams += "&dbg=y";
		}
		return true;
	}

	/**
	 * Rebuilds queryParams so changed account fields apply to the next request, then replaces the
	 * options store with a single fresh record, the one loadSettings reads back. A failed delete
	 * of an absent store is ignored; false means encoding or writing failed.
	 */
	public boolean saveSettings() {
		queryParams = "user=" + encode(userName)
			+ "&pass=" + encode(password)
			+ "&serial=" + encode(serialNumber)
			+ "&imei=" + encode(imei)
			+ "&site=" + encode(site);
		if ( debugMode ) {
			queryParams += "&dbg=y";
		}

		byte[] bytes = serializeSettings(null); // returns a buffer serialized from statics
		if ( 0 < bytes.length ) {
			try {
				try {
					RecordStore.deleteRecordStore(optionsStoreName);
				} catch ( RecordStoreException rse ) {
					// ignore
				}
				RecordStore optionsStore = RecordStore.openRecordStore( optionsStoreName, true );
				optionsStore.addRecord( bytes, 0, bytes.length );
				optionsStore.closeRecordStore();
				return true;
			} catch ( RecordStoreException e ) {
			}
		}
		return false;
	}

	public byte[] serializeSettings( byte[] source ) {
		// Works both ways like convertListData. The layout is eight strings, four booleans,
		// currentIndex and selectedIndex, the gateway flag, then the eight gateway strings only
		// when the flag is set; both branches must keep that order, and decode errors leave the
		// fields partly loaded.
		if ( null != source) {
			// Convert byte array to our applications fields
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream( source );
				DataInputStream dis = new DataInputStream( bais );
				userName = dis.readUTF();
				password = dis.readUTF();
				site = dis.readUTF();
				serialNumber = dis.readUTF();
				imei = dis.readUTF();
				host = dis.readUTF();
				uriPath = dis.readUTF();
				userAgent = dis.readUTF();
				cacheEnabled = dis.readBoolean();
				imageLoadEnabled = dis.readBoolean();
				autoRefresh = dis.readBoolean();
				verified = dis.readBoolean();
				// Storing both positions lets openListStore reopen at the list that was current
				// when settings were saved.
				currentIndex = dis.readInt();
				selectedIndex = dis.readInt();

				wapGatewayEnabled = dis.readBoolean();
				if(wapGatewayEnabled) {
					wapGatewayIp = dis.readUTF();
					wapGatewayApn = dis.readUTF();
					wapGatewayPort = dis.readUTF();
					wapSourceIp = dis.readUTF();
					wapSourcePort = dis.readUTF();
					tunnelUsername = dis.readUTF();
					tunnelPassword = dis.readUTF();
					wtlsOption = dis.readUTF();
				}
				bais.close();
				dis.close();
			} catch ( Exception ex ) {
			}
		} else {
			// convert app. fields to byte array and to return
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( baos );
				dos.writeUTF(userName);
				dos.writeUTF(password);
				dos.writeUTF(site);
				dos.writeUTF(serialNumber);
				dos.writeUTF(imei);
				dos.writeUTF(host);
				dos.writeUTF(uriPath);
				dos.writeUTF(userAgent);
				dos.writeBoolean(cacheEnabled);
				dos.writeBoolean(imageLoadEnabled);
				dos.writeBoolean(autoRefresh);
				dos.writeBoolean(verified);
				dos.writeInt(currentIndex);
				dos.writeInt(selectedIndex);

				dos.writeBoolean(wapGatewayEnabled);
				if(wapGatewayEnabled) {
					dos.writeUTF(wapGatewayIp);
					dos.writeUTF(wapGatewayApn);
					dos.writeUTF(wapGatewayPort);
					dos.writeUTF(wapSourceIp);
					dos.writeUTF(wapSourcePort);
					dos.writeUTF(tunnelUsername);
					dos.writeUTF(tunnelPassword);
					dos.writeUTF(wtlsOption);
				}
				source = baos.toByteArray();
				baos.close();
				dos.close();
			} catch ( Exception ex ) {
			}
		}
		return source;
	}

	/**
	 * Fallback connection values read by loadSettings when the app descriptor has no matching
	 * entry.
	 */
	class Defaults {
		String defaultHost = "api.service.example";
		String defaultUri = "/api/get.php?";
		boolean defaultWapGateway = false;
	}
}
