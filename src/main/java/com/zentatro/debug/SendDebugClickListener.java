/*
 * On click, assembles a support report and opens a mailto view intent that carries it as the body
 * under a fixed subject. The report holds the rebuilt debug text, the in-memory log, and hex dumps
 * of the recorded device and configuration descriptors.
 */
package com.zentatro.debug;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class SendDebugClickListener implements View.OnClickListener {
	final DebugActivity activity;

	SendDebugClickListener(DebugActivity a) {
		this.activity = a;
	}

	@Override
	public final void onClick(View v) {
		StringBuilder bld = new StringBuilder();
		// Rebuilds first so debugInfo reflects the current field values.
		DebugActivity.buildDebugInfo();
		bld.append("Hi Support Team, \nI am having trouble with the app, please investigate the problem with the \n following Debug information:\n\n");
		bld.append(DebugActivity.debugInfo);
		bld.append("================================== \n\n");
		bld.append(DebugLog.getLogText());
		
		bld.append("================ Device Descriptor ================== \n\n");
		byte[] devd = DebugActivity.deviceDescriptor;
        if (devd != null && devd.length > 0) {
    	    for (int i = 0;i < devd.length;i ++) {
    	    	 // Each byte prints as two uppercase hex digits, and Formatter treats a negative
    	    	 // byte as unsigned, so -1 prints FF. A newline follows index 0 and every tenth
    	    	 // index after it, so the first line holds one byte and later lines hold ten (1 to
    	    	 // 10, 11 to 20).
    	    	 bld.append(String.format("%02X ", devd[i]));
    	    	 if (i%10 == 0) {
    	    	 	bld.append("\n");
    	    	 }
    	        
    	    }
        }
		
		bld.append("================ Configuration Descriptors ================== \n\n");
		byte[][] cfgs = DebugActivity.configDescriptors;
        if (cfgs != null && cfgs.length > 0) {
    	    for (int i = 0;i < cfgs.length;i ++) {
				byte[] config = cfgs[i];
				if (config != null) {
					bld.append("================ Configuration Descriptor [" + i + "] ================== \n\n");
					for (int j = 0; j < config.length; j++) {
						bld.append(String.format("%02X ", config[j]));
						if (j % 10 == 0) {
							bld.append("\n");
						}
					}
				}

    	        
    	    }
        }
		String emailaddr = "support@mail.example";
		// If no installed app handles a mailto view intent, startActivity throws
		// ActivityNotFoundException.
		activity.startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("mailto:" + emailaddr + "")).putExtra(Intent.EXTRA_SUBJECT, "usbEffects Debug Message").putExtra(Intent.EXTRA_TEXT, new String(bld)));
	}
}
