package com.lanrera.activity;

import android.app.Activity;

// TODO placeholder, to be written
public class GCameraActivity extends Activity {
}
