/*
 * Parses a register-map XML stream into named peripherals, each holding its registers and their
 * bit fields, and keeps each peripheral's base address in a second map under the same name.
 * loadFile is the entry point: it walks every peripheral element, builds a Peripheral with its
 * Register and Field children, works out the peripheral's size, then stores the peripheral and its
 * base address. Both maps keep insertion order, so names come back in file order. The nested
 * classes carry the parsed values, and loadFile fills their collections and size.
 */
package com.torrazo.systemconsole.designs.internal.cmsis_svd;

import com.torrazo.systemconsole.core.services.ISlaveField;
import com.torrazo.systemconsole.core.services.ISlavePeripheral;
import com.torrazo.systemconsole.core.services.ISlaveRegister;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The peripherals of a CMSIS-SVD register map (.regmap file): device/peripherals/peripheral, each
 * with registers/register (name, addressOffset, size in bits) and their fields/field (name,
 * bitOffset, bitWidth).
 */
public class LoadedCmsisSvd {
    /**
     * Keyed by peripheral name. A later peripheral with the same name replaces the earlier one but
     * keeps its position in the order.
     */
    private final Map<String, ISlavePeripheral> peripherals = new LinkedHashMap<String, ISlavePeripheral>();
    /**
     * Holds the same keys as peripherals, because loadFile puts into both maps under the same name
     * in each pass.
     */
    private final Map<String, BigInteger> baseAddresses = new LinkedHashMap<String, BigInteger>();

    public static LoadedCmsisSvd loadFile(InputStream in) throws Exception {
        LoadedCmsisSvd svd = new LoadedCmsisSvd();
        AltNode device = AltNodeXML.xmlFromInputStream(in, "regmap", null);
        AltNode list = device.getChild("peripherals");
        // A map with no peripherals element fails here, while an empty peripherals element loads
        // with no peripherals.
        if (list == null) {
            throw new Exception("No peripherals in register map");
        }
        for (AltNode p : list.getChildren("peripheral")) {
            Peripheral peripheral = new Peripheral(p.getValue("name"));
            AltNode block = p.getChild("addressBlock");
            // Starts from the addressBlock size, or 0 when the block or its size is missing.
            long size = block != null && block.getValue("size") != null ? block.getValueLong("size") : 0;
            AltNode registers = p.getChild("registers");
            // A missing registers element iterates an empty array, so the peripheral gets no
            // registers and its size stays at the block size.
            for (AltNode r : registers != null ? registers.getChildren("register") : new AltNode[0]) {
                Register register = new Register(r.getValue("name"), r.getValueInt("addressOffset", 0));
                // Grows the size to cover each register's end: offset plus width in bytes, with
                // the width defaulting to 32 bits. Example: block size 16 and a 32-bit register at
                // offset 16 give max(16, 16 + 4) = 20. Integer division makes a 12-bit register
                // count as 1 byte.
                size = Math.max(size, register.offset + r.getValueInt("size", 32) / 8);
                AltNode fields = r.getChild("fields");
                for (AltNode f : fields != null ? fields.getChildren("field") : new AltNode[0]) {
                    // A missing bitOffset defaults to 0 and a missing bitWidth to 1.
                    register.fields.add(new Field(f.getValue("name"), f.getValueInt("bitOffset", 0), f.getValueInt("bitWidth", 1)));
                }
                // A duplicate register name replaces the earlier register.
                peripheral.registers.put(register.name, register);
            }
            peripheral.size = BigInteger.valueOf(size);
            svd.peripherals.put(peripheral.name, peripheral);
            svd.baseAddresses.put(peripheral.name, BigInteger.valueOf(p.getValueLong("baseAddress")));
        }
        return svd;
    }

    /**
     * Returns a copy, so changing the list leaves the map untouched.
     */
    public List<String> getPeripheralNames() {
        return new ArrayList<String>(peripherals.keySet());
    }

    /** Base address of each peripheral by name (0 when the file gives none). */
    public Map<String, BigInteger> getBaseAddresses() {
        // Returns the live map, not a copy.
        return baseAddresses;
    }

    /**
     * @return the peripheral of that name, or null
     */
    public ISlavePeripheral getPeripheral(String name) {
        return peripherals.get(name);
    }

    static class Peripheral implements ISlavePeripheral {
        private final String name;
        private final Map<String, ISlaveRegister> registers = new LinkedHashMap<String, ISlaveRegister>();
        /**
         * Null until loadFile has read every register and sets it.
         */
        private BigInteger size;

        Peripheral(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<String> getRegisterNames() {
            return new ArrayList<String>(registers.keySet());
        }

        public ISlaveRegister getRegister(String name) {
            return registers.get(name);
        }

        public BigInteger getRegistersSize() {
            return size;
        }
    }

    static class Register implements ISlaveRegister {
        private final String name;
        private final int offset;
        private final List<ISlaveField> fields = new ArrayList<ISlaveField>();

        Register(String name, int offset) {
            this.name = name;
            this.offset = offset;
        }

        public String getName() {
            return name;
        }

        public int getOffset() {
            return offset;
        }

        public List<ISlaveField> getFields() {
            // A read-only view, with fields in file order.
            return Collections.unmodifiableList(fields);
        }

        public boolean isVisible() {
            return true;
        }
    }

    static class Field implements ISlaveField {
        private final String name;
        private final int offset, width;

        Field(String name, int offset, int width) {
            this.name = name;
            this.offset = offset;
            this.width = width;
        }

        public String getName() {
            return name;
        }

        public int getOffset() {
            return offset;
        }

        public int getWidth() {
            return width;
        }
    }
}
