/*
 * Repeatedly scans one folder, uploads each regular file in it to a configured URL and deletes
 * each file whose upload succeeds. The setting may end in "*.ext" patterns after its last slash,
 * which limit which files are taken. run splits the URL's query string once into the names and
 * values lists that every upload sends, then alternates process passes with sleeps while the
 * static monitor flag stays true. Each attempt appends one quoted line to bgupld.log, and the
 * static currentUploadingFile shows the file in progress to other code.
 */
package com.lanrera.activity;

import android.util.Log;

import com.lanrera.embedbrow.GMPUpload;
import com.lanrera.embedbrow.GUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;

public class BgUpldRunnable implements Runnable {

	/**
	 * Holds "path(i/n)" while a file uploads and is reset to "" after each file and at the end of
	 * each pass; being static, it is shared by every instance.
	 */
	static public String currentUploadingFile = "";

	private BgUpldRunnable() {
	}

	GoDBVMActivity activity = null;

	public BgUpldRunnable(GoDBVMActivity activity) {
		this.activity = activity;
	}

	void log(final String str) {

		// The log sits in appPath's directory: "/sdcard/app/main.x" gives
		// "/sdcard/app/bgupld.log". With no slash, -1 + 1 = 0 and the name stays relative.
		String logFile = activity.appPath.substring(0,
				activity.appPath.lastIndexOf("/") + 1)
				+ "bgupld.log";

		// Line breaks are stripped so each entry stays on exactly one line.
		String s = str.replace("\r\n", "").replace("\r", "").replace("\n", "");
		try {
			FileWriter fstream = new FileWriter(logFile, true);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(s + "\r\n");
			out.close();
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
		}

	}

	void process() {

		String bFolder = GoDBVMActivity.backGroundFolderToMonitor;
		String pattern = "";

		if (bFolder.indexOf("*.") > 0 && bFolder.lastIndexOf("/") > 0) {
			pattern = bFolder.substring(bFolder.lastIndexOf("/") + 1);
			bFolder = bFolder.substring(0, bFolder.lastIndexOf("/"));
		}

		final String[] allowedPatterns = GUtils.csv2Array(pattern, ",");

		File f = new File(bFolder);
		if (f == null || !f.exists()) {
			Log.d("GoDB", "Folder " + bFolder
					+ " doesnt exist or is not accessible");
			return;
		}

		String[] list;
		if (pattern.length() > 0) {
			list = f.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					boolean match = false;
					for (int i = 0; i < allowedPatterns.length; i++) {
						if (allowedPatterns[i].length() == 0)
							continue;
						String p = allowedPatterns[i].toLowerCase();
						// A pattern without "*." never matches. "*.JPG" becomes ".jpg" and is
						// compared with the lowercased name.
						if (p.indexOf("*.") >= 0) {
							p = p.substring(1);// remove *
							if (filename.toLowerCase().endsWith(p)) {
								match = true;
								break;
							}
						}
					}
					return match;
				}
			});
		} else
			list = f.list();

		// A file or an unreadable folder lists as null: the pass ends and the next one tries again.
		for (int i = 0; list != null && i < list.length; i++) {

			// Checked before each file, so clearing the flag or losing the network ends the pass
			// at once; the remaining files wait for a later pass.
			if (!GoDBVMActivity.shouldMonitorBgFolder
					|| !activity.isNetworkAvailable())
				return;

			String file = list[i];
			File _f = new File(bFolder, file);

			if (!_f.exists()) {
				Log.d("GoDB", "bgupld " + _f.getAbsolutePath()
						+ " doesnt exist");
				continue;
			}

			if (_f.isDirectory()) {
				Log.d("GoDB", "bgupld " + _f.getAbsolutePath()
						+ " is a directory ignoring");
				continue;
			}

			StringBuffer sb = new StringBuffer("");

			String fPath = _f.getAbsolutePath();

			// For the third of five entries this reads "/path/a.jpg(3/5)".
			currentUploadingFile = fPath + "(" + (i + 1) + "/" + list.length
					+ ")";

			long startTime = System.currentTimeMillis();

			if (uploadFile(_f, sb)) {
				log("\"" + fPath + "\" \""
						+ GUtils.convertDateTime(new Date())
						+ "\" \"success\" \"success\" \""
						+ (System.currentTimeMillis() - startTime) + "\"");

				// A failed upload leaves its file in place, so the next pass tries it again.
				if (!_f.delete()) {
					log("\""
							+ fPath
							+ "\" \""
							+ GUtils.convertDateTime(new Date())
							+ "\" \"error\" \"error trying to delete file "
							+ fPath + "\"");
				}
			} else {
				// Flattens the error text so it fits in one log line: line breaks are removed,
				// commas become "|" and quotes become "#".
				String err = sb.toString();
				err = GUtils.replace(err, "\r", "");
				err = GUtils.replace(err, "\n", "");
				err = GUtils.replace(err, ",", "|");
				err = GUtils.replace(err, "\"", "#");
				log("\"" + _f.getAbsolutePath() + "\" \""
						+ new Date().toString()
						+ "\" \"error\" \""
						+ err
						+ "\" \""
						+ (System.currentTimeMillis() - startTime) + "\"");
			}
			currentUploadingFile = "";
		}

		currentUploadingFile = "";

	}

	/**
	 * Filled by getUrlPostParams and sent unchanged with every upload.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> values = new ArrayList<String>();

	private String url = null;

	private boolean uploadFile(File file, StringBuffer sb) {

		GMPUpload uploader = new GMPUpload();

		return uploader.upload(url, names, values, file.getName(), file, sb,
				null);

	}

	private void getUrlPostParams() {

		names.clear();
		values.clear();

		url = GoDBVMActivity.backGroundUploadUrl;
		int idx = url.indexOf("?");

		if (idx > 0) {
			url = GoDBVMActivity.backGroundUploadUrl.substring(0, idx);
			String[] nv = GoDBVMActivity.backGroundUploadUrl.substring(idx + 1)
					.split("\\&");

			if (nv != null) {
				for (int i = 0; i < nv.length; i++) {
					String[] _nv = nv[i].split("\\=");
					if (_nv != null) {
						if (_nv.length != 2)
							Log.d("GoDB", "name val pair is not of size 2, "
									+ GoDBVMActivity.backGroundUploadUrl
									+ "-->" + nv[i]);
						else {
							names.add(_nv[0]);
							values.add(_nv[1]);
						}
					}
				}
			}
		}
	}

	@Override
	public void run() {

		// Parsed once per run, so later changes to backGroundUploadUrl are not seen by this loop.
		getUrlPostParams();

		while (GoDBVMActivity.shouldMonitorBgFolder) {

			process();

			try {
				// Exceptions from the sleep, interruption included, are ignored, and the loop goes
				// on checking the flag.
				Thread.sleep(GoDBVMActivity.bgMonitorIntervalMs);
			} catch (Exception e) {
			}

		}

	}
}
