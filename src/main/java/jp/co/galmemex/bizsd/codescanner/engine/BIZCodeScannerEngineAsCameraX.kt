/*
 * Connects an AsCameraX decoder to the scanner engine. `init` configures symbologies, the charset
 * and continuous multi-barcode scanning, registers a result callback, and then starts the scan.
 * `analyze` stores each frame's `BitmapInfo` in an atomic reference and hands a mono copy of the
 * pixels to the decoder. The decoder callbacks read that reference back and turn each result's
 * symbol type, text and corner points into a `BIZCodeScannerResult` through `processBarcode`. When
 * processing returns false, scanning ends. The overlay dims everything outside a scan area centred
 * on a 1280x800 analysis window and draws red corner marks around it.
 */
package jp.co.galmemex.bizsd.codescanner.engine

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.camera.core.ImageProxy

import com.garmetra.ascameraxsdk.AsCameraX
import com.garmetra.ascameraxsdk.AsCameraXCharset
import com.garmetra.ascameraxsdk.AsCameraXDecoder
import com.garmetra.ascameraxsdk.AsCameraXResult
import com.garmetra.ascameraxsdk.callback.AsCameraXDecodeImageCallback

import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicReference

import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerParams
import jp.co.galmemex.bizsd.codescanner.BIZCodeScannerResult
import jp.co.galmemex.bizsd.codescanner.detail.BIZCodeScanner
import jp.co.galmemex.bizsd.codescanner.detail.OverlayView
import jp.co.galmemex.bizsd.util.ImageUtil

/**
 * Engine variant that drives the shared scanner state through AsCameraX callbacks instead of
 * decoding frames synchronously.
 */
internal class BIZCodeScannerEngineAsCameraX(
    private val codeScanner: BIZCodeScanner,
    private val context: Context,
    params: BIZCodeScannerParams,
    state: BIZCodeScanner.InternalState
) : BIZCodeScannerEngine(params, state) {

    /**
     * Holds the `BitmapInfo` of the frame most recently passed to `decodeImage`. Both callbacks
     * need it to map region points back to original-bitmap fractions. It stays null until the
     * first `analyze`, and callbacks that fire before then drop their result.
     */
    private val bitmapInfo = AtomicReference<BitmapInfo?>()

    /**
     * Obtained once from `getInstance` and nullable, so every call goes through `?.`. When it is
     * null, `analyze` only closes the frame.
     */
    private var asCamera: AsCameraX? = AsCameraX.getInstance()

    /**
     * Scales the overlay's dp sizes to pixels. For example, a density of 2.0 gives an 8 px stroke
     * and 40 px corner arms.
     */
    val density = context.resources.displayMetrics.density
    val scanAreaPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.RED
        strokeWidth = 4f * density
        isAntiAlias = true
    }
    /**
     * Filled from the first non-empty scan rectangle drawn and reused on later draws, because it
     * is only rebuilt while empty.
     */
    val maskPath = Path()

    /**
     * Maps a charset name to the decoder enum by exact, case-sensitive match. Four spellings map
     * to Shift_JIS. Any other name, including "utf-8" in lower case or "EUC-JP", falls back to
     * UTF-8, which also turns on the Shift_JIS fallback in `detectedString`.
     */
    private fun toAsCameraXCharset ( charset: String) : AsCameraXCharset {
        return when (charset) {
            "ASCII" -> AsCameraXCharset.AsCameraXCharset_ASCII
            "ISO-2022-CN", "ISO_2022_CN" -> AsCameraXCharset.AsCameraXCharset_ISO_2022_CN
            "ISO-2022-CN-EXT" -> AsCameraXCharset.AsCameraXCharset_ISO_2022_CN_EXT
            "ISO-2022-JP" -> AsCameraXCharset.AsCameraXCharset_ISO_2022_JP
            "ISO-2022-JP-1" -> AsCameraXCharset.AsCameraXCharset_ISO_2022_JP_1
            "ISO-2022-JP-2" -> AsCameraXCharset.AsCameraXCharset_ISO_2022_JP_2
            "ISO-2022-KR" -> AsCameraXCharset.AsCameraXCharset_ISO_2022_KR
            "ISO-8859-1" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_1
            "ISO-8859-10" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_10
            "ISO-8859-13" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_13
            "ISO-8859-14" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_14
            "ISO-8859-15" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_15
            "ISO-8859-2" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_2
            "ISO-8859-3" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_3
            "ISO-8859-4" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_4
            "ISO-8859-5" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_5
            "ISO-8859-6" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_6
            "ISO-8859-7" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_7
            "ISO-8859-8" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_8
            "ISO-8859-9" -> AsCameraXCharset.AsCameraXCharset_ISO_8859_9
            "Shift_JIS", "Windows-31J", "ShiftJIS", "SJIS" -> AsCameraXCharset.AsCameraXCharset_SHIFTJIS
            else -> AsCameraXCharset.AsCameraXCharset_UTF8
        }
    }


    /**
     * Symbologies, charset and scan mode are set, and the callback registered, before `startScan`,
     * so the first decoded frame already uses this configuration.
     */
    init {
        asCamera?.setSymbologiesList(toAsCameraSymbolies(params))
        asCamera?.charset = toAsCameraXCharset( params.charset)
        asCamera?.scanMode = AsCameraXDecoder.ScanMode.ScanModeContinuous
        asCamera?.setParameter(402, 0)
        asCamera?.setBarcodeRegionDisplay(true)
        // Multi-barcode mode is enabled, so results can arrive through
        // `receivedMultipleDecodeImage` as well as `receivedDecodeImage`; both share the same
        // guards and end-of-scan handling.
        asCamera?.setMultiBarcodeScanMode(true,false,10)
        asCamera?.setAsCameraXDecodeImageCallback(object :AsCameraXDecodeImageCallback{
            override fun receivedDecodeImage(asCameraXResult: AsCameraXResult?) {
                // The time is taken before any check, so the result carries the moment the
                // callback arrived rather than the moment processing finished.
                val detectedTimeMills =  SystemClock.uptimeMillis()
                val bitmapInfo = bitmapInfo.get()
                // Results are ignored once the camera is gone or finishing has begun. Within that
                // window, only non-null results received while scanning are processed.
                if (codeScanner.hasActiveCamera() && !state.isFinishing().get()) {
                    if (state.isScanning().get() && (asCameraXResult != null)) {

                        // Without frame info, the region cannot be mapped to bitmap fractions, so
                        // the result is dropped rather than reported with wrong coordinates.
                        if (bitmapInfo == null) {
                            return
                        }

                        // A false return means the scanner wants no more results. The engine then
                        // either posts finish or only stops scanning, depending on
                        // `isPostFinishIfEndScan`.
                        if (!processBarcode(asCameraXResult, bitmapInfo, detectedTimeMills)) {
                            if (state.isPostFinishIfEndScan) {
                                codeScanner.postFinish()
                            } else {
                                codeScanner.stopScanning()
                            }
                        }
                    }

                }
            }

            override fun receivedMultipleDecodeImage(asCameraXResultList: MutableList<AsCameraXResult>?) {
                val detectedTimeMills =  SystemClock.uptimeMillis()
                val bitmapInfo = bitmapInfo.get()
                if (codeScanner.hasActiveCamera() && !state.isFinishing().get()) {
                    if (state.isScanning().get() && (asCameraXResultList != null)) {

                        if (bitmapInfo == null) {
                            return
                        }

                        // Results are processed in list order and the loop stops at the first
                        // false. For a list of three where the second returns false, the third is
                        // never processed and the end action runs once.
                        var result = true
                        for (asCameraXResult in asCameraXResultList) {
                            if (result ){
                                result = processBarcode(asCameraXResult, bitmapInfo, detectedTimeMills)
                            }else{
                                break
                            }
                        }

                        if (!result) {
                            if (state.isPostFinishIfEndScan) {
                                codeScanner.postFinish()
                            } else {
                                codeScanner.stopScanning()
                            }
                        }
                    }

                }
            }

        })
        // Begins continuous scanning; decoding then happens per frame as `analyze` feeds bitmaps
        // in.
        asCamera?.startScan()
    }

    /**
     * The info is stored before `decodeImage`, so callbacks raised by this decode read this
     * frame's offsets. The `ImageProxy` is closed on both paths, letting CameraX deliver the next
     * frame.
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(bitmap: Bitmap, info: BitmapInfo, imageProxy: ImageProxy) {
        if (asCamera == null) {
            imageProxy.close()
            return
        }

        this.bitmapInfo.set(info)
        // The decoder is given the original bitmap's width and height with the mono buffer, so the
        // conversion is expected to keep the same dimensions.
        val __bitmap = ImageUtil.BitmapTo8Mono(bitmap)

        asCamera?.decodeImage(__bitmap, bitmap.width, bitmap.height)
        imageProxy.close()
    }


    /**
     * Stops the scan started in `init`. The instance and its registered callback are left in
     * place.
     */
    override fun dispose() {
        asCamera?.stopScan()
    }

    /**
     * Builds the decoder's symbology list from the bit flags in `params.format` and several
     * boolean options. The list always starts with `SYMBOLOGY_ANY`, and entries follow in the
     * fixed order of the checks below. For example, format 0x101 (QR | Code 128) yields [0,
     * 0x0125, 0x08], because QR is checked before Code 128.
     */
    private fun toAsCameraSymbolies( params: BIZCodeScannerParams) : ArrayList<Short> {

        val SYMBOLOGY_ANY : Short = 0

        var symbologiesList = arrayListOf(SYMBOLOGY_ANY)

        // These format bits are the same values that `fromAsCameraSymbolTypeInternal` returns, so
        // the mappings in both directions must stay in step.
        val BARCODE_FORMAT_CODE39 = 0x00000002
        if(( params.format and  BARCODE_FORMAT_CODE39 ) != 0x0){
            val SYMBOLOGY_CODE39 : Short = 0
            symbologiesList.add(SYMBOLOGY_CODE39)

            // When the Code 39 check-digit option is on, the `SYMBOLOGY_FULL_ASCII` entry is added
            // alongside Code 39.
            if (params.isCheckDigitCode39) {
                val SYMBOLOGY_FULL_ASCII : Short = 0x30
                symbologiesList.add(
                    SYMBOLOGY_FULL_ASCII)
            }

        }

        val BARCODE_FORMAT_ITF = 0x00000080
        if(( params.format and  BARCODE_FORMAT_ITF ) != 0x0){
            val SYMBOLOGY_I2OF5 : Short = 0x06
            symbologiesList.add(SYMBOLOGY_I2OF5)
        }

        val BARCODE_FORMAT_QR_CODE = 0x00000100
        if(( params.format and  BARCODE_FORMAT_QR_CODE ) != 0x0){
            val SYMBOLOGY_QR : Short = 0x0125
            symbologiesList.add(SYMBOLOGY_QR)
        }

        val BARCODE_FORMAT_CODE128 = 0x00000001
        if(( params.format and  BARCODE_FORMAT_CODE128 ) != 0x0){
            val SYMBOLOGY_CODE128 : Short = 0x08
            symbologiesList.add(SYMBOLOGY_CODE128)
        }

        val BARCODE_FORMAT_AZTEC = 0x00001000
        if(( params.format and  BARCODE_FORMAT_AZTEC ) != 0x0){
            val SYMBOLOGY_AZTEC : Short = 0x023E
            symbologiesList.add(SYMBOLOGY_AZTEC)
        }

        val BARCODE_FORMAT_CODABAR = 0x00000008
        if(( params.format and  BARCODE_FORMAT_CODABAR ) != 0x0){
            val SYMBOLOGY_CODABAR : Short = 0x07
            symbologiesList.add(SYMBOLOGY_CODABAR)
        }

        val BARCODE_FORMAT_DATA_MATRIX = 0x00000010
        if(( params.format and  BARCODE_FORMAT_DATA_MATRIX ) != 0x0){
            val SYMBOLOGY_DM : Short = 0x0124
            symbologiesList.add(SYMBOLOGY_DM)
        }

        val BARCODE_FORMAT_EAN_13 = 0x00000020
        if(( params.format and  BARCODE_FORMAT_EAN_13 ) != 0x0){
            val SYMBOLOGY_EAN13 : Short = 0x03
            symbologiesList.add(SYMBOLOGY_EAN13)
        }

        val BARCODE_FORMAT_EAN_8 = 0x00000040
        if(( params.format and  BARCODE_FORMAT_EAN_8 ) != 0x0){
            val SYMBOLOGY_EAN8 : Short = 0x04
            symbologiesList.add(SYMBOLOGY_EAN8)
        }

        val BARCODE_FORMAT_UPC_A = 0x00000200
        if(( params.format and  BARCODE_FORMAT_UPC_A ) != 0x0){
            val SYMBOLOGY_UPCA : Short = 0x01
            symbologiesList.add(SYMBOLOGY_UPCA)
        }

        val BARCODE_FORMAT_UPC_E = 0x00000400
        if(( params.format and  BARCODE_FORMAT_UPC_E ) != 0x0){
            val SYMBOLOGY_UPCE : Short = 0x02
            symbologiesList.add(SYMBOLOGY_UPCE)
        }

        val BARCODE_FORMAT_PDF_417 = 0x00000800
        if(( params.format and  BARCODE_FORMAT_PDF_417 ) != 0x0){
            val SYMBOLOGY_PDF : Short = 0x0F
            symbologiesList.add(SYMBOLOGY_PDF)
        }

        val BARCODE_FORMAT_GS1_128 = 0x00010000
        if(( params.format and  BARCODE_FORMAT_GS1_128 ) != 0x0){
            val SYMBOLOGY_CODE128_GS : Short = 0x0E
            symbologiesList.add(SYMBOLOGY_CODE128_GS)
        }


        val BARCODE_FORMAT_RSS14 = 0x00020000
        if(( params.format and  BARCODE_FORMAT_RSS14 ) != 0x0){
            val SYMBOLOGY_RSS14 : Short = 0x152
            symbologiesList.add(SYMBOLOGY_RSS14)
        }

        val BARCODE_FORMAT_RSS_LIMITED = 0x00040000
        if(( params.format and  BARCODE_FORMAT_RSS_LIMITED ) != 0x0){
            val SYMBOLOGY_RSS_LIMITED : Short = 0x153
            symbologiesList.add(SYMBOLOGY_RSS_LIMITED)
        }

        val BARCODE_FORMAT_RSS_EXPANDED = 0x00080000
        if(( params.format and  BARCODE_FORMAT_RSS_EXPANDED ) != 0x0){
            val SYMBOLOGY_RSS_EXP : Short = 0x154
            symbologiesList.add(SYMBOLOGY_RSS_EXP)
        }

        // TLC39 also appends the Code 39 entry, and optionally the full-ASCII entry, before its
        // own code. Enabling both Code 39 and TLC39 therefore lists those entries twice.
        val BARCODE_FORMAT_TLC39 = 0x00100000
        if(( params.format and  BARCODE_FORMAT_TLC39 ) != 0x0){
            val SYMBOLOGY_CODE39 : Short = 0
            symbologiesList.add(SYMBOLOGY_CODE39)

            if (params.isCheckDigitCode39) {
                val SYMBOLOGY_FULL_ASCII : Short = 0x30
                symbologiesList.add(SYMBOLOGY_FULL_ASCII)
            }

            val SYMBOLOGY_TLC39 : Short = 0x173
            symbologiesList.add(SYMBOLOGY_TLC39)
        }


        val BARCODE_FORMAT_MICRO_QR = 0x00200000
        if(( params.format and  BARCODE_FORMAT_MICRO_QR ) != 0x0){
            val SYMBOLOGY_MICRO_QR : Short = 0x23D
            symbologiesList.add(SYMBOLOGY_MICRO_QR)
        }


        val BARCODE_FORMAT_MAXICODE = 0x00400000
        if(( params.format and  BARCODE_FORMAT_MAXICODE ) != 0x0){
            val SYMBOLOGY_MAXICODE : Short = 0x126
            symbologiesList.add(SYMBOLOGY_MAXICODE)
        }


        val BARCODE_FORMAT_JAPAN_POSTAL = 0x00800000
        if(( params.format and  BARCODE_FORMAT_JAPAN_POSTAL ) != 0x0){
            val SYMBOLOGY_JAPAN_POST : Short = 0x122
            symbologiesList.add(SYMBOLOGY_JAPAN_POST)
        }


        val BARCODE_FORMAT_POSTNET = 0x01000000
        if(( params.format and  BARCODE_FORMAT_POSTNET ) != 0x0){
            val SYMBOLOGY_POSTNET : Short = 0x59
            symbologiesList.add(SYMBOLOGY_POSTNET)
        }

        // The options from here on do not depend on format bits and are appended after all
        // format-driven entries.
        if (params.compositeCCAB) {
            val COMPOSITE_EAN_UCCA_B : Short = 0x156
            symbologiesList.add(COMPOSITE_EAN_UCCA_B)
        }

        if (params.compositeCCC) {
            val COMPOSITE_EAN_UCC_C : Short = 0x155
            symbologiesList.add(COMPOSITE_EAN_UCC_C)
        }

        if (params.upcComposite) {
            val COMPOSITE_UPC : Short = 0x158
            symbologiesList.add(COMPOSITE_UPC)
        }

        if (params.isConvertDataBarToUPC) {
            val COMPOSITE_RSS14_CPCOMP : Short = 0x18D
            symbologiesList.add(COMPOSITE_RSS14_CPCOMP)
        }

        if (params.gs128EmulationMode) {
            val SYMBOLOGY_GS128_MODE : Short = 0x1AB
            symbologiesList.add(SYMBOLOGY_GS128_MODE)
        }

        if (params.eanSupplemental) {
            val SYMBOLOGY_COUPON : Short = 0x10
            symbologiesList.add(SYMBOLOGY_COUPON)
        }

        if (params.gs1SecurityLevel) {
            val SYMBOLOGY_GS1_SECURITY_LEVEL : Short = 0x2D8
            symbologiesList.add(SYMBOLOGY_GS1_SECURITY_LEVEL)
        }

        return symbologiesList
    }

    /**
     * Returns the format bit and whether the symbol counts as a complex detection. An exact name
     * match is tried first. On -1, names such as "EAN-13 + 2 Supplemental" map to EAN-13 (32), and
     * composite names are resolved by their inner symbology. Any name still unmatched keeps -1.
     */
    private fun fromAsCameraSymbolType(symbolType: String): Pair<Int, Boolean> {

        var format = 0
        var isComplexDetctor = false
        format = fromAsCameraSymbolTypeInternal(symbolType)

        if (format == -1) {

        Log.v("AAAA", "format:${symbolType}")
            // Only a single digit is accepted after "+", so "UPC-A + 5 Supplemental" gives (512,
            // true), while a two-digit count would not match.
            if ( """(?:EAN-13|UPC-A) \+ \d Supplemental""".toRegex(RegexOption.IGNORE_CASE).matches(symbolType) ) {
                isComplexDetctor = true
                if (symbolType.startsWith("EAN-13")) {
                    format = 32
                } else if (symbolType.startsWith("UPC-A")) {
                    format = 512
                }
            } else {

                // The four-character prefix is cut off and the rest looked up, so "CCA GS1-128"
                // gives (0x00010000, true). An unknown inner name gives (-1, true).
                if (symbolType.startsWith("CCA ") || symbolType.startsWith("CCB ") || symbolType.startsWith("CCC ")) {
                    isComplexDetctor = true
                    val parsedSymbolType = symbolType.substring(4, symbolType.length)
                    format = fromAsCameraSymbolTypeInternal(parsedSymbolType)
                }
            }
        } else if (format == 1048576) {
            // 1048576 is the TLC-39 bit (0x00100000), so a direct "TLC-39" match is also flagged
            // complex.
            isComplexDetctor = true
        }

        return Pair(format, isComplexDetctor)
    }

    /**
     * Looks up exact decoder names and returns -1 for anything else. Several names share one bit:
     * both DataBar spellings, UPC-E and UPC-E0, and the three GS1-128 spellings.
     */
    private fun fromAsCameraSymbolTypeInternal(symbolType: String): Int {
        var fportFormat = -1

        when (symbolType) {
            "Codabar" -> { fportFormat = 0x00000008}
            "Code 39" -> { fportFormat = 0x0002}
            "Code 128" -> { fportFormat = 0x0001}
            "Interleaved 2 of 5" -> { fportFormat = 0x00000080}
            "GS1 DataBar" -> { fportFormat = 0x00020000}
            "GS1 DataBar-14" -> { fportFormat = 0x00020000}
            "GS1 DataBar Limited" -> { fportFormat = 0x00040000}
            "GS1 DataBar Expanded" -> { fportFormat = 0x00080000}
            "UPC-A" -> { fportFormat = 0x00000200;}
            "UPC-E" -> { fportFormat = 0x00000400}
            "UPC-E0" -> { fportFormat = 0x00000400}
            "EAN-13" -> { fportFormat = 0x00000020}
            "EAN-8" -> { fportFormat = 0x00000040}
            "GS1 128" -> { fportFormat = 0x00010000}
            "EAN-128" -> { fportFormat = 0x00010000}
            "GS1-128" -> { fportFormat = 0x00010000}
            "PDF-417" -> { fportFormat = 0x00000800}
            "QR Code" -> { fportFormat = 0x00000100}
            "Micro QR" -> { fportFormat =  0x00200000}
            "Aztec" -> { fportFormat = 0x00001000}
            "Japan Postal" -> { fportFormat =  0x00800000}
            "PostNet US" -> { fportFormat =  0x01000000}
            "TLC-39" -> { fportFormat =  0x00100000}
            "MaxiCode" -> { fportFormat = 0x00400000}
            "DataMatrix" -> { fportFormat = 0x00000010}
        }

        return fportFormat
    }

    override fun isBarcodeDetected(result: BIZCodeScannerResult): Boolean  {
        // バーコード位置が取得できないときは判定しない
        if(result.frame.isEmpty()){
            // The empty frame comes from a missing region in `fromAsCameraBarcodeRegion`.
            // Returning true lets such a result skip the base position check and still reach
            // `processScanResult`.
            return true;
        }

        // Code39 のチェックデジット指定を一時的に外して判定する
        val isCheckDigitCode39 = params.isCheckDigitCode39
        params.isCheckDigitCode39 = false

        val result = super.isBarcodeDetected(result)

        // フラグを元に戻す
        params.isCheckDigitCode39 = isCheckDigitCode39

        return result
    }

    /**
     * With a null `overlayView`, nothing is installed and the default overlay drawing stays in
     * effect.
     */
    override fun setOverlayCustomDraw(overlayView: OverlayView?) {
        overlayView?.setCustomDrawInterface(object : OverlayView.CustomDrawInterface {
            // Computes the scan rectangle in canvas pixels. Only when it is non-empty and scanning
            // is active does it dim the outside and draw the four L-shaped corner marks.
            override fun onDraw(
                canvas: Canvas,
                isDetecting: Boolean,
                drawInfo: OverlayView.DrawInfo
            ): Boolean {
                var cropRect = applyScanAreaMarginToCanvas(canvas.width.toFloat(), canvas.height.toFloat())
                if (!cropRect.isEmpty && state.isScanning().get()) {
                    val paint = scanAreaPaint
                    val radius = 20f * density
                    // Corners are clamped at least half the mask border's stroke inside the canvas
                    // edges, so they stay visible when the scan rectangle touches the edge.
                    val borderWidth = drawInfo.maskBorderPaint.strokeWidth / 2f
                    // Half the red stroke is used to offset the two arms of each corner so they
                    // meet flush. With density 2, the stroke is 8 and the offset 4: the top-left
                    // vertical arm sits at left+4 and runs 44 px, and the horizontal arm sits at
                    // top+4 and runs from left to left+44.
                    val paintWidth = paint.strokeWidth / 2f

                    // The mask is built only while the path is empty, so later draws reuse the
                    // first rectangle.
                    if (maskPath.isEmpty) {
                        maskPath.addRect(cropRect, Path.Direction.CCW)
                    }

                    canvas.save()

                    // Both branches exclude the scan rectangle from the clip: `clipOutPath` on API
                    // 26 and later, a DIFFERENCE clip on older versions. As a result, the fill
                    // below covers only the outside.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        canvas.clipOutPath(maskPath)
                    } else {
                        canvas.clipPath(maskPath, Region.Op.DIFFERENCE)
                    }

                    // Translucent black (alpha 0x66) darkens the area outside the scan rectangle.
                    canvas.drawColor(0x66000000.toInt())

                    // Restoring drops the clip, so the corner lines that follow can be drawn on
                    // the rectangle's edge.
                    canvas.restore()

                    // 左上頂点
                    var x = (if (cropRect.left < borderWidth) {borderWidth} else {cropRect.left}) + paintWidth
                    var y = (if (cropRect.top < borderWidth) {borderWidth} else {cropRect.top})
                    canvas.drawLine(x, y, x, y + radius + paintWidth, paint)
                    x -= paintWidth
                    y += paintWidth
                    canvas.drawLine(x, y, x + radius + paintWidth, y, paint)

                    // 右上頂点
                    x = (if (cropRect.right > canvas.width - borderWidth) {canvas.width - borderWidth} else {cropRect.right}) - paintWidth
                    y = (if (cropRect.top < borderWidth) {borderWidth} else {cropRect.top})
                    canvas.drawLine(x, y, x, y + radius + paintWidth, paint)
                    x += paintWidth
                    y += paintWidth
                    canvas.drawLine(x, y, x - radius - paintWidth, y, paint)

                    // 左下頂点
                    x = (if (cropRect.left < borderWidth) {borderWidth} else {cropRect.left}) + paintWidth
                    // The bottom corners clamp y to `canvas.height - borderWidth` and draw their
                    // vertical arms upward.
                    y = (if (cropRect.bottom > canvas.height - borderWidth) {canvas.height - borderWidth} else {cropRect.bottom})
                    canvas.drawLine(x, y, x, y - radius - paintWidth, paint)
                    x -= paintWidth
                    y -= paintWidth
                    canvas.drawLine(x, y, x + radius + paintWidth, y, paint)

                    // 右下頂点
                    x = (if (cropRect.right > canvas.width - borderWidth) {canvas.width - borderWidth} else {cropRect.right}) - paintWidth
                    y = (if (cropRect.bottom > canvas.height - borderWidth) {canvas.height - borderWidth} else {cropRect.bottom})
                    canvas.drawLine(x, y, x, y - radius - paintWidth, paint)
                    x += paintWidth
                    y -= paintWidth
                    canvas.drawLine(x, y, x - radius - paintWidth, y, paint)
                }

                return false
            }

            // Returns an empty rectangle, meaning no guide, when the shared crop rect is empty or
            // fits inside 1280x800. Otherwise it starts from the margin fractions applied to the
            // canvas (a left margin of 0.1 on a 1000-wide canvas gives 100), or from the whole
            // canvas when there are no margins. It then narrows that rectangle to the centred
            // 1280x800 window.
            private fun applyScanAreaMarginToCanvas(
                canvasWidth: Float,
                canvasHeight: Float
            ): RectF {
                var cropRect = RectF()
                // NOTE: 切り取り範囲が横幅1280、縦800以内のときは、ガイドを表示しない。
                val frameRect : RectF = state.cropRect.get()
                if (frameRect.isEmpty) {
                    return cropRect
                }

                // At least one dimension must exceed the window. Only the exceeding one is
                // narrowed below, so a 1920x720 frame is cut horizontally only.
                if (frameRect.width() <= 1280f && frameRect.height() <= 800f) {
                    return cropRect
                }

                if (params.hasScanAreaMargin()) {
                    // Canvasサイズにおける設定の程度を算出する
                    cropRect.left = maxOf(0f, params.scanAreaMarginLeft * canvasWidth)
                    cropRect.top = maxOf(0f, params.scanAreaMarginTop * canvasHeight)
                    cropRect.right = minOf(canvasWidth, (1f - params.scanAreaMarginRight) * canvasWidth)
                    cropRect.bottom = minOf(canvasHeight, (1f - params.scanAreaMarginBottom) * canvasHeight)

                    // NOTE:除外エリアの指定が手前と奥できちんと指定されていない場合、cropRect内に枠は表示しない
                    if (!(cropRect.top < cropRect.bottom && cropRect.left < cropRect.right)) {
                        cropRect.setEmpty()
                    }
                }else{
                    cropRect.left = 0f
                    cropRect.top= 0f
                    cropRect.right = canvasWidth
                    cropRect.bottom = canvasHeight
                }

                if (cropRect.isEmpty) {
                    return cropRect
                }

                // 倍率を算出
                val ratio = cropRect.width() / frameRect.width()

                // 読み取り可能領域が設定値を超える場合、読み取り可能領域と表示領域を再計算
                if (frameRect.width() > 1280f) {
                    cropRect.left = cropRect.left + ((frameRect.width() - 1280f) / 2f) * ratio
                    cropRect.right = cropRect.left + (1280f) * ratio
                }
                if (frameRect.height() > 800f) {
                    cropRect.top = cropRect.top + ((frameRect.height() - 800f) / 2f) * ratio
                    cropRect.bottom = cropRect.top + (800f) * ratio
                }

                return cropRect
            }

        })

    }

    /**
     * Converts one decoder result and forwards it. It returns false only when `processScanResult`
     * does. Results rejected by `isBarcodeDetected` return true, so scanning continues.
     */
    private fun processBarcode (
        asCameraXResult: AsCameraXResult,
        bitmapInfo: BitmapInfo,
        detectedTimeMills: Long
    ) : Boolean {

        val symbolType = asCameraXResult.symbolType
        val (format, isComplexDetector) = fromAsCameraSymbolType(symbolType)
        val text = detectedString(asCameraXResult)

        val frame = fromAsCameraBarcodeRegion(asCameraXResult.barcodeRegions,bitmapInfo)

        // 対象バーコードのBitmap画像内のバーコード座標とcropRectに対してmargin付与した状態の座標、を加味して位置計算
        if (!frame.isEmpty) {
            // The box is shifted into original-bitmap coordinates and then divided by the original
            // size, giving 0..1 fractions. For example, left 420 in the analysed bitmap with
            // `bitmapOffsetX` 0 and an original width of 1920 gives about 0.219. Empty frames stay
            // empty.
            frame.offset(
                bitmapInfo.bitmapOffsetX.toFloat(),
                bitmapInfo.bitmapOffsetY.toFloat()
            )
            frame.left /= bitmapInfo.originalBitmapWidth.toFloat()
            frame.top /= bitmapInfo.originalBitmapHeight.toFloat()
            frame.right /= bitmapInfo.originalBitmapWidth.toFloat()
            frame.bottom /= bitmapInfo.originalBitmapHeight.toFloat()
        }

        val rawBytes = asCameraXResult.symbolData
        // GS1-128 / GS1 DataBar / GS1 DataBar Limited / GS1 DataBar Expanded
        val isGS1 = (format == 0x00010000)
            || (format == 0x00020000)
            || (format == 0x00040000)
            || (format == 0x00080000)

        var result = BIZCodeScannerResult(
            frame,
            format,
            text,
            detectedTimeMills,
            rawBytes,
            isGS1,
            false,
            isComplexDetector,
            emptyList()
        )

        if (isBarcodeDetected(result)) {
            return codeScanner.processScanResult(result)
        }

        return true
    }

    /**
     * Takes the bounding box of the corner points returned by the decoder. A null or empty list
     * gives an empty rectangle, which `processBarcode` leaves unscaled and `isBarcodeDetected`
     * accepts without a position check.
     */
    private fun fromAsCameraBarcodeRegion(barcodeRegionList: List<Point>?, bitmapInfo: BitmapInfo) : RectF {
        val rect = RectF()
        if (barcodeRegionList == null || barcodeRegionList.size == 0) {
            return rect
        }

        // Edges are seeded with extremes, so the first point sets all four of them.
        rect.left = Float.MAX_VALUE
        rect.top = Float.MAX_VALUE
        rect.right = Float.MIN_VALUE;
        rect.bottom = Float.MIN_VALUE;

        for (point in barcodeRegionList) {
            rect.left = minOf(rect.left, point.x.toFloat())
            rect.top = minOf(rect.top, point.y.toFloat())
            rect.right = maxOf(rect.right, point.x.toFloat())
            rect.bottom = maxOf(rect.bottom, point.y.toFloat())
        }

        // 1280x800 の解析領域を cropRect の中央に合わせてオフセットする
        val offsetX = (bitmapInfo.cropRect.width() - 1280)/2
        val offsetY = (bitmapInfo.cropRect.height() - 800)/2

        rect.offset(offsetX.toFloat(), offsetY.toFloat())

        return rect
    }

    /**
     * Returns the decoder's text unless the charset is UTF-8 and the text does not re-encode to
     * the raw bytes; in that case the raw bytes are decoded as Shift_JIS. Plain ASCII such as
     * "ABC" encodes to the same three bytes and is returned unchanged.
     */
    fun detectedString(result: AsCameraXResult) : String {

        if (asCamera != null) {

        if (asCamera!!.charset == AsCameraXCharset.AsCameraXCharset_UTF8) {

            // UTF-8 設定で、テキストのUTF-8バイト列が生データと一致しないときはShift_JISとして文字列にする
            if ( result.symbolText.toByteArray(Charset.forName("UTF-8")).contentEquals(result.symbolData)
            ) {
                return result.symbolText
            } else {

                return String(result.symbolData,Charset.forName("SJIS"))

            }

        } else {
            return result.symbolText
        }

        }else {
            return result.symbolText
        }
    }

    /**
     * Every frame is reported as acceptable; decode results are gated later by the callback checks
     * instead.
     */
    override fun canAcceptImage(): Boolean {
        return true
    }

}
