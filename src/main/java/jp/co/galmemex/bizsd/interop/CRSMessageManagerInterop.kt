/*
 * Single native call formatting a message from a prefix and a key.
 */
package jp.co.galmemex.bizsd.interop

class CRSMessageManagerInterop(val execContainer: BIZExecuteEngineContainerInterop) {
    external fun format(prefix: String, key: String): String
}
