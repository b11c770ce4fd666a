/*
 * Converts a monitor slave map to and from CMSIS SVD XML text, one peripheral per base address
 * with its register block size, registers and bit fields. serialize writes numbers in hex and
 * escapes names through xmlSafe. deserialize turns the escaped spaces back into spaces, feeds the
 * bytes to the CMSIS SVD loader and rebuilds the map keyed by base address.
 */
package com.torrazo.systemconsole.trace.database.internal;

import com.torrazo.systemconsole.core.services.ISlaveField;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.systemconsole.designs.internal.cmsis_svd.LoadedCmsisSvd;
import com.torrazo.systemconsole.trace.database.ITraceDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MonitorSlaveMapBuilder {

    static String serialize(ITraceDatabase.MonitorSlaveMap msm) {
        // Null and empty maps both give the same empty device element.
        if (msm == null) {
            return "<device/>";
        }
        Map<BigInteger, ISlavePeripheral> slaves = msm.getSlaves();
        if (slaves.isEmpty()) {
            return "<device/>";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<device><peripherals>");
        for (Map.Entry<BigInteger, ISlavePeripheral> entry : slaves.entrySet()) {
            BigInteger base = entry.getKey();
            ISlavePeripheral slave = entry.getValue();
            // A null peripheral is skipped, so its base address does not appear in the output.
            if (slave == null) {
                continue;
            }
            // The base is written twice: lowercase hex in the name and uppercase with a 0x prefix
            // as the address, e.g. slave_ff000 and 0xFF000.
            sb.append(String.format("<peripheral><name>slave_%x</name><baseAddress>0x%X</baseAddress>",
                    base, base));
            BigInteger size = slave.getRegistersSize();
            // Every peripheral gets one register block at offset 0 whose size is the peripheral's
            // register size.
            sb.append(String.format(
                    "<addressBlock><usage>registers</usage><offset>0x0</offset><size>0x%X</size></addressBlock>",
                    size));
            sb.append(String.format("<registers>"));
            List<String> regNames = slave.getRegisterNames();
            for (String name : regNames) {
                ISlaveRegister reg = slave.getRegister(name);
                sb.append(String.format("<register><name>%s</name><addressOffset>0x%X</addressOffset>",
                        xmlSafe(reg.getName()), reg.getOffset()));
                // A fields element is written only for registers that have at least one field.
                if (!reg.getFields().isEmpty()) {
                    sb.append("<fields>");
                    for (ISlaveField field : reg.getFields()) {
                        sb.append(String.format(
                                "<field><name>%s</name><bitOffset>0x%X</bitOffset><bitWidth>0x%X</bitWidth></field>",
                                xmlSafe(field.getName()), field.getOffset(), field.getWidth()));
                    }
                    sb.append("</fields>");
                }
                sb.append("</register>");
            }
            sb.append("</registers></peripheral>");
        }
        sb.append("</peripherals></device>");
        return sb.toString();
    }

    /**
     * Escapes & first, else the &sp; added next would become &amp;sp;. Any whitespace, tabs and
     * newlines included, comes back from deserialize as a plain space.
     */
    private static String xmlSafe(String input) {
        return input.replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;")
                .replaceAll("\\s", "&sp;");
    }

    public static ITraceDatabase.MonitorSlaveMap deserialize(String text) {
        // Only the space escape is undone here; &amp;, &lt; and &gt; are left for the XML parser
        // to decode.
        final String input = text.replaceAll("&sp;", " ");
        final byte[] bytes = input.getBytes(StandardCharsets.UTF_8);
        // the serialized text is parsed as a CMSIS SVD description
        InputStream stream = new InputStream() {

            private int i = 0;

            @Override
            public int read() throws IOException {
                // Masking with 0xFF turns negative bytes into 128 to 255, as read() must, so that
                // -1 stays the end-of-stream signal.
                if (i < bytes.length)
                    return bytes[i++] & 0xFF;
                else
                    return -1;
            }
        };

        // A TreeMap keeps peripherals ordered by base address, so a later serialize writes them in
        // ascending address order.
        Map<BigInteger, ISlavePeripheral> slaves = new TreeMap<BigInteger, ISlavePeripheral>();
        // If loading or lookup throws, the returned map holds the peripherals put before the
        // failure, possibly none.
        try {
            LoadedCmsisSvd cmsis = LoadedCmsisSvd.loadFile(stream);
            for (String name : cmsis.getPeripheralNames()) {
                BigInteger base = cmsis.getBaseAddresses().get(name);
                ISlavePeripheral slave = cmsis.getPeripheral(name);
                slaves.put(base, slave);
            }
        } catch (Exception e) {}
        return new ITraceDatabase.MonitorSlaveMap(slaves);
    }
}
