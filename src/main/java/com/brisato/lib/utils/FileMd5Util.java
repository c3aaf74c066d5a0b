/*
 * Computes the MD5 of a regular file's contents as a lowercase hexadecimal string. The file is
 * read in 1024-byte chunks into a MessageDigest, and the 16 digest bytes are then formatted as two
 * hex characters each. A path that is not a regular file, or any exception while hashing, yields
 * an empty string.
 */
package com.brisato.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class FileMd5Util {

    private static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String getFileMd5( File file ) {
        if ( !file.isFile() ) {
            return "";
        }

        File targetFile = file;
        byte buffer[] = new byte[1024];
        MessageDigest digest = null;

        try {
            InputStream in = new FileInputStream( targetFile );
            digest = MessageDigest.getInstance( "MD5" );
            int length;
            while ( true ) {
                length = in.read( buffer );
                if ( -1 == length ) {
                    break;
                }
                digest.update( buffer, 0, length );
            }
            in.close();

            return toHexString( digest.digest() );
        } catch ( Exception e ) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHexString( byte[] b ) {
        StringBuilder sb = new StringBuilder( b.length << 1 );
        for ( int i = 0; i < b.length; i++ ) {
            // The high nibble is written first, so byte 0x3A gives indexes 3 and 10 and appends
            // "3a"; masking before shifting keeps negative bytes in the 0..15 range.
            sb.append( hexDigits[ ( b[i] & 0xf0 ) >>> 4 ] );
            sb.append( hexDigits[ b[i] & 0xf ] );
        }
        return sb.toString();
    }
}
