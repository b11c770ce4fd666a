/*
 * Callback interface; SectionConfigPnl calls it whenever a device or offset changes.
 */
package monitor.architecture.nios2.ui;

public interface SectionListener {
	public void onSectionMemoryDeviceChanged(SectionConfigPnl sectionConfig);
	public void onSectionStartOffsetChanged(SectionConfigPnl sectionConfig);
}
