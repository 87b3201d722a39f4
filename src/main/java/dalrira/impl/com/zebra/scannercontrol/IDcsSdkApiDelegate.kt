/*
 * Bridges the Zebra scanner SDK's event delegate to native code: eleven optional NativeFunctors,
 * one per event, each receive that event's arguments packed in an array in the order the SDK
 * supplies them. Any functor left null turns its event into a no-op. resetFunctor disposes every
 * non-null functor in one call, so a single call releases the whole delegate.
 */
package dalrira.impl.com.zebra.scannercontrol

import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent
import com.zebra.scannercontrol.DCSScannerInfo
import com.zebra.scannercontrol.FirmwareUpdateEvent

import dalrira.IFunctorResettable
import dalrira.NativeFunctor

/**
 * Constructor parameters map one-to-one to the delegate's event methods; positional order matters
 * because all share the type NativeFunctor?, so swapping two arguments still compiles but routes
 * events to the wrong handler.
 */
class IDcsSdkApiDelegate(private val mDcssdkEventAuxScannerAppearedFunctor: NativeFunctor?,
                         private val mDcssdkEventBarcodeFunctor: NativeFunctor?,
                         private val mDcssdkEventBinaryDataFunctor: NativeFunctor?,
                         private val mDcssdkEventCommunicationSessionEstablishedFunctor: NativeFunctor?,
                         private val mDcssdkEventCommunicationSessionTerminatedFunctor: NativeFunctor?,
                         private val mDcssdkEventFirmwareUpdateFunctor: NativeFunctor?,
                         private val mDcssdkEventImageFunctor: NativeFunctor?,
                         private val mDcssdkEventScannerAppearedFunctor: NativeFunctor?,
                         private val mDcssdkEventScannerDisappearedFunctor: NativeFunctor?,
                         private val mDcssdkEventVideoFunctor: NativeFunctor?,
                         private val mDcssdkEventConfigurationUpdateFunctor: NativeFunctor?) :
        com.zebra.scannercontrol.IDcsSdkApiDelegate, IFunctorResettable {

    /**
     * Disposes each functor in declaration order; null slots are skipped by the safe calls.
     */
    override fun resetFunctor() {
        mDcssdkEventAuxScannerAppearedFunctor?.dispose()
        mDcssdkEventBarcodeFunctor?.dispose()
        mDcssdkEventBinaryDataFunctor?.dispose()
        mDcssdkEventCommunicationSessionEstablishedFunctor?.dispose()
        mDcssdkEventCommunicationSessionTerminatedFunctor?.dispose()
        mDcssdkEventFirmwareUpdateFunctor?.dispose()
        mDcssdkEventImageFunctor?.dispose()
        mDcssdkEventScannerAppearedFunctor?.dispose()
        mDcssdkEventScannerDisappearedFunctor?.dispose()
        mDcssdkEventVideoFunctor?.dispose()
        mDcssdkEventConfigurationUpdateFunctor?.dispose()
    }

    /**
     * Aux-scanner appearance passes two DCSScannerInfo values: the new topology first, then the
     * auxiliary scanner.
     */
    override fun dcssdkEventAuxScannerAppeared(newTopology: DCSScannerInfo?, auxScanner: DCSScannerInfo?) {
        if (mDcssdkEventAuxScannerAppearedFunctor == null) return
        mDcssdkEventAuxScannerAppearedFunctor.invoke(arrayOf(newTopology, auxScanner))
    }

    /**
     * Barcode events carry three elements: the raw bytes, the barcode type code and the scanner
     * id, with both ints boxed as Integer.
     */
    override fun dcssdkEventBarcode(barcodeData: ByteArray?, barcodeType: Int, fromScannerID: Int) {
        if (mDcssdkEventBarcodeFunctor == null) return
        mDcssdkEventBarcodeFunctor.invoke(arrayOf(barcodeData, barcodeType, fromScannerID))
    }

    /**
     * Binary, image and video events share one shape: a possibly null byte array followed by the
     * sending scanner's id.
     */
    override fun dcssdkEventBinaryData(binaryData: ByteArray?, fromScannerID: Int) {
        if (mDcssdkEventBinaryDataFunctor == null) return
        mDcssdkEventBinaryDataFunctor.invoke(arrayOf(binaryData, fromScannerID))
    }

    /**
     * Session-established and scanner-appeared events pass a DCSScannerInfo, while their
     * terminated and disappeared counterparts pass only the numeric scanner id.
     */
    override fun dcssdkEventCommunicationSessionEstablished(activeScanner: DCSScannerInfo?) {
        if (mDcssdkEventCommunicationSessionEstablishedFunctor == null) return
        mDcssdkEventCommunicationSessionEstablishedFunctor.invoke(arrayOf(activeScanner))
    }

    override fun dcssdkEventCommunicationSessionTerminated(scannerID: Int) {
        if (mDcssdkEventCommunicationSessionTerminatedFunctor == null) return
        mDcssdkEventCommunicationSessionTerminatedFunctor.invoke(arrayOf(scannerID))
    }

    override fun dcssdkEventFirmwareUpdate(firmwareUpdateEvent: FirmwareUpdateEvent?) {
        if (mDcssdkEventFirmwareUpdateFunctor == null) return
        mDcssdkEventFirmwareUpdateFunctor.invoke(arrayOf(firmwareUpdateEvent))
    }

    override fun dcssdkEventImage(imageData: ByteArray?, fromScannerID: Int) {
        if (mDcssdkEventImageFunctor == null) return
        mDcssdkEventImageFunctor.invoke(arrayOf(imageData, fromScannerID))
    }

    override fun dcssdkEventScannerAppeared(availableScanner: DCSScannerInfo?) {
        if (mDcssdkEventScannerAppearedFunctor == null) return
        mDcssdkEventScannerAppearedFunctor.invoke(arrayOf(availableScanner))
    }

    override fun dcssdkEventScannerDisappeared(scannerID: Int) {
        if (mDcssdkEventScannerDisappearedFunctor == null) return
        mDcssdkEventScannerDisappearedFunctor.invoke(arrayOf(scannerID))
    }

    override fun dcssdkEventVideo(videoFrame: ByteArray?, fromScannerID: Int) {
        if (mDcssdkEventVideoFunctor == null) return
        mDcssdkEventVideoFunctor.invoke(arrayOf(videoFrame, fromScannerID))
    }

    /**
     * Configuration updates pass the event object, possibly null, as the single element.
     */
    override fun dcssdkEventConfigurationUpdate(event: ConfigurationUpdateEvent?) {
        if (mDcssdkEventConfigurationUpdateFunctor == null) return
        mDcssdkEventConfigurationUpdateFunctor.invoke(arrayOf(event))
    }
}
