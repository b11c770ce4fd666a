/*
 * Supplies AvStVideoDecoder instances. The name and required registers come from the decoder's
 * static methods, and create builds a decoder from the register map alone, leaving infos unread.
 */
package com.torrazo.systemconsole.trace.database.video;

import com.torrazo.systemconsole.trace.database.ITraceDatabase;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;

import java.util.List;
import java.util.Map;

public class AvStVideoDecoderFactory implements ITraceDecoderFactory {

    @Override
    public String getName() {
        return AvStVideoDecoder.getName();
    }

    @Override
    public List<Integer> getRequiredRegisters() {
        return AvStVideoDecoder.getRequiredRegisters();
    }

    @Override
    public ITraceDecoder create( Map<Integer, Integer> regs,
            Map<ITraceDatabase.MonitorInfoKey, Object> infos ) {
        return new AvStVideoDecoder(regs);
    }

}
