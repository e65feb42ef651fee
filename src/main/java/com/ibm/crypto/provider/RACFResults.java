/*
 * Interprets a 16-byte result block from a security service call and turns a failure into an
 * IOException with a readable message. checkResults reads four big-endian ints from resultsBytes:
 * a function code, a return code, a reason code and a further RC. All three status codes at zero
 * means success. Otherwise it picks a reason text, first from a table shared by every function and
 * then from one keyed by the function code, and appends the user id and alias decoded through
 * zByteArrayToString. All message and trace texts come from the strings table, which the static
 * initializer fills through stringToChars and decrypt when the class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults
{

    /**
     * Only traces entry and exit. Nothing here sets the three byte arrays, so checkResults on an
     * instance built this way returns early at its null check.
     */
    public RACFResults()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[0]);
            debug.exit(16384L, className, strings[0]);
        }
    }

    public void checkResults()
        throws IOException
    {
        int intFunction = 0;
        int intReturn = 0;
        int intReason = 0;
        int intRC = 0;
        if(debug != null)
            debug.entry(16384L, className, strings[16]);
        // A missing result block is treated as nothing to check, not as an error.
        if(resultsBytes == null)
        {
            if(debug != null)
            {
                debug.text(16384L, className, strings[16], strings[27]);
                debug.exit(16384L, className, strings[16]);
            }
            return;
        }
        // DataInputStream.readInt reads four bytes in big-endian order, so the block needs at
        // least 16 bytes. With a 12-byte array, the fourth readInt hits end of stream and throws
        // EOFException, which the catch below rethrows as an IOException with a prefix. Extra
        // bytes past 16 are ignored.
        ByteArrayInputStream inByte = new ByteArrayInputStream(resultsBytes);
        DataInputStream inData = new DataInputStream(inByte);
        try
        {
            intFunction = inData.readInt();
            intReturn = inData.readInt();
            intReason = inData.readInt();
            intRC = inData.readInt();
            inData.close();
        }
        catch(IOException e)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[16], e);
            throw new IOException(strings[31] + e.getMessage());
        }
        // The function code plays no part in this test, so any function with return, reason and RC
        // all zero succeeds. For example, 8/0/0/0 returns normally.
        if(intReturn != 0 || intReason != 0 || intRC != 0)
        {
            String message = "";
            // Joins the three codes with the strings[40] separator. For example, return 8, reason
            // 8 and RC 64 give "8", separator, "8", separator, "64".
            message = message + intReturn + strings[40] + intReason + strings[40] + intRC + "";
            // zByteArrayToString returns null for a null array, which makes the matching segment
            // below empty. If the charset is unsupported, it throws an IOException that leaves
            // checkResults in place of the one being built.
            String racfId = zByteArrayToString(useridBytes);
            String passTicket = zByteArrayToString(aliasBytes);
            String szRacfId = racfId != null ? strings[17] + racfId + "" : "";
            String szPassTicket = passTicket != null ? strings[49] + passTicket + "" : "";
            String szReason = null;
            String szFunction = new String(strings[10]);
            // This generic table only covers return 4 with reason and RC zero, and return 8 with
            // reason 8 and RC 4 to 28 in steps of four, or 72. Any other combination leaves
            // szReason null for the function switch to fill.
            if(intReturn == 4 && intReason == 0 && intRC == 0)
                szReason = new String(strings[34]);
            else
            if(intReturn == 8 && intReason == 8)
                switch(intRC)
                {
                case 4: // '\004'
                    szReason = new String(strings[44]);
                    break;

                case 8: // '\b'
                    szReason = new String(strings[32]);
                    break;

                case 12: // '\f'
                    szReason = new String(strings[51]);
                    break;

                case 16: // '\020'
                    szReason = new String(strings[15]);
                    break;

                case 20: // '\024'
                    szReason = new String(strings[35]);
                    break;

                case 24: // '\030'
                    szReason = new String(strings[33]);
                    break;

                case 28: // '\034'
                    szReason = new String(strings[42]);
                    break;

                case 72: // 'H'
                    szReason = new String(strings[7]);
                    break;
                }
            // The function-specific RCs used for return 8 and reason 8 (32 to 92) never overlap
            // the generic ones, so this switch only fills reasons the table above left null. For
            // example, function 8 with 8/8/64 gets no generic match and then takes strings[19].
            // Function 7 with 8/8/4 keeps the generic strings[44].
            switch(intFunction)
            {

            case 7: // '\007'
                if(intReturn == 8 && intReason == 8)
                    switch(intRC)
                    {
                    case 40: // '('
                        szReason = new String(strings[43]);
                        break;

                    case 44: // ','
                        szReason = new String(strings[12]);
                        break;

                    case 36: // '$'
                        szReason = new String(strings[11]);
                        break;

                    case 32: // ' '
                        szReason = new String(strings[53]);
                        break;
                    }
                break;

            case 8: // '\b'
                if(intReturn == 4 && intReason == 4)
                {
                    switch(intRC)
                    {
                    case 0: // '\0'
                        szReason = new String(strings[13]);
                        break;

                    case 4: // '\004'
                        szReason = new String(strings[4]);
                        break;

                    case 8: // '\b'
                        szReason = new String(strings[5]);
                        break;

                    case 12: // '\f'
                        szReason = new String(strings[37]);
                        break;

                    case 16: // '\020'
                        szReason = new String(strings[48]);
                        break;
                    }
                    // Leaves the outer switch once the return-4 branch has run. The return-8 check
                    // below could not match those codes anyway.
                    break;
                }
                if(intReturn == 8 && intReason == 8)
                    switch(intRC)
                    {
                    case 64: // '@'
                        szReason = new String(strings[19]);
                        break;

                    case 56: // '8'
                        szReason = new String(strings[20]);
                        break;

                    case 60: // '<'
                        szReason = new String(strings[21]);
                        break;

                    case 40: // '('
                        szReason = new String(strings[22]);
                        break;

                    case 48: // '0'
                        szReason = new String(strings[23]);
                        break;

                    case 32: // ' '
                        szReason = new String(strings[52]);
                        break;

                    case 84: // 'T'
                        szReason = new String(strings[45]);
                        break;

                    case 68: // 'D'
                        szReason = new String(strings[26]);
                        break;

                    case 36: // '$'
                        szReason = new String(strings[25]);
                        break;

                    case 92: // '\\'
                        szReason = new String(strings[9]);
                        break;

                    case 76: // 'L'
                        szReason = new String(strings[8]);
                        break;

                    case 80: // 'P'
                        szReason = new String(strings[30]);
                        break;

                    case 52: // '4'
                        szReason = new String(strings[50]);
                        break;

                    case 44: // ','
                        szReason = new String(strings[18]);
                        break;
                    }
                break;

            case 9: // '\t'
                if(intReturn == 4 && intReason == 4)
                {
                    switch(intRC)
                    {
                    case 0: // '\0'
                        szReason = new String(strings[14]);
                        break;

                    case 4: // '\004'
                        szReason = new String(strings[24]);
                        break;

                    case 12: // '\f'
                        szReason = new String(strings[47]);
                        break;

                    case 8: // '\b'
                        szReason = new String(strings[36]);
                        break;
                    }
                    break;
                }
                if(intReturn == 8 && intReason == 8)
                    switch(intRC)
                    {
                    case 40: // '('
                        szReason = new String(strings[45]);
                        break;

                    case 36: // '$'
                        szReason = new String(strings[41]);
                        break;

                    case 32: // ' '
                        szReason = new String(strings[52]);
                        break;
                    }
                break;

            case 11: // '\013'
                // Function 11 also replaces the default function label from strings[10]. This
                // happens for every error code, even when no reason below matches.
                szFunction = new String(strings[38]);
                if(intReturn == 4 && intReason == 4 && intRC == 0)
                    szReason = new String(strings[46]);
                break;
            }
            // Falls back to a general text when neither table matched, such as function 7 with
            // 12/0/0.
            if(szReason == null)
                szReason = new String(strings[6]);
            // The final text is built in this order: prefix, function label, reason, the function
            // code, then the alias and user id segments (each empty when null), and finally the
            // joined codes.
            szReason = new String(strings[54] + szFunction + szReason + strings[39] + intFunction + "" + szPassTicket + szRacfId + strings[28] + message);
            if(debug != null)
            {
                debug.text(16384L, className, strings[16], szReason);
                debug.exit(16384L, className, strings[16]);
            }
            throw new IOException(szReason);
        } else
        {
            if(debug != null)
            {
                debug.text(16384L, className, strings[16], strings[29]);
                debug.exit(16384L, className, strings[16]);
            }
            return;
        }
    }

    /**
     * Returns null for null input and otherwise decodes every byte of the array with the charset
     * named by CodePage_Cp1047. It is static and also used by checkResults.
     */
    public static String zByteArrayToString(byte cByte[])
        throws IOException
    {
        String cc = null;
        if(debug != null)
            debug.entry(16384L, className, strings[3]);
        if(cByte == null)
        {
            if(debug != null)
            {
                debug.text(16384L, className, strings[3], strings[1]);
                debug.exit(16384L, className, strings[3]);
            }
            return null;
        }
        try
        {
            cc = new String(cByte, CodePage_Cp1047);
        }
        catch(UnsupportedEncodingException e)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[3], e);
            // Turns the checked encoding exception into the IOException that this method declares,
            // keeping the cause's text in the message.
            throw new IOException(strings[2] + e);
        }
        if(debug != null)
            debug.exit(16384L, className, strings[3], cc);
        return cc;
    }

    /**
     * toCharArray yields a new array, so decrypt can change it in place. A one-character input is
     * XORed with 0x34 here before decrypt applies its own key to it. Longer inputs pass through
     * unchanged.
     */
    private static char[] stringToChars(String p)
    {
        char base[] = p.toCharArray();
        if(base.length == 1)
            base[0] ^= 0x34;
        return base;
    }

    // Decodes an obfuscated string by XOR with a repeating five-character key
    private static String decrypt(char base[])
    {
        // The argument array itself is overwritten, so callers must not reuse it afterwards.
        char char256[] = base;
        int len256 = char256.length;
        for(int i = 0; i < len256; i++)
        {
            char k;
            // The key cycles with period five. Character 0 uses '=', 1 uses 'v', 2 uses '^', 3
            // uses '\r', 4 uses '4', and character 5 starts over with '='.
            int dig = i % 5;
            switch(dig)
            {
            case 0: // '\0'
                k = '=';
                break;

            case 1: // '\001'
                k = 'v';
                break;

            case 2: // '\002'
                k = '^';
                break;

            case 3: // '\003'
                k = '\r';
                break;

            default:
                k = '4';
                break;
            }
            char256[i] ^= k;
        }

        // Interning makes equal decoded texts share one String instance.
        return (new String(char256)).intern();
    }

    /**
     * Read by checkResults as four big-endian ints. Only null is handled specially.
     */
    private byte resultsBytes[];
    /**
     * Decoded and added to the error message as the user id segment when not null.
     */
    private byte useridBytes[];
    private byte aliasBytes[];
    /**
     * These hold the same values as the function codes 7, 8, 9 and 11 that checkResults switches
     * on as literals.
     */
    private static final int functionNewRing = 7;
    private static final int functionDataPut = 8;
    private static final int functionDataRemove = 9;
    private static final int functionDataRefresh = 11;
    /**
     * Every trace call is guarded by a null test, so a null instance turns tracing off without
     * affecting results.
     */
    private static Debug debug;
    private static String className;
    private static String CodePage_Cp1047;
    private static final String strings[];

    static 
    {
        // Size 55 covers the highest index read from the table, strings[54]. Each entry is decoded
        // independently through stringToChars and decrypt.
        String flat[] = new String[55];
        for(int i = 0; i < flat.length; i++)
            flat[i] = decrypt(stringToChars(""));
        strings = flat;
        // The lookup name comes from the same decoding path as the message texts. A null result
        // from getInstance is handled by the guards throughout.
        debug = Debug.getInstance(decrypt(stringToChars("")));
        className = decrypt(stringToChars(""));
        // Used by zByteArrayToString as the charset name. If the platform does not support it,
        // each decode fails with an IOException.
        CodePage_Cp1047 = decrypt(stringToChars(""));
    }
}
