/*
 * Exposes the transmit analog settings Vodctrl, PreemphPreTap, Preemph1t and Preemph2t. Each has a
 * setter and a getter that may throw, plus a maximum query that declares no checked exception.
 */
package com.torrazo.systemconsole.transceivers;

public interface ITransceiverReconfigAnalogTX {

    void setTxVodctrl(int value) throws Exception;

    int getTxVodctrl() throws Exception;

    int getTxVodctrlMax();

    void setTxPreemphPreTap(int value) throws Exception;

    int getTxPreemphPreTap() throws Exception;

    int getTxPreemphPreTapMax();

    void setTxPreemph1t(int value) throws Exception;

    int getTxPreemph1t() throws Exception;

    int getTxPreemph1tMax();

    void setTxPreemph2t(int value) throws Exception;

    int getTxPreemph2t() throws Exception;

    int getTxPreemph2tMax();
}
