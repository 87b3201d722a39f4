/*
 * Stand-in for the native engine's context (the engine is not rebuilt here): a Robolectric shadow
 * that keeps the debug mode and the overrides it is given and returns them; the device id is the device's
 * ANDROID_ID.
 */
package engine;

import android.provider.Settings;
import jp.co.galmemex.bizsd.interop.CRSContextInterop;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CRSContextInterop.class)
public class ShadowCRSContextInterop {
    /** Set by a test to run the app as the engine's debug mode would. */
    public static boolean debugMode;
    public static int coreDumps;
    private static int securityLevel = -1;
    private static int compatibleMode = -1;

    @Implementation
    protected boolean isDebugMode() {
        return debugMode;
    }

    @Implementation
    protected int getOverriddenBeforeLoginCompatibleMode() {
        return compatibleMode;
    }

    @Implementation
    protected boolean setOverriddenBeforeLoginCompatibleMode(int newValue) {
        compatibleMode = newValue;
        return true;
    }

    @Implementation
    protected int getOverriddenSecurityLevel() {
        return securityLevel;
    }

    @Implementation
    protected boolean setOverriddenSecurityLevel(int newValue) {
        securityLevel = newValue;
        return true;
    }

    @Implementation
    protected String getDeviceID() {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Implementation
    protected void coreDump() {
        coreDumps++;
    }

    @Resetter
    public static void reset() {
        debugMode = false;
        coreDumps = 0;
        securityLevel = -1;
        compatibleMode = -1;
    }
}
