/*
 * Stand-in for the native engine's connection-licence store (the engine is not rebuilt here). The
 * store is a licence check of the engine and stays in force: it holds no licence and refuses every
 * import and removal.
 */
package engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import jp.co.galmemex.bizsd.interop.CRSConnLicenseInterop;
import jp.co.galmemex.bizsd.interop.CRSLicenseManagerInterop;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CRSLicenseManagerInterop.class)
public class ShadowCRSLicenseManagerInterop {
    /** The files handed to importLicense, each refused; a test may clear it. */
    public static final List<byte[]> imported = new ArrayList<>();

    @Implementation
    protected List<CRSConnLicenseInterop> getLicenseList() {
        return Collections.emptyList();
    }

    @Implementation
    protected boolean importLicense(byte[] data) {
        imported.add(data);
        return false;
    }

    @Implementation
    protected boolean removeLicense(String serialNo) {
        return false;
    }
}
