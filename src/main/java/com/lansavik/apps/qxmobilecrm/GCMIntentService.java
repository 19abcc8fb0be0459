/*
 * Receives GCM events and relays them to the running engine through the static
 * GoDBVMActivity.gWrap, using postNotify code 230 with sub-code 1 for a message, 3 for an
 * unregistration and 4 for an error. A new registration id goes to a GRegisterToSyncServer thread
 * instead. Messages that arrive while no engine exists are queued in the shared preference
 * "pending_notifications". They are flushed ahead of the next message that finds an engine.
 */
package com.lansavik.apps.qxmobilecrm;

import android.content.Context;
import android.content.Intent;

import com.lanrera.activity.GConstants;
import com.lanrera.activity.GoDBVMActivity;
import com.lanrera.embedbrow.GUtils;
import com.lanrera.notifications.GRegisterToSyncServer;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
	
	public GCMIntentService() {		
		super(GConstants.GCM_PROJECT_ID_TMPL); 
	} 
		
	/** 
	* Method called on device registered 
	**/ 
	protected void onRegistered(Context context, String registrationId) { 
		GRegisterToSyncServer rs = new GRegisterToSyncServer(context, registrationId, 1);            
		rs.start();
	} 
		
	/** 
	* Method called on device unregistred 
	* */ 
	protected void onUnregistered(Context context, String registrationId) { 
		// Unregistrations are dropped when there is no engine or the id is null or empty.
		if (GoDBVMActivity.gWrap == null) return;
		if (registrationId == null) return;
		if (registrationId.length() <= 0) return;
		GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 230, 3, "notification_unregistered", registrationId);
	} 
		
	/** 
	* Method called on Receiving a new message 
	* */ 
	protected void onMessage(Context context, Intent intent) { 
		
		String msg = intent.getStringExtra("payload");
		// The tray notification depends only on the activity being inactive and the payload not
		// being valid JSON, so it can appear even when the message is also queued or posted.
		if (!GoDBVMActivity.isActive && (!GUtils.isValidJSON(msg)) ){
			//show notification in tray
			String appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
			GUtils.gCreateNotification(context, appName, msg);
		}		
		if (GoDBVMActivity.gWrap == null){
			String prevNotification = GUtils.getSharedPref(context, "pending_notifications");
			if ( (prevNotification == null) || (prevNotification.length() == 0)){
				prevNotification = msg;
			}else{
				prevNotification += '\u00fe'+msg+'\u00fe'; 
			}
			GUtils.handleSharedPref(context, "pending_notifications", prevNotification);
			return;
		}else{
			//handle pending notifications of sharedPref
			GUtils.postPendingNotifications(context ,GoDBVMActivity.gWrap);
			GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 230, 1, "notification_received", msg); 
		}
	}

	/** 
	* Method called on receiving error from GCM  
	**/ 
	protected void onError(Context context, String errorId) { 
		if (GoDBVMActivity.gWrap == null) return;
		GoDBVMActivity.gWrap.postNotify(GoDBVMActivity.gWrap.tbc, 230, 4, "notification_error", "Failed with error code::"+errorId);     
	} 
		
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
}
