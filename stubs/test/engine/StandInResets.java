/*
 * Not a stand-in: lets Robolectric reset the stand-ins' recorded state between tests (it runs the
 * @Resetter methods of shadows only through a ShadowProvider found on the class path).
 */
package engine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StandInResets implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowNativeFunctor.reset();
        ShadowBIZExecuteEngineContainerInterop.reset();
        ShadowBIZAppShellInterop.reset();
        ShadowCRSContextInterop.reset();
        ShadowCRSCacheManagerInterop.reset();
        ShadowBIZBookmarkManagerInterop.reset();
        ShadowSmapriInterop.reset();
        camera.CameraStandIn.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
