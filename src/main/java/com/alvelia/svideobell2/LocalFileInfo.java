/*
 * Holds one file name from the message directory and derives from it the file's full path, a time
 * parsed from the text between the first underscore and the last dot, and the prefix before the
 * first underscore.
 */
package com.alvelia.svideobell2;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalFileInfo {
	public String strFileName = "";

	public LocalFileInfo(String fileName) {
		strFileName = fileName;
	}

	public String getRecordThumbnailFile() {
		// An empty name gives null, and callers must check for it.
		if (strFileName.length() <= 0)
			return null;

		String strFilePath = MainActivity.SDCARD_ROOT + MainActivity.SMS_DIR
				+ strFileName;

		return strFilePath;
	}

	public Date getRecordTime() {
		Date date;
		try {
			// If the name has no dot, substring throws, and text that does not match the pattern
			// makes parse throw; either way the catch returns the current time.
			int nBegin = strFileName.indexOf("_") + 1;
			
			String strTime = strFileName.substring(nBegin,
					strFileName.lastIndexOf("."));

			SimpleDateFormat stf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			date = stf.parse(strTime);

		} catch (Exception ex) {
			ex.printStackTrace();
			date = new Date();
		}

		return date;
	}

	public String getPrefix() {

		// The name must contain an underscore; otherwise indexOf returns -1 and substring throws.
		String strPrefix = strFileName.substring(0, strFileName.indexOf("_"));

		return strPrefix;
	}
}
