package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import splash.SplashScreen;

/**
 * MIDlet entry point; the constructor publishes the single instance through the static field so
 * other code can reach it.
 */
public class __Entry extends MIDlet
{
    static __Entry instance; 

    private boolean firstStart = true;

    public __Entry()
    {
        instance = this;
    }

    /**
     * Draws the loading screen, then sleeps 200 ms before the caller goes on to its next loading
     * step; an interrupt only prints the trace.
     */
    public static void paintLoadingAndWait()
    {
        GameScreen.getInstance().paintLoading();
        
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    protected void startApp()
    {
        try
        {
            // startApp runs again after every resume from pause, so the game thread and splash are
            // created only on the first call.
            if(firstStart)
            {
                firstStart = false;
                GameThread gameThread = new GameThread(this);

                SplashScreen splash = new SplashScreen(gameThread, 176, 204, true, "/logo.png", 3);
                Display.getDisplay(this).setCurrent(splash);
            }
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
            String error = "EX: " + ex.toString();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // Holding the engine lock keeps the game loop from changing state while the game is
        // stopped and saved; settings are always saved, progress is skipped in state 30 and when no
        // story day was set up in this run (the player is created only then), so the saved story
        // stays as it was.
        synchronized (GameEngine.lock)
        {
            GameEngine.restart();
            GameEngine.saveSaveData("gamedata");
            if(GameEngine.getCurrentIndex() == 30 || GameEngine.player == null)
                return;
            GameEngine.saveSaveData("emmagf");
        }
    }
}
