/*
 * Checks shared rules under Robolectric: channel counts and scan strings per country, access point
 * password rules, the central list of activities to finish, and push and pop on the navigation
 * fragment stack. The channel and finish-list checks read static state. Each step therefore sets
 * what it reads first: the country before counting, and a clearing finish before registering.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi;

import static kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.ActivityToFinishListManager.*;
import static kr.co.brivivex.tivizen.DvbtEuPhoneWifi.localization.CountryChannelListInfo.*;
import static kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.HomeNetworkModeUtil.ENC_TYPE.*;
import static kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.HomeNetworkModeUtil.ERROR_TYPE.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import kr.co.brivivex.baristar.ui.*;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity.CentralizedActivityFinish;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.ui.phone.SettingsActivity;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.HomeNetworkModeUtil;
import kr.co.brivivex.tivizen.DvbtEuPhoneWifi.util.HomeNetworkModeUtil.ENC_TYPE;

/** Foundation rules: channel plans, AP passwords, the central finish list, the fragment stack. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    /**
     * Selects the country and then counts its channels; the channel helpers called after this read
     * the same selection.
     */
    private static int total(String country) {
        AppDelegate app = (AppDelegate) RuntimeEnvironment.getApplication();
        app.setSelectedCountryCode(country, false);
        return getTotalChannelCount(app);
    }

    private static String[] freqs(int group) {
        // In these checks group 1 is VHF and group 2 is UHF; groups 3 and 4 appear only in the
        // Australian plan.
        String p = getScanParam(true, group);
        // The first argument picks the ending: clearstorage=1 when true, clearstorage=0 when
        // false.
        assertTrue(p, p.startsWith("standard=dvb-t;type=terrestrial;") && p.endsWith(";clearstorage=1"));
        assertTrue(getScanParam(false, group).endsWith(";clearstorage=0"));
        // Takes the comma list after freq= up to the next ';'. An empty list gives zero entries
        // rather than one empty string.
        String f = p.replaceAll(".*freq=([^;]*);.*", "$1");
        return f.isEmpty() ? new String[0] : f.split(",");
    }

    @Test
    public void channelPlansPerCountry() {
        assertEquals(57, total("DE")); // band III 5-12, UHF 21-69
        assertEquals(8, getVhfBandCount());
        assertFalse(isScanningAustralia());
        String[] vhf = freqs(1), uhf = freqs(2);
        assertEquals(8, vhf.length);
        assertEquals("226500", vhf[7]); // channel 12
        // 49 channels, 21 to 69, plus 8 VHF give the total of 57.
        assertEquals(49, uhf.length);
        assertEquals("474000", uhf[0]); // channel 21
        assertEquals("858000", uhf[48]); // channel 69
        assertTrue(getScanParam(true, 2).contains("bandwidth=8;"));

        // The GB plan is UHF only: 49 channels and no VHF group.
        assertEquals(49, total("GB"));
        assertEquals(0, freqs(1).length + getVhfBandCount());
        assertEquals(57, total("")); // none chosen yet: Worldwide

        assertEquals(50, total("AU"));
        assertTrue(isScanningAustralia());
        assertEquals(8, getVhfBandCount());
        // The four Australian groups together hold all 50 channels.
        assertEquals(50, freqs(1).length + freqs(3).length + freqs(4).length + freqs(2).length);
        assertEquals("205500", freqs(3)[0]); // 9A, between groups 1 and 4
        assertEquals("529500", freqs(2)[0]); // UHF 28, 7 MHz
        // The file variant uses type=file in place of type=terrestrial.
        assertTrue(getScanParamForFile(false, 2).startsWith("standard=dvb-t;type=file;"));
    }

    private static Object check(ENC_TYPE enc, String pw) {
        return HomeNetworkModeUtil.getInstance().validatePassword(enc, pw);
    }

    /**
     * String.repeat needs Java 11 or later.
     */
    private static String n(char c, int count) {
        return String.valueOf(c).repeat(count);
    }

    @Test
    public void passwordRulesPerEncryption() {
        // Open networks accept even an empty password.
        assertEquals(OK, check(NONE, ""));
        for (int len : new int[] { 5, 13 })
            assertEquals(OK, check(WEP, n('z', len)));
        for (int len : new int[] { 4, 6, 14 })
            assertEquals(INVALID_LENGTH, check(WEP, n('a', len)));
        // Ten or 26 characters pass when all are hex digits, in either case.
        assertEquals(OK, check(WEP, n('F', 10)));
        assertEquals(OK, check(WEP, n('9', 26)));
        // 'g' is not a hex digit, so a hex length gives INVALID_CHARACTER.
        assertEquals(INVALID_CHARACTER, check(WEP, n('g', 10)));

        for (ENC_TYPE wpa : new ENC_TYPE[] { WPA, WPA2 }) {
            assertEquals(INVALID_LENGTH, check(wpa, n('z', 7)));
            assertEquals(OK, check(wpa, n('z', 8)));
            assertEquals(OK, check(wpa, n('z', 63)));
            assertEquals(OK, check(wpa, n('a', 64)));
            // 64 non-hex characters fail on their characters, 65 characters fail on length.
            assertEquals(INVALID_CHARACTER, check(wpa, n('z', 64)));
            assertEquals(INVALID_LENGTH, check(wpa, n('a', 65)));
        }
    }

    /**
     * Minimal activity the finish list can close; finishActivity only calls finish.
     */
    public static class First extends Activity implements CentralizedActivityFinish {
        public void finishActivity() {
            finish();
        }
    }

    public static class Next extends First {
    }

    @Test
    public void finishListOrderAndFinishFrom() {
        CentralizedActivityFinish(0); // others' leftovers
        First a = Robolectric.buildActivity(First.class).setup().get();
        Next b = Robolectric.buildActivity(Next.class).setup().get();
        Next c = Robolectric.buildActivity(Next.class).setup().get();
        // Building an activity does not register it; only the calls below do.
        assertNull(getCurrentTopActivity());
        registerActivityToFinishList(a);
        registerActivityToFinishList(b);
        registerActivityToFinishList(c);
        // Registering a again adds no duplicate and does not move it: the size stays 3 and c stays
        // on top.
        registerActivityToFinishList(a);
        assertEquals(3, getSize());
        assertSame(c, getCurrentTopActivity());
        assertTrue(hasActivity(Next.class));
        assertFalse(hasActivity(SettingsActivity.class));

        // Removing the top entry makes the previous one, b, the top.
        unregisterActivityFromFinishList(c);
        assertSame(b, getCurrentTopActivity());
        registerActivityToFinishList(c);
        // Finishes and removes every entry from index 1 up, b and c, leaving a alone at index 0.
        CentralizedActivityFinish(1);
        assertTrue(b.isFinishing() && c.isFinishing());
        assertFalse(a.isFinishing());
        assertEquals(1, getSize());
        assertSame(a, getCurrentTopActivity());
    }

    @Test
    public void navigationLevelsKeepTheRoot() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The root is set before the navigation fragment is added, so it appears when the add is
        // committed.
        BNNavigationFragment nav = new BNNavigationFragment();
        BNFragment root = new BNFragment(), one = new BNFragment(), two = new BNFragment();
        nav.initRootFragment(root);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, nav).commit();
        // Commits run on the main looper; idling runs them before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nav.navigationGroup.getLevel());
        assertSame(root, nav.navigationGroup.getLastFragment());
        assertTrue(root.isAdded());

        nav.pushFragment(one, true);
        // Whatever the flag, after both pushes only the top fragment is visible.
        nav.pushFragment(two, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, nav.navigationGroup.getLevel());
        assertTrue(one.isHidden() && root.isHidden() && !two.isHidden());

        // Popping removes two and shows one again.
        nav.popFragment(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, nav.navigationGroup.getLevel());
        assertSame(one, nav.navigationGroup.getLastFragment());
        assertFalse(two.isAdded());
        assertFalse(one.isHidden());

        nav.popFragment(true);
        // The second pop happens at level 0 and leaves the root in place.
        nav.popFragment(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nav.navigationGroup.getLevel());
        assertTrue(root.isAdded() && !root.isHidden());
    }
}
