/*
 * Carries a service handshake reply across Parcel: the service name, the range of protocol
 * versions it supports, the version in use, an integer slot and optional extra JSON text. The
 * private Parceler writes the fields in a fixed order, and create rebuilds an instance by calling
 * readFromParcel, which must read them back in that same order.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

@Parcelize
data class HelloResult(
        var serviceName: String? = null,
        var minServiceProtocolVersion: Int = 0,
        var maxServiceProtocolVersion: Int = 0,
        var usingProtocolVersion: Int = 0,
        var unused_param1: Int = 0,
        var extraJSON: String? = null) : Parcelable {

    /**
     * The reads mirror write exactly. Reordering either side shifts every later field.
     */
    fun readFromParcel(parcel: Parcel) {
        serviceName = parcel.readString()
        minServiceProtocolVersion = parcel.readInt()
        maxServiceProtocolVersion = parcel.readInt()
        usingProtocolVersion = parcel.readInt()
        unused_param1 = parcel.readInt()
        // extraJSON is optional in older payloads
        if(parcel.dataAvail()>0) {
            extraJSON = parcel.readString()
        }
    }

    private companion object : Parceler<HelloResult> {

        override fun HelloResult.write(parcel: Parcel, flags: Int) {
            parcel.writeString(serviceName)
            parcel.writeInt(minServiceProtocolVersion)
            parcel.writeInt(maxServiceProtocolVersion)
            parcel.writeInt(usingProtocolVersion)
            parcel.writeInt(unused_param1)
            // The string is written even when null, so a new writer always supplies the trailing
            // field.
            parcel.writeString(extraJSON)
        }

        override fun create(parcel: Parcel): HelloResult {
            val result = HelloResult()
            result.readFromParcel(parcel)
            return result
        }
    }

}
