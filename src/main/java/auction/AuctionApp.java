package auction;

/**
 * Concrete MIDlet entry class.
 */
public class AuctionApp 
   extends AuctionMidlet{
  /**
   * Construction is left to AuctionMidlet, which gets the Display and builds the splash.
   */
  public AuctionApp () {
      super();
   }
}
