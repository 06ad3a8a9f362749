package app.auction;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** SplashCanvas. Displays fullscreen images. */
public class SplashCanvas extends Canvas implements Runnable
{
  /**
   * When true, the image is shown unscaled and centred. When false, it is stretched to the canvas
   * size.
   */
  static boolean centered = true;
  private static Wireless            app;
  private static Image   splashImage;
  private static int             canvasWidth;
  private static int            canvasHeight;
  private static int            delayMillis;
  private static int                  imageX;
  private static int                  imageY;
    

  /** constructor */
  public SplashCanvas(Wireless app)
  {
    this.app = app;
    canvasWidth = this.getWidth();
    canvasHeight = this.getHeight();
    splashImage = buildSplashImage(canvasWidth,canvasHeight);
    this.repaint(0,0,canvasWidth,canvasHeight);
    this.serviceRepaints();        
  }// constructor


  /** Make sure the image fits the canvas. */
  private Image buildSplashImage (int drawWidth, int drawHeight)
  {

    Image imageIn = null;
    try
    {
      // Colour displays get one image and others get the other. Wireless.display must already be
      // set.
      if ( Wireless.display.isColor() )
      {
        imageIn = Image.createImage("/Res/about.java.8.png");
      }
      else
      {
        imageIn = Image.createImage("/Res/about.java.1.png");
      }
    }
    catch (Exception e){}

    // center image
    if ( true == centered )
    {
      // Centre offset. For example, a 100-wide image on a 128-wide canvas is drawn at x = 64 - 50
      // = 14.
      imageX = imageIn.getWidth() / 2;
      imageY = imageIn.getHeight() / 2;
      imageX = canvasWidth  / 2 - imageX;
      imageY = canvasHeight / 2 - imageY;

      // An image larger than the canvas is pinned to the top-left, and its far edges are clipped.
      if (imageX < 0) imageX = 0;

      if (imageY < 0) imageY = 0;

      return imageIn;
    }
    
    imageX = 0;
    imageY = 0;
          
    int spriteWidth  = imageIn.getWidth();
    int spriteHeight = imageIn.getHeight();
    // A zero size keeps the aspect ratio from the other dimension. For example, height 80 on a
    // 100x50 image gives width 160.
    if ( 0 == drawWidth  ) drawWidth  = drawHeight * spriteWidth / spriteHeight;
    if ( 0 == drawHeight ) drawHeight = drawWidth * spriteHeight / spriteWidth;
    Image image = Image.createImage(drawWidth,drawHeight);
    Graphics canvas = image.getGraphics();

    for (int destY=0;destY<drawHeight;destY++)
    {
      int sampleY = (spriteHeight*destY) / drawHeight;
      for (int destX=0;destX<drawWidth;destX++)
      {
        canvas.setClip(destX,destY,1,1);
        // Each 1x1 clip shows one pixel. Shifting the image places source x =
        // destX*spriteWidth/drawWidth at destX. For example, scaling 100 wide to 50 puts source
        // pixel 20 at x 10 by drawing the image at -10.
        canvas.drawImage(imageIn,destX-(destX*spriteWidth)/drawWidth,destY-sampleY,Graphics.TOP|Graphics.LEFT);
      }// ?destX
    }// ?destY
    return image;
  }// buildSplashImage


  /** paint routine. */
  public void paint (Graphics g)
  {

    g.drawImage(splashImage,imageX,imageY,Graphics.TOP|Graphics.LEFT);

    // draw the version
    g.setColor(255,255,255);
    // White is drawn offset up and left first, then black at the corner, so the version stays
    // readable on light or dark images.
    g.drawString(app.version, canvasWidth-2, canvasHeight-1, Graphics.BOTTOM|Graphics.RIGHT);
    
    // draw the version
    g.setColor(0,0,0);
    g.drawString(app.version, canvasWidth, canvasHeight, Graphics.BOTTOM|Graphics.RIGHT);
    
  }// paint


  /** Dismiss the splash after a delay. */
  public void showAfterDelay (int millis)
  {
    delayMillis = millis;
    new Thread(this).start();
  }// showAfterDelay


  /** done. */
  public void dismiss ()
  {
    // return to previous screen
    if ( true == this.isShown() )
    {
      // Switches only while the splash is still showing, so a late timer or key press does not
      // pull the user off another screen.
      app.display.setCurrent( app.returnScreen );
    }
  }// dismiss


  /**
   * Dismiss the splash screen.
   */
  protected void pointerReleased (int x, int y)
  {
    dismiss();
  }// pointerReleased


  /**
   * Dismiss the splash screen. On a press, not a release: the release of the key that chose About
   * reaches the splash too.
   */
  protected void keyPressed (int keyCode)
  {
    dismiss();
  }// keyPressed


  /** Thread.run. */
  public void run ()
  {
    // An interruption just ends the wait early.
    try{Thread.sleep(delayMillis);}catch(InterruptedException e){}
    dismiss();
  }// run


}// SplashCanvas
