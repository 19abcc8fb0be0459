/*
 * Fills a bundle with the package name and a .bdb path under the app's data directory, then passes
 * it to the parent's onCreate.
 */
package com.lansavik.apps.qxmobilecrm;

import android.os.Bundle;

import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GUtils;

public class QXMobileCRMActivity extends GoDBVMActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // A fresh start gives null, so a new bundle is made to carry the values.
        if(null==savedInstanceState)
            savedInstanceState = new Bundle();
        savedInstanceState.putString("packagename","com.lansavik.apps.qxmobilecrm");
        String strBDBName= GUtils.locateExtractedFileByType("/data/data/com.lansavik.apps.qxmobilecrm",".bdb");
        // When the lookup returns null, extractResources runs on the assets and its returned name
        // is appended to the data directory.
        if(null==strBDBName)
            strBDBName = "/data/data/com.lansavik.apps.qxmobilecrm/" + GUtils.extractResources(getAssets(), "/data/data/com.lansavik.apps.qxmobilecrm");

        savedInstanceState.putString("bdbname",strBDBName);

        // Called last so the parent sees both values.
        super.onCreate(savedInstanceState);
    }
}
