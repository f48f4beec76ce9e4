/*
 * Converts Chinese characters to pinyin by reading fixed six-byte records from a table file, and
 * lowercases ASCII letters. A static initializer copies the table from a raw resource into the
 * app's files directory when no copy exists yet. Both toPinyin methods then open that copy
 * read-only, seek to a character's record and trim its padding. The single-char form returns null
 * for anything it does not map, while the string form joins syllables with spaces and drops
 * characters it does not map.
 */
package com.dalranix.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.dalranix.core.app.ExApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 汉字转拼音工具类
 */
public class PinyinUtil
{
	/**
	 * Table copy shared by the static initializer and both lookup methods, kept under the app's
	 * files directory.
	 */
	static File file = new File(ExApplication.Get().getFilesDir().getAbsolutePath() + "/tn_pinyin");
	static
	{
		// The copy runs only when the file is missing. A copy that fails is deleted, so the next
		// start copies again.
		if (!file.exists())
		{
			Context context = ExApplication.Get();
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = context.getResources().openRawResource(RUtils.getRRawID("tn_pinyin"));
				file.createNewFile();
				// The buffer is sized from available(), and the resource is read until it is full.
				byte[] buffer = new byte[in.available()];
				new DataInputStream(in).readFully(buffer);
				out = new FileOutputStream(file);
				out.write(buffer);
			} catch (Resources.NotFoundException e)
			{
				// No file exists at this point, because createNewFile runs only after the resource
				// opens, so a later start tries the copy again.
				Toast.makeText(context, RUtils.getRString("mjkf_tn_pinyin_raw_not_found"), Toast.LENGTH_LONG).show();
			} catch (IOException e)
			{
				file.delete();
				e.printStackTrace();
			} finally
			{
				try
				{
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * 把一个汉字/字母/数字，转成对应的拼音，非汉字/字母/数字的返回NULL
	 * 
	 * @param ch
	 *            汉字/字母/数字
	 * @return
	 */
	public static String toPinyin(char ch)
	{
		String result = null;
		// Adding 32 turns an uppercase ASCII letter into its lowercase form, e.g. 'A' (65) becomes
		// 'a' (97).
		if (ch >= 'A' && ch <= 'Z')
			result = String.valueOf((char) (ch + 32));
		else if (ch >= 'a' && ch <= 'z')
			result = String.valueOf(ch);
		else if (ch == '〇')
		{
			result = "ling";
		} else if (ch >= 4 && ch <= '\u9fa5')
		{
			RandomAccessFile is = null;
			try
			{
				is = new RandomAccessFile(file, "r");
				// Each character owns six bytes counted from U+4E00, so U+4E01 reads bytes 6 to
				// 11.
				long sp = (ch - '一') * 6;
				is.seek(sp);
				byte[] buf = new byte[6];
				is.read(buf);
				// trim strips the padding around syllables shorter than six bytes; on any I/O
				// failure result stays null.
				result = new String(buf).trim();
			} catch (FileNotFoundException e)
			{
			} catch (IOException e)
			{
			} finally
			{
				try
				{
					if (is != null)
						is.close();
				} catch (IOException e)
				{
				}
			}
		}

		return result;
	}

	/**
	 * 把中文转成拼音
	 * 
	 * @param zh
	 * @return
	 */
	public static String toPinyin(String zh)
	{
		StringBuilder sb = new StringBuilder("");
		RandomAccessFile is = null;
		try
		{
			is = new RandomAccessFile(file, "r");
			for (int i = 0; i < zh.length(); i++)
			{
				char ch = zh.charAt(i);
				if (ch >= 'A' && ch <= 'Z')
					sb.append((char) (ch + 32));
				else if (ch >= 'a' && ch <= 'z')
					sb.append(ch);
				else if (ch == '〇')
				{
					sb.append("ling").append(' ');
				} else if (ch >= '\u4e00' && ch <= '\u9fa5')
				{
					long sp = (ch - '一') * 6;
					is.seek(sp);
					byte[] buf = new byte[6];
					is.read(buf);
					sb.append(new String(buf).trim()).append(' ');
				}
			}
		} catch (IOException e)
		{
		} finally
		{
			try
			{
				if (is != null)
					is.close();
			} catch (IOException e)
			{
			}
		}
		// Each mapped Chinese character adds a trailing space, which trim removes at the end;
		// after an IOException the text built so far is returned.
		return sb.toString().trim();
	}
}
