package com.bravivex.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One record of the queue server's TCP protocol, and the parser for received text.
 * A record is a block of "XX value" lines ended by a "." line:
 * TX text, CD command id, FR from, TO to, ST status, MD mode, RM room, SZ payload size and
 * BF lines each holding one Base64 chunk of the payload. A ".." line ends a batch.
 * Init sets the text to parse; each FillNext call fills the fields from the next record.
 */
public class Chattext {

	private static final String TAG = "chattext";

	public String Text = "";
	public String Room = "";
	public String Fromid = "";
	public String To = "";
	public int Size;
	public int Status;
	public int Mode;
	public int command_id;
	/** The decoded BF payload of the record last parsed. */
	public ByteArrayOutputStream ByteArray = new ByteArrayOutputStream();
	/** Payload to send as SZ/BF lines; null when there is none. */
	public byte[] qnumber;

	private String source = "";
	/**
	 * The index of the next unread character of source; only Init moves it back.
	 */
	private int pos = 0;

	public Chattext(String raw) {
		Init(raw);
	}

	/**
	 * Sets the text to parse from its start. The fields keep their values until FillNext reads a
	 * record.
	 */
	public void Init(String raw) {
		source = raw == null ? "" : raw;
		pos = 0;
	}

	/**
	 * Parses the next record into the fields, which are first reset, so a line the record lacks
	 * leaves its default ("" or 0, an empty ByteArray). Blank lines and empty records are skipped.
	 * Returns 1 when a record was parsed, 0 when none is left or a ".." line ends the batch; the
	 * fields are left as they were then.
	 */
	public int FillNext() {
		boolean inRecord = false;

		while (pos < source.length()) {
			int eol = source.indexOf('\n', pos);
			String line;
			if (eol < 0) {
				line = source.substring(pos);
				pos = source.length();
			} else {
				line = source.substring(pos, eol);
				pos = eol + 1;
			}
			// Strips the CR so CRLF text parses the same as LF text.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}

			if (line.length() == 0) continue;
			if (line.equals(".")) {
				// Returns with pos just past the dot, so the next call starts at the next record.
				if (inRecord) return 1;
				continue;
			}
			if (line.equals("..")) {
				// Skips the rest of the text, so later calls return 0 until Init is called again.
				pos = source.length();
				return inRecord ? 1 : 0;
			}

			if (!inRecord) {
				reset();
				inRecord = true;
			}
			String code = line.length() >= 2 ? line.substring(0, 2) : line;
			// The value starts after "XX " at index 3; a line of three characters or fewer gives
			// "". For example, "CD 83" sets command_id to 83.
			String value = line.length() > 3 ? line.substring(3) : "";
			if (code.equals("TX")) {
				Text = value;
			} else if (code.equals("CD")) {
				command_id = toInt(value);
			} else if (code.equals("FR")) {
				Fromid = value;
			} else if (code.equals("TO")) {
				To = value;
			} else if (code.equals("ST")) {
				Status = toInt(value);
			} else if (code.equals("MD")) {
				Mode = toInt(value);
			} else if (code.equals("RM")) {
				Room = value;
			} else if (code.equals("SZ")) {
				Size = toInt(value);
			} else if (code.equals("BF")) {
				try {
					// Each chunk is decoded on its own and appended in order. A bad chunk is
					// dropped, and later ones still append.
					ByteArray.write(java.util.Base64.getDecoder().decode(value.trim()));
				} catch (IllegalArgumentException | IOException e) {
					Log.d(TAG, "bad BF chunk: " + e.getMessage());
				}
			} else {
				Log.d(TAG, "unknown line: " + line);
			}
		}
		// text that ends without its "." line still yields what it held
		return inRecord ? 1 : 0;
	}

	private void reset() {
		Text = "";
		Room = "";
		Fromid = "";
		To = "";
		Size = 0;
		Status = 0;
		Mode = 0;
		command_id = 0;
		// A new stream rather than reset(), so a caller still holding the previous record's
		// ByteArray keeps its bytes.
		ByteArray = new ByteArrayOutputStream();
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			// Missing or non-numeric values read as 0, the same as an absent line.
			return 0;
		}
	}
}
