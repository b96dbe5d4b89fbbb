/*
 * Builds the Family canvas on the first startApp, shows it and starts its game loop on a new
 * thread; a failed resource load becomes a MIDletStateChangeException.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Starts the game: shows Family on the display and runs its game loop.
 */
public final class GameMIDlet extends MIDlet
{
  private Family family;

  protected void startApp()
    throws MIDletStateChangeException
  {
    // startApp runs again on each resume, so this keeps a second Family and a second loop thread
    // from starting.
    if (family != null) {
      return;
    }
    try {
      family = new Family();
    } catch (IOException e) {
      throw new MIDletStateChangeException(e.toString());
    }
    Display.getDisplay(this).setCurrent(family);
    new Thread(family).start();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }
}
