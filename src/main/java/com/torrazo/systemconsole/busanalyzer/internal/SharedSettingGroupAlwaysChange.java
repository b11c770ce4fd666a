/*
 * Shared setting group whose requirements check always succeeds, so every check reports the group
 * as ready.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IDriverSetting;

public class SharedSettingGroupAlwaysChange extends AbstractSharedSettingGroup {
	public SharedSettingGroupAlwaysChange(IDriverSetting hardware) {
		super(hardware);
	}

	@Override
	boolean checkRequirementsMet() {
		return true;
	}

}
