/*
 * Sets the static Marshall flag when the reported device manufacturer starts with a fixed prefix;
 * the flag stays false until checkDevice runs, and a null manufacturer leaves it false.
 */
package com.velmevel.waves;

import android.os.Build;

public class DeviceManager {
	public static boolean Marshall = false;
	public static void checkDevice() {
		try {
			Marshall = false;
			
    		if(Build.MANUFACTURER==null)
				return;
    		
    		if(Build.MANUFACTURER.startsWith("Zound")) 
    		    Marshall = true;   		
    		
        }
    	catch(Throwable tr) {
    	}
	}
}
