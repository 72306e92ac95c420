package id.fenvibex.android.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The maker's encrypted-file reader. The hidden data and its key are not had here: this class
 * decodes nothing and always fails.
 */
public class Encryption {

    public InputStream decrypt(String file) throws IOException {
        throw new IOException("encrypted data not available: " + file);
    }
}
