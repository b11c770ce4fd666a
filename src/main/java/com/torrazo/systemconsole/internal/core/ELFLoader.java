/*
 * Loads ELF executables into memory and points the processor at their entry point. load parses the
 * file, walks every PT_LOAD segment and lets loadSegment write each SHT_PROGBITS section,
 * reporting progress against the byte total from getTotalToLoad. It then stores the parsed IELF in
 * the context. initializeRegisters reads that IELF back, so it must run after a successful load.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.elf.ELFProvider;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.elf.IProgramHdr;
import com.torrazo.systemconsole.elf.ISection;
import com.torrazo.systemconsole.elf.ISectionHdr;
import com.torrazo.systemconsole.elf.ISegment;
import com.torrazo.systemconsole.internal.elf.ELF;
import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.services.ILoaderService;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * The loader service for ELF files.
 */
public class ELFLoader implements ILoaderService {
    @Override
    public boolean isFileSupported(File executable) {
        try {
            // I/O errors while reading the file count as an unsupported file, not a failure.
            return ELF.isELF(executable);
        } catch (IOException ioe) {
            return false;
        }
    }

    @Override
    public void load(IMemoryService memory, File executable, IInterfaceContext context, final ILoaderService.ILoadProgressNotifier progress)
            throws Exception {
        IELF elf = ELFProvider.open(executable);
        // The byte total is only needed for progress reports, so without a notifier the scan is
        // skipped and 1 stands in.
        int total = progress != null ? getTotalToLoad(elf) : 1;
        int curr = 0;
        // curr carries bytes already written across segments, so progress keeps counting up: with
        // segments of 100 and 50 PROGBITS bytes, the second starts at curr 100 of total 150.
        for (ISegment seg : elf.getSegments())
            if (seg.getType().equals(IProgramHdr.SegmentType.PT_LOAD))
                curr += loadSegment(memory, seg, curr, total, progress);
        // The IELF is published only after every segment is written; if a write throws, the
        // context gets no IELF.
        context.putInterface(IELF.class, elf);
    }

    @Override
    public void initializeRegisters(IProcessorService processor,
            IInterfaceContext context) throws Exception
    {
        IELF elf = context.getInterface(IELF.class);
        IAddress entry = elf.getEntryAddress();
        // The buffer is sized to the address width and uses the processor's byte order, so the
        // program counter reads the entry bytes in the order the processor expects.
        ByteBuffer buff = ByteBuffer.allocate(entry.sizeInBytes());
        buff.order(processor.getByteOrder());

        Logger log = context.getInterface(Logger.class);
        if (log != null)
            log.info("Initializing program counter to entry point: " + entry);

        IRegister pc = processor.getProgramCounter();
        entry.getValue(buff);
        // Rewinds so setValue reads from the start of what getValue wrote.
        buff.position(0);
        pc.setValue(buff);
    }

    protected int loadSegment(IMemoryService memory, ISegment seg,
            int curr, int total, final ILoaderService.ILoadProgressNotifier progress) throws Exception
    {
        IAddress start = seg.getPhysicalAddress();
        int offset = 0;
        for (ISection section : seg.getSections()) {
            String name = section.getName().toString();
            int size = section.getSectionSize();
            // Only PROGBITS sections are written, each at its own offset in the segment from the
            // segment's physical address. offset counts the bytes written; other section types are
            // skipped and do not add to it.
            if (section.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS)) {
                if (progress != null)
                    progress.loadProgress(name, 0, size, curr, total);
                // The target is the physical start plus the section's distance from the segment's
                // virtual base: segment virtual 0x1000, physical 0x8000, section at 0x1040 gives
                // 0x8040.
                IAddress memAddr = memory.createRelativeAddressInBytes(start, (int) (section.getSectionAddress() - seg.getVirtualAddress().getLowerValue()));
                ByteBuffer buff = section.getPayload();
                memory.writeMemory(memAddr, buff, size);
                offset += size;
                if (progress != null)
                    progress.loadProgress(name, size, size, curr + size, total);
            }
        }
        // The caller adds this count to curr so later progress reports continue from here.
        return offset;
    }

    /**
     * Compute the total amount of bytes that will be loaded.
     * 
     * @param elf the elf file
     * @return the number of bytes to load
     */
    int getTotalToLoad(IELF elf) {
        int total = 0;
        // Uses the same segment and section filters as load, so the total equals the bytes
        // loadSegment writes.
        for (ISegment segment : elf.getSegments()) {
            if (segment.getType().equals(IProgramHdr.SegmentType.PT_LOAD)) {
                for (ISection section : segment.getSections()) {
                    if (section.getSectionType().equals(ISectionHdr.SectionType.SHT_PROGBITS))
                        total += section.getSectionSize();
                }
            }
        }
        return total;
    } 
}
