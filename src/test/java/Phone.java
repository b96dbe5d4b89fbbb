import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The tests' phone: MicroEmulator's Headless device, started once per test JVM (surefire forks one
 * for each test class). With no MIDlet it shows its launcher, which runs no game loop.
 */
final class Phone
{
  private static boolean started;

  static synchronized void start(String... midlet)
  {
    if (!started) {
      started = true;
      String[] args = new String[midlet.length + 2];
      args[0] = "--appclassloader";
      args[1] = "system";
      System.arraycopy(midlet, 0, args, 2, midlet.length);
      Headless.main(args);
    }
  }

  /** A Family started as the MIDlet starts it, on map 0, not shown and with no game loop. */
  static Family family() throws Exception
  {
    start();
    return new Family();
  }

  static Object current()
  {
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }
}
