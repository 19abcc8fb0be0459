package com.google.zxing.client.android.encode;

import java.io.File;

// TODO placeholder, to be written
public class QRCodeEncoder {
	public static void encodeQRCodeAsBitmap(String text, File file) { throw new UnsupportedOperationException("TODO"); }
}
