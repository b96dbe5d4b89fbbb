import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the packaged resources, each a file in the jar named by its number.
 */
public final class ResourceLoader
{
  /**
   * Reads the whole resource first, so that the readers' skip and read calls always get every
   * byte they ask for, as a packed jar entry's stream does not promise.
   */
  public static DataInputStream openResource(int resource)
    throws IOException
  {
    InputStream in = ResourceLoader.class.getResourceAsStream("/" + resource);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    in.close();
    return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
  }
}
