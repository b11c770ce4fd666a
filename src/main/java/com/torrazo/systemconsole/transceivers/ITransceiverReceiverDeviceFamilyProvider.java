/*
 * Supplies a receiver's ReceiverDeviceFamily through one accessor that declares no checked
 * exception.
 */
package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.transceivers.internal.ReceiverDeviceFamily;

public interface ITransceiverReceiverDeviceFamilyProvider {

    ReceiverDeviceFamily getReceiverDeviceFamily();
}
