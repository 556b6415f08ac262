package com.mivorio.dev540217.app748421;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the title, artist, album and year of an MP3 file from its ID3v2.3 or ID3v2.4 tag (text
 * frames TIT2, TPE1, TALB and TYER or TDRC), then fills what is still missing from an ID3v1 tag
 * in the file's last 128 bytes.
 */
final class Id3Reader
{
	/** The ID3v2 tag is looked for in this much of the start of a file. */
	static final int HEAD_SIZE = 64 * 1024;

	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/** By the text encoding byte of a frame: ISO-8859-1, UTF-16 with BOM, UTF-16BE, UTF-8. */
	private static final Charset[] ENCODINGS = { LATIN1, Charset.forName("UTF-16"), Charset.forName("UTF-16BE"), Charset.forName("UTF-8") };

	private Id3Reader()
	{
	}

	/**
	 * Reads the tags of the file in into tags. length is the file's size, or -1 when unknown: the
	 * ID3v1 tag is then read only when the whole file fits in HEAD_SIZE.
	 */
	static void read(InputStream in, long length, AudioItem tags) throws IOException
	{
		byte[] head = readAtMost(in, HEAD_SIZE);
		readId3v2(head, tags);

		if (tags.title != null && tags.artist != null && tags.album != null && tags.year != null)
			return;

		if (head.length < HEAD_SIZE)
			readId3v1(head, tags);
		else if (length >= HEAD_SIZE + 128 && skip(in, length - HEAD_SIZE - 128))
			readId3v1(readAtMost(in, 128), tags);
	}

	private static void readId3v2(byte[] b, AudioItem tags)
	{
		if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3' || (b[3] != 3 && b[3] != 4))
			return;

		boolean v24 = b[3] == 4;
		int end = Math.min(b.length, 10 + syncsafe(b, 6));
		int pos = 10;

		// An extended header is skipped: its size excludes itself in 2.3 and includes itself in 2.4
		if ((b[5] & 0x40) != 0)
			pos += v24 ? syncsafe(b, 10) : 4 + bigEndian(b, 10);

		// Frames run until the padding (a zero byte) or the end of the tag
		while (pos + 10 <= end && b[pos] != 0)
		{
			String id = new String(b, pos, 4, LATIN1);
			int size = v24 ? syncsafe(b, pos + 4) : bigEndian(b, pos + 4);
			int start = pos + 10;

			pos = start + size;

			if (size < 1 || pos > end)
				break;

			// Frames that are not text (no encoding byte) are stepped over
			if (b[start] < 0 || b[start] >= ENCODINGS.length)
				continue;

			String text = cut(new String(b, start + 1, size - 1, ENCODINGS[b[start]]));

			if ("TIT2".equals(id))
				tags.title = text;
			else if ("TPE1".equals(id))
				tags.artist = text;
			else if ("TALB".equals(id))
				tags.album = text;
			else if ("TYER".equals(id) || "TDRC".equals(id))
				tags.year = text.length() > 4 ? text.substring(0, 4) : text;   // TDRC is a timestamp
		}
	}

	/** Fields of an ID3v1 tag in the last 128 bytes of b fill those the ID3v2 tag left null. */
	private static void readId3v1(byte[] b, AudioItem tags)
	{
		int p = b.length - 128;

		if (p < 0 || b[p] != 'T' || b[p + 1] != 'A' || b[p + 2] != 'G')
			return;

		if (tags.title == null)
			tags.title = cut(new String(b, p + 3, 30, LATIN1)).trim();

		if (tags.artist == null)
			tags.artist = cut(new String(b, p + 33, 30, LATIN1)).trim();

		if (tags.album == null)
			tags.album = cut(new String(b, p + 63, 30, LATIN1)).trim();

		if (tags.year == null)
			tags.year = cut(new String(b, p + 93, 4, LATIN1)).trim();
	}

	/** Text ends at its first NUL (terminator, padding, or the separator of a 2.4 value list). */
	private static String cut(String text)
	{
		int nul = text.indexOf('\0');

		return nul < 0 ? text : text.substring(0, nul);
	}

	private static int syncsafe(byte[] b, int i)
	{
		return (b[i] & 0x7F) << 21 | (b[i + 1] & 0x7F) << 14 | (b[i + 2] & 0x7F) << 7 | (b[i + 3] & 0x7F);
	}

	private static int bigEndian(byte[] b, int i)
	{
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
	}

	private static byte[] readAtMost(InputStream in, int max) throws IOException
	{
		byte[] buffer = new byte[max];
		int count = 0;
		int read;

		while (count < max && (read = in.read(buffer, count, max - count)) > 0)
			count += read;

		return count < max ? Arrays.copyOf(buffer, count) : buffer;
	}

	private static boolean skip(InputStream in, long count) throws IOException
	{
		long skipped;

		while (count > 0 && (skipped = in.skip(count)) > 0)
			count -= skipped;

		return count == 0;
	}
}
