/*
 * Breaks precomposed Hangul syllables into jamo letters by arithmetic on each character's offset
 * from U+AC00, where every syllable index equals (initial × 21 + medial) × 28 + final.
 * GetUTF8String spells out all three parts, and the Chosung methods keep only initial consonants.
 * Those paths write double consonants and compound finals as two simple letters, so typed text and
 * stored text compare letter by letter. matchString and getHangulInitialSound instead use the 19
 * undoubled initials in CHOSUNG, letting a search for initials match whole syllables. Characters
 * outside the syllable block pass through unchanged, and all methods are static with no shared
 * mutable state.
 */
package com.zalleria.alo.util;

public class ChosungSearchUtil {
    /**
     * Subtracting this gives the 0-based syllable index used by every decomposition below.
     */
    public static final int HANGUL_BEGIN_UNICODE = 44032; // 가 (ga)
    /**
     * Syllables per initial consonant, 21 medials × 28 finals; getInitialSound divides a syllable
     * index by it to get the CHOSUNG index.
     */
    private static final char HANGUL_BASE_UNIT = 588;//각자군의 글자수
    /**
     * The inclusive range holds 19 × 588 = 11172 syllables.
     */
    public static final int HANGUL_END_UNICODE = 55203; // 힣 (hih)

    /**
     * Same 19 code points as CHOSUNG, held as ints so they compare directly with values from
     * convertStringToUnicode; their order matches the initial index computed from a syllable.
     */
    public static final int[] CHOSUNG_UNICODE = {0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146, 0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e}; //초성의 유니코드

    public static final char[] CHOSUNG = {0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146, 0x3147, 0x3148, 0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e}; //초성 19자(0x3131~0x314e)
    public static final char[] JUNGSUNG = {0x314f, 0x3150, 0x3151, 0x3152, 0x3153, 0x3154, 0x3155, 0x3156, 0x3157, 0x3158, 0x3159, 0x315a, 0x315b, 0x315c, 0x315d, 0x315e, 0x315f, 0x3160, 0x3161, 0x3162, 0x3163}; //중성 21자(0x314f~0x3163)
    /**
     * Indexed by the final index 0 to 27; entry 0 stands for no final consonant, which
     * GetUTF8String handles before reaching this table.
     */
    public static final char[] JONGSUNG = {' ', 0x3131, 0x3132, 0x3133, 0x3134, 0x3135, 0x3136, 0x3137, 0x3139, 0x313a, 0x313b, 0x313c, 0x313d, 0x313e, 0x313f, 0x3140, 0x3141, 0x3142, 0x3144, 0x3145, 0x3146, 0x3147, 0x3148, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e}; //종성 27자(0x3131~0x314e)

    /**
     * Only standalone compatibility jamo match, never precomposed syllables.
     */
    public static boolean isHangulChosung(int unicode) {
        for(int i = 0; i < 19; i++) {
            if(CHOSUNG_UNICODE[i] == unicode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spells each syllable as initial, medial and final jamo, expanding double initials and
     * compound or double finals into two letters. For example, '깎' (U+AC00 + 588 + 2) gives
     * initial 1, medial 0 and final 2, producing ㄱㄱㅏㄱㄱ. str must not be null, because a null array
     * cannot be iterated.
     */
    public static String GetUTF8String(String str) {

        int[] ia;
        int jung, jong;
        StringBuffer cho = new StringBuffer();
        StringBuffer jong_line = new StringBuffer();
        StringBuffer su_line = new StringBuffer();

        ia = convertStringToUnicode(str);
        for (int h : ia) {
            if (HANGUL_BEGIN_UNICODE <= h && h <= HANGUL_END_UNICODE) {
                h -= HANGUL_BEGIN_UNICODE;
                // Equivalent to h / 588; the result is already 0 to 18, so the % 19 never changes
                // it.
                int first = (((h) / 21) / 28) % 19; // 초성
                // 쌍자음은 같은 자음 두 개로 풀어 쓴다
                switch (first) {
                    // Index 1 is ㄲ; indexes 4, 8, 10 and 13 are the other doubled initials in
                    // CHOSUNG order.
                    case 1:
                        cho.append("ㄱㄱ");
                        break;
                    case 4:
                        cho.append("ㄷㄷ");
                        break;
                    case 8:
                        cho.append("ㅂㅂ");
                        break;
                    case 10:
                        cho.append("ㅅㅅ");
                        break;
                    case 13:
                        cho.append("ㅈㅈ");
                        break;
                    default:
                        cho.append(CHOSUNG[first]);
                }

                // Example: 닭 (U+B2ED) gives h = 1773, so the initial is 1773 / 588 = 3 (ㄷ), the
                // medial (1773 / 28) % 21 = 0 (ㅏ) and the final 1773 % 28 = 9, written ㄹㄱ.
                jung = ((h / 28) % 21); // 중성
                jong = (h % 28); // 종성

                // 겹받침은 두 자음으로 풀어 쓴다
                switch(jong) {
                    // No final consonant appends nothing, so the space stored at JONGSUNG[0] is
                    // never emitted.
                    case 0:
                        jong_line.append("");
                        break;
                    case 2:
                        jong_line.append("ㄱㄱ");
                        break;
                    case 3:
                        jong_line.append("ㄱㅅ");
                        break;
                    case 5:
                        jong_line.append("ㄴㅈ");
                        break;
                    case 6:
                        jong_line.append("ㄴㅎ");
                        break;
                    case 9:
                        jong_line.append("ㄹㄱ");
                        break;
                    case 10:
                        jong_line.append("ㄹㅁ");
                        break;
                    case 11:
                        jong_line.append("ㄹㅂ");
                        break;
                    case 12:
                        jong_line.append("ㄹㅅ");
                        break;
                    case 13:
                        jong_line.append("ㄹㅌ");
                        break;
                    case 14:
                        jong_line.append("ㄹㅍ");
                        break;
                    case 15:
                        jong_line.append("ㄹㅎ");
                        break;
                    case 18:
                        jong_line.append("ㅂㅅ");
                        break;
                    case 20:
                        jong_line.append("ㅅㅅ");
                        break;
                    default:
                        // Remaining finals are single consonants taken straight from the table.
                        jong_line.append(JONGSUNG[jong]);
                }
                su_line.append(cho.toString());
                su_line.append(JUNGSUNG[jung]);
                su_line.append(jong_line.toString());
            }
            else {
                // Characters outside the syllable block, including standalone jamo, are copied
                // unchanged.
                su_line.append(convertUnicodeToChar(h));
            }

            // Both buffers are per-character scratch space and must be cleared before the next
            // character.
            cho.setLength(0);
            jong_line.setLength(0);
        }

        return su_line.toString();
    }
    /**
     * Reduces each syllable to its initial consonant and keeps standalone initials from
     * CHOSUNG_UNICODE, writing doubled ones as two letters in both cases, so '까' and 'ㄲ' both
     * become ㄱㄱ. All other characters, including vowel jamo, are copied, and str must not be null.
     */
    public static String GetChosungUTF8String(String str) {

        int[] ia;
        StringBuffer cho = new StringBuffer();
        StringBuffer su_line = new StringBuffer();

        ia = convertStringToUnicode(str);
        for (int h : ia) {
            if (HANGUL_BEGIN_UNICODE <= h && h <= HANGUL_END_UNICODE) {
                h -= HANGUL_BEGIN_UNICODE;
                int first = (((h) / 21) / 28) % 19; // 초성
                switch (first) {
                    case 1:
                        cho.append("ㄱㄱ");
                        break;
                    case 4:
                        cho.append("ㄷㄷ");
                        break;
                    case 8:
                        cho.append("ㅂㅂ");
                        break;
                    case 10:
                        cho.append("ㅅㅅ");
                        break;
                    case 13:
                        cho.append("ㅈㅈ");
                        break;
                    default:
                        cho.append(CHOSUNG[first]);
                }
                su_line.append(cho.toString());
            }
            else {
                // Initial typed as a standalone jamo rather than inside a syllable.
                if(isHangulChosung(h)) {
                    // hangul chosung
                    if(h == 0x3132) cho.append("ㄱㄱ");
                    else if(h == 0x3138) cho.append("ㄷㄷ");
                    else if(h == 0x3143) cho.append("ㅂㅂ");
                    else if(h == 0x3146) cho.append("ㅅㅅ");
                    else if(h == 0x3149) cho.append("ㅈㅈ");
                    else {
                        // Reached only for single initials already found by isHangulChosung, so
                        // this copies h unchanged.
                        for(int i = 0; i < 19; i++) {
                            if(CHOSUNG_UNICODE[i] == h) {
                                cho.append(convertUnicodeToChar(h));
                                break;
                            }
                        }
                    }
                    su_line.append(cho.toString());
                }
                else {
                    su_line.append(convertUnicodeToChar(h));
                }
            }

            cho.setLength(0);
        }

        return su_line.toString();
    }
    /**
     * Builds an initials key one character at a time: standalone initials are expanded as in
     * GetChosungUTF8String, and every other character is passed to GetChosungUTF8String alone.
     * Syllables thus become their initials and other characters stay, so "ㄲ나" becomes ㄱㄱㄴ.
     */
    public static String GetChosungUTF8StringSearchString(String str) {

        int[] ia;
        StringBuffer cho = new StringBuffer();
        StringBuffer cho_result = new StringBuffer();

        ia = convertStringToUnicode(str);
        for (int h : ia) {
            if(isHangulChosung(h)) {
                // hangul chosung
                if(h == 0x3132) cho.append("ㄱㄱ");
                else if(h == 0x3138) cho.append("ㄷㄷ");
                else if(h == 0x3143) cho.append("ㅂㅂ");
                else if(h == 0x3146) cho.append("ㅅㅅ");
                else if(h == 0x3149) cho.append("ㅈㅈ");
                else {
                    for(int i = 0; i < 19; i++) {
                        if(CHOSUNG_UNICODE[i] == h) {
                            cho.append(convertUnicodeToChar(h));
                            break;
                        }
                    }
                }
                cho_result.append(cho.toString());
                cho.setLength(0);
            }
            else {
                cho.append(convertUnicodeToChar(h));
                // cho holds only this one character, so the call returns its initial, or the
                // character itself.
                cho_result.append(GetChosungUTF8String(cho.toString()));
                cho.setLength(0);
            }
        }

        return cho_result.toString();
    }

    private static String toHexString(int i) {
        return Long.toHexString(Long.valueOf(i));
    }

    /**
     * One int per UTF-16 code unit; a null input gives null rather than an empty array.
     */
    public static int[] convertStringToUnicode(final String strUTF8) {
        int[] result = null;
        if (strUTF8 != null) {
            result = new int[strUTF8.length()];
            for (int i = 0; i < strUTF8.length(); i++) {
                result[i] = convertCharToUnicode(strUTF8.charAt(i));
            }
        }
        return result;
    }

    public static int convertCharToUnicode(char ch) {
        return (int)ch;
    }

    /**
     * Parses str as hexadecimal and narrows it to a char; non-hex text throws
     * NumberFormatException.
     */
    public static char convertUnicodeToChar(String str) {
        char unicode = (char) Integer.parseInt(str, 16);
        return unicode;
    }

    /**
     * Round trip through hex digits, so any value taken from a char comes back as the same char.
     */
    public static char convertUnicodeToChar(int h) {
        return convertUnicodeToChar(toHexString(h));
    }

    /**
     * Flags each position of str holding one of the 19 initials in CHOSUNG, giving the mask used
     * by getHangulInitialSound; null in gives null out.
     */
    public static boolean[] getIsChoSungList(String str) {
        if (str != null) {
            boolean[] availableCho = new boolean[str.length()];
            for (int i = 0; i < str.length(); i++) {
                char ch = str.charAt(i);
                boolean isCho = false;
                for (char c : CHOSUNG) {
                    if(ch == c) {
                        isCho = true;
                        break;
                    }
                }
                availableCho[i] = isCho;
            }
            return availableCho;
        } else
            return null;
    }

    private static boolean isHangul(char c) {
        return ((0xAC00 <= c) && (c <= 0xD7A3));
    }

    /**
     * Replaces each syllable with its single initial from CHOSUNG without doubling, so '까' stays
     * ㄲ, and copies other characters. cho collects the whole result before it is copied into
     * result.
     */
    public static String getHangulChosung(String str) {

        int[] ia;
        StringBuffer cho = new StringBuffer();
        StringBuffer result = new StringBuffer();

        ia = convertStringToUnicode(str);
        for (int h : ia) {
            if (HANGUL_BEGIN_UNICODE <= h && h <= HANGUL_END_UNICODE) {
                h -= HANGUL_BEGIN_UNICODE;
                int first = (((h) / 21) / 28) % 19; // 초성
                cho.append(CHOSUNG[first]);
            } else {
                cho.append(convertUnicodeToChar(h));
            }
        }
        result.append(cho.toString());
        return result.toString();
    }

    public static String getHangulInitialSound(String str, String cho) {
        return getHangulInitialSound(str, getIsChoSungList(cho));
    }

    /**
     * Reduces to its initial only the syllables whose position is true in isCho and copies every
     * other character, including positions past the end of the mask or all of them when it is
     * null. For example, str "한글" with cho "ㅎ글" gives the mask true, false and the result ㅎ글.
     */
    public static String getHangulInitialSound(String str, boolean[] isCho) {
        StringBuffer result = new StringBuffer();
        int ia[] = convertStringToUnicode(str);

        for (int j = 0; j < ia.length; j++) {
            int h = ia[j];
            // Guards against a null mask and against a mask shorter than str.
            if(isCho != null && j <= isCho.length-1) {
                if(isCho[j]) {
                    if (HANGUL_BEGIN_UNICODE <= h && h <= HANGUL_END_UNICODE) {
                        h -= HANGUL_BEGIN_UNICODE;
                        int first = (((h) / 21) / 28) % 19; // 초성
                        result.append(CHOSUNG[first]);
                    } else {
                        result.append(convertUnicodeToChar(h));
                    }
                } else {
                    result.append(convertUnicodeToChar(h));
                }
            } else {
                result.append(convertUnicodeToChar(h));
            }
        }

        return result.toString();
    }

    private static boolean isInitialSound(char searchar) {
        for (char c : CHOSUNG) {
            if(c == searchar) return true;
        }
        return false;
    }

    /**
     * Valid only for a syllable in U+AC00 to U+D7A3, which matchString checks first. Example: 나
     * (U+B098) gives 1176 / 588 = 2, which is ㄴ.
     */
    private static char getInitialSound(char c) {
        char result = CHOSUNG[(c - 0xAC00) / HANGUL_BASE_UNIT];
        return result;
    }

    /**
     * True when search occurs in value at some start index, where each initial jamo in search also
     * matches any syllable beginning with that consonant. search must be non-empty because
     * charAt(0) is read.
     */
    public static boolean matchString(String value, String search) {
        int t = 0;
        // Count of extra start positions; negative means search is longer than value.
        int seof = value.length() - search.length();
        int slen = search.length();
        if (seof < 0)
            return false; // 검색어가 더 길면 false를 반환한다.

        // Initial-aware matching runs only when search begins with an initial; otherwise indexOf
        // matches literally, so "길ㄷ" is compared character for character.
        if (isInitialSound(search.charAt(0))) {
            for (int i = 0; i <= seof; i++) {
                t = 0;
                // t counts matched characters from start index i; the loop stops at the first
                // mismatch.
                while (t < slen) {
                    if (isInitialSound(search.charAt(t))
                            && isHangul(value.charAt(i + t))) {
                        if (getInitialSound(value.charAt(i + t)) != search
                                .charAt(t))
                            break;
                    } else if (value.charAt(i + t) != search.charAt(t))
                        break;
                    t++;
                }
                // Example: value "홍길동" with search "ㄱㄷ" gives seof 1. At i = 0, 홍 starts with ㅎ
                // and fails; at i = 1, 길 and 동 start with ㄱ and ㄷ, so t reaches 2 and true is
                // returned.
                if (t == slen)
                    return true;
            }
        } else {
            if(value.indexOf(search) >= 0) return true;
        }

        return false;
    }
}
