/*
 * Checks three things about EncryptUtil: encrypt gives a single-line string that does not contain
 * the plaintext, decrypt restores it exactly, and decrypt returns null for text that is not a
 * cipher.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EncryptUtilTest {

    @Test
    public void roundTripOnOneLine() {
        String plain = "{\"videoId\":\"12\",\"subjectType\":\"1\",\"viewingTime\":\"95\",\"name\":\"科目一\"}";
        String cipher = EncryptUtil.encrypt(plain);
        assertFalse(cipher.contains(plain) || cipher.contains("\n"));
        assertEquals(plain, EncryptUtil.decrypt(cipher));
        assertNull(EncryptUtil.decrypt("not a cipher"));
    }
}
