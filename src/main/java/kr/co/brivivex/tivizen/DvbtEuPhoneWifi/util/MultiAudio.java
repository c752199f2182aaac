/*
 * Stores the chosen audio language as an int in the default shared preferences and turns such
 * codes into readable names. A code is unpacked into three letters. Letters listed in B_TO_T are
 * mapped from bibliographic to terminology form. The result is then matched against each language
 * Locale knows, giving its name in the app's current locale.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.constants.DefinitionKeys;

/**
 * Audio language of multi-sound streams. A language code is the three ISO 639-2 letters packed
 * into an int, first letter highest.
 */
public final class MultiAudio {

    /** ISO 639-2 bibliographic codes and their terminology codes, which Locale uses. */
    private static final String[] B_TO_T = { "alb", "sqi", "arm", "hye", "baq", "eus", "bur", "mya", "chi", "zho",
        "cze", "ces", "dut", "nld", "fre", "fra", "geo", "kat", "ger", "deu", "gre", "ell", "ice", "isl",
        "mac", "mkd", "mao", "mri", "may", "msa", "per", "fas", "rum", "ron", "slo", "slk", "tib", "bod",
        "wel", "cym" };

    private MultiAudio() {
    }

    /** The saved language code, or -1 when none is saved. */
    public static int loadLangCode(Context context) {
        // A saved value of -1 cannot be told apart from nothing saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(DefinitionKeys.TVNB_MULTIPLE_AUDIO_MODE, -1);
    }

    public static void saveLangCode(Context context, int code) {
        // apply writes in the background: the new value can be read at once, but it reaches
        // storage later.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(DefinitionKeys.TVNB_MULTIPLE_AUDIO_MODE, code).apply();
    }

    /** The three letters of a language code, e.g. "deu". */
    public static String getAudioEnc(int code) {
        // Only the low 24 bits are used, one byte per letter; e.g. 0x646575 gives 'd', 'e', 'u'.
        return new String(new char[] { (char) ((code >> 16) & 0xff), (char) ((code >> 8) & 0xff), (char) (code & 0xff) });
    }

    /** The language's name in the current locale, or the letters themselves when unknown. */
    public static String getEncodeDisplayName(Context context, String enc) {
        String code = enc.toLowerCase(Locale.ROOT);
        // Pairs sit at even and odd indexes, hence the step of 2; e.g. "GER" is lowercased to
        // "ger" and becomes "deu".
        for (int i = 0; i < B_TO_T.length; i += 2) {
            if (B_TO_T[i].equals(code))
                code = B_TO_T[i + 1];
        }
        Locale display = context.getResources().getConfiguration().locale;
        // Scans every language and builds a Locale for each one on every call, with no cache.
        for (String lang : Locale.getISOLanguages()) {
            Locale locale = new Locale(lang);
            if (locale.getISO3Language().equals(code))
                return locale.getDisplayLanguage(display);
        }
        // Returns the input as passed, neither lowercased nor mapped.
        return enc;
    }
}
