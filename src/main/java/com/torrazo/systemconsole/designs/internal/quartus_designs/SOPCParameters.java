package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.sopcreport.ElementReport;
import com.torrazo.sopcreport.ParameterReport;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters (name to value) of a system or module from its .sopcinfo, or set by the code
 * that builds a node. Once read-only, no parameter can be added.
 */
public class SOPCParameters implements Cloneable {
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private boolean readOnly;

    public SOPCParameters() {
    }

    public SOPCParameters(ElementReport report) {
        for (ParameterReport p : report.getParameters()) {
            parameters.put(p.getName(), p.getValue());
        }
    }

    public void addParameter(String name, String value) {
        if (readOnly) {
            throw new IllegalStateException("Parameters are read-only");
        }
        parameters.put(name, value);
    }

    /**
     * @return the value, or null if there is no such parameter
     */
    public String getParameterValue(String name) {
        return parameters.get(name);
    }

    public void setReadOnly() {
        readOnly = true;
    }

    @Override
    public SOPCParameters clone() {
        try {
            SOPCParameters copy = (SOPCParameters) super.clone();
            copy.parameters = new LinkedHashMap<String, String>(parameters);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
