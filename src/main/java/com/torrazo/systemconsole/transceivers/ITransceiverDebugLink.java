/*
 * Joins an optional transmit channel and an optional receive channel into one channel service
 * named transceiver_debug_link, with a has-query for each side. Start/stop pairs run the link and
 * its BER counting, isRunning reports whether it runs, and the link holds the selected data
 * pattern.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.core.ISystemPlugin.Command;
import com.torrazo.systemconsole.core.ISystemPlugin.Service;
import com.torrazo.systemconsole.core.services.IChannelService;

@Service(name = "transceiver_debug_link")
public interface ITransceiverDebugLink extends IChannelService {

    @Command(name = "get_name")
    String getName() throws Exception;

    @Command(name = "set_name")
    void setName(String name) throws Exception;

    boolean hasTransceiverDebugTX() throws Exception;

    ITransceiverChannelTX getTransceiverDebugTX() throws Exception;

    boolean hasTransceiverDebugRX() throws Exception;

    ITransceiverChannelRX getTransceiverDebugRX() throws Exception;

    void start() throws Exception;

    void startBER() throws Exception;

    void stop() throws Exception;

    void stopBER() throws Exception;

    boolean isRunning() throws Exception;

    void setPattern(DataPattern.EDataPattern pattern) throws Exception;

    DataPattern.EDataPattern getPattern() throws Exception;

    int compareTo(ITransceiverDebugLink other);
}
