package com.google.zxing.client.android;

import android.app.Activity;

// TODO placeholder, to be written
public class CaptureActivity extends Activity {
}
