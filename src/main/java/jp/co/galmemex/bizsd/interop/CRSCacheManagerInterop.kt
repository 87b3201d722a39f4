/*
 * Native-backed cache controls: reads count, total size and limit, toggles caching, sets the limit
 * and clears entries.
 */
package jp.co.galmemex.bizsd.interop

class CRSCacheManagerInterop(val execContainer: BIZExecuteEngineContainerInterop) {
    external fun getCacheCount(): Long
    external fun getCacheTotalSize(): Long
    external fun getCacheSizeLimit(): Long
    external fun isCacheEnabled(): Boolean
    external fun setCacheEnabled(newValue: Boolean): Boolean
    external fun setCacheSizeLimit(newValue: Long): Boolean
    external fun clearCache(): Boolean
}
