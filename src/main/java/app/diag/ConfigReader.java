/*
 * Decides at construction whether dump output is on and which folder it goes to, using an
 * INI-style settings file under a fixed folder on external storage. The constructor calls
 * readIniValue for DumpMode and DumpPath, then sets the public fields enabled and dumpDir for
 * callers to read afterwards. readIniValue opens and scans the file again on each call.
 */
package app.diag;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * 덤프 설정 컨트롤 기능
 * - SDCard 에 저장된 설정 파일로 덤프 기능을 on/off 한다.
 */
@SuppressLint("SdCardPath")
public final class ConfigReader {

	public String	fileName;
	public boolean	enabled;
	public String	baseDir;
	public String	dumpDir;

	public ConfigReader(String logTag) {
		this.fileName = "Dump.cfg";
		if (logTag.length() != 0) {
			this.fileName = logTag + ".cfg";
		}

		this.baseDir = Environment.getExternalStorageDirectory().getPath() + "/temp/examplevendor/";
		this.dumpDir = this.baseDir;
		this.enabled = false;

		// DumpMode must be exactly "1"; readIniValue gives "" for a missing key, so an absent or
		// different value leaves dumping off.
		if (new File(this.baseDir + this.fileName).exists()
				&&  "1".equals(readIniValue("DumpSetting", "DumpMode", this.baseDir + this.fileName))) {
			String dumpPath = readIniValue("DumpSetting", "DumpPath", this.baseDir + this.fileName);
			this.enabled = true;// 덤프 과정을 시도함

			// With no DumpPath, enabled stays true and dumps go straight to baseDir.
			if (dumpPath != null && dumpPath.length() != 0) {
				try {
					// 예를 들어 "/123/456/" 같이 설정되었을 경우를 대비 => "/mnt/sdcard/123/456" 으로 만듦
					int i = dumpPath.length() - 1;
					// The i > 0 bound keeps the first character, so "///" trims to "/", and the
					// result is appended directly to the storage root.
					while (i > 0 && dumpPath.charAt(i) == '/')
						i--;
					dumpPath = dumpPath.substring(0, i + 1);
					dumpPath = Environment.getExternalStorageDirectory().getPath() + dumpPath;

					File file = new File(dumpPath);

					// 경로가 존재하지 않을 경우 만들어 봄
					if (file.exists() == false) {
						// If mkdirs fails, enabled is cleared and dumpDir keeps pointing at
						// baseDir.
						if (file.mkdirs() == false)
							this.enabled = false;// 만들기에 실패했음
					}
					if (this.enabled)
						this.dumpDir = dumpPath + "/";
				} catch (Exception e) {
					this.enabled = false;
				}
			}
		}
	}

	/**
	 * INI 파일 값 읽기
	 * @param group
	 * @param key
	 * @param fileName	읽을 INI 파일명
	 * @return key 에 해당되는 값
	 */
	public static String readIniValue(String group, String key, String fileName) {
		// Returns "" when the file cannot be opened, the group is missing or the key is absent;
		// only the first matching [group] block is searched, because that block ends the outer
		// loop.
		BufferedReader reader = null;
		String line = null;
		String returnValue = "";
		boolean eofGroup = false;
		Pattern p = Pattern.compile("^\\[[0-9A-Za-z]+\\]$");
		File file = new File(fileName);

		try {
			reader = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			return "";
		}

		try {
			while ((line = reader.readLine()) != null) {
				if ("".equals(line))
					continue;
				if (line.startsWith("#"))
					continue;
				// Lines are compared exactly, without trimming, so " [DumpSetting]" or "DumpMode =
				// 1" does not match.
				if (("[" + group + "]").equals(line)) {
					while ((line = reader.readLine()) != null) {
						if ("".equals(line))
							continue;
						if (line.startsWith("#"))
							continue;

						if (line.indexOf("=") != -1) {
							// The limit -1 keeps empty parts, so "DumpPath=" yields ""; the value
							// is only the text between the first and second "=", e.g. "a=b=c"
							// gives "b".
							String[] arr = line.split("=", -1);
							if (key.equals(arr[0])) {
								returnValue = arr[1];
								eofGroup = true;
								break;
							}
						} else if (p.matcher(line).find()) {
							eofGroup = true;
							break;
						}
					}
				}
				if (eofGroup)
					break;
			}
			reader.close();
		} catch (IOException e) {
			// On a read error the reader is closed and the value found so far, or "" if none, is
			// returned.
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e1) {
				}
		}

		return returnValue;
	}
}
