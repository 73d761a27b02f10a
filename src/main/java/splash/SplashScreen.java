package splash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * First screen: shows a logo centred on a white width x height screen for the given number of
 * seconds, then starts the game thread, which puts up the game's own screen.
 */
public class SplashScreen extends Canvas implements Runnable {
    private final Thread next;
    private final int width;
    private final int height;
    private final int seconds;
    private Image logo;

    public SplashScreen(Thread next, int width, int height, boolean fullScreen, String logoName, int seconds) {
        this.next = next;
        this.width = width;
        this.height = height;
        this.seconds = seconds;
        setFullScreenMode(fullScreen);
        try {
            logo = Image.createImage(logoName);
        } catch (Exception e) {
        }
        // The wait runs on its own thread, so the constructor returns and the screen can be shown
        // and painted meanwhile.
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        if (logo != null)
            g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void run() {
        try {
            // The multiplication is done in long, so large second counts cannot overflow. An
            // interrupt only cuts the wait short.
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
        }
        // The game thread is started once the wait ends, whether it ran out or was interrupted.
        next.start();
    }
}
