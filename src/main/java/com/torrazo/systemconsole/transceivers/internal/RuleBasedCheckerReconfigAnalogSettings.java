/*
 * Holder for one set of receiver and transmitter analog settings, with package-visible fields that
 * each start out unset.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

class RuleBasedCheckerReconfigAnalogSettings {
    /**
     * Integer.MIN_VALUE marks an int setting as holding no valid value, and every int field starts
     * with it. Enum fields use null in the same role.
     */
    static final int INVALID_OUTOFRANGE = Integer.MIN_VALUE;

    int dcGain = INVALID_OUTOFRANGE;
    int eqCtrl = INVALID_OUTOFRANGE;
    TransceiverDfe1stTap.ETransceiverDfe1stTap dfeTap1 = null;
    TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfeTap2 = null;
    TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfeTap3 = null;
    TransceiverDfe4thTap.ETransceiverDfe4thTap dfeTap4 = null;
    TransceiverDfe5thTap.ETransceiverDfe5thTap dfeTap5 = null;
    ETransceiverEqualizationMode equalizationMode = null;
    int vodCtrl = INVALID_OUTOFRANGE;
    int preemphPreTap = INVALID_OUTOFRANGE;
    int preemph1stPostTap = INVALID_OUTOFRANGE;
    int preEmph2ndPostTap = INVALID_OUTOFRANGE;
}
