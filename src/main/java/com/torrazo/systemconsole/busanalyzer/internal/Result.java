/*
 * Carries one result (display type, value, provider, trace event and timestamp), filled in through
 * the nested Builder and afterwards only read through getters, since no setter exists on Result
 * itself.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.systemconsole.busanalyzer.IProvider;
import com.torrazo.systemconsole.busanalyzer.IResult;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceEvent;

public class Result implements IResult {
    private ITraceDisplayNode.TraceDisplayNodeType type;
    private Object value;
    private IProvider provider;
    private ITraceEvent event;
    private long timestamp;

    /**
     * Each setter returns the same builder so calls chain; any field left unset stays null, or 0
     * for the timestamp.
     */
    public static class Builder {
        private ITraceDisplayNode.TraceDisplayNodeType type;
        private Object value;
        private IProvider provider;
        private ITraceEvent event;
        private long timestamp;

        public Result.Builder setType(ITraceDisplayNode.TraceDisplayNodeType type) {
            this.type = type;
            return this;
        }

        public Result.Builder setValue(Object value) {
            this.value = value;
            return this;
        }

        public Result.Builder setProvider(IProvider provider) {
            this.provider = provider;
            return this;
        }

        public Result.Builder setEvent(ITraceEvent event) {
            this.event = event;
            return this;
        }

        public Result.Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Each call creates a new Result from the builder's current values, so one builder can
         * produce several results; for example, new
         * Result.Builder().setValue(3L).setTimestamp(100).build() leaves type, provider and event
         * null.
         */
        public Result build() {
            return new Result(this);
        }
    }

    /**
     * Private, so the Builder is the only way to create a Result; fields are copied here, so later
     * builder changes do not reach this Result.
     */
    private Result(Result.Builder builder) {
        this.type = builder.type;
        this.value = builder.value;
        this.provider = builder.provider;
        this.event = builder.event;
        this.timestamp = builder.timestamp;
    }

    @Override
    public ITraceDisplayNode.TraceDisplayNodeType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public IProvider getProvider() {
        return provider;
    }

    @Override
    public ITraceEvent getEvent() {
        return event;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }
}
