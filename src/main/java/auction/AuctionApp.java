package auction;

import app.auction.Wireless;

/**
 * Concrete MIDlet entry class.
 */
public class AuctionApp 
   extends Wireless{
  /**
   * Construction is left to Wireless, which gets the Display and builds the splash.
   */
  public AuctionApp () {
      super();
   }
}
