/*
 * Stand-in for the native engine's app shell (the engine is not rebuilt here): a Robolectric shadow
 * that keeps the settings it is given and returns them, and records every event the app hands to
 * the engine ("name" or "name:argument") so a test can see it arrived.
 */
package engine;

import android.content.Intent;
import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import jp.co.galmemex.bizsd.interop.BIZAppShellInterop;
import jp.co.galmemex.bizsd.ui.dialog.FileSelector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BIZAppShellInterop.class)
public class ShadowBIZAppShellInterop {
    public static final List<String> events = new ArrayList<>();
    public static final List<Intent> intents = new ArrayList<>();
    private static double scaleFont = 1.0;
    private static double scaleHorizontal = 1.0;
    private static double scaleVertical = 1.0;
    private static boolean scaleFromSettings;
    private static boolean showVmStatus;

    private static boolean record(String event) {
        events.add(event);
        return true;
    }

    @Implementation
    protected void fitToForm() {
        record("fitToForm");
    }

    @Implementation
    protected double getOverriddenGlobalScaleRatioFont() {
        return scaleFont;
    }

    @Implementation
    protected double getOverriddenGlobalScaleRatioHorizontal() {
        return scaleHorizontal;
    }

    @Implementation
    protected double getOverriddenGlobalScaleRatioVertical() {
        return scaleVertical;
    }

    @Implementation
    protected boolean setOverriddenGlobalScaleRatioFont(double newValue) {
        scaleFont = newValue;
        return true;
    }

    @Implementation
    protected boolean setOverriddenGlobalScaleRatioHorizontal(double newValue) {
        scaleHorizontal = newValue;
        return true;
    }

    @Implementation
    protected boolean setOverriddenGlobalScaleRatioVertical(double newValue) {
        scaleVertical = newValue;
        return true;
    }

    @Implementation
    protected boolean isEnableGlobalScaleFromSettings() {
        return scaleFromSettings;
    }

    @Implementation
    protected boolean setEnableGlobalScaleFromSettings(boolean newValue) {
        scaleFromSettings = newValue;
        return true;
    }

    @Implementation
    protected boolean getShowVmStatus() {
        return showVmStatus;
    }

    @Implementation
    protected void setShowVmStatus(boolean newValue) {
        showVmStatus = newValue;
    }

    @Implementation
    protected boolean logoutForSideMenu() {
        return record("logoutForSideMenu");
    }

    @Implementation
    protected boolean exitForSideMenu() {
        return record("exitForSideMenu");
    }

    @Implementation
    protected boolean saveConfig() {
        return record("saveConfig");
    }

    @Implementation
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        record("onActivityResult:" + requestCode);
    }

    /** The engine's forms take the back key. */
    @Implementation
    protected boolean onBackPressed() {
        return record("onBackPressed");
    }

    /** No form of the stand-in takes a key, so the activity handles it. */
    @Implementation
    protected boolean onDispatchKeyEvent(KeyEvent keyEvent, long dialogObjectPointer) {
        record("onDispatchKeyEvent:" + dialogObjectPointer);
        return false;
    }

    @Implementation
    protected void onIntentReceived(Intent intent, boolean onBootup) {
        intents.add(intent);
        record("onIntentReceived:" + onBootup);
    }

    @Implementation
    protected void onSideMenuOpened() {
        record("onSideMenuOpened");
    }

    @Implementation
    protected void onSideMenuClosed() {
        record("onSideMenuClosed");
    }

    /** Asks for no permission, so the file selector lists the directory itself. */
    @Implementation
    protected boolean requestDirectoryPermission(String path, FileSelector fileSelector) {
        record("requestDirectoryPermission:" + path);
        return false;
    }

    @Implementation
    protected void onActivityStateChanged(int newState) {
        record("onActivityStateChanged:" + newState);
    }

    @Resetter
    public static void reset() {
        events.clear();
        intents.clear();
        scaleFont = 1.0;
        scaleHorizontal = 1.0;
        scaleVertical = 1.0;
        scaleFromSettings = false;
        showVmStatus = false;
    }
}
