/*
 * Prepares the engine launch before handing off to GoDBVMActivity. It works out the app's data
 * directory and checks whether the installed version changed since the last run. On a change it
 * extracts the bundled assets. It then passes the database path and activity name to the parent's
 * onCreate in the bundle.
 */
package com.lansavik.apps.qxmobilecrm;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GUtils;

public class GMainActivity extends GoDBVMActivity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			savedInstanceState = new Bundle();
		// Fallback used when getFilesDir throws.
		String filesPath = "/data/data/com.lansavik.apps.qxmobilecrm/";
		try{
			filesPath = this.getFilesDir().getPath();
			// Cuts off the last path segment: "/x/y/files" becomes "/x/y/".
			int lastslash = filesPath.lastIndexOf("/");
			filesPath = filesPath.substring(0, lastslash+1);
		}catch(Exception es){			
		}				
		String bdbPath = "app.bdb";
		// When the version is unchanged, "app.bdb" is assumed already present; otherwise
		// extractResources supplies the name.
		boolean isExtracted = checkAndHandleVersion(filesPath);
		if(!isExtracted){
			bdbPath = GUtils.extractResources(getAssets(), filesPath);				
		}
		savedInstanceState.putString("bdbname", filesPath + bdbPath);
		savedInstanceState.putString("mainactivity", getPackageName()+"."+getClass().getName());
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Treats a missing or unparsable _version.txt as 0 and rewrites it with the installed code on
	 * a mismatch, returning false; if both values are 0, it returns true and nothing is extracted.
	 */
	private boolean checkAndHandleVersion(String filesPath){
		boolean isUpdated = true;
		int iVersionCode = 0;
		int iFileVersionCode = 0;
		try{
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			iVersionCode = pinfo.versionCode;
		}catch(Exception e){			
		}
		try{
			String fileVersionCode = new String(GUtils.getFileContent(filesPath + "_version.txt"));
			iFileVersionCode = Integer.parseInt(fileVersionCode);
		}catch(Exception e){			
		}
		if(iFileVersionCode != iVersionCode){
			GUtils.writeToFile(filesPath + "_version.txt", String.valueOf(iVersionCode).getBytes());
			isUpdated = false;
		}
		return isUpdated;
	}
}
