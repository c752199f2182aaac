/*
 * Describes each selectable country's DVB-T frequency plan and text character set, and builds the
 * engine's scan parameter strings. getTotalChannelCount must run first: it looks up the country
 * selected in AppDelegate and stores it in sScanCountry. getVhfBandCount, isScanningAustralia and
 * both scan parameter builders then read that stored country. Unknown country codes fall back to
 * the last table entry, Worldwide.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;

/**
 * The selectable countries with their DVB-T channel plans and text character sets.
 * Scan groups: 1 = VHF band III, 3 and 4 = Australia's further VHF groups, 2 = UHF (always last).
 * Group sizes are the numbers of frequencies handed to the engine, so they add up to
 * getTotalChannelCount().
 */
public class CountryChannelListInfo {
    private static final String TAG = CountryChannelListInfo.class.getSimpleName();

    /**
     * Charset names that ChracterSetManager passes on to the engine.
     */
    private static final String CS_LATIN1 = "ISO-8859-1";
    private static final String CS_LATIN2 = "ISO-8859-2";
    private static final String CS_CYRILLIC = "ISO-8859-5";

    /** frequencies in kHz per group (index 1..4) and the channel bandwidth in MHz */
    private static final class Plan {
        /**
         * Index 0 is never filled; a group that was never set stays null and counts as 0.
         */
        final int[][] groups = new int[5][];
        final int[] bandwidth = new int[5];

        Plan group(int group, int bandwidth, int firstCentreKHz, int count) {
            int[] f = new int[count];
            for (int i = 0; i < count; i++)
                f[i] = firstCentreKHz + i * bandwidth * 1000;
            groups[group] = f;
            // Kept per group because one plan can mix widths, such as 7 MHz VHF with 8 MHz UHF.
            this.bandwidth[group] = bandwidth;
            return this;
        }

        /**
         * Null-safe, so callers can add up all four groups of any plan.
         */
        int count(int group) {
            return groups[group] == null ? 0 : groups[group].length;
        }
    }

    /** band III channels 5-12 (7 MHz) and UHF channels 21-69 (8 MHz) */
    private static final Plan VHF_UHF = new Plan().group(1, 7, 177500, 8).group(2, 8, 474000, 49);
    /** UHF channels 21-69 only; group 1 is empty */
    private static final Plan UHF = new Plan().group(1, 7, 177500, 0).group(2, 8, 474000, 49);
    /** VHF 6-9, 9A, 10-12 (7 MHz, scanned upwards as groups 1, 3, 4) and UHF 28-69 (7 MHz) */
    private static final Plan AUSTRALIA = new Plan().group(1, 7, 177500, 4).group(3, 7, 205500, 1)
            .group(4, 7, 212500, 3).group(2, 7, 529500, 42);
    /** UHF channels 24-36 (6 MHz); group 1 is empty */
    private static final Plan TAIWAN = new Plan().group(1, 6, 177000, 0).group(2, 6, 533000, 13);

    /**
     * One row of the country table; caption is a string resource name that the selection screen
     * resolves.
     */
    static final class Country {
        final String code;
        final String caption;
        final Plan plan;
        final String characterSet;

        Country(String code, String caption, Plan plan, String characterSet) {
            this.code = code;
            this.caption = caption;
            this.plan = plan;
            this.characterSet = characterSet;
        }
    }

    /** in display order; "ZZ" (ISO 3166 user-assigned) stands for Worldwide */
    static final Country[] COUNTRIES = {
            new Country("AU", "caption_australia", AUSTRALIA, CS_LATIN1),
            new Country("AT", "caption_austria", VHF_UHF, CS_LATIN1),
            new Country("BE", "caption_belgium", UHF, CS_LATIN1),
            new Country("GB", "caption_britain", UHF, CS_LATIN1),
            new Country("BG", "caption_bulgaria", UHF, CS_CYRILLIC),
            new Country("HR", "caption_croatia", VHF_UHF, CS_LATIN2),
            new Country("CZ", "caption_czech", VHF_UHF, CS_LATIN2),
            new Country("DK", "caption_denmark", UHF, CS_LATIN1),
            new Country("FI", "caption_finland", VHF_UHF, CS_LATIN1),
            new Country("FR", "caption_france", UHF, CS_LATIN1),
            new Country("DE", "caption_germany", VHF_UHF, CS_LATIN1),
            new Country("GR", "caption_greece", VHF_UHF, "ISO-8859-7"),
            new Country("HU", "caption_hungary", UHF, CS_LATIN2),
            new Country("IL", "caption_israel", UHF, "ISO-8859-8"),
            new Country("IT", "caption_italy", VHF_UHF, CS_LATIN1),
            new Country("NL", "caption_netherlands", UHF, CS_LATIN1),
            new Country("NZ", "caption_newzealand", UHF, CS_LATIN1),
            new Country("NO", "caption_norway", UHF, CS_LATIN1),
            new Country("PL", "caption_poland", VHF_UHF, CS_LATIN2),
            new Country("PT", "caption_portugal", UHF, CS_LATIN1),
            new Country("RO", "caption_rumania", UHF, CS_LATIN2),
            new Country("RU", "caption_russia", UHF, CS_CYRILLIC),
            new Country("SG", "caption_singapore", VHF_UHF, CS_LATIN1),
            new Country("ES", "caption_spain", UHF, CS_LATIN1),
            new Country("SE", "caption_sweden", VHF_UHF, CS_LATIN1),
            new Country("CH", "caption_switzerland", VHF_UHF, CS_LATIN1),
            new Country("TW", "caption_taiwan", TAIWAN, "Big5"),
            new Country("TR", "caption_turkey", UHF, "ISO-8859-9"),
            new Country("UA", "caption_ukraine", VHF_UHF, CS_CYRILLIC),
            new Country("ZZ", "caption_worldwide", VHF_UHF, CS_LATIN1),
    };

    /** the country of the scan being made, kept by getTotalChannelCount */
    private static Country sScanCountry = COUNTRIES[COUNTRIES.length - 1];

    /** index of the country with this code; Worldwide for an unknown code */
    static int indexOf(String code) {
        // Linear search by exact, case-sensitive code; a null code matches nothing and gives
        // Worldwide.
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i].code.equals(code))
                return i;
        }
        return COUNTRIES.length - 1;
    }

    static String getCharacterSet(String code) {
        // Example: "TW" gives "Big5", and an unknown code such as "XX" gives Worldwide's
        // ISO-8859-1.
        return COUNTRIES[indexOf(code)].characterSet;
    }

    /** number of frequencies of all groups of the selected country, which becomes the scan's country */
    public static int getTotalChannelCount(AppDelegate appDelegate) {
        // Side effect: every later scan call uses this country until the next call here.
        sScanCountry = COUNTRIES[indexOf(appDelegate.getSelectedCountryCode())];
        Plan p = sScanCountry.plan;
        // Examples: VHF_UHF gives 8 + 49 = 57, UHF gives 0 + 49 = 49, Australia gives 4 + 1 + 3 +
        // 42 = 50 and Taiwan gives 13.
        int count = p.count(1) + p.count(2) + p.count(3) + p.count(4);
        BNLogger.i(TAG, "country=%s, channels=%d", sScanCountry.code, count);
        return count;
    }

    /** number of VHF frequencies: every group but UHF */
    public static int getVhfBandCount() {
        Plan p = sScanCountry.plan;
        // Australia gives 4 + 1 + 3 = 8; the UHF-only plans give 0.
        return p.count(1) + p.count(3) + p.count(4);
    }

    public static boolean isScanningAustralia() {
        // True only after getTotalChannelCount has picked "AU"; before any call the scan country
        // is Worldwide.
        return "AU".equals(sScanCountry.code);
    }

    public static String getScanParam(boolean isClearStorage, int group) {
        return buildScanParam("terrestrial", isClearStorage, group);
    }

    /**
     * Same string as getScanParam, but with type=file.
     */
    public static String getScanParamForFile(boolean isClearStorage, int group) {
        return buildScanParam("file", isClearStorage, group);
    }

    private static String buildScanParam(String type, boolean isClearStorage, int group) {
        Plan p = sScanCountry.plan;
        StringBuilder freq = new StringBuilder();
        // An empty or unset group yields an empty frequency list, which gives "freq=;".
        for (int i = 0; i < p.count(group); i++) {
            if (i > 0)
                freq.append(',');
            freq.append(p.groups[group][i]);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("standard=dvb-t;");
        sb.append(String.format("type=%s;", type));
        sb.append(String.format("bandwidth=%d;", p.bandwidth[group]));
        sb.append(String.format("freq=%s;", freq));
        // Example for Austria, group 1, clearing storage:
        // standard=dvb-t;type=terrestrial;bandwidth=7;freq=177500,184500,191500,198500,205500,212500,219500,226500;clearstorage=1.
        sb.append(String.format("clearstorage=%d", isClearStorage ? 1 : 0));
        return sb.toString();
    }
}
