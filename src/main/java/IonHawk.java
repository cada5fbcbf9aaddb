/*
 * MIDlet entry point: the constructor builds the shared world and controller and runs setup;
 * startApp launches one worker thread, guarded by a static flag, that starts the engine, runs the
 * world's state machine until it returns, then destroys the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class IonHawk extends MIDlet implements Runnable {

    private static boolean started = false;

    public static GameController engine;

    public static GameMain world;

    public IonHawk() {
        world = new GameMain();
        engine = new GameController(this, world);
        GameController.setup();
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        if (!started) {
            new Thread(this).start();
            started = true;
        }
    }

    public void run() {
        engine.start();
        world.runStateMachine();
        destroyApp(true);
    }
    
}
