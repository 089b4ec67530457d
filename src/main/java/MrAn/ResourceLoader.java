/*
 * Opens the bundled resource "/res_data" as a stream.
 */
package MrAn;

import java.io.InputStream;

public class ResourceLoader {

    public InputStream getRes() {
        return this.getClass().getResourceAsStream("/res_data");
    }

}
