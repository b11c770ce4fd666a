/*
 * Declares queries over a jdi file: the file itself, typed SOF properties, SLD agent records, and
 * lookups between encoded agent ids, hierarchy paths and full SLD ids, plus endpoint settings.
 * ISldAgent describes one named agent by its name, kind, path, encoded id, type and parameters.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.internal.utilities.HPath;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IJdiFile {

    File getFile();

    <T> T getSofProperty(IFileFinder.SofProperty key, Class<T> aClass);

    List<LoadedJdiFile.SldInfo> getSldInfos();

    List<Integer> getVisibleAgentIds();

    Collection<LoadedJdiFile.JdiSldAgent> getAllSldAgents();

    HPath getAgentHpath(int encodedId);

    int getFullSldId(HPath hpath, String instanceId);

    Map<String, String> getEndpointSettings(String possiblePath, HPath hpath);

    List<ISldAgent> getNamedSldAgents();

    interface ISldAgent {
        String getName();

        String getKind();

        HPath getHpath();

        int getEncodedId();

        Class<?> getType();

        Map<String, String> getParams();
    }

}
