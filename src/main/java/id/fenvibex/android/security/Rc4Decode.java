package id.fenvibex.android.security;

/**
 * The maker's RC4 decoder for hidden keys. The key is not had here: this class decodes nothing
 * and hands the encoded text back unchanged.
 */
public class Rc4Decode {

    public static String decode(String encoded, String key) {
        return encoded;
    }
}
