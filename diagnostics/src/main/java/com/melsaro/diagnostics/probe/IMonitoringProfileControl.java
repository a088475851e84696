package com.melsaro.diagnostics.probe;

import com.melsaro.diagnostics.common.data.capture.MonitoringProfile;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.ProfileSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * A means for finding out what monitoring profile we are running
 */
public interface IMonitoringProfileControl extends MonitoringProfile {

    public static final String MONITORING_PROFILE_PROPERTY_KEY = "monitoring.profile";

    /**
     *
     * @return name and details of all monitoring profiles found
     */
    public List<ProfileSettings> getSettingsForExistingProfiles();

    /**
     * @return profile currently running
     */
    public short runningProfile();

    /**
     * @return name perspective@customer#0 of profile currently running (if available, else short of running profile)
     */
    public String runningProfileFullName();

    /**
     * @return Returns true if self governance was requested during initialization and if self governance authorized.
     * Otherwise false.
     */
    public boolean isSelfGovernanceAuthorized();

    /**
     * @return if we are in safe mode
     */
    public boolean inSafeMode();

    /**
     * @return if we are in zero mode
     */
    public boolean inZeroMode();

    /**
     * @return if we are either in safe mode or zero mode
     */
    public boolean inSafeOrZeroMode();

    /**
     * Adds a listener for the overall monitoring profile (safe, zero, custom) change. Meant to be used for
     * gathering statistics and information about the probe.
     *
     * @param pc the dynamic properties util instance through which property listeners are added
     * @param listener the listener to add
     * @param seconds rate of polling caches for new data
     */
    void addListenerForProperties(DynamicPropertiesUtil pc, DynamicPropertiesUtil.Listener listener, int seconds);


    /**
     * Fallback used when no real profile control is present, reporting no special mode and no
     * known profiles.
     */
    public class DummyImpl implements IMonitoringProfileControl {


        /**
         * A new empty list is returned on each call, so callers may change it without affecting
         * later calls.
         */
        public List<ProfileSettings> getSettingsForExistingProfiles() {
            return new ArrayList<>();
        }


        public short runningProfile() {
            // Short.MAX_VALUE serves as the profile value here, and runningProfileFullName returns
            // its text, "32767".
            return Short.MAX_VALUE;
        }


        public String runningProfileFullName() {
            return Short.toString(Short.MAX_VALUE);
        }


        public boolean isSelfGovernanceAuthorized() {
            return false;
        }


        public boolean inSafeMode() {
            return false;
        }


        public boolean inZeroMode() {
            return false;
        }


        /**
         * Must stay consistent with inSafeMode and inZeroMode, which both return false.
         */
        public boolean inSafeOrZeroMode() {
            return false;
        }


        public void addListenerForProperties(DynamicPropertiesUtil pc, DynamicPropertiesUtil.Listener listener, int seconds) {
             // Even with no real profile control, the listener is still registered and is called
             // back straight away, so callers get an initial value.
             pc.addListenerWithImmediateCallback(listener, seconds);
        }
        
    }

}
