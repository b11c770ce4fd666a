/*
 * Shared setting group that toggles between two states around one protected value. While the
 * trigger is not met, a check succeeds only when every setting in the group equals that value;
 * while it is met, a check succeeds as soon as any setting differs. Each check stores the
 * resulting state for the next one.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;

public class SharedSettingProtectedValue extends AbstractSharedSettingGroup {
	private long protectedValue;
	private boolean triggerCurrentlyMet;
	
	public SharedSettingProtectedValue(IDriverSetting hardware, long protectedValue) {
		super(hardware);
		this.protectedValue = protectedValue;
		//the default.		
		this.triggerCurrentlyMet = (hardware.getValue().longValue() == protectedValue);
	}

	@Override
	boolean checkRequirementsMet() {
		if(!triggerCurrentlyMet)
			return checkRequirementsTriggerNotMet();
		else
			return checkRequirementsTriggerMet();
	}
	
	boolean checkRequirementsTriggerMet() {
		boolean success = false;
		for(IDriverSetting setting : settingsInGroup) {
			//any setting differing from the protected value is enough
			if(setting.getValue().longValue() != protectedValue) { 
				success = true;
				break;
			}
		}
		
		triggerCurrentlyMet = !success;
		return success;	
	}
	
	boolean checkRequirementsTriggerNotMet() {
		// An empty group passes here and leaves the trigger marked as met.
		boolean success = true;
		for(IDriverSetting setting : settingsInGroup) {
			//need all of the settings to  be the same
			if(setting.getValue().longValue() != protectedValue) { 
				success = false;
				break;
			}
		}
		
		triggerCurrentlyMet = success;
		return success;	
	}
	
}
