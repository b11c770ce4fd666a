package com.torrazo.systemconsole.designs.internal.sof;

import com.torrazo.systemconsole.core.IFileFinder.SofProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A .sof file in memory. The file is "SOF\0" followed by packets, each a little-endian u16 tag, a
 * u32 payload length and the payload:
 * <pre>
 *  1  tool version (text)
 *  2  device name (text)
 *  3  JTAG usercode (u32)
 *  4  design hash (10 bytes, big-endian)
 *  5  debug file: u16 name length, name (UTF-8, '/' separated), contents
 *  8  checksum: CRC-32 of the configuration data (u32)
 *  17 configuration data
 * </pre>
 * Other packets are kept as they are. A "fat" sof carries the design's debug files.
 */
public class LoadedSofFile {
    private static final byte[] MAGIC = { 'S', 'O', 'F', 0 };
    private static final int TAG_DEVICE = 2, TAG_USERCODE = 3, TAG_HASH = 4, TAG_DEBUG_FILE = 5,
            TAG_CHECKSUM = 8, TAG_CONFIG_DATA = 17;

    private final List<Integer> tags = new ArrayList<Integer>();
    private final List<byte[]> payloads = new ArrayList<byte[]>();
    private final Map<String, byte[]> debugFiles = new LinkedHashMap<String, byte[]>();
    private final Map<SofProperty, Object> properties = new EnumMap<SofProperty, Object>(SofProperty.class);
    private boolean configDataSkipped;

    /**
     * @param skipConfigData leave the configuration data out (such a file cannot be written back)
     * @return null if the file is not a sof
     */
    public static LoadedSofFile read(File sof, boolean skipConfigData) throws IOException {
        try (InputStream in = new FileInputStream(sof)) {
            LoadedSofFile loaded = read(in, skipConfigData);
            if (loaded != null) {
                loaded.properties.put(SofProperty.SOF_PATH, sof.getPath());
            }
            return loaded;
        }
    }

    /**
     * Reads the whole stream and closes it.
     *
     * @return null if the stream is not a sof
     */
    public static LoadedSofFile read(InputStream in, boolean skipConfigData) throws IOException {
        ByteBuffer buf;
        try {
            buf = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        } finally {
            in.close();
        }
        for (byte b : MAGIC) {
            if (!buf.hasRemaining() || buf.get() != b) {
                return null;
            }
        }
        LoadedSofFile sof = new LoadedSofFile();
        while (buf.hasRemaining()) {
            if (buf.remaining() < 6) {
                throw new IOException("Truncated sof packet header");
            }
            int tag = buf.getShort() & 0xFFFF;
            int length = buf.getInt();
            if (length < 0 || length > buf.remaining()) {
                throw new IOException("Truncated sof packet " + tag);
            }
            byte[] payload = new byte[length];
            buf.get(payload);
            sof.add(tag, payload, skipConfigData);
        }
        return sof;
    }

    private void add(int tag, byte[] payload, boolean skipConfigData) {
        ByteBuffer p = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        switch (tag) {
        case TAG_DEBUG_FILE:
            byte[] name = new byte[p.getShort() & 0xFFFF];
            p.get(name);
            byte[] contents = new byte[p.remaining()];
            p.get(contents);
            debugFiles.put(new String(name, StandardCharsets.UTF_8), contents);
            return;
        case TAG_CHECKSUM:
            properties.put(SofProperty.CHECKSUM, p.getInt());
            return;
        case TAG_CONFIG_DATA:
            if (skipConfigData) {
                configDataSkipped = true;
                return;
            }
            break;
        case TAG_DEVICE:
            properties.put(SofProperty.DEVICE, new String(payload, StandardCharsets.US_ASCII).trim());
            break;
        case TAG_USERCODE:
            properties.put(SofProperty.JTAG_USERCODE, p.getInt());
            break;
        case TAG_HASH:
            properties.put(SofProperty.DESIGN_HASH, new BigInteger(1, payload));
            break;
        default:
            break;
        }
        tags.add(tag);
        payloads.add(payload);
    }

    public List<String> getDebugFileNames() {
        return new ArrayList<String>(debugFiles.keySet());
    }

    public Map<SofProperty, Object> getSofProperties() {
        return properties;
    }

    public InputStream openDebugFile(String name) throws FileNotFoundException {
        byte[] contents = debugFiles.get(name);
        if (contents == null) {
            throw new FileNotFoundException(name + " is not in the sof file");
        }
        return new ByteArrayInputStream(contents);
    }

    /**
     * Write the debug files to a zip archive; the stream is closed.
     */
    public void extractToZip(OutputStream out) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : debugFiles.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
    }

    /**
     * Add a debug file under its file name, replacing one of the same name.
     */
    public void addDesignFile(File file) throws IOException {
        debugFiles.put(file.getName(), Files.readAllBytes(file.toPath()));
    }

    public void removeDesignFile(File file) {
        debugFiles.remove(file.getName());
    }

    /**
     * Write the file back with its current debug files and a fresh checksum; the stream is closed.
     */
    public void write(OutputStream out) throws IOException {
        if (configDataSkipped) {
            throw new IllegalStateException("The sof was read without its configuration data");
        }
        CRC32 crc = new CRC32();
        try (OutputStream o = out) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(MAGIC);
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i) == TAG_CONFIG_DATA) {
                    crc.update(payloads.get(i));
                }
                packet(bytes, tags.get(i), payloads.get(i));
            }
            for (Map.Entry<String, byte[]> e : debugFiles.entrySet()) {
                byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
                packet(bytes, TAG_DEBUG_FILE, ByteBuffer.allocate(2 + name.length + e.getValue().length)
                        .order(ByteOrder.LITTLE_ENDIAN).putShort((short) name.length).put(name).put(e.getValue()).array());
            }
            packet(bytes, TAG_CHECKSUM, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) crc.getValue()).array());
            o.write(bytes.toByteArray());
        }
    }

    private static void packet(ByteArrayOutputStream bytes, int tag, byte[] payload) {
        bytes.writeBytes(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) tag).putInt(payload.length).array());
        bytes.writeBytes(payload);
    }
}
