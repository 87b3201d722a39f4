/*
 * Wraps a native barcode reader as a lazily created singleton. It licenses and opens the reader,
 * forwards camera frames to it, and turns its decode callbacks into results for the callback held
 * by AsCameraX. Callers set a context, call initBcr, choose a scan mode, then call startScan and
 * feed frames through decodeImage. The reader answers through onDecodeComplete, which unpacks
 * grouped multi-code payloads, builds results and collects them until the count announced by a
 * length -3 event is reached. Single and grouped results then pass through outputCodeWith and
 * outputMultipleCodeWith, which hold back repeats of the last delivered result until a Timer
 * re-arms output; startScan and stopScan reset this shared state.
 */
package com.garmetra.ascameraxsdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AsCameraXDecoder implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {

    static final String TAG = "AsCameraXDecoder";
    //Enum Scan Mode
    public enum ScanMode {
        ScanModeSingle,
        ScanModeContinuous
    }
    static {
        // The native library is loaded when the class is first initialised, before any
        // BarCodeReader call can run; a missing BarCodeReader class is swallowed by the empty
        // catch.
        System.loadLibrary("sdcbarcodereaderCam");
        try {
            ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
            systemClassLoader.loadClass("com.garmetra.ascameraxsdk.BarCodeReader");
        } catch (ClassNotFoundException e) {

        }
    }
    /**
     * Shared instance handed out by get(); created on the first call and reused afterwards.
     */
    private static AsCameraXDecoder asDecoder;
    /**
     * Results gathered since the last non-positive-length callback; once its size equals
     * decoderCount, clones of these entries are reported as one group.
     */
    private List<AsCameraXResult> multipleResult = new ArrayList<AsCameraXResult>();
    /**
     * Number of results the reader announced for the current group, taken from the symbology
     * argument of a length -3 callback; -1 means no count is pending, so size comparisons never
     * match.
     */
    private int decoderCount = -1;
    private BarCodeReader barcodeReader = null;
    private volatile boolean bReturnLicenseRequest = false;
    /**
     * Static, so the context set on the singleton is the one used by license checks and by every
     * open of the reader; setContext must run before initBcr.
     */
    private static Context mContext;
    /**
     * Last single result delivered while a frequency limit is active, used to tell a repeat from a
     * new code; cleared by initBcr, startScan and stopScan.
     */
    private AsCameraXResult _asCameraXResult = null;
    /**
     * Group last delivered through outputMultipleCodeWith, compared element by element with each
     * new group to detect repeats.
     */
    private List<AsCameraXResult> oldOutputMultipleBarcodeArray = new ArrayList<AsCameraXResult>();
    /**
     * Every symbology code this wrapper manages; setSymbologiesList disables whatever is not
     * requested from this list, and getSymbologiesList reports from it.
     */
    private List<Short> allBarcodeTypeList = new ArrayList<Short>();
    /**
     * Decode callbacks are dropped while this is false, so results arriving after stopScan or
     * before startScan are never reported.
     */
    private Boolean scanning = false;
    /**
     * Set false when a single-result timer starts and true when it fires or is stopped; a repeated
     * result is delivered only while it is true.
     */
    private boolean canOutput;
    private boolean canMultipleOutput;
    private Timer _frequencyLimitTimer;
    private Timer _frequencyLimitMultipleTimer;
    /**
     * Null until setScanMode is called; startScan treats null like continuous mode.
     */
    private ScanMode _scanMode;


    View.OnClickListener mReturnLicenseListener = new View.OnClickListener() {
        public void onClick(View v) {

        }
    };

    /**
     * Creates the instance on the first call and returns the same one afterwards; there is no
     * locking around the null check.
     */
    public static AsCameraXDecoder get() {

        if (asDecoder == null) {
            asDecoder = new AsCameraXDecoder();
        }
        return asDecoder;
    }

    /**
     * Charset handed to every result built in onDecodeComplete to turn its bytes into text.
     */
    public AsCameraXCharset charset = AsCameraXCharset.AsCameraXCharset_SHIFTJIS;

    /**
     * Fills the managed symbology list with 30 codes; the reader itself is not touched until
     * initBcr.
     */
    private AsCameraXDecoder() {
        allBarcodeTypeList.add((short) 0);
        allBarcodeTypeList.add((short) 1);
        allBarcodeTypeList.add((short) 2);
        allBarcodeTypeList.add((short) 3);
        allBarcodeTypeList.add((short) 4);
        allBarcodeTypeList.add((short) 6);
        allBarcodeTypeList.add((short) 7);
        allBarcodeTypeList.add((short) 8);
        allBarcodeTypeList.add((short) 14);
        allBarcodeTypeList.add((short) 15);
        allBarcodeTypeList.add((short) 293);
        allBarcodeTypeList.add((short) 338);
        allBarcodeTypeList.add((short) 339);
        allBarcodeTypeList.add((short) 340);
        allBarcodeTypeList.add((short) 341);
        allBarcodeTypeList.add((short) 342);
        allBarcodeTypeList.add((short) 344);
        allBarcodeTypeList.add((short) 371);
        allBarcodeTypeList.add((short) 397);
        allBarcodeTypeList.add((short) 427);
        allBarcodeTypeList.add((short) 573);
        allBarcodeTypeList.add((short) 728);
        allBarcodeTypeList.add((short) 292);
        allBarcodeTypeList.add((short) 294);
        allBarcodeTypeList.add((short) 574);
        allBarcodeTypeList.add((short) 290);
        allBarcodeTypeList.add((short) 89);
        allBarcodeTypeList.add((short) 16);
        allBarcodeTypeList.add((short) 48);
        allBarcodeTypeList.add((short) 34);

    }

    /**
     * Asks the reader for the numeric parameter keyed by each managed code and keeps the codes
     * whose value is nonzero, in list order. Needs an opened reader, since getNumParameter calls
     * it directly.
     */
    public ArrayList<Short> getSymbologiesList() {
        ArrayList<Short> activeSymbology = new ArrayList<Short>();
        Iterator<Short> codeTypes = allBarcodeTypeList.iterator();
        while (codeTypes.hasNext()) {
            short key = codeTypes.next();
            if (getNumParameter(key) != 0) {
                activeSymbology.add(key);
            }
        }
        return activeSymbology;
    }

    /**
     * Codes that are passed in but are missing from the managed list still get enabled, because
     * only the enable loop reads the argument directly.
     */
    public void setSymbologiesList(ArrayList<Short> enableSymbologies) {
        List<Short> inactiveBarcodeTypes = new ArrayList<Short>();
        //Get to be disabled symbologies
        inactiveBarcodeTypes.addAll(allBarcodeTypeList);
        inactiveBarcodeTypes.removeAll(enableSymbologies);
        //Enable Symbologies
        Iterator<Short> codeTypes1 = enableSymbologies.iterator();
        while (codeTypes1.hasNext()) {
            short tempT1 = codeTypes1.next();
            // Most codes are enabled with value 1, but codes 728, 344, 16 and 34 take other
            // values, and code 6 also writes parameters 22 and 23.
            if (tempT1 == 728) {
                setParameter(tempT1, 4);
            } else if (tempT1 == 344 || tempT1 == 16 || tempT1 == 34) {
                setParameter(tempT1, 2);
            } else if (tempT1 == 6) {
                setParameter(tempT1, 1);
                setParameter(22, 4);
                setParameter(23, 55);
            } else {
                setParameter(tempT1, 1);
            }
        }

        //Disable Symbologies
        Iterator<Short> codeTypes2 = inactiveBarcodeTypes.iterator();
        while (codeTypes2.hasNext()) {
            short tempT2 = codeTypes2.next();
            setParameter(tempT2, 0);
            // Code 34 is written 0 and then 1, so it ends at 1 even when it was not requested.
            if (tempT2 == 34) {
                setParameter(34, 1);
            }
        }

    }

    public void setContext(Context context) {
        // Writes the static field through the instance, so the context applies to later license
        // checks and every reader open.
        this.mContext = context;
    }

    /**
     * Has two paths. With a reader already open, it only reopens it with open(mContext) and
     * registers both callbacks again, skipping the license check and leaving scan state as it was.
     * Otherwise it runs the license flow and opens the reader with open(0, mContext). Any failure
     * is rethrown as a plain Exception that carries only the message.
     */
    public void initBcr() throws Exception {
        try {
            if (barcodeReader != null) {
                barcodeReader.release();
                barcodeReader = BarCodeReader.open(mContext);
                barcodeReader.setDecodeCallback(this);
                barcodeReader.setErrorCallback(this);

            } else {
                //Initialze License manager
                int returnValue = BarCodeReader.initializeLicenseManager("AAAA-BBBB-CCCC-DDDD", mContext);
                // Negative values are failures; -3 gets its own message about permissions, and any
                // other negative value is reported with the code.
                if (returnValue < 0) {
                    if (returnValue == -3) {
                        throw new Exception("Failed to Initialize License Manager : Need to grant permission, Please check logs...");
                    } else {

                        throw new Exception("Failed to Initialize License Manager returnValue=" + returnValue);
                    }
                } else {
                    int daysLeft = 0;
                    boolean bValidlicense = BarCodeReader.isThereAValidLicense(mContext);
                    // With no valid license, the remaining demo days are read at once and a
                    // license request goes out in the background; its answer is only logged and
                    // does not change this call's outcome.
                    if (bValidlicense == false) {
                        daysLeft = BarCodeReader.getNumberofDaysofDemoLicenseLeft();
                        BarCodeReader.sendLicenseRequestToLicenseManager(mContext, new AsyncTaskResponse() {
                            @Override
                            public void processFinish(int output) {
                                Log.d(TAG, "License task process finished");
                                // The license response is handled on the main looper thread, so
                                // the check and log run there and not on the thread that finished
                                // the request.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (BarCodeReader.isThereAValidLicense(this) == true) {
                                            Log.d(TAG, "Valid License received from the license server");
                                        } else {
                                            int daysLeft = BarCodeReader.getNumberofDaysofDemoLicenseLeft();
                                            Log.d(TAG, daysLeft + " days of trial period left");
                                        }


                                    }
                                });
                            }
                        });

                    }
                    // Initialisation fails only when there is no valid license and the demo period
                    // reads 0 days; a positive day count lets it continue unlicensed.
                    if (bValidlicense == false && daysLeft == 0) {
                        throw new Exception("License Invalid.");

                    } else {
                        if (barcodeReader != null) {
                            barcodeReader.release();
                            barcodeReader = null;
                        }
                        barcodeReader = BarCodeReader.open(0, mContext);

                        // A null reader from open is turned into an exception, so a successful
                        // return always leaves barcodeReader non-null.
                        if (barcodeReader == null) {
                            throw new Exception("Failed to Initialize.");
                        }
                        /**
                         * Set decode callback. Register a callback function to be invoked when a
                         * barcode has been decoded.
                         */
                        if (barcodeReader != null) {
                            barcodeReader.setDecodeCallback(this);
                            barcodeReader.setErrorCallback(this);
                        }
                        // Resets the repeat-detection state and leaves scanning false, so nothing
                        // is reported until startScan.
                        _asCameraXResult = null;
                        oldOutputMultipleBarcodeArray.clear();
                        scanning = false;
                    }

                }
            }

        } catch (Exception e) {
            throw new Exception(e.getLocalizedMessage());
        }
    }

    /**
     * License task completion handler. With bReturnLicenseRequest false it checks for a valid
     * license and, if none is found, queries the demo days. With the flag true it only logs
     * whether a license remains.
     */
    public void processFinish(int output) {
        Log.d(TAG, "License task process finished");
        if (bReturnLicenseRequest == false) {
            if (!BarCodeReader.isThereAValidLicense(this)) {
                BarCodeReader.getNumberofDaysofDemoLicenseLeft();
            }


        } else {
            if (BarCodeReader.isThereAValidLicense(this) == true) {
                Log.d(TAG, "Valid license still exists even after license return");
            } else {
                Log.d(TAG, "Valid license not found , list return");

            }
        }

    }

    //multiple scan enable and disable
    public void setMultiBarcodeScanMode(Boolean enableMulti, Boolean groupMultiCode, int barcodeCount) {
        if (barcodeReader != null) {
            if (enableMulti) {
                barcodeReader.setParameter(900, 1);
                if (groupMultiCode) {
                    barcodeReader.setParameter(901, 1);
                } else {
                    barcodeReader.setParameter(901, 0);
                }

                if (barcodeCount < 1) {
                    barcodeCount = 1;
                }
                if (barcodeCount > 10) {
                    barcodeCount = 10;
                }
                barcodeReader.setParameter(902, barcodeCount);//max multiCode count 10
            } else {
                // Disabling writes 900 and 901 as 0 and 902 as 1, the same values as a single-code
                // setup.
                barcodeReader.setParameter(900, 0);
                barcodeReader.setParameter(901, 0);
                barcodeReader.setParameter(902, 1);
            }

            // Parameter 94 is written as 1 whenever a reader exists, whether multi mode is being
            // turned on or off.
            barcodeReader.setParameter(94, 1);
        }
    }

    public void setScanMode(ScanMode scanModeType) {
        this._scanMode = scanModeType;
    }

    /**
     * Requires an opened reader. Sets scanning and clears the last results before decoding starts,
     * so the first result of this scan is never taken for a repeat. Any mode other than
     * ScanModeSingle, including an unset one, takes the hands-free path.
     */
    public void startScan() {
        scanning = true;
        _asCameraXResult = null;
        oldOutputMultipleBarcodeArray.clear();
        if (_scanMode == ScanMode.ScanModeSingle) {//Scan Mode Single
            barcodeReader.startDecode();
        } else { //Scan mode Continuous
            barcodeReader.setParameter(137, 0);
            barcodeReader.startHandsFreeDecode(7);
        }
    }

    /**
     * Clears state and sets scanning false before stopping the reader, so any callback arriving
     * during or after stopDecode is ignored.
     */
    public void stopScan() {
        _asCameraXResult = null;
        oldOutputMultipleBarcodeArray.clear();
        scanning = false;
        barcodeReader.stopDecode();
    }

    /**
     * Limit in whole seconds, clamped to 0..10; for example 15 becomes 10 and -2 becomes 0. A
     * value of 0 turns off repeat suppression in both output methods.
     */
    public void setFrequencyLimit(int value) {
        _frequencyLimit = value;
        if (_frequencyLimit > 10) {
            _frequencyLimit = 10;
        } else if (_frequencyLimit < 0) {
            _frequencyLimit = 0;
        }
    }

    public int getFrequencyLimit() {
        return _frequencyLimit;
    }

    /**
     * Default of 1 second, so repeat suppression is on unless setFrequencyLimit(0) is called.
     */
    private int _frequencyLimit = 1;


    /**
     * Needs an opened reader; writes 1 or 0 to parameter 2261.
     */
    public void setBarcodeRegionDisplay(boolean value)
    {
        if (value) {
            barcodeReader.setParameter(2261, 1);
        }else {
            barcodeReader.setParameter(2261, 0);
        }
        barcodeReader.getNumParameter(2261);
        Log.d(TAG, "onDecodeComplete: symbology:");
    }

    public boolean getBarcodeRegionDisplay()
    {
        // True only when parameter 2261 reads exactly 1; any other value gives false.
        return barcodeReader.getNumParameter(2261) == 1 ? true : false;
    }

    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {

        try {
            if (scanning == false) {
                return;
            }
            Log.d(TAG, "onDecodeComplete: symbology:" + symbology + " length:" + length + " data: " + data);
            if (length > 0) {
                // Symbology 105 is reported as null through both callbacks instead of as a result.
                if (symbology == 105) {
                    if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                        AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(null);
                        AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(null);
                    }

                } else {
                    //MultiCode
                    if (symbology == 153) {
                        // Packed multi-code payload: byte 0 is the symbology, byte 1 the count,
                        // then each record has two bytes that are skipped, one length byte and the
                        // data. For example, [s,2,a,b,3,x,y,z,c,d,2,p,q] joins into x,y,z,p,q with
                        // cnt 5, and a 0 is written at index 5.
                        symbology = data[0];
                        int numberofBarcodsRead = data[1];
                        int maxLength = data.length;
                        int offsetInsideCompositeOutput = 2;
                        byte[] normalData = new byte[maxLength];
                        int cnt = 0;

                        for (int i = 0; i < numberofBarcodsRead; i++) {
                            int symbologyID = data[offsetInsideCompositeOutput++];
                            symbologyID = data[offsetInsideCompositeOutput++];
                            // The length byte is masked with 0xFF so lengths from 128 to 255 are
                            // read as positive.
                            int symbolLength = data[offsetInsideCompositeOutput++] & 0xFF;
                            System.arraycopy(data, offsetInsideCompositeOutput, normalData, cnt, symbolLength);
                            offsetInsideCompositeOutput += symbolLength;
                            cnt += symbolLength;
                        }
                        normalData[cnt] = 0;
                        data = normalData;
                    }

                    String str = new String(data, 0, length);

                    AsCameraXResult asCameraXResult = new AsCameraXResult();
                    AsCameraXReadBarcodeType asCameraXReadBarcodeType = new AsCameraXReadBarcodeType();
                    String symbolType = asCameraXReadBarcodeType.getBarcodeTypeName(symbology);

                    ArrayList<Point> pointsList = new ArrayList<Point>();
                    // Without a bounding box the result gets an empty point list.
                    asCameraXResult.AsCameraXResult(symbolType, data, charset, pointsList);

                    // A Code 39 read whose text is "NR" reports null to both callbacks and returns
                    // before being added to the group, so it does not count toward decoderCount.
                    if (asCameraXResult.getSymbolText().equals("NR") && symbolType.equals("Code 39")) {
                        if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                            AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(null);
                            AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(null);
                        }
                        return;
                    }
                    multipleResult.add(asCameraXResult);
                    // The group is sent only when its size hits the announced count exactly.
                    // Example: after a length -3 callback with symbology 3, the third result
                    // triggers delivery of cloned copies, so later changes to multipleResult do
                    // not reach the listener.
                    if (multipleResult.size() == decoderCount) {
                        if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                            List<AsCameraXResult> newValues = new ArrayList<AsCameraXResult>();
                            //deep copy
                            for (AsCameraXResult item : multipleResult) {
                                newValues.add(item.clone());
                            }

                            outputMultipleCodeWith(newValues);

                        }

                    }

                    // Each result is also sent on its own, whether or not it completed a group.
                    if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                        outputCodeWith(asCameraXResult);
                    }

                }//Normal process
            } else {
                // Any non-positive length ends the current group, so a new -3 announcement always
                // starts counting from zero.
                multipleResult.clear();
                decoderCount = -1;
                if (length == -3) {
                    decoderCount = symbology;
                } else if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                    outputCodeWith(null);
                    outputMultipleCodeWith(null);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "onDecodeComplete:" + e.toString());
        }


    }

    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader.BCRBoundingBoxVertices boxVertices, BarCodeReader reader) {

        try {
            if (scanning == false) {
                return;
            }
            Log.d(TAG, "onDecodeCompleteBCRBoundingBoxVertices: symbology:" + symbology + " length:" + length + " data: " + data);
            if (length > 0) {
                if (symbology == 105) {
                    if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                        AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(null);
                        AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(null);
                    }
                } else {
                    //MultiCode
                    if (symbology == 153) {
                        symbology = data[0];
                        int numberofBarcodsRead = data[1];
                        int maxLength = data.length;
                        int offsetInsideCompositeOutput = 2;
                        byte[] normalData = new byte[maxLength];
                        int cnt = 0;

                        for (int i = 0; i < numberofBarcodsRead; i++) {
                            int symbologyID = data[offsetInsideCompositeOutput++];
                            symbologyID = data[offsetInsideCompositeOutput++];
                            int symbolLength = data[offsetInsideCompositeOutput++] & 0xFF;
                            System.arraycopy(data, offsetInsideCompositeOutput, normalData, cnt, symbolLength);
                            offsetInsideCompositeOutput += symbolLength;
                            cnt += symbolLength;
                        }
                        normalData[cnt] = 0;
                        data = normalData;
                    }

                    AsCameraXReadBarcodeType asCameraXReadBarcodeType = new AsCameraXReadBarcodeType();
                    String symbolType = asCameraXReadBarcodeType.getBarcodeTypeName(symbology);

                    AsCameraXResult as = new AsCameraXResult();
                    ArrayList<Point> pointsList = new ArrayList<Point>();
                    pointsList.add(new Point(boxVertices.iTopLeftX, boxVertices.iTopLeftY));
                    pointsList.add(new Point(boxVertices.iTopRightX, boxVertices.iTopRightY));
                    pointsList.add(new Point(boxVertices.iBottomLeftX, boxVertices.iBottomLeftY));
                    pointsList.add(new Point(boxVertices.iBottomRightX, boxVertices.iBottomRightY));
                    //Point Set
                    as.AsCameraXResult(symbolType, data, charset, pointsList);
                    if (as.getSymbolText().equals("NR") && symbolType.equals("Code 39")) {
                        if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                            AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(null);
                            AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(null);
                        }
                        return;
                    }
                    multipleResult.add(as);
                    if (multipleResult.size() == decoderCount) {
                        if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                            List<AsCameraXResult> newValues = new ArrayList<AsCameraXResult>();
                            //deep copy
                            for (AsCameraXResult item : multipleResult) {
                                newValues.add(item.clone());
                            }
                            outputMultipleCodeWith(newValues);
                        }
                    }
                    if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                        outputCodeWith(as);
                    }
                    String strBoundary = "\nvertices = [" + boxVertices.iTopLeftX + "," + boxVertices.iTopLeftY + "],[" + boxVertices.iTopRightX + "," + boxVertices.iTopRightY + "][" + boxVertices.iBottomLeftX + "," + boxVertices.iBottomLeftY + "][" + boxVertices.iBottomRightX + "," + boxVertices.iBottomRightY + "]";

                    Log.d(TAG, "onDecodeComplete: symbology:" + symbology + " length:" + length + " type: " + symbolType + " data: " + data + " vertices: " + strBoundary);
                }
            } else {
                multipleResult.clear();
                decoderCount = -1;
                if (length == -3) {
                    decoderCount = symbology;
                } else if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                    outputCodeWith(null);
                    outputMultipleCodeWith(null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onDecodeComplete box:" + e.toString());
        }

    }


    @Override
    public void onEvent(int ievent, int info, byte[] data, BarCodeReader reader) {
        Log.e(TAG, "onEvent event:" + ievent + " info:" + info);
    }

    @Override
    public void onError(int error, BarCodeReader reader) {
        Log.e(TAG, "onError error:" + error);
        if (error == 100) {
            if (barcodeReader != null) {
                barcodeReader.release();
                barcodeReader = BarCodeReader.open(mContext);
                barcodeReader.setDecodeCallback(this);
                barcodeReader.setErrorCallback(this);
            }
        }
    }

    /**
     * Entry point for camera frames: the preview size is set before each frame so the reader reads
     * the buffer with these dimensions. Does nothing when no reader is open.
     */
    public void decodeImage(byte[] yuv, int width, int hight) {
        if (barcodeReader != null) {
            barcodeReader.setPreviewSize(width, hight);
            barcodeReader.sendImageData(yuv);
        }
    }

    /**
     * Holds back repeats of the last single result for _frequencyLimit seconds; for example, a
     * limit of 3 schedules a one-shot task after 3000 ms. The task sets canOutput on the Timer's
     * own thread and then cancels that Timer. Does nothing when the limit is 0 or scanning is off.
     */
    public void startfrequencyLimitTimer() {
        if (_frequencyLimit > 0) {
            if (scanning == false) {
                return;
            }
            canOutput = false;
            final Timer timer = new Timer();
            _frequencyLimitTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    canOutput = true;
                    timer.cancel();
                }
            }, _frequencyLimit * 1000);
        }
    }

    /**
     * Re-arms output at once and cancels a pending timer, so the next result is delivered without
     * waiting.
     */
    public void stopfrequencyLimitTimer() {
        canOutput = true;
        if (_frequencyLimitTimer != null) {
            _frequencyLimitTimer.cancel();
            _frequencyLimitTimer = null;
        }
    }

    /**
     * With a limit of 0, every result, including null, is delivered at once. With a positive
     * limit, null is dropped. A new type or text is stored, delivered and starts a fresh wait,
     * while a repeat is delivered only after the wait has ended and then starts another wait.
     */
    private void outputCodeWith(AsCameraXResult asCameraXResult) {
        if (_frequencyLimit > 0) {
            if (asCameraXResult != null) {
                if (_asCameraXResult != null) {
                    if (_asCameraXResult.getSymbolType().equals(asCameraXResult.getSymbolType()) && _asCameraXResult.getSymbolText().equals(asCameraXResult.getSymbolText())) {//duplicate
                        if (canOutput) {
                            if (asCameraXResult != null) {
                                if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                                    AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(asCameraXResult);

                                }
                                startfrequencyLimitTimer();
                            }
                        }
                    } else {
                        _asCameraXResult = asCameraXResult;
                        stopfrequencyLimitTimer();
                        if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                            AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(asCameraXResult);
                        }
                        startfrequencyLimitTimer();
                    }
                } else {
                    _asCameraXResult = asCameraXResult;
                    stopfrequencyLimitTimer();
                    if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                        AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(asCameraXResult);
                    }
                    startfrequencyLimitTimer();
                }
            }
        } else {
            stopfrequencyLimitTimer();
            if (AsCameraX.getInstance().asCameraXDecodeImageCallback != null) {
                AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedDecodeImage(asCameraXResult);
            }
        }
    }

    /**
     * Counterpart of startfrequencyLimitTimer for groups, driving canMultipleOutput with its own
     * Timer so single and group suppression run independently.
     */
    public void startfrequencyLimitMultipleTimer() {
        if (_frequencyLimit > 0) {
            if (scanning == false) {
                return;
            }
            canMultipleOutput = false;
            final Timer timer = new Timer();
            _frequencyLimitMultipleTimer = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    canMultipleOutput = true;
                    timer.cancel();
                }
            }, _frequencyLimit * 1000);
        }
    }

    /**
     * Re-arms group output at once and cancels any pending group timer.
     */
    public void stopfrequencyLimitMultipleTimer() {
        canMultipleOutput = true;
        if (_frequencyLimitMultipleTimer != null) {
            _frequencyLimitMultipleTimer.cancel();
            _frequencyLimitMultipleTimer = null;
        }
    }

    /**
     * With a positive limit, null or empty groups are dropped. A group counts as a repeat only
     * when it has the same size as the last one and matches it position by position on type and
     * text, so the same codes in another order count as new. With a limit of 0, the list is
     * delivered as given, even null. Unlike outputCodeWith, the listener is not null-checked here,
     * and every call site in this class checks it first.
     */
    private void outputMultipleCodeWith(List<AsCameraXResult> asCameraXResultList) {
        if (_frequencyLimit > 0) {
            if (asCameraXResultList != null) {
                if (asCameraXResultList.size() > 0) {
                    if (oldOutputMultipleBarcodeArray != null) {
                        if (oldOutputMultipleBarcodeArray.size() > 0) {
                            boolean duplicatedBarcodes = true;
                            if (oldOutputMultipleBarcodeArray.size() == asCameraXResultList.size()) {
                                for (int index = 0; index < oldOutputMultipleBarcodeArray.size(); index++) {
                                    AsCameraXResult oldBarcode = oldOutputMultipleBarcodeArray.get(index);
                                    String oldBarcodeType = oldBarcode.getSymbolType();
                                    String oldBarcodeText = oldBarcode.getSymbolText();

                                    AsCameraXResult multiBarcode = asCameraXResultList.get(index);
                                    String multiBarcodeType = multiBarcode.getSymbolType();
                                    String multiBarcodeText = multiBarcode.getSymbolText();

                                    if (oldBarcodeType.equals(multiBarcodeType) && oldBarcodeText.equals(multiBarcodeText)) {

                                    } else {
                                        duplicatedBarcodes = false;
                                        break;
                                    }
                                }
                                if (duplicatedBarcodes) {
                                    if (canMultipleOutput) {
                                        AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(asCameraXResultList);
                                        startfrequencyLimitMultipleTimer();
                                    }
                                } else {

                                    oldOutputMultipleBarcodeArray.clear();
                                    // A copy of the list just reported is kept as the reference for
                                    // the next comparison; callers always pass a fresh copy.
                                    oldOutputMultipleBarcodeArray = new ArrayList<AsCameraXResult>(asCameraXResultList);
                                    stopfrequencyLimitMultipleTimer();
                                    AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(asCameraXResultList);
                                    startfrequencyLimitMultipleTimer();
                                }

                            } else {
                                // A size change means a new group: the stored copy is replaced,
                                // the timer is reset and the group is delivered immediately.
                                oldOutputMultipleBarcodeArray.clear();
                                oldOutputMultipleBarcodeArray = new ArrayList<AsCameraXResult>(asCameraXResultList);
                                stopfrequencyLimitMultipleTimer();
                                AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(asCameraXResultList);
                                startfrequencyLimitMultipleTimer();
                            }
                        } else {
                            // No earlier group has been stored since the last reset, so this group
                            // becomes the reference and is delivered immediately.
                            oldOutputMultipleBarcodeArray.clear();
                            oldOutputMultipleBarcodeArray = new ArrayList<AsCameraXResult>(asCameraXResultList);
                            stopfrequencyLimitMultipleTimer();
                            AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(asCameraXResultList);
                            startfrequencyLimitMultipleTimer();
                        }

                    }
                }
            }
        } else {
            stopfrequencyLimitMultipleTimer();
            AsCameraX.getInstance().asCameraXDecodeImageCallback.receivedMultipleDecodeImage(asCameraXResultList);
        }

    }

    /**
     * Affects only results built after the change; results already delivered keep the charset they
     * were built with.
     */
    public void setCharset(AsCameraXCharset charsetType) {
        this.charset = charsetType;
    }

    public AsCameraXCharset getCharset() {
        return this.charset;
    }

    /**
     * Direct pass-through to the reader; needs initBcr to have opened it first, as do the three
     * getters and setters below.
     */
    public void setParameter(int id, int val) {
        barcodeReader.setParameter(id, val);
    }

    public int getNumParameter(int id) {
        return barcodeReader.getNumParameter(id);
    }

    /**
     * Uses the reader's String overload of setParameter for text-valued parameters.
     */
    public void setStrParameter(int id, String val) {
        barcodeReader.setParameter(id, val);
    }

    public String getStrParameter(int id) {
        return barcodeReader.getStrParameter(id);
    }


}
