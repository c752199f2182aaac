/*
 * Keeps one process-wide character set and passes every change on to the engine; the country-based
 * setters look the set up in CountryChannelListInfo.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization;

import android.content.Context;

import com.valups.brengine.BREngine;

import kr.co.brivivex.baristar.util.BNLogger;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.AppDelegate;

/**
 * Holds the character set (a charset name) the engine decodes DVB text with.
 */
public class ChracterSetManager {
    private static final String TAG = ChracterSetManager.class.getSimpleName();

    private static ChracterSetManager instance;

    private Context mContext;
    private String mCharacterSet;

    public static ChracterSetManager getCharacterSetManager(Context context) {
        if (instance == null)
            instance = new ChracterSetManager();
        // Each call replaces the stored context with the application context, which
        // setCharacterSetByDefault later casts to AppDelegate.
        instance.mContext = context.getApplicationContext();
        return instance;
    }

    public String getCharacterSet() {
        // Null until one of the setters has run.
        return mCharacterSet;
    }

    /** hands the character set on to the engine */
    public void setCharacterSet(String characterSet) {
        BNLogger.i(TAG, "character set=%s", characterSet);
        mCharacterSet = characterSet;
        BREngine.getInstance().setCharacterSet(characterSet);
    }

    public void setCharacterSetByCountry(String countryCode) {
        // An unknown country code falls back to Worldwide's ISO-8859-1 through
        // CountryChannelListInfo.indexOf.
        setCharacterSet(CountryChannelListInfo.getCharacterSet(countryCode));
    }

    /** the character set of the saved country */
    public void setCharacterSetByDefault() {
        setCharacterSetByCountry(((AppDelegate) mContext).getSelectedCountryCode());
    }
}
