/*
 * Pairs each receive analog setting, Eqctrl and DC gain, with a getter and a maximum query that
 * cannot throw.
 */
package com.torrazo.systemconsole.transceivers;

public interface ITransceiverReconfigAnalogRX {

    void setRxEqctrl(int value) throws Exception;

    int getRxEqctrl() throws Exception;

    int getRxEqctrlMax();

    void setRxDCGain(int value) throws Exception;

    int getRxDCGain() throws Exception;

    int getRxDCGainMax();
}
