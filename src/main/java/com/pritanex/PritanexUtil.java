package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * This class is a utility class that contains various functions.
 */
public class PritanexUtil {
    private PritanexUtil() {
    } // prevent instantiation, all methods in this class is static

    /**
     * Returns a hexadecimal string representation of the byte[] supplied. eg. {@code getHexString(new byte[]{0x12, (byte)0xfe}) = "12 FE"}
     *
     * @param b The byte[]
     * @return Returns a hexadecimal string representation of the byte[] supplied. eg. {@code getHexString(new byte[]{0x12, (byte)0xfe}) = "12 FE"}
     */
    public static String getHexString(byte... b) {
        // A null array gives the literal text "null" instead of throwing.
        if (b == null) {
            return "null";
        }
        if (b.length == 0) {
            return "";
        }
        // Capacity is two hex digits per byte plus a separator between each pair, for example 2
        // bytes give 3*2-1 = 5 characters for "12 FE".
        StringBuffer result = new StringBuffer(3 * b.length - 1);
        for (int i = 0; i < b.length; i++) {
            if (i != 0) {
                result.append(" ");
            }
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so 0x0A
            // becomes "10a", then "0a", then "0A".
            result.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1).toUpperCase());
        }
        return result.toString();
    }

    /**
     * Decodes JPEG2k image data using the Pritanex service
     *
     * @param imageData byte[] with the image data to decode
     * @param offset    The offset where the image data starts in an imageData
     * @param length    The length of the image data, starting from offset
     * @return Returns a byte array with the decoded data
     */
    public static byte[] decodeJpeg2k(final byte[] imageData, final int offset, final int length) throws PritanexNoExclusiveAccessException {
        final RemotePritanexException rge = new RemotePritanexException();
        byte[] ret = null;
        try {
            // Only the given offset and length range of imageData is decoded.
            ret = PritanexRemote.getServiceAPI().PritanexUtil_decodeJPEG2k(Pritanex.getToken(), imageData, offset, length, rge);
        } catch (DeadObjectException deado) {
            // A dead service is reported as lost exclusive access, the same as in the other
            // service calls.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException rex) {
            throw new PritanexNotOpenException();
        }

        // Only an exclusive-access error is checked; any other error the service records is not
        // thrown here.
        rge.throwsPritanexNoExclusiveAccessException();
        return ret;
    }

    /**
     * Emits a beep
     *
     * @throws PritanexNoExclusiveAccessException Thrown if this app does not have exclusive access to Pritanex
     */
    public static void beep() throws PritanexNoExclusiveAccessException {
        final RemotePritanexException rge = new RemotePritanexException();
        try {
            PritanexRemote.getServiceAPI().PritanexUtil_beep(Pritanex.getToken(), rge);
        } catch (DeadObjectException deado) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException rex) {
            throw new PritanexNotOpenException();
        }
        // Only lost exclusive access is turned into an exception after the beep.
        rge.throwsPritanexNoExclusiveAccessException();
    }
}
