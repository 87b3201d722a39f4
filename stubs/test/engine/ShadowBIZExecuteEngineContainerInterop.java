/*
 * Stand-in for the native engine's container (the engine is not rebuilt here): a Robolectric shadow
 * that hands out a non-zero container pointer and, once the container "exists", calls the app's
 * dispatcher-ready callback on the main thread, as the engine does. The app's version is the package's.
 */
package engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import dalrira.IInvocable;
import java.util.ArrayList;
import java.util.List;
import jp.co.galmemex.bizsd.interop.BIZExecuteEngineContainerInterop;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BIZExecuteEngineContainerInterop.class)
public class ShadowBIZExecuteEngineContainerInterop {
    private static long nextPointer = 0x1000;
    /** The pointers of the containers that exist, in the order they were made. */
    public static final List<Long> containers = new ArrayList<>();
    public static int finalized;

    @Implementation
    protected static long initializeNativeInternal(AppCompatActivity appActivity, Fragment rootFragment,
            IInvocable onDispatcherEnabledCB) {
        long pointer = nextPointer;
        nextPointer += 0x1000;
        containers.add(pointer);
        if (onDispatcherEnabledCB != null) {
            new Handler(Looper.getMainLooper()).post(() -> onDispatcherEnabledCB.invoke(null));
        }
        return pointer;
    }

    @Implementation
    protected static void finalizeNativeInternal() {
        if (!containers.isEmpty()) {
            containers.remove(containers.size() - 1);
        }
        finalized++;
    }

    @Implementation
    protected static int getHardwareConcurrency() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Implementation
    protected static String getCrsEngineVersionName() {
        return "0.0 (stand-in)";
    }

    @Implementation
    protected static int getCrsApiVersion() {
        return 1;
    }

    @Implementation
    protected static int getPackageVersionCode() throws PackageManager.NameNotFoundException {
        return (int) packageInfo().getLongVersionCode();
    }

    @Implementation
    protected static String getPackageVersionName() throws PackageManager.NameNotFoundException {
        return packageInfo().versionName;
    }

    /** The app's package as the device knows it (the manifest's version). */
    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    }

    @Resetter
    public static void reset() {
        containers.clear();
        finalized = 0;
    }
}
