/*
 * Opens a classpath resource through the MIDlet's class and keeps the last stream in a static
 * field.
 */
import java.io.InputStream;

public class ResourceLoader {
    public static InputStream lastStream;

    public static InputStream openResource(String name) {
        lastStream = GameMidlet.midlet.getClass().getResourceAsStream(name);
        return lastStream;
    }
}
