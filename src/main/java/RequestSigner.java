/**
 * Signs a query from the static session fields, which callers set before calling buildQuery: the
 * session id, counter and nonce form a 32-digit hex token, the token is hashed over rounds set by
 * clientId's GID value, and the hash is appended with a check byte.
 */
public final class RequestSigner
{
    public static String clientId = "";
    public static long sessionId = 0L;
    public static int counter = 0;
    public static int nonce = 0;
    private static long randomState = Log.now();

    public static String buildQuery(int seed, String language)
    {
        String session = sessionToken();
        int hash = computeHash(session);
        String checksum = checksum(seed, hash);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(clientId);
        buffer.append("=");
        buffer.append(session);
        buffer.append("&l=");
        buffer.append(language);
        buffer.append("&s=");
        buffer.append(checksum);
        return buffer.toString();
    }

    private static int computeHash(String session)
    {
        long packed = 0L;
        // Each digit is ORed in and then shifted, so only the tenth to sixteenth digits survive
        // the int cast, above a zero low nibble.
        for (int i = 0; (i < session.length()) && (i < 16); i++)
        {
            packed |= 0xF & "0123456789abcdef".indexOf(session.charAt(i));
            packed <<= 4;
        }
        int state = (int)packed + 19760418;
        if (0 == state)
        {
            state = 19760418;
        }
        int mulA = state * state * 3 + state;
        int mulB = state * state * 7 + state;
        int gid = parseGid(clientId);
        for (int i = 0; i < gid; i++)
        {
            // The shift binds looser than +, so the whole sum is shifted; a gid of zero returns
            // the seeded state.
            state = mulA * state + mulB >> 4;
        }
        return state;
    }

    private static int parseGid(String id)
    {
        int end = 0;
        int index;
        // With no GID= there are zero rounds; non-digits before the next & make parseInt throw.
        if ((index = id.indexOf("GID=")) < 0) {
            return 0;
        }
        index += 4;
        if ((end = id.indexOf("&", index)) < 0) {
            end = id.length();
        }
        return Integer.parseInt(id.substring(index, end));
    }

    private static String checksum(int seed, int hash)
    {
        hash = seed ^ hash;
        // The check byte makes the hash bytes sum to zero mod 256: bytes 01 02 03 04 sum to 10,
        // giving f6.
        seed = 256 - ((hash >> 24 & 0xFF) + (hash >> 16 & 0xFF) + (hash >> 8 & 0xFF) + (hash & 0xFF) & 0xFF) & 0xFF;
        StringBuffer buffer = new StringBuffer();
        String hex;
        if ((hex = Integer.toHexString(seed)).length() != 2) {
            buffer.append('0');
        }
        buffer.append(hex);
        // The hash hex is unpadded, one to eight digits.
        buffer.append(Integer.toHexString(hash));
        return buffer.toString();
    }

    private static String sessionToken()
    {
        char[] token;
        writeHex(token = new char[32], 0, 16, sessionId);
        writeHex(token, 16, 8, counter);
        writeHex(token, 24, 8, nonce);
        return new String(token);
    }

    private static void writeHex(char[] buffer, int start, int length, long value)
    {
        for (int i = length - 1; i >= 0; i--) {
            // Digits go most significant first.
            buffer[(start++)] = "0123456789abcdef".charAt((int)(value >>> 4 * i) & 0xF);
        }
    }

    public static int nextRandom(int bits)
    {
        // This is a 48-bit linear congruential step, and the top bits are returned.
        randomState = randomState * 25214903917L + 11L & 0xFFFFFFFFFFFFL;
        return (int)(randomState >>> 48 - bits);
    }
}
