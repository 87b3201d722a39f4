/*
 * Stand-in for the native engine's cache manager (the engine is not rebuilt here): a Robolectric
 * shadow holding the cache's figures in memory; they change only through its own calls.
 */
package engine;

import jp.co.galmemex.bizsd.interop.CRSCacheManagerInterop;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(CRSCacheManagerInterop.class)
public class ShadowCRSCacheManagerInterop {
    /** What the engine has cached; a test may fill it as content would. */
    public static long count;
    public static long totalSize;
    private static long sizeLimit = 100;
    private static boolean enabled = true;

    @Implementation
    protected long getCacheCount() {
        return count;
    }

    @Implementation
    protected long getCacheTotalSize() {
        return totalSize;
    }

    @Implementation
    protected long getCacheSizeLimit() {
        return sizeLimit;
    }

    @Implementation
    protected boolean isCacheEnabled() {
        return enabled;
    }

    @Implementation
    protected boolean setCacheEnabled(boolean newValue) {
        enabled = newValue;
        return true;
    }

    @Implementation
    protected boolean setCacheSizeLimit(long newValue) {
        sizeLimit = newValue;
        return true;
    }

    @Implementation
    protected boolean clearCache() {
        count = 0;
        totalSize = 0;
        return true;
    }

    @Resetter
    public static void reset() {
        count = 0;
        totalSize = 0;
        sizeLimit = 100;
        enabled = true;
    }
}
