/*
 * Tests build a label project archive from the XML texts in files plus a font found on the
 * machine. They extract and load it with FormatArchive and Index, then check lookups, input
 * validation, print command building and the SQLite log. The formats from the index hold field
 * entries whose values are set through setValue, which throws a typed exception when one of the
 * format's checks fails. FormatCommandBuilder turns one or more loaded formats into pages of
 * bytes: one page per copy, or one shared page for several variable-size formats. The printing
 * test sends those pages over TCP to a StandInPrinter. Page text is compared as ISO-8859-1, so
 * each byte maps to exactly one character.
 */
package jp.co.telrinia.smapri

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import jp.co.telrinia.android.printer.PrinterProtocolType
import jp.co.telrinia.android.printer.TcpPrinter
import jp.co.telrinia.android.smapri.SQLiteLog
import jp.co.telrinia.android.smapri.data.db.adapters.LogsHistoryAdapter
import jp.co.telrinia.android.smapri.data.db.models.LogsHistoryModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import printer.StandInPrinter

@RunWith(RobolectricTestRunner::class)
class LabelProjectTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Four formats, one table and a preset file are referenced from INDEX.XML. Each field entry's
     * idNumber ties its value to the textFieldValue that prints it after a command.
     */
    private val files = mapOf(
        "INDEX.XML" to """<?xml version="1.0" encoding="UTF-8"?>
<contents>
 <projectName>Demo</projectName>
 <printer resolution="203" maxHeight="1000">CL4</printer>
 <formats>
  <format idNumber="1" name="Shelf" searchName="shelf" searchBarcode="111" group="g1">F1.XML</format>
  <format idNumber="2" name="Top" searchName="part" group="g2">F2.XML</format>
  <format idNumber="3" name="Bottom" searchName="part" group="g2">F3.XML</format>
  <format idNumber="4" name="Checks" searchBarcode="444" group="g3">F4.XML</format>
 </formats>
 <categories recursiveCount="0"><category name="Food"><format idNumber="1">F1.XML</format></category></categories>
 <tables><table idNumber="1" name="Names">T1.XML</table></tables>
 <fonts><font idNumber="1" name="Sans" family="Sans">FONT.TTF</font></fonts>
 <presets><presetTable>PRESET.XML</presetTable></presets>
</contents>""",
        "F1.XML" to """<format idNumber="1" name="Shelf" encoding="US-ASCII" height="100">
 <command type="header">A</command>
 <textData type="header">H</textData>
 <textFieldEntry idNumber="10"><inputText length="4" characterCheck="numeric" lengthCheck="completion" name="Code">0000</inputText></textFieldEntry>
 <command>T</command><textFieldValue idNumber="10"/>
 <sequenceFieldEntry idNumber="30" additionalValue="1" numberOfCopies="1" direction="addition"><fixedSequence name="No">0005</fixedSequence></sequenceFieldEntry>
 <command>S</command><textFieldValue idNumber="30"/>
 <textFieldEntry idNumber="40"><fixedText name="Title">Hi</fixedText></textFieldEntry>
 <command>F</command><textFieldValue idNumber="40"><fontDrawingSettings fontIdNumber="1" fieldWidth="16" fieldHeight="8" fontHeight="8" fontWidthScaleFactor="1"/></textFieldValue>
 <quantityFieldEntry idNumber="20"><inputQuantity length="3" name="Qty">1</inputQuantity></quantityFieldEntry>
 <command type="footer">Q</command><textFieldValue idNumber="20" quantity="true"/>
 <command type="footer">Z</command>
</format>""",
        "F2.XML" to """<format idNumber="2" name="Top" encoding="US-ASCII" height="50" variableSize="true">
 <command type="header">A</command>
 <command/><variableSizeCommand><command>V####</command><variableVerticalSheetSize substitutionString="####" length="4"/></variableSizeCommand>
 <command>top</command>
</format>""",
        "F3.XML" to """<format idNumber="3" name="Bottom" encoding="US-ASCII" height="50" variableSize="true">
 <command/><variableSizeCommand><command>Y####</command><variableVerticalPosition position="2" substitutionString="####" length="4"/></variableSizeCommand>
 <command type="footer">Z</command>
</format>""",
        "F4.XML" to """<format idNumber="4" name="Checks" encoding="US-ASCII" height="50">
 <barcodeFieldEntry idNumber="50" barcodeType="ean13" checkDigitBehavior="checkInput" length="13"><inputBarcode startPosition="1" length="13" characterCheck="numeric" name="JAN"/></barcodeFieldEntry>
 <barcodeFieldEntry idNumber="51" barcodeType="ean13" checkDigitBehavior="generation" length="12"><inputBarcode startPosition="1" length="12" characterCheck="numeric" name="JAN"/></barcodeFieldEntry>
 <priceFieldEntry idNumber="60" decimalPlaces="2" currencySymbol="$" currencySymbolPosition="prefix" digitGroupingSeparatorAddition="true"><inputPrice length="8" name="Price"/></priceFieldEntry>
 <quantityFieldEntry idNumber="20"><inputQuantity length="3" name="Qty">1</inputQuantity></quantityFieldEntry>
 <textFieldEntry idNumber="10"><inputText length="4" characterCheck="numeric" lengthCheck="completion" name="Code">0000</inputText></textFieldEntry>
 <tableFieldEntry idNumber="70" tableIdNumber="1"><inputTable name="Name"/></tableFieldEntry>
 <command>T</command><textFieldValue idNumber="10"/><command>N</command><textFieldValue idNumber="70"/>
</format>""",
        "T1.XML" to """<table idNumber="1" name="Names"><row><registrationNumber>7</registrationNumber><value>Apple</value></row></table>""",
        "PRESET.XML" to """<PresetTable><Records><Record><PresetNo>3</PresetNo><PresetName>Lunch</PresetName></Record></Records></PresetTable>""",
    )

    /** A font that the machine has (Debian's JDK brings fonts-dejavu-core through fontconfig). */
    private fun machineFont(): File =
        File("/usr/share/fonts").walk().first { it.name.endsWith(".ttf", true) || it.name.endsWith(".otf", true) }

    /** Makes the project archive, extracts it as the engine does and loads the index. */
    private fun project(): Index {
        // Each text goes in as its own zip entry, and the font goes in as FONT.TTF, the file name
        // the index's font entry points to.
        val zip = tmp.newFile("project.zip")
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            files.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
            out.putNextEntry(ZipEntry("FONT.TTF")); out.write(machineFont().readBytes())
        }
        // extract unpacks the archive into a new folder and returns the index, which apply loads
        // before the index is used.
        return FormatArchive.extract(zip.path, tmp.newFolder("project").path).apply { load() }
    }

    /**
     * Returns the first field entry in the format that has the given field id.
     */
    private fun entry(format: Format, id: Int) = format.items.filterIsInstance<FieldEntry>().first { it.fieldIdNumber == id }

    /**
     * ISO-8859-1 maps every byte to one character, so the text matches the page bytes one to one.
     */
    private fun text(bytes: ByteArray) = String(bytes, Charsets.ISO_8859_1)

    @Test
    fun theArchiveIsExtractedAndTheIndexAnswers() {
        val index = project()
        assertEquals("Demo", index.projectName)
        assertEquals(listOf(1, 2, 3, 4), index.formats.map { it.idNumber })
        assertEquals("Shelf", index.getFormatByIdNumber(1).name)
        // A format listed first without loading is loaded when it is asked for with loading.
        assertTrue(Index(File(index.pathName)).apply { load(); getFormats(false) }.getFormatByIdNumber(1).isLoaded)
        // Two formats share the search name part, and they come back in index order.
        assertEquals(listOf("Top", "Bottom"), index.findFormatBySearchName("part").map { it.name })
        assertEquals("Checks", index.getFormatBySearchBarcode("444").name)
        assertEquals(listOf(2, 3), index.findFormatByGroup("g2").map { it.idNumber })
        assertEquals("Apple", index.getTableByIdNumber(1).getRow(7).stringValue)
        // The extracted font file holds exactly the bytes of the machine font that was zipped.
        assertTrue(index.getFontFileByIdNumber(1).readBytes().contentEquals(machineFont().readBytes()))
        assertEquals(listOf("Food"), index.categories.map { it.name })
        // The preset file is found relative to the folder that holds the index.
        val presets = PresetFile(File(File(index.pathName).parent, index.presetTableFilePass)).apply { load() }
        assertEquals("Lunch", presets.getPresetNameByIdNumberForPreset(3))
    }

    @Test
    fun enteredValuesAreCheckedAsTheFormatSays() {
        val format = project().getFormatByIdNumber(4)
        val code = entry(format, 10)
        // The Code field takes 4 numeric characters and requires completion. A letter fails the
        // character check, and three digits fail the length check.
        assertThrows(CharacterCheckException::class.java) { code.setValue("12a4") }
        assertThrows(LengthCheckException::class.java) { code.setValue("123") }
        code.setValue("1234")

        val jan = entry(format, 50)
        // EAN-13 check digit of 490123456789: weighting the digits 1 and 3 alternately from the
        // left gives a sum of 126, so the check digit is 4. A final 0 is therefore rejected, and
        // the value stays unset.
        assertThrows(BarcodeCheckDigitException::class.java) { jan.setValue("4901234567890") }
        assertNull(jan.value)
        jan.setValue("4901234567894")
        // Entry 51 generates its check digit, so its printed value appends 4 to the 12 digits
        // entered.
        val generated = entry(format, 51)
        generated.setValue("490123456789")
        assertEquals("4901234567894", generated.printValue)

        val price = entry(format, 60)
        // Two decimal places are allowed. A third decimal is rejected, and so is a missing integer
        // part. 1234.5 prints with the prefix symbol, a grouping comma and a second decimal digit
        // added.
        assertThrows(InputCheckException::class.java) { price.setValue("1.250") }
        assertThrows(InputCheckException::class.java) { price.setValue(".5") }
        price.setValue("1234.5")
        assertEquals("$1,234.50", price.printValue)

        val quantity = entry(format, 20)
        // A quantity of 0 is rejected, while 2 is accepted.
        assertThrows(InputCheckException::class.java) { quantity.setValue("0") }
        quantity.setValue("2")
    }

    @Test
    fun printPagesAreBuiltAndPrinted() {
        val index = project()
        val shelf = index.getFormatByIdNumber(1)
        entry(shelf, 10).setValue("1234")
        entry(shelf, 20).setValue("3")
        // Three copies of the shelf format plus one shared page for the two variable-size formats
        // make 4 pages.
        val builder = FormatCommandBuilder(arrayOf(shelf, index.getFormatByIdNumber(2), index.getFormatByIdNumber(3)))
        assertEquals(4, builder.printCommandPageCount)
        // The first two flags switch the header and the footer on, as the header-and-footer test
        // shows.
        val pages = builder.getPrintCommand(true, true, false, 0, context)
        assertEquals(4, pages.size)
        // The sequence numbers each copy; a divided quantity prints one per page.
        for (copy in 0..2) {
            val page = text(pages[copy])
            // Each page starts with header command A and header text H, then T with the code, then
            // S with the sequence. The sequence is 0005 on the first copy, then 0006 and 0007 as 1
            // is added per copy.
            assertTrue(page, page.startsWith("\u001bAH\u001bT1234\u001bS000${5 + copy}\u001bF\u001bGB002001"))
            // The quantity of 3 is divided across the pages, so each page ends with Q1 and then
            // the footer Z.
            assertTrue(page, page.endsWith("\u001bQ1\u001bZ"))
        }
        // Two variable-size formats make one page sized to both, the second placed below the first.
        assertEquals("\u001bA\u001bV0100\u001btop\u001bY0052\u001bZ", text(pages[3]))

        StandInPrinter().use { device ->
            val printer = TcpPrinter("127.0.0.1", device.port(), PrinterProtocolType.STATUS_3, false)
            printer.connect()
            // Framing is on by default, so the device stores each page wrapped in STX and ETX.
            pages.forEach { printer.writePrintCommand(it) }
            printer.close()
            assertEquals(4, device.pages.size)
            assertArrayEquals(byteArrayOf(StandInPrinter.STX) + pages[3] + byteArrayOf(StandInPrinter.ETX), device.pages[3])
        }
    }

    @Test
    fun headerAndFooterFollowTheirFlags() {
        val shelf = project().getFormatByIdNumber(1)
        entry(shelf, 10).setValue("1234")
        entry(shelf, 20).setValue("3")
        val builder = FormatCommandBuilder(shelf)
        // Without the header, each page starts at T. Without the footer, neither Q nor Z appears,
        // while the header stays.
        val noHeader = builder.getPrintCommand(false, true, false, 0, context)
        assertEquals(3, noHeader.size)
        noHeader.forEach { assertTrue(text(it).startsWith("\u001bT1234")) }
        val noFooter = builder.getPrintCommand(true, false, false, 0, context)
        assertEquals(3, noFooter.size)
        noFooter.forEach { assertTrue(text(it).startsWith("\u001bAH") && !text(it).contains("\u001bQ") && !text(it).contains("\u001bZ")) }
    }

    /** Loads a format that lies next to the project's index but is not listed in it. */
    private fun extraFormat(index: Index, name: String, xml: String): Format {
        // The format file is written next to INDEX.XML but is not listed in the index.
        val file = File(File(index.pathName).parent, name).apply { writeText(xml) }
        return Format(file, "", "", "", index).apply { load() }
    }

    @Test
    fun aLastFormatThatPrintsNothingKeepsTheSharedPage() {
        val index = project()
        // Tail has only a header command, so with the header off it adds nothing to the page. The
        // page begun by F2 is still returned, sized 0100 from the two heights of 50.
        val tail = extraFormat(index, "F5.XML", """<format idNumber="5" name="Tail" encoding="US-ASCII" height="50" variableSize="true">
 <command type="header">A</command>
</format>""")
        val builder = FormatCommandBuilder(arrayOf(index.getFormatByIdNumber(2), tail))
        assertEquals(listOf("\u001bV0100\u001btop"), builder.getPrintCommand(false, true, false, 0, context).map { text(it) })
        // The overload that takes an int and a Calendar first returns the same single page.
        assertEquals(listOf("\u001bV0100\u001btop"), builder.getPrintCommand(1, Calendar.getInstance(), false, true, false, 0, context).map { text(it) })
    }

    @Test
    fun aFieldCutInsideADoubleByteCharacterKeepsTheWholeCharacters() {
        val kana = extraFormat(project(), "F6.XML", """<format idNumber="6" name="Kana" encoding="Shift_JIS" height="50">
 <textFieldEntry idNumber="10"><fixedText name="Title">あいう</fixedText></textFieldEntry>
 <command>T</command><textFieldValue idNumber="10" length="5"/>
</format>""")
        // Each kana takes two bytes in Shift_JIS, so a length of 5 bytes ends inside the third
        // character. The page keeps the first two whole characters, four bytes, and drops the
        // rest.
        val page = FormatCommandBuilder(kana).getPrintCommand(true, true, false, 0, context)[0]
        assertArrayEquals("\u001bTあい".toByteArray(charset("Shift_JIS")), page)
    }

    @Test
    fun aMissingQuantityStopsTheBuild() {
        val shelf = project().getFormatByIdNumber(1)
        entry(shelf, 10).setValue("1234")
        // Quantity entry 20 is never set, so building the pages fails.
        assertThrows(FieldValueException::class.java) { FormatCommandBuilder(shelf).getPrintCommand(true, true, false, 0, context) }
    }

    @Test
    fun anEmptyFieldOrARegistrationNumberTheTableLacksStopsTheBuild() {
        val checks = project().getFormatByIdNumber(4)
        entry(checks, 20).setValue("1")
        entry(checks, 70).setValue("7")
        val builder = FormatCommandBuilder(checks)
        val check = { builder.checkCommand(true, true, false, 0, context) }
        val print = { builder.getPrintCommand(true, true, false, 0, context) }
        for (call in listOf(check, print)) {
            // Code 10 is still empty, so both the check and the build fail with the not-set
            // message.
            assertEquals(ExceptionMessages.getFieldValueNotSetString(), assertThrows(FieldValueException::class.java) { call() }.message)
        }
        entry(checks, 10).setValue("1234")
        // Table 1 has only registration number 7, so row 8 makes both the check and the build fail
        // again.
        entry(checks, 70).setValue("8")
        for (call in listOf(check, print)) assertThrows(FieldValueException::class.java) { call() }
        entry(checks, 70).setValue("7")
        // With registration number 7, the table field prints Apple after N.
        assertEquals("\u001bT1234\u001bNApple", text(print()[0]))
    }

    @Test
    fun logRowsAreStoredReadBackAndAgedOut() {
        // SQLiteLog keeps static fields that outlive a single test within the same JVM, so they
        // are reset before logging.
        ReflectionHelpers.setStaticField(SQLiteLog::class.java, "mDbAdapter", null)
        ReflectionHelpers.setStaticField(SQLiteLog::class.java, "mStrDate", "")
        SQLiteLog.iSqlite("printed", context)
        SQLiteLog.eSqlite("failed", context)
        val adapter = LogsHistoryAdapter(context).open()
        // This row is dated 8 days back, which is 8 times 86,400,000 ms before now.
        adapter.insertOneDownloadHistoryRecord(LogsHistoryModel("T", "W", System.currentTimeMillis() - 8L * 86400000, "1", "2", "old"))
        adapter.close()
        // The log holds the two logged rows plus the inserted one.
        assertEquals(3, SQLiteLog.getLogsSqlite(context, 0).size)
        // With 1 as the second argument, the old row comes first.
        assertTrue(SQLiteLog.getLogsSqlite(context, 1)[0].endsWith("\nold"))

        // Rows older than 7 days are removed, and a row saying so is logged after the remaining
        // ones.
        SQLiteLog.CheckDeleteHistory(context)
        val logs = SQLiteLog.getLogsSqlite(context, 0)
        assertEquals(listOf("printed", "failed", "The print log passed for 7 days was cleared."), logs.map { it.substringAfter("\n") })
        // The error row carries the E/ tag.
        assertTrue(logs[1], logs[1].contains(" E/SATO_SmaPri_Driver ]"))
    }

    @Test
    fun aMalformedFileIsRejectedAndADuplicateIdIsNamed() {
        val dir = tmp.newFolder("bad")
        // The formats element is never closed, so loading fails.
        File(dir, "INDEX.XML").writeText("<contents><formats><format idNumber=\"1\">A.XML</format></contents>")
        assertThrows(InvalidXMLDocumentException::class.java) { Index(File(dir, "INDEX.XML")).load() }

        File(dir, "INDEX.XML").writeText("<contents><formats><format idNumber=\"1\">A.XML</format><format idNumber=\"1\">B.XML</format></formats></contents>")
        // A duplicate id loads without error, but looking up that id throws with the
        // duplicate-number message.
        val index = Index(File(dir, "INDEX.XML")).apply { load() }
        val error = assertThrows(InvalidXMLDocumentException::class.java) { index.getFormatByIdNumber(1) }
        assertEquals(ExceptionMessages.getDuplicateFormatNumberString(), error.message)
    }
}
