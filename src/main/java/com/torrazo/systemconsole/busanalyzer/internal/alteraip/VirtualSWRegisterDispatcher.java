package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.busanalyzer.internal.Result;
import com.torrazo.systemconsole.trace.database.ITraceDecoder;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Computes the virtual result sets for a collection of virtual register implementations.
 */
public class VirtualSWRegisterDispatcher implements IVirtualSWRegisterDispatcher {

    private List<IVirtualSWRegister> registers;

    /**
     * Construct a new dispatcher for given virtual registers
     * @param registers
     */
    public VirtualSWRegisterDispatcher(List<IVirtualSWRegister> registers) {
        // Copies the given list, so later changes to the caller's list do not affect this
        // dispatcher. getRegisters returns this copy itself.
        this.registers = new ArrayList<IVirtualSWRegister>(registers);
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegisterDispatcher#getRegisters()
     */
    @Override
    public List<IVirtualSWRegister> getRegisters() {
        return registers;
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.busanalyzer.internal.alteraip.IVirtualSWRegisterDispatcher#attachVirtualResults(java.util.Map)
     */
    @Override
    public void attachVirtualResults(Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> results) {
        for (IVirtualSWRegister register : this.registers)
            attachVirtualResultsForRegister(results, register);
    }

    // Attach the virtual results of a register based on the results from the trace reader
    private void attachVirtualResultsForRegister(Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> results, IVirtualSWRegister register) {
        List<ITraceDecoder.ITraceDecodeKey> keys = register.getRequiredKeys();
        // Each result is paired with the one interval positions earlier in the same key's list,
        // and curIdx starts at interval.
        int interval = register.getInterval();   // assumes results are ordered and one-to-one

        int curIdx = interval;
        boolean run = true;
        // These persist across steps, so a step where no key supplies usable values reuses the
        // previous timestamps.
        long latestTs = 0, prevTs = 0;

        while (run) {
            for (ITraceDecoder.ITraceDecodeKey key : keys) {

                List<IResult> resultForKey = results.get(key);

                // Ends processing for this register as soon as any required key has no list or its
                // list is exhausted. A key missing from the map therefore means no results at all
                // for this register.
                if (resultForKey == null || curIdx >= resultForKey.size())
                    return;

                IResult cur = resultForKey.get(curIdx);
                IResult prev = resultForKey.get(curIdx - interval);

                // only "continue" processing for numeric (count) results
                if (cur == null || prev == null ||
                        cur.getType() != ITraceDisplayNode.TraceDisplayNodeType.NUMBER || prev.getType() != ITraceDisplayNode.TraceDisplayNodeType.NUMBER)
                    continue;

                // Numeric results are assumed to hold Long values; any other Number type throws
                // ClassCastException.
                Long curVal = (Long) cur.getValue();
                Long prevVal = (Long) prev.getValue();

                if (curVal == null || prevVal == null)
                    continue;

                // Timestamps come from whichever key has the newest current result at this index.
                if (cur.getTimestamp() > latestTs) {
                    latestTs = cur.getTimestamp();
                    prevTs = prev.getTimestamp();
                }

                // A skipped key leaves the values set in an earlier step in the register.
                register.setPrevKey(key, prevVal);
                register.setCurKey(key, curVal);
            }

            // only add a result if the register produced one
            IResult vRes = getNewIResultForVR(register, latestTs, prevTs);

            if (vRes != null)
                addVirtualResult(results, register, vRes);

            // look at next (if there is one)
            curIdx++;
        }
    }

    // create a new IResult for a particular VR based on virtual results
    private IResult getNewIResultForVR(IVirtualSWRegister register, long latestTs, long prevTs) {
        // Elapsed time between the paired results, or 0 until some key has supplied a timestamp.
        Number newRes = register.getResult(latestTs - prevTs);
        IResult vRes = null;

        if (newRes != null) {
            Result.Builder b = new Result.Builder();
            b.setEvent(null)
                .setType(ITraceDisplayNode.TraceDisplayNodeType.NUMBER)
                .setProvider(register.getProvider())
                .setValue(newRes)
                .setTimestamp(latestTs);

            // The result has no event, and its value is whatever Number the register returned.
            vRes = b.build();
        }
        return vRes;
    }

    // add virtual result to the result list of the representative key, creating the list if needed
    private void addVirtualResult(Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> results, IVirtualSWRegister reg, IResult res) {
        ITraceDecoder.ITraceDecodeKey key = reg.getRepresentativeKey();

        // Creates the list for the representative key the first time a result is added.
        if (results.containsKey(key))
            results.get(key).add(res);
        else {
            List<IResult> nRes = new ArrayList<IResult>();
            nRes.add(res);

            results.put(key, nRes);
        }
    }
}
