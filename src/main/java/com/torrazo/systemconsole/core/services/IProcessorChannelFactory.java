/*
 * Declares the factory for processor channels, together with a claim type and a parser. EXCLUSIVE
 * is the claim's only mode. isCompatible refuses any pair in which either claim is EXCLUSIVE, so
 * two processor claims that each have a mode always conflict. The parser turns text into a claim
 * through ProcessorClaim.valueOf and back through toString. Its default claim list is a single
 * exclusive claim.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.services.ProcessorChannelDecorator;

import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

@ISystemPlugin.Service(name = "processor", isLegacy = false, isScriptable = true, secondaryInterfaces = {IProcessorChannel.class, ProcessorChannelDecorator.class, IProcessorChannelFactory.ProcessorClaim.class, IProcessorChannelFactory.ProcessorClaimParser.class})
public interface IProcessorChannelFactory extends IChannelFactory<IProcessorChannel, IProcessorChannelFactory.ProcessorClaim> {
    public static class ProcessorClaim implements IClaim {
        public enum Mode {
            EXCLUSIVE("EXC");

            private String name;

            Mode(String name) {
                this.name = name;
            }

            public String toString() {
                return name;
            }
        }

        private final Mode mode;

        public ProcessorClaim(Mode mode) {
            this.mode = mode;
        }

        /**
         * A null argument or a claim of another class gives false, as does any pair in which
         * either side is EXCLUSIVE.
         */
        public boolean isCompatible(IClaim other) {
            boolean result = false;
            if (other != null && other instanceof ProcessorClaim) {
                ProcessorClaim pOther = (ProcessorClaim) other;
                result = mode != Mode.EXCLUSIVE && pOther.getMode() != Mode.EXCLUSIVE;
            }
            return result;
        }

        public Mode getMode() {
            return mode;
        }

        @Override
        public String toString() {
            // Produces "exc", the lower-cased short name, which the first match in valueOf accepts
            // again.
            return mode.toString().toLowerCase();
        }

        public static ProcessorClaim valueOf(String claim) {
            // Matches the short name ("exc") or the enum constant name ("exclusive"), in any case.
            // Any other text makes Enum.valueOf throw IllegalArgumentException.
            for (Mode m : Mode.values()) {
                // Example: "EXC" matches the short name here, while "exclusive" misses this loop
                // and is resolved by the constant-name lookup below.
                if (m.toString().equalsIgnoreCase(claim)) {
                    return new ProcessorClaim(m);
                }
            }
            return new ProcessorClaim(Mode.valueOf(claim.toUpperCase()));
        }
    }

    public static class ProcessorClaimParser implements IClaimParser<ProcessorClaim> {

        public String getParseHelp() {
            return "(exc)";
        }

        public ProcessorClaim parseClaim(String claim) throws Exception {
            return ProcessorClaim.valueOf(claim);
        }

        public String claimToString(ProcessorClaim claim) {
            return claim.toString();
        }

        public List<ProcessorClaim> getDefaultClaims() {
            // Collections.singletonList returns a fixed one-element list that cannot be modified.
            return Collections.singletonList(new ProcessorClaim(ProcessorClaim.Mode.EXCLUSIVE));
        }
    }

    IProcessorChannel create(List<ProcessorClaim> processorClaims) throws Exception;

    String getArchitectureName();

    IMasterChannelFactory getMasterChannelForLoading();

    ByteOrder getByteOrder();
}
