/*
 * Writes diagnostic lines to one of seven weekday log files on external storage, with what gets
 * written set by an INI-style file read once in the constructor. The constructor reads LogMode,
 * LogPath and LogMaxSize and passes mode and path to configure, which sets the flags and logDir.
 * logCall and logResult check those flags, format a line (formatArgs renders parameters) and pass
 * it to writeLine, which stamps it, clears a stale day file and keeps the file under maxSize by
 * dropping its oldest lines.
 */
package app.diag;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 로그 출력 제어 기능
 * - SDCard 에 저장된 설정 파일로 로그 출력을 on/off 한다.
 * - 로그 파일의 최대 크기를 제한한다.
 */
@SuppressLint("SdCardPath")
@SuppressWarnings("unused")
public final class Logger {

	public String	fileName;
	public String	filePrefix;
	/**
	 * Byte limit for one log file; writeLine treats 0 as no limit.
	 */
	public long	maxSize;
	public boolean	enabled;
	/**
	 * Gates logCall and successful results in logResult; only mode 1 sets it.
	 */
	public boolean	debugEnabled;
	public boolean	infoEnabled;
	/**
	 * Gates error results in logResult; true for modes 1 and 2 even if the log folder could not be
	 * made.
	 */
	public boolean	ready;
	public String	baseDir;
	/**
	 * Folder writeLine uses; it stays baseDir unless configure found or made the configured path.
	 */
	public String	logDir;

	/**
	 * Constructor
	 * @param logTag
	 */
	public Logger(String logTag) {
		this.fileName = "Log.cfg";
		this.filePrefix = "Log_";

		if (logTag.length() > 0) {
			this.fileName = logTag + ".cfg";
			this.filePrefix = logTag + "_";
		}

		this.baseDir = Environment.getExternalStorageDirectory().getPath() + "/temp/examplevendor/";
		this.logDir = this.baseDir;
		this.maxSize = 10 * 1024 * 1024;
		this.debugEnabled = false;
		this.infoEnabled = false;
		this.ready = false;
		this.enabled = false;

		if (new File(this.baseDir + this.fileName).exists()) {
			int kbSize;
			int logMode;
			String sLogMode = readIniValue("LogSetting", "LogMode", this.baseDir + this.fileName);
			String logPath;
			String sKbSize;

			// A missing or non-numeric LogMode parses as 0, which leaves logging off and skips
			// reading the other keys.
			try {
				logMode = Integer.parseInt(sLogMode);
			} catch (Exception e) {
				logMode = 0;
			}

			if (logMode != 0) {
				logPath = readIniValue("LogSetting", "LogPath", this.baseDir + this.fileName);
				sKbSize = readIniValue("LogSetting", "LogMaxSize", this.baseDir + this.fileName);

				// configure runs both here and in the catch, so an empty or non-numeric LogMaxSize
				// still applies the mode and path while the 10 MiB default stays.
				try {
					kbSize = Integer.parseInt(sKbSize);
					configure(logMode, logPath);
					if (kbSize >= 0) {
						// The value is scaled by 2^20, so LogMaxSize=5 gives 5,242,880 bytes; 0
						// sets a limit of 0, which writeLine reads as unlimited, and negatives
						// keep the default.
						this.maxSize = ((long) kbSize << 10) << 10;
					}
				} catch (Exception e) {
					configure(logMode, logPath);
				}
			}
		}
	}

	/**
	 * INI 파일 값 읽기
	 * @param group
	 * @param key
	 * @param fileName 읽을 INI 파일명
	 * @return key 에 해당되는 값
	 */
	public static String readIniValue(String group, String key, String fileName) {
		// Same lookup as ConfigReader.readIniValue: exact line matching, only the first [group]
		// block, and "" when the file, group or key is missing.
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
				if (("[" + group + "]").equals(line)) {
					while ((line = reader.readLine()) != null) {
						if ("".equals(line))
							continue;
						if (line.startsWith("#"))
							continue;

						if (line.indexOf("=") != -1) {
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
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e1) {
				}
		}

		return returnValue;
	}

	/**
	 * 기본 설정 값
	 * @param mode
	 * @param path
	 */
	public final void configure(int mode, String path) {
		// Only modes 1 and 2 turn logging on; any other value clears every flag and returns before
		// the path is looked at.
		switch (mode) {
		case 1: // debug
			this.enabled = true;
			this.debugEnabled = true;
			this.infoEnabled = true;
			break;
		case 2: // error
			this.enabled = true;
			this.debugEnabled = false;
			this.infoEnabled = false;
			break;
		default: // none
			this.enabled = false;
			this.debugEnabled = false;
			this.infoEnabled = false;
			this.ready = false;
			return;
		}
		this.ready = true;

		if (path == null || path.length() == 0)
			return;

		String sdcardPath;

		try {
			// 맨 마지막 "/" 문자는 제거함
			// e.g. 입력값이 "/path/to/" 였다면 => "/path/to" 가 됨
			int i = path.length() - 1;
			// Trailing slashes are removed but the i > 0 bound keeps a lone "/"; the result is
			// appended straight to the storage root, so a path without a leading "/" joins the
			// root's last name.
			while (i > 0 && path.charAt(i) == '/')
				i--;
			path = path.substring(0, i + 1);
			sdcardPath = Environment.getExternalStorageDirectory().getPath() + path;

			File sdcardFile = new File(sdcardPath);

			// 경로가 존재하지 않을 경우 만들어 봄
			if (sdcardFile.exists() == false) {
				if (sdcardFile.mkdirs() == false)
					this.enabled = false;// 만들기에 실패했음
			}
			// If mkdirs failed, enabled is false and logDir stays baseDir, while ready stays true.
			if (this.enabled)
				this.logDir = sdcardPath + "/";
		} catch (Exception e) {
			this.enabled = false;
		}
	}

	/**
	 * 함수 파라미터 데이터 문자열로 구성
	 * @param args
	 * @return 파라미터 데이터
	 */
	public static String formatArgs(Object[] args) {
		// Builds a parenthesised, comma-separated list, e.g. {null, "x", 5} gives ([null], "x",
		// 5); an argument whose class name contains "String" is quoted.
		String rtnStr = "(";

		for (int i = 0; i < args.length; i++) {
			if (i <= 0) {// 첫번째 파라미터일 경우
			} else {
				rtnStr += ", ";
			}
			if (args[i] == null) {
				rtnStr += "[null]";
			} else if (args[i].getClass().getName().indexOf("String") != -1) {
				if ((args[i].toString() == "[See below]") || (args[i].toString() == "[Context]")
						|| (args[i].toString() == "[UsbDevice]")) {
					rtnStr += args[i];
				} else {
					rtnStr += "\"" + args[i] + "\"";
				}
			} else {
				rtnStr += args[i].toString();
			}
		}

		rtnStr += ")";

		return rtnStr;
	}

	/**
	 * 출력 메시지 기록
	 * @param message
	 */
	public final synchronized void writeLine(String message) {
		// synchronized locks only this Logger, so its own writes do not interleave; separate
		// Logger instances sharing a prefix are not coordinated.
		OutputStream ostream;
		OutputStreamWriter ostreamWriter;
		BufferedWriter bufferWriter;
		long diff;
		try {
			// DAY_OF_WEEK runs from 1 for Sunday to 7, so after subtracting 1 the files cycle
			// through suffixes 0 to 6, e.g. Log_3.log on Wednesday.
			int currentDayOfWeek = Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
			currentDayOfWeek -= 1;

			String weekNum = Integer.toString(currentDayOfWeek);
			String logFileName = this.filePrefix + weekNum + ".log";
			String logLine = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ").format(new Date());
			// Each line is the timestamp, the thread id padded to at least three digits, then the
			// message.
			logLine += String.format("%03d ", Thread.currentThread().getId());
			logLine += message;

			// 파일 생성
			File dir = new File(this.logDir);
			dir.mkdir();
			File logFile = new File(dir.getPath() + "/" + logFileName);

			// 파일의 최종수정시간을 받기 위한 작업
			Date modifiedTime = new Date(logFile.lastModified());
			// lastModified is 0 for a file that does not exist, so a new file counts as stale and
			// is created empty below.
			long time1 = modifiedTime.getTime();

			// 현재 시간 스트링 얻기 및 파일의 최종수정시간과 비교하기 위해 계산 하는 작업
			Date current = new Date();
			long time2 = current.getTime();
			// Whole 24-hour periods since the last write; reaching the same weekday file a week
			// later gives 7, so last week's content is wiped first.
			diff = (time2 - time1) / (24 * 60 * 60 * 1000);

			if (diff != 0) {// 하루 이상 지났으면 초기화
				ostream = new FileOutputStream(logFile, false);
				ostream.close();
				logFile = new File(dir.getPath() + "/" + logFileName);
			}

			// 파일 크기 계산
			long logFileSize = logFile.length() + logLine.getBytes("UTF-8").length;

			// The size checked is the file plus the new line's UTF-8 bytes, not counting the
			// two-byte line break.
			if (0 == this.maxSize || logFileSize <= this.maxSize) {// 쓰기모드, 파일을 이어씀
				ostream = new FileOutputStream(logFile, true);// true의 의미는 append
				ostreamWriter = new OutputStreamWriter(ostream, "UTF-8");
				bufferWriter = new BufferedWriter(ostreamWriter);

				bufferWriter.write(logLine + "\r\n");
				bufferWriter.flush();

				bufferWriter.close();
				ostreamWriter.close();
				ostream.close();

			} else {// this.maxSize 크기 초과 => 앞부분을 잘라 약 this.maxSize 의 9/10 크기로 줄여서 저장함
				FileReader fr = new FileReader(logFile);
				BufferedReader bufferReader = new BufferedReader(fr);
				String str;

				// Drops the excess plus a tenth of maxSize from the front: with maxSize
				// 10,485,760, a 10,485,700-byte file and a 100-byte line, removeLength is 40 +
				// 1,048,576 = 1,048,616 bytes.
				long removeLength = (logFileSize - this.maxSize) + (this.maxSize / 10);
				long size = 0L;
				StringBuffer sb = new StringBuffer();

				while ((str = bufferReader.readLine()) != null) {
					// Each dropped line counts its UTF-8 bytes plus 2 for CRLF; the line that
					// crosses removeLength is dropped as well, because the check comes before the
					// add.
					if (size < removeLength)
						size += str.getBytes("UTF-8").length + 2;// + 개행문자길이(2바이트);
					else
						sb.append(str + "\r\n");
				}

				bufferReader.close();
				fr.close();

				// 개행 추가
				sb = sb.append(logLine + ("\r\n"));

				ostream = new FileOutputStream(logFile, false);// false의 의미는 overwrite
				ostreamWriter = new OutputStreamWriter(ostream, "UTF-8");
				bufferWriter = new BufferedWriter(ostreamWriter);
				bufferWriter.write(sb.toString());
				bufferWriter.flush();
				bufferWriter.close();
				ostreamWriter.close();
				ostream.close();
			}

		} catch (Exception exc) {
			// Exceptions are only sent to the Android log, not thrown, so the line is lost on
			// failure.
			Log.e("CSJLabelLib", exc.getMessage(), exc);
		}
	}

	/**
	 * 함수 호출 로그 기록
	 * @param method
	 * @param params
	 */
	public final void logCall(String method, Object... params) {
		// Writes "METHOD call   name(args)" only in mode 1.
		if (this.debugEnabled) {
			String preStr;

			preStr = String.format("METHOD call   %s", method);
			this.writeLine(preStr + Logger.formatArgs(params));

			preStr = null;
		}
	}

	/**
	 * 함수 반환 값 로그 기록
	 * @param method
	 * @param result
	 * @param message
	 */
	public final void logResult(String method, int result, String message) {
		String preStr;
		String logStr;

		preStr = String.format("METHOD result %s() -> ", method);

		// Successes are written only in mode 1, errors whenever ready is true; e.g. ("open", -3,
		// "busy") gives "METHOD result open() -> Error(-3) , busy".
		if (0 == result) {
			if (this.debugEnabled) {
				logStr = preStr + "Success(0)";
				if (null != message && message.length() > 0)
					logStr += ", " + message;
				this.writeLine(logStr);
				logStr = null;
			}
		} else {
			if (this.ready) {
				logStr = preStr + "Error(" + result + ")";
				if (null != message && message.length() > 0)
					logStr += " , " + message;
				this.writeLine(logStr);
				logStr = null;
			}
		}
		preStr = null;
	}

}
