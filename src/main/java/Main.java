import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    SolitaireCanvas screen;
    Display display;
    public Main() {
        super();
        display= Display.getDisplay(this);
    }

    public void startApp() {

        // startApp runs again after each resume from pause: the canvas of the first call goes on
        // with the game in progress.
        if (screen != null) {
            display.setCurrent(screen);
            return;
        }

        screen=new SolitaireCanvas(this);

        display.setCurrent(screen);

        // The first call runs the canvas's game loop on the application-manager thread.
        screen.run();
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
    }
    public final void destroy(){
        System.out.println("destroy");
        destroyApp(false);
        // notifyDestroyed tells the application manager the MIDlet has ended, and the manager does
        // not call destroyApp itself afterwards, so it is called first.
        notifyDestroyed();

    }
}
