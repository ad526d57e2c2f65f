/*
 * MIDlet entry point: startApp shows a single CricketCanvas built on first start, and exit
 * releases that canvas before telling the platform the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StreetCricket
extends MIDlet {
    public CricketCanvas gameCanvas;
    public Display display;

    public StreetCricket() {
        try {
            this.display = Display.getDisplay(this);
        } catch (Exception ex) {}
    }

    public void startApp() {
        // Nothing is current only before the first show, so the canvas is created once; on a later
        // resume the screen already current is shown again.
        if (this.display.getCurrent() == null) {
            this.display = Display.getDisplay(this);
            if (this.gameCanvas == null) {
                this.gameCanvas = new CricketCanvas(this);
            }
            this.display.setCurrent(this.gameCanvas);
        } else {
            this.display.setCurrent(this.display.getCurrent());
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exit() {
        if (this.gameCanvas != null) {
            if (this.gameCanvas.thread != null) {
                // Only the canvas's thread reference is cleared here; cleanImages follows.
                this.gameCanvas.thread = null;
            }
            this.gameCanvas.cleanImages();
            this.gameCanvas = null;
        }
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
