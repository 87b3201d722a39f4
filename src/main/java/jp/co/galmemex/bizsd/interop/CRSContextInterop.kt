/*
 * Native-backed context access: debug flag, overridable pre-login compatible mode and security
 * level, device ID and a core dump trigger.
 */
package jp.co.galmemex.bizsd.interop

class CRSContextInterop(val execContainer: BIZExecuteEngineContainerInterop) {
    external fun isDebugMode(): Boolean
    external fun getOverriddenBeforeLoginCompatibleMode(): Int
    external fun setOverriddenBeforeLoginCompatibleMode( newValue: Int ) : Boolean
    external fun getOverriddenSecurityLevel(): Int
    external fun setOverriddenSecurityLevel( newValue: Int ) : Boolean
    external fun getDeviceID(): String

    external fun coreDump()
}
