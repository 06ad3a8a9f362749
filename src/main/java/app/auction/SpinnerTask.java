/*
 * Advances the spinner's frame and repaints it each time the timer fires.
 */
package app.auction;

import java.util.TimerTask;

class SpinnerTask extends TimerTask {
    private final SpinnerCanvas spinner;

        SpinnerTask(SpinnerCanvas c) {
            spinner = c;
        }

        public void run() {
            // Frame 35 wraps back to 0.
            spinner.frameIndex = (spinner.frameIndex + 1) % spinner.frameCount;
            spinner.repaint();
		    try {
                // Hold the timer while the spinner is not on screen
                while(!spinner.isShown()) {
                    // A Timer runs its tasks on one thread, so this loop delays every later run.
                    Thread.sleep(100);
                }
		    } catch (InterruptedException ie) {
		    }
        }
}
