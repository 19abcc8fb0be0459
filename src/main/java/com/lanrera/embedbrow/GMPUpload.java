package com.lanrera.embedbrow;

import java.io.File;
import java.util.ArrayList;

// TODO placeholder, to be written
public class GMPUpload {
	public boolean upload(String url, ArrayList<String> names, ArrayList<String> values, String fileName, File file, StringBuffer sb, byte[] buffer) { throw new UnsupportedOperationException("TODO"); }
}
