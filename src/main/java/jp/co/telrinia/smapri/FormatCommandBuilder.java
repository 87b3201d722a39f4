/*
 * Turns an array of Format objects into printer command byte arrays, one array per printed page.
 * getFormatGroups first joins runs of consecutive variable-size formats into groups, and
 * splitGroupByHeight cuts each group into pieces no taller than the printer's maximum height. The
 * per-format getPrintCommand walks a format's items, writing data bytes and ESC-prefixed commands
 * into a buffer that is cut into a page at each label-ending command. The list-level overloads
 * join the partial pages of the formats in one piece and repeat pages up to the print quantity.
 * Each format holds the current date and time only while it is being rendered.
 */
package jp.co.telrinia.smapri;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.telrinia.android.smapri.SQLiteLog;

public class FormatCommandBuilder
{
	/**
	 * Formats in print order; the constructors keep the given array, and the grouping and
	 * rendering methods read it on every call.
	 */
	private Format[] mFormats;
	/**
	 * When true, every group is paged by print quantity even if it has no sequence or real-time
	 * field and fits in one height piece.
	 */
	private boolean mForcedDivide;
	
	public FormatCommandBuilder(Format format)
	{
		mFormats = new Format[] { format };
		mForcedDivide = false;
	}
	
	public FormatCommandBuilder(Format[] formats)
	{
		mFormats = formats;
		mForcedDivide = false;
	}
	
	/**
	 * ページ分割をするかどうかを取得します。
	 * @return ページ分割をする場合は true、しない場合は false
	 */
	public boolean isForcedDivide()
	{
		return mForcedDivide;
	}
	
	/**
	 * ページ分割をするかどうかを設定します。
	 * @param forcedDivide ページ分割をする場合は true、しない場合は false
	 */
	public void setForcedDivide(boolean forcedDivide)
	{
		mForcedDivide = forcedDivide;
	}
	
	/**
	 * プリンタ命令のページ数を取得します。
	 * @return ページ数
	 * @throws FieldValueException
	 */
	public int getPrintCommandPageCount()
		throws FieldValueException
	{
		// The total is the sum over groups; the 1-based page index taken by getPrintCommand(int
		// page, ...) counts across this same total.
		int pageCount = 0;
		List<List<Format>> fgs = getFormatGroups();
		for (List<Format> formats : fgs)
		{
			pageCount += getPrintCommandPageCount(formats);
		}
		return pageCount;
	}
	
	/**
	 * A group is paged when division is forced, any of its formats holds a sequence or real-time
	 * field, or its height needs more than one piece. A paged group yields as many pages as the
	 * print quantity read from its last format; otherwise it yields exactly one. Example: three
	 * formats, the second holding a sequence field and the last a quantity of 5, give 5 pages.
	 */
	protected int getPrintCommandPageCount(List<Format> formats)
		throws FieldValueException
	{
		boolean sequence = false;
		boolean realTime = false;
		for (Format f: formats)
		{
			// Once a flag is true, the ternary skips the scan for the remaining formats.
			sequence = sequence ? true : isIncludeSequenceValue(f);
			realTime = realTime ? true : isIncludeRealTimeDateTimeValue(f);
		}
		
        // フォーマットグループの高さが、プリンタの最大印刷幅になるよう分割する
        List<List<Format>> splittedFormats = splitGroupByHeight(formats);
		int pageCount = mForcedDivide || sequence || realTime || splittedFormats.size() > 1 ?	getPrintQuantity(formats.get(formats.size() - 1)) : 1;
		return pageCount;
	}
	
	/**
	 * Generates commands for every group, using page 1 when the group is paged and page 0
	 * otherwise, and discards them, so its only outcome is whether FieldValueException or
	 * IOException is thrown. One Calendar is shared by all groups.
	 */
	public void checkCommand(boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context) throws FieldValueException, IOException
	{
		List<List<Format>> fgs = getFormatGroups();
		Calendar currentDateTime = Calendar.getInstance();
		for (List<Format> formats : fgs)
		{
			boolean sequence = false;
			boolean realTime = false;
			for (Format f: formats)
			{
				sequence = sequence ? true : isIncludeSequenceValue(f);
				realTime = realTime ? true : isIncludeRealTimeDateTimeValue(f);
			}
			
	        // フォーマットグループの高さが、プリンタの最大印刷幅になるよう分割する
	        List<List<Format>> splittedFormats = splitGroupByHeight(formats);
	        if (mForcedDivide || sequence || realTime || splittedFormats.size() > 1)
			{
	        	// ページ分割をする場合。
	        	getPrintCommand(formats, 1/*ページ*/, currentDateTime, null, printHeader, printFooter, collectGarbage, mode, context);
			} else
			{
				// ページ分割をしない場合。
				getPrintCommand(formats, 0/*ページ*/, currentDateTime, null, printHeader, printFooter, collectGarbage, mode, context);
			}
		}
	}
	
	/**
	 * プリンタ命令を取得します。
	 * @param printHeader ヘッダー部分を出力する場合は true、出力しない場合は false
	 * @param printFooter フッター部分を出力する場合は true、出力しない場合は false
	 * @return ページのプリンタ命令バイト配列のリスト
	 * @throws FieldValueException
	 * @throws IOException
	 */
	public List<byte[]> getPrintCommand(boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context)
		throws FieldValueException, IOException
	{
		// The clock is read once, so every group and page in this call shares the same current
		// time.
		return getPrintCommand(Calendar.getInstance(), printHeader, printFooter, collectGarbage, mode, context);
	}
	
	/**
	 * プリンタ命令を取得します。
	 * @param currentDateTime 現在時刻
	 * @param printHeader ヘッダー部分を出力する場合は true、出力しない場合は false
	 * @param printFooter フッター部分を出力する場合は true、出力しない場合は false
	 * @return ページのプリンタ命令バイト配列のリスト
	 * @throws FieldValueException
	 * @throws IOException
	 */
	public List<byte[]> getPrintCommand(Calendar currentDateTime, boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context)
		throws FieldValueException, IOException
	{
		// Pages of each group follow those of the previous group, in mFormats order.
		List<List<Format>> fgs = getFormatGroups();
		List<byte[]> pages = new ArrayList<byte[]>();
		for (List<Format> formats : fgs)
		{
			List<byte[]> commands = getPrintCommand(formats, currentDateTime, printHeader, printFooter, collectGarbage, mode, context);
			pages.addAll(commands);
		}
		return pages;
	}
	
	/**
	 * Builds every page of one group in one pass. Each copy, up to the print quantity, renders
	 * every height piece, and the formats in a piece are merged so that a label spanning formats
	 * becomes one page. printQuantity is 0 for an unpaged group, which gives page number 0 and a
	 * single pass.
	 */
	protected List<byte[]> getPrintCommand(List<Format> formats, Calendar currentDateTime, boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context) 
		throws FieldValueException, IOException
	{
		List<byte[]> pages = new ArrayList<byte[]>();
		
		boolean sequence = false;
		boolean realTime = false;
		for (Format f: formats)
		{
			sequence = sequence ? true : isIncludeSequenceValue(f);
			realTime = realTime ? true : isIncludeRealTimeDateTimeValue(f);
		}
		
        // フォーマットグループの高さが、プリンタの最大印刷幅になるよう分割する
        List<List<Format>> splittedFormats = splitGroupByHeight(formats);
		
		// 同じフォーマットを複数印刷可かどうかを調査する
		int printQuantity = mForcedDivide || sequence || realTime || splittedFormats.size() > 1 ?	getPrintQuantity(formats.get(formats.size() - 1)) : 0;

		// 同じページを複数印刷する
		int pageCount = Math.max(printQuantity, 1); /* １以上 */
		// Example: a quantity of 3 with two height pieces renders copies 1 to 3, each rendering
		// piece 0 and then piece 1.
		for (int page = 0 ; page < pageCount ; page++)
		{
			int splittedCount = splittedFormats.size();
			for (int s = 0 ; s < splittedCount ; s++)
			{
				List<Format> formats2 = splittedFormats.get(s);

				// フォーマットグループの高さを算出する
				int sheetSize = 0;
				for (Format f : formats2)
				{
					// The piece height is passed on as the vertical sheet size of variable-size
					// commands.
					sheetSize += f.getHeight();
				}
				
				// Holds the open page started by the piece's first format, plus all output of
				// middle formats, until the last format closes it; a new buffer per piece keeps
				// pages from running across pieces.
				ByteArrayOutputStream tmpBuffer = new ByteArrayOutputStream(); /* 分割があるときのみ */
				int count = formats2.size();
				int prevHeight = 0;
				for (int i = 0 ; i < count ; i++)
				{
					Format f = formats2.get(i);
					boolean first = (i == 0);
					boolean last = (i == count - 1);
					
					// The date and time are set only while this format renders and are cleared in
					// finally, even when rendering throws.
					f.setCurrentDateTime(currentDateTime);
					f.setRealTimeDateTime(null);
					List<byte[]> commandsArray;
					// Only the last piece receives the print quantity; earlier pieces get 0. The
					// page number is 0 when unpaged, otherwise the 1-based copy index.
					try
					{
						/* 同じフォーマットを複数印刷不可の場合は、複数印刷しない */
						commandsArray = getPrintCommand(formats2.get(i), printQuantity == 0 ? 0 : page + 1, s < splittedCount - 1 ? 0 : printQuantity, first, last, sheetSize, prevHeight, printHeader, printFooter, collectGarbage, mode, context);
						
						int size = commandsArray.size();
						// The first format's final array is an open page kept in tmpBuffer; its
						// earlier arrays are complete pages.
						if (first && !last && size > 0) /* 最初だけ */
						{
							for (int j = 0; j < size - 1; j++)
							{
								pages.add(commandsArray.get(j));
							}
							tmpBuffer.write(commandsArray.get(size - 1));
						} else if (!first && last && (size > 0 || tmpBuffer.size() > 0)) /* 最後だけ */
						{
							// Reached when the last format has output or the buffer holds
							// something. Its first array closes the page held in tmpBuffer, and
							// any later arrays are complete pages.
							if (size > 0)
							{
								tmpBuffer.write(commandsArray.get(0));
							}
							byte[] bytes = tmpBuffer.toByteArray();
							pages.add(bytes);
							for (int j = 1; j < size; j++)
							{
								pages.add(commandsArray.get(j));
							}
						} else if (first && last) /* 最初と最後だけ */
						{
							// フォーマットグループの分割がない場合は、ここになる。
							pages.addAll(commandsArray);
						} else /* それ以外 */
						{
							// Middle formats, and first or last formats with empty output, add
							// everything to the open page.
							for (int j = 0; j < size; j++)
							{
								tmpBuffer.write(commandsArray.get(j));
							}
						}
						
					} finally
					{
						f.setCurrentDateTime(null);
						f.setRealTimeDateTime(null);
					}
					
					// prevHeight is the vertical offset of the next format within the piece, used
					// as the origin of variable-size commands.
					prevHeight += f.getHeight();
				}
			}
		}
		return pages;
	}
	
	/**
	 * プリンタ命令を取得します。
	 * @param page ページ
	 * @param printHeader ヘッダー部分を出力する場合は true、出力しない場合は false
	 * @param printFooter フッター部分を出力する場合は true、出力しない場合は false
	 * @return ページのプリンタ命令バイト配列のリスト
	 * @throws FieldValueException
	 */
	public List<byte[]> getPrintCommand(int page, Calendar currentDateTime, boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context)
		throws FieldValueException, IOException
	{
		return getPrintCommand(page, currentDateTime, null, printHeader, printFooter, collectGarbage, mode, context);
	}

	/**
	 * プリンタ命令を取得します。
	 * @param page ページ
	 * @param currentDateTime 現在時刻
	 * @param realTimeDateTime リアルタイムクロックの日時。設定されていない場合は null。
	 * @param printHeader ヘッダー部分を出力する場合は true、出力しない場合は false
	 * @param printFooter フッター部分を出力する場合は true、出力しない場合は false
	 * @return ページのプリンタ命令バイト配列のリスト
	 * @throws FieldValueException
	 */
	public List<byte[]> getPrintCommand(int page, Calendar currentDateTime, Calendar realTimeDateTime, boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context)
		throws FieldValueException, IOException
	{
		// page is a 1-based index over the pages of all groups. The loop finds the group that
		// contains it and renders only that page, or returns null past the last page. Example:
		// with groups of 3 and 2 pages, page 4 skips the first group (4 > 3), then 4 <= 5 selects
		// the second group as its local page 1.
		int prevPageCount = 0;
		List<List<Format>> fgs = getFormatGroups();
		for (List<Format> formats : fgs)
		{
			int pageCount = getPrintCommandPageCount(formats);
			if (page <= prevPageCount + pageCount)
			{
				boolean sequence = false;
				boolean realTime = false;
				for (Format f : formats)
				{
					sequence = sequence ? true : isIncludeSequenceValue(f);
					realTime = realTime ? true : isIncludeRealTimeDateTimeValue(f);
				}

				// フォーマットグループの高さが、プリンタの最大印刷幅になるよう分割する
				List<List<Format>> splittedFormats = splitGroupByHeight(formats);
				if (mForcedDivide || sequence || realTime || splittedFormats.size() > 1)
				{
					return getPrintCommand(formats, page - prevPageCount, currentDateTime, realTimeDateTime, printHeader, printFooter, collectGarbage, mode, context);
				} else
				{
					// An unpaged group renders as page 0, which keeps first-time-only commands
					// because only pages above 1 drop them.
					return getPrintCommand(formats, 0, currentDateTime, realTimeDateTime, printHeader, printFooter, collectGarbage, mode, context);
				}
			}
			prevPageCount += pageCount;
		}
		return null;
	}

	/**
	 * Renders one page of a group, merging the formats within each height piece the same way as
	 * the all-pages overload, but passing the caller's real-time clock value to each format.
	 */
	protected List<byte[]> getPrintCommand(List<Format> formats, int page, Calendar currentDateTime, Calendar realTimeDateTime, boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context) 
		throws FieldValueException, IOException
	{
		List<byte[]> pages = new ArrayList<byte[]>();
		
		// フォーマットグループの高さが、プリンタの最大印刷幅になるよう分割する
        List<List<Format>> splittedFormats = splitGroupByHeight(formats);
		
		int splittedCount = splittedFormats.size();
		for (int s = 0; s < splittedCount; s++)
		{
			List<Format> formats2 = splittedFormats.get(s);

			// フォーマットグループの高さを算出する
			int sheetSize = 0;
			for (Format f : formats2)
			{
				sheetSize += f.getHeight();
			}
			
			ByteArrayOutputStream tmpBuffer = new ByteArrayOutputStream();
			int count = formats2.size();
			int prevHeight = 0;
			for (int i = 0; i < count; i++)
			{
				Format f = formats2.get(i);
				boolean first = (i == 0);
				boolean last = (i == count - 1);
				
				f.setCurrentDateTime(currentDateTime);
				f.setRealTimeDateTime(realTimeDateTime);
				List<byte[]> commandsArray;
				try
				{
					/* 同じフォーマットを複数印刷不可の場合は、複数印刷しない */
					int pageCount = page == 0 || s < splittedCount - 1 ? 0 : getPrintQuantity(formats.get(formats.size() - 1));
					commandsArray = getPrintCommand(formats2.get(i), page, pageCount, first, last, sheetSize, prevHeight, printHeader, printFooter, collectGarbage, mode, context);
					
					int size = commandsArray.size();
					if (first && !last && size > 0) /* 最初だけ */
					{
						for (int j = 0; j < size - 1; j++)
						{
							pages.add(commandsArray.get(j));
						}
						tmpBuffer.write(commandsArray.get(size - 1));
					} else if (!first && last && (size > 0 || tmpBuffer.size() > 0)) /* 最後だけ */
					{
						if (size > 0)
						{
							tmpBuffer.write(commandsArray.get(0));
						}
						byte[] bytes = tmpBuffer.toByteArray();
						pages.add(bytes);
						for (int j = 1; j < size; j++)
						{
							pages.add(commandsArray.get(j));
						}
					} else if (first && last) /* 最初と最後だけ */
					{
						pages.addAll(commandsArray);
					} else /* それ以外 */
					{
						for (int j = 0; j < size; j++)
						{
							tmpBuffer.write(commandsArray.get(j));
						}
					}
					
				} finally
				{
					f.setCurrentDateTime(null);
					f.setRealTimeDateTime(null);
				}
				
				prevHeight += f.getHeight();
			}
		}
		
		return pages;
	}
	
	/**
	 * Renders one format as a list of page byte arrays, cutting a page at each label-ending Z
	 * command and appending trailing bytes to the last page. Returns null when the format has no
	 * items. page, pageCount, first and last are passed on to settings and text fields.
	 */
	protected List<byte[]> getPrintCommand(Format format, int page, int pageCount, boolean first, boolean last, int sheetSize, int prevHeight, boolean printHeader, boolean printFooter, boolean collectGarbage, int mode, Context context) 
		throws FieldValueException
	{
		List<byte[]> pages = null;
		
		List<FormatItem> items = format.getItems();
		if (items != null)
		{
			pages = new ArrayList<byte[]>();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// True between an A command and its closing Z.
			boolean insideLabel = false;

			int count = items.size();
			for (int i = 0 ; i < count ; i++)
			{
                FormatItem item = items.get(i);

                final boolean isCommand = item instanceof Command;
                final boolean isFormatSettings = item instanceof FormatSettings;
                Command[] commands = null;
                if (isCommand || isFormatSettings)
                {
                	if (isCommand)
                    {
                		// 可変サイズのフォーマットの場合。
                		FormatItem nextItem = i + 1 < count ? items.get(i + 1) : null;
                		// In a variable-size format, a command followed by a VariableSizeCommand
                		// is replaced by that command's output, positioned using the piece height
                		// and this format's offset within it.
                		if (format.isVariableSize() && nextItem instanceof VariableSizeCommand)
                        {
                			VariableSizeCommand command = (VariableSizeCommand)nextItem;
                			command.setVerticalSheetSize(sheetSize);
                			command.setVerticalOrigin(prevHeight);
                			commands = command.getCommands();
                        } else
                        {
                        	commands = new Command[] { (Command)item };
                        }
                    } else
                    {
                    	FormatSettings setting = (FormatSettings)item;
                    	// Settings produce their commands from the page number and the quantity.
                    	commands = setting.getCommands(page, pageCount);
                    }
                } else
                {
                	// 印刷データを出力する。
                	if (item instanceof TextData)
                	{
                		TextData data = (TextData)item;
                		if (isOutputCommandType(data.getType(), printHeader, printFooter) && data.isPrintable())
                		{
                			Charset encoding = format.getCharset();
                			// Text is converted using the format's charset before it is encoded
                			// into bytes.
                			String text = FormatItem.toPrintString(data.getTextData(), encoding, true);
                			byte[] temp = new Encoding(encoding).encode(text);
                			buffer.write(temp, 0, temp.length);
                		}
                	} else if (item instanceof BinaryData)
                	{
                		BinaryData data = (BinaryData)item;
                		if (isOutputCommandType(data.getType(), printHeader, printFooter) && data.isPrintable())
                		{
                			try
                			{
                				buffer.write(data.getBinaryData());
                			} catch (IOException e)
                			{
                				e.printStackTrace();
                				throw new FieldValueException(e);
                			}
                		}
                	} else if (item instanceof FieldValue)
                	{
                		// A quantity text field is filtered as FOOTER, so it is dropped when the
                		// footer is off; other field values are PRINT and always pass the type
                		// check.
                		FieldValue value = (FieldValue)item;
                		// 印刷部数のフィールドはフッターとして扱う。
                		CommandType type = value instanceof TextFieldValue && ((TextFieldValue)value).isQuantity() ? CommandType.FOOTER : CommandType.PRINT;
                		if (isOutputCommandType(type, printHeader, printFooter) && value.isPrintable())
                		{
                			byte[] temp;
                			if (item instanceof TextFieldValue)
                			{
                				temp = value.getPrintCommand(page, first, last, mode, context);
                			} else
                			{
                				temp = value.getPrintCommand(page);
                			}
                			// A printable field with no value makes the whole render fail.
                			if (temp == null)
                			{
                				throw new FieldValueException(ExceptionMessages.getFieldValueNotSetString());
                			}
                			try
                			{
                				buffer.write(temp);
                			} catch (IOException e)
                			{
                				e.printStackTrace();
                				throw new FieldValueException(e);
                			}
                		}
                	}
                	// Data items contribute no commands, so the command loop below does nothing
                	// for them.
                	commands = new Command[]{};
                }

                long countCommand = commands.length;
                for (int j = 0 ; j < countCommand ; j++)
                {
                	Command command = commands[j];
	                // Commands marked first-time-only are skipped from page 2 on; pages 0 and 1
	                // keep them.
	                if (isOutputCommandType(command.getType(), printHeader, printFooter) && command.isPrintable() && !(page > 1 && command.getFirstTimeOnly()))
	                {
	                	String cmd = command.getCommand();
	        			// Each command is written as ESC (byte 27) followed by the command text in
	        			// the format's charset.
	        			buffer.write(27);
	                    try
	                    {
	                        Charset encoding = format.getCharset();
	                        /* ★印刷命令の文字コード */
	                        byte[] temp = new Encoding(encoding).encode(cmd);
	                        buffer.write(temp, 0, temp.length);
	                    } catch (IllegalCharsetNameException e)
	                    {
	                        e.printStackTrace();
	                        String message = String.format(ExceptionMessages.getFieldValueEncodingNotSupportedString(), format.getEncodingName()); 
	                        throw new FieldValueException(message, e);
	                    } catch (UnsupportedCharsetException e)
	                    {
	                    	e.printStackTrace();
	                    	String message = String.format(ExceptionMessages.getFieldValueEncodingNotSupportedString(), format.getEncodingName()); 
	                        throw new FieldValueException(message, e);
	                    }
	                    
	                    // コマンドＡ～Ｚの区切りをチェック。
	    				if (cmd.equals("A"))
	                    {
	                    	// An A command opens a label.
	                    	insideLabel = true;
	                    } else if ((insideLabel || !printHeader && printFooter) && (cmd.equals("Z")))
	                    {
	                    	// Z closes a label and emits the buffer as a page. With the header off
	                    	// and the footer on, Z also ends a page when no A was seen in this
	                    	// output.
	                    	if (buffer.size() > 0)
	                        {
	                            /* 次のページに移るタイミング */
	                            pages.add(buffer.toByteArray());
	                            buffer.reset();
	                        }
	                    	insideLabel = false;
	                    }
	                }
                }
			}
			
			// Bytes after the last Z are appended to the last emitted page, or become the only
			// page. Example: pages [P1] with buffer B give [P1+B].
			if (buffer.size() > 0)
			{
				int pageCount2 = pages.size();
				byte[] bytes1 = pageCount2 > 0 ? pages.get(pageCount2 - 1) : new byte[0];
				byte[] bytes2 = buffer.toByteArray();
                byte[] bytes3 = new byte[bytes1.length + bytes2.length];
                if (bytes1.length > 0)
                {
    				System.arraycopy(bytes1, 0, bytes3, 0, bytes1.length);
                }
                if (bytes2.length > 0)
                {
    				System.arraycopy(bytes2, 0, bytes3, bytes1.length, bytes2.length);
                }
                if (pageCount2 > 0)
                {
                    pages.remove(pageCount2 - 1);
                }
                pages.add(bytes3);
			}
		}
		
		// A garbage collection runs after each format when requested; the log entry is written
		// only for the last format in mode 4.
		if (collectGarbage)
		{
			Runtime.getRuntime().gc();
			
			// SQLite ログ。
			if (last && mode == 4)
			{
				SQLiteLog.iSqlite("Runtime.getRuntime().gc()", context);
			}
		}
		
		return pages;
	}
	
	/**
	 * プリントコマンドを出力するかどうか。
	 * @param printHeader ヘッダーを出力するか。
	 * @param printFooter フッターを出力するか。
	 * @return 出力する場合は true、出力しない場合は false
	 */
	private static boolean isOutputCommandType(CommandType type, boolean printHeader, boolean printFooter)
	{
		// HEADER and FOOTER items follow their flags; every other type is always output.
		switch (type)
		{
			case HEADER: return printHeader;
			case FOOTER: return printFooter;
			default: return true;
		}
	}
	
	/**
	 * Starts a new group at the first format, at each fixed-size format, and at a variable-size
	 * format that follows a fixed-size one, so consecutive variable-size formats share a group.
	 * Example: V, V, F, V gives [V V], [F], [V].
	 */
	protected List<List<Format>> getFormatGroups()
	{
		// フォーマットグループを返す。
		List<List<Format>> fgs = new ArrayList<List<Format>>();
		for (int i = 0; i < mFormats.length; i++)
		{
			// グループを作成する。
			Format f = mFormats[i];
			List<Format> fg;
			if (f.isVariableSize() && i > 0 ? !mFormats[i - 1].isVariableSize() : true)
			{
				fg = new ArrayList<Format>();
				
				// フォーマットグループをリストに追加する。
				fgs.add(fg);
			} else
			{
				fg = fgs.get(fgs.size() - 1);
			}
			
			// フォーマットグループにフォーマットを追加する。
			fg.add(f);
		}
		return fgs;
	}
	
	/**
	 * フォーマットグループを最大印刷幅で分割する。
	 * @param formats フォーマットグループ。
	 * @return 分割後のフォーマットグループ。
	 */
	protected static List<List<Format>> splitGroupByHeight(List<Format> formats)
	{
		// Starts a new piece at the first format and whenever adding the next height would exceed
		// the maximum taken from the first format's project; a format taller than the maximum
		// still gets its own piece. Requires a non-empty list. Example: a maximum of 100 with
		// heights 60, 50 and 30 gives [60] and [50, 30].
		List<List<Format>> groups = new ArrayList<List<Format>>();
		
		final int maxHeight = formats.get(0).getProjectFinder().getMaxHeight();
		List<Format> group = null;
		int height = 0;
		
		int formatCount = formats.size();
		for (int i = 0 ; i < formatCount ; i++)
		{
			Format format = formats.get(i);
			int h = format.getHeight();
			
			group = i == 0 || maxHeight < height + h ? new ArrayList<Format>() : groups.get(groups.size() - 1);
			if (i == 0 || maxHeight < height + h)
			{
				height = 0;
				groups.add(group);
			}
			group.add(format);
			height += h;
		}
		return groups;
	}
	
	/**
	 * 印刷部数フィールドエントリの値を取得します。
	 * @param format フィールドエントリのあるフォーマット
	 * @return 印刷部数フィールドエントリの値。印刷部数フィールドエントリがない場合は 1。
	 * @throws FieldValueException
	 */
	protected static int getPrintQuantity(Format format)
		throws FieldValueException
	{
		List<FormatItem> items = format.getItems();
		QuantityFieldEntry quantityEntry = null;
		// If there are several QuantityFieldEntry items, the last one wins.
		for (FormatItem item : items)
		{
			if (item instanceof QuantityFieldEntry)
			{
				quantityEntry = (QuantityFieldEntry)item;
			}
		}

		if (quantityEntry == null)
		{
			return 1;
		} else
		{
			int fieldIdNumber = quantityEntry.getFieldIdNumber();
			FormatItemFinder formatFinder = new FormatItemFinder(format);
			ProjectItemFinder projectFinder = format.getProjectFinder();
			// The value is read through a FieldValue built for the entry's field id number.
			FieldValue fieldValue = new FieldValue(fieldIdNumber, formatFinder, projectFinder, null);
			String printQuantityText = fieldValue.getFieldValueString();
			if (printQuantityText == null)
			{
				// A null value is turned into text that cannot be parsed, so it ends in the same
				// quantity-not-set exception.
				printQuantityText = "";
			}
			try
			{
				// Zero or negative values are returned as they are; the all-pages render still
				// makes at least one copy.
				int printQuantity = Integer.parseInt(printQuantityText);
				return printQuantity;
			} catch (NumberFormatException e)
			{
				throw new FieldValueException(ExceptionMessages.getFieldValueQuantityNotSetString());
			}
		}
	}
	
	/**
	 * フォーマット内のフィールドエントリが、シーケンス番号を含んでいるかどうかを確認します。
	 * @param format フィールドを含んでいるフォーマット
	 * @return シーケンス番号の場合は true、シーケンス番号でない場合は false
	 */
	protected static boolean isIncludeSequenceValue(Format format)
	{
		List<FormatItem> items = format.getItems();
		boolean sequenceValue = false;
		// Only text and binary field values are checked for sequence numbering; the first match
		// ends the scan.
		for (FormatItem item : items)
		{
			if (item instanceof TextFieldValue)
			{
				TextFieldValue value = (TextFieldValue)item;
				sequenceValue = value.isSequenceValue();
				if (sequenceValue)
				{
					return true;
				}
			} else if (item instanceof BinaryFieldValue)
			{
				BinaryFieldValue value = (BinaryFieldValue)item;
				sequenceValue = value.isSequenceValue();
				if (sequenceValue)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * フォーマット内のフィールドエントリが、リアルタイムクロックのフィールドを参照しているかどうかを調べる。
	 * @param format フィールドエントリを含んでいるフォーマット
	 * @return リアルタイムクロックの場合は true、それ以外の場合は false
	 */
	public static boolean isIncludeRealTimeDateTimeValue(Format format)
	{
		List<FormatItem> items = format.getItems();
		boolean realTimeDateTimeValue = false;
		for (FormatItem item : items)
		{
			// Any kind of FieldValue may refer to the real-time clock entry.
			if (item instanceof FieldValue)
			{
				FieldValue value = (FieldValue)item;
				realTimeDateTimeValue = value.isReferToRealTimeDateTimeFieldEntry();
				if (realTimeDateTimeValue)
				{
					return true;
				}
			}
		}
		return false;
	}
}
