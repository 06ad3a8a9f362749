/*
 * Draws a spinning disc of four coloured quarters. The constructor fixes its size and position and
 * starts a Timer whose task advances frameIndex every 100 ms and repaints.
 */
package app.auction;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SpinnerCanvas extends Canvas {
    int frameIndex = 0;
    /**
     * 36 frames make each step 10 degrees.
     */
    int frameCount = 36;
    private  int width = getWidth();
    private  int height = getHeight();
    private  int originX, originY;
    private  int diameter;

    public SpinnerCanvas(int default_size, int ignored) {
        // diameter is still 0 here, so x and y are the centre of the canvas
        int x = (width-diameter)/2;
        int y = (height-diameter)/2;

        diameter = Math.min(width, height);
        diameter = Math.min(diameter, default_size);

        // Example: on a 176 by 208 canvas with default_size 60, x is 88, y is 104 and diameter is
        // 60, so the origin is 58, 74.
        originX = x - diameter/2;
        originY = y - diameter/2;

        (new Timer()).schedule(new SpinnerTask(this), 0L, 100L);
    }


    public void paint(Graphics g) {
        // MIDP angles grow counter-clockwise, so the negative start turns the disc clockwise;
        // frame 9 gives a start of -90.
        int startAngle = -(360 * frameIndex / frameCount);

        g.setColor(192, 192, 192);
        // The grey square, 4 pixels larger on each side, erases the previous frame.
        g.fillRect(originX-4, originY-4, diameter+9, diameter+9);
        g.setColor(255, 0, 0);
        g.fillArc(originX, originY, diameter+1, diameter+1,
                  startAngle + 270, 90);
        g.setColor(0, 0, 255);
        g.fillArc(originX, originY, diameter+1, diameter+1,
                  startAngle + 180, 90);
        g.setColor(255, 255, 0);
        g.fillArc(originX, originY, diameter+1, diameter+1,
                  startAngle + 90, 90);
        g.setColor(0, 255, 0);
        g.fillArc(originX, originY, diameter+1, diameter+1,
                  startAngle + 0, 90);
        g.setColor(0, 0, 0);
        g.drawArc(originX, originY, diameter+1, diameter+1, 0, 360);
    }
}
