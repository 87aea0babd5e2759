/*
 * Hashes a byte array with a named MessageDigest algorithm and returns the digest, or null when
 * the algorithm is unknown.
 */
package app.pos.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils
{
    public static byte[] digest(byte[] data, String algorithm)
    {
        MessageDigest md;
        try
        {
            // An empty algorithm name falls back to SHA-256.
            if (algorithm.equals(""))
                algorithm = "SHA-256";

            md = MessageDigest.getInstance(algorithm);
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e)
        {
        }
        return null;
    }
}
