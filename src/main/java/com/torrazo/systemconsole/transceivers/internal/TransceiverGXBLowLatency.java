/*
 * Specializes the custom GXB transceiver for a variant without a word aligner. hasWordAligner
 * reports none, and both word-align accessors throw a user-facing message instead of reaching the
 * hardware; all other behaviour is inherited unchanged.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.scripting.TCLCommand;

public class TransceiverGXBLowLatency extends TransceiverGXBCustom {

	public TransceiverGXBLowLatency(ISystemNode node) {
		super(node);
	}

	@Override
	public boolean getWordAlignEnabled() throws Exception {
		throw new TCLCommand.UserMsgLogException(TransceiverMessages
				.getString("TransceiverGXBCustom.WordAlignerUnavailable"));
	}

	@Override
	public void setWordAlignEnabled(boolean enabled) throws Exception {
		throw new TCLCommand.UserMsgLogException(TransceiverMessages
				.getString("TransceiverGXBCustom.WordAlignerUnavailable"));
	}

	@Override
	public boolean hasWordAligner() throws Exception {
		return false;
	}

}
