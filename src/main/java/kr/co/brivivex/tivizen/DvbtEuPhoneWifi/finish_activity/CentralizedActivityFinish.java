/*
 * Declares how an activity closes itself when the list manager asks it to.
 */
package kr.co.brivivex.tivizen.DvbtEuPhoneWifi.finish_activity;

/** An activity that ActivityToFinishListManager can close. */
public interface CentralizedActivityFinish {
    void finishActivity();
}
