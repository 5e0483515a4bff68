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

        screen=new SolitaireCanvas(this);

        display.setCurrent(screen);

        // startApp runs again after each resume from pause, so each call builds a new canvas and
        // calls its run method on the application-manager thread.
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
