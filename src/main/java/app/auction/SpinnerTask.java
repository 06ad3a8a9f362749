package app.auction;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * Timer job that moves the spinner to the next frame and repaints it.
 */
class SpinnerTask extends TimerTask {
    private final SpinnerCanvas outer;

        SpinnerTask(SpinnerCanvas c) {
            outer = c;
        }

        public void run() {
            // The modulo keeps frameIndex in 0..frameCount-1.
            outer.frameIndex = (outer.frameIndex + 1) % outer.frameCount;
            outer.repaint();
		    try {
                // Hold the timer while the spinner is not on screen
                while(!outer.isShown()) {
                    // The Timer runs its tasks on one thread, so this loop also holds back every
                    // later tick.
                    Thread.sleep(100);
                }
		    } catch (InterruptedException ie) {
		    }
        }
}
