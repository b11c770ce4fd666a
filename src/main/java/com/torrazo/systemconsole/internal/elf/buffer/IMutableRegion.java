package com.torrazo.systemconsole.internal.elf.buffer;

import java.util.List;

/**
 * A region that follows edits made to its document: marksUpdate moves its bounds, changeUpdate
 * tells it that bytes at or before it were replaced.
 */
public interface IMutableRegion extends IRegion {

	List<IMutableRegion> getMutableSubRegions();

	void marksUpdate(long offset, int lenBefore, int lenAfter);

	void changeUpdate(long offset, int lenBefore, int lenAfter);
}
