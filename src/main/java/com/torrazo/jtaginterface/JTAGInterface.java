/*
 * Drives a virtual JTAG channel and a memory service for one target board, with progress and
 * errors shown in a Swing text area. Register-level methods pick an overlay with accessOverlay,
 * then shift a data register through two 4-byte buffers that every transfer reuses, holding the
 * channel lock while they do. vj_write and vj_read send a fixed sequence of address phases built
 * from dev_address and sopc_address, and vj_read polls until the low 16 bits of the reply are
 * zero. Memory-mapped access goes through memMaster, which bootup_func, connect or connect2 find
 * through JtagSelect, and readData and writeData run each transfer on a worker thread bounded by
 * join_wait. JTAGInterface_init must run before any channel method, because it sets vj_inf and
 * allocates the buffers.
 */
package com.torrazo.jtaginterface;

import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IMemoryService;

import java.awt.Point;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class JTAGInterface {

    public IJtagChannel vj_inf;
    private ByteBuffer readBuff, writeBuff;
    public int dev_address;
    public int sopc_address;
    /**
     * Timeout in milliseconds for joining the memory worker threads; lock_timeout copies it once
     * at construction, so a later change here does not affect channel locking.
     */
    public int join_wait = 3 * 1000;
    private int lock_timeout = join_wait;
    public Timer timer1;

    public String target_device;
    JTextArea jTextArea;
    public IMemoryService memMaster;
    public JtagSelect js;
    public int selected_blaster;
    public int selected;
    public int product;
    public int board;

    public SOF_INFO sof_info;
    /**
     * Holds the first four 32-bit words of the memory at address 0, filled by get_sof_info; each
     * field comment gives its byte offset.
     */
    public class SOF_INFO{
        public int product_inf; //0x00
        public int board_inf;  //0x04
        public int sof_type;  //0x08
        public int sof_version; //0x0C
    }

    /**
     * Leaves sof_info null until JTAGInterface_init runs, and leaves timer1 and jTextArea null,
     * which readData, writeData and connect use.
     */
    public JTAGInterface(){
        
    }

    public JTAGInterface(Timer timer,String target, JTextArea jTextArea_in, int product_in,int board_in){
        timer1 = timer;
        target_device = target;
        jTextArea = jTextArea_in;
        product = product_in;
        board = board_in;

        sof_info = new SOF_INFO();
    }

    /**
     * Allocates the two 4-byte transfer buffers and binds the channel; without a call to one of
     * these overloads every channel method fails on a null buffer or channel.
     */
    public void JTAGInterface_init(IJtagChannel vj_inf_in) {
        readBuff = java.nio.ByteBuffer.allocate(4);
        writeBuff = java.nio.ByteBuffer.allocate(4);
        vj_inf = vj_inf_in;

        sof_info = new SOF_INFO();
    }

    public void JTAGInterface_init(IJtagChannel vj_inf_in, int dev_in, int sopc_in) {
        readBuff = java.nio.ByteBuffer.allocate(4);
        writeBuff = java.nio.ByteBuffer.allocate(4);
        vj_inf = vj_inf_in;
        dev_address = dev_in;
        sopc_address = sopc_in;

        sof_info = new SOF_INFO();
    }

    /**
     * Writes the low byte of address into the first buffer byte over a 32-bit data register in
     * overlay 2, then reads 32 bits back in overlay 1. The other three bytes sent are whatever an
     * earlier transfer left in writeBuff, and the result is the low 16 bits of the reply via
     * getInt.
     */
    public int max2Access_vj(int address) throws Exception {
        int ID = -1;
        vj_inf.lock(lock_timeout);
        try {
        vj_inf.accessOverlay(2, false);
        writeBuff.rewind();

        byte n_address = (byte) address;
        writeBuff.put(n_address);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);
        vj_inf.accessOverlay(1, false);
        readBuff.rewind();
        vj_inf.accessDr(32, null, readBuff);
        } finally {
            vj_inf.unlock();
        }
        readBuff.rewind();

        ID = getInt(readBuff);
        return ID;
    }

    /**
     * Same overlay sequence as max2Access_vj, but shifts only 4 bits out and 16 bits back.
     */
    public int max2Access_vj_pw(int address) throws Exception {
        int ID = -1;
        vj_inf.lock(lock_timeout);
        vj_inf.accessOverlay(2, false);
        writeBuff.rewind();

        byte n_address = (byte) address;
        writeBuff.put(n_address);
        writeBuff.rewind();
        vj_inf.accessDr(4, writeBuff, null);
        vj_inf.accessOverlay(1, false);
        readBuff.rewind();
        vj_inf.accessDr(16, null, readBuff);
        vj_inf.unlock();
        readBuff.rewind();

        ID = getInt(readBuff);
        return ID;
    }

    public void reset_vj() throws Exception {
        vj_inf.lock(lock_timeout);
        writeBuff.rewind();
        // Shifts 4 bits of a zero byte in overlay 3 while holding the lock; nothing is read back.
        vj_inf.accessOverlay(3, false); //reset mode
        byte n_address = (byte) 0;
        writeBuff.put(n_address);
        writeBuff.rewind();
        vj_inf.accessDr(4, writeBuff, null);
        writeBuff.rewind();
        vj_inf.unlock();
    }

    /**
     * Sends the low 8 bits of value through an 8-bit data register in overlay 0; for example 0x1A5
     * is sent as 0xA5.
     */
    public void rail_change_vj(int value) throws Exception {
        vj_inf.lock(lock_timeout);
        vj_inf.accessOverlay(0, false);
        writeBuff.rewind();
        byte n_value = (byte) value;
        writeBuff.put(n_value);
        writeBuff.rewind();
        vj_inf.accessDr(8, writeBuff, null);
        writeBuff.rewind();
        vj_inf.unlock();
    }

    public int get_product_id_vj() throws Exception {
        int ID = -1;
        vj_inf.lock(lock_timeout);
        vj_inf.accessOverlay(2, false);
        writeBuff.rewind();

        // Selects register 15 with a 4-bit write, then reads a 16-bit reply.
        byte n_address = (byte) 15;
        writeBuff.put(n_address);
        writeBuff.rewind();
        vj_inf.accessDr(4, writeBuff, null);
        vj_inf.accessOverlay(1, false);
        readBuff.rewind();
        vj_inf.accessDr(16, null, readBuff);
        vj_inf.unlock();
        readBuff.rewind();

        // Assembles the reply little-endian from the first two bytes; bytes 0x34 then 0x12 give
        // 0x1234.
        ID = readBuff.get(1) & 0x000000FF;
        ID = ID << 8;
        ID += (readBuff.get(0) & 0x000000FF);
        readBuff.rewind();
        return ID;
    }

    public int vj_read(int address) throws Exception {

        ByteBuffer output = read_vj_core_access(address);

        // Polls up to 20 more times, 10 ms apart, while the low 16 bits of the reply are nonzero,
        // so a busy device is waited on for at least about 200 ms before the dialog and exception.
        int tried = 0;
        int ret = output.getInt();

        output.rewind();

        while ((ret & 0x0000FFFF) != 0 && tried < 20) {
            Thread.sleep(10);
            output.rewind();
            output = read_vj_core_access(address);
            output.rewind();
            ret = output.getInt();
            tried++;
        }
        if ((ret & 0x0000FFFF) != 0 && tried >= 20) {
            JFrame frame = new JFrame();
            JOptionPane.showMessageDialog(frame, "Failed to read\n\r" + " I2C device is not responding");
            throw new Exception("I2C bus seems to be busy now?");
        }
        vj_inf.unlock();
        // Returns only the low 16 bits of the final reply, as getInt reads bytes 0 and 1.
        return getInt(output);
    }

    /**
     * Runs the same three address phases as vj_write, then a zero data word, then two 32-bit
     * captures 3 ms apart. The second capture overwrites the first. The returned buffer is the
     * shared readBuff field, so a later transfer changes its contents. On an exception the error
     * is logged and passed on as an unchecked exception.
     */
    ByteBuffer read_vj_core_access(int address) {
        try {
            int b_0, b_1;

            vj_inf.lock(lock_timeout);
            try {
            vj_inf.accessOverlay(2, false);
            writeBuff.rewind();
            // Device address is scaled by 4 and split into a low byte and a high part that is
            // added to sopc_address with bit 0x04 set; dev_address 0x50 with sopc_address 0x10
            // gives 0x140, so b_0 is 0x40 and b_1 is (0x10 + 1) | 0x04 = 0x15.
            b_0 = ((dev_address * 4) & 0x00ff);
            b_1 = (sopc_address + (((dev_address * 4) & 0xff00) >> 8)) | 0x0004;
            writeBuff.put((byte) b_0);
            writeBuff.put((byte) b_1);
            writeBuff.put((byte) 0);
            writeBuff.put((byte) 0);
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);
            vj_inf.accessOverlay(3, false);
            writeBuff.rewind();
            // Each address phase in overlay 2 is followed by an all-ones word in overlay 3.
            writeBuff.putInt(0xffffffff);
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);

            vj_inf.accessOverlay(2, false);
            writeBuff.rewind();
            // Register address is scaled by 4 the same way, but tagged with 0x08 before
            // sopc_address is added; address 3 gives b_0 0x0C and b_1 0x08 + sopc_address.
            b_0 = ((address * 4) & 0x00ff);
            b_1 = ((((address * 4) & 0xff00) >> 8) | 0x0008);
            b_1 += sopc_address;
            writeBuff.put((byte) b_0);
            writeBuff.put((byte) b_1);
            writeBuff.put((byte) 0);
            writeBuff.put((byte) 0);
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);
            vj_inf.accessOverlay(3, false);
            writeBuff.rewind();
            writeBuff.putInt(0xffffffff);
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);

            vj_inf.accessOverlay(2, false);
            writeBuff.rewind();
            writeBuff.put((byte) 0);
            // Third phase carries only sopc_address in the second byte.
            writeBuff.put((byte) sopc_address);
            writeBuff.put((byte) 0);
            writeBuff.put((byte) 0);
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);

            vj_inf.accessOverlay(3, false);
            writeBuff.rewind();
            // Unlike vj_write, this data phase sends zero, and the reply is then captured in
            // overlay 1.
            writeBuff.putInt(0x00000000);
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);
            Thread.sleep(3);
            vj_inf.accessOverlay(1, false);
            readBuff.rewind();
            vj_inf.accessDr(32, null, readBuff);
            readBuff.rewind();
            Thread.sleep(3);
            vj_inf.accessOverlay(1, false);
            readBuff.rewind();
            vj_inf.accessDr(32, null, readBuff);
            readBuff.rewind();
            } finally {
                vj_inf.unlock();
            }
        } catch (Exception ex) {
            Logger.getLogger(JTAGInterface.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
        return readBuff;
    }

    /**
     * Sends the same device and register address phases as read_vj_core_access, then the low byte
     * of value in overlay 0, then an all-ones word in overlay 3. Only bits 0 to 7 of value reach
     * the device.
     */
    public void vj_write(int address, int value) throws Exception {
        int b_0, b_1;

        vj_inf.lock(lock_timeout);
        try {
        vj_inf.accessOverlay(2, false);
        writeBuff.rewind();
        b_0 = ((dev_address * 4) & 0x00ff);
        b_1 = (sopc_address + (((dev_address * 4) & 0xff00) >> 8)) | 0x0004;
        writeBuff.put((byte) b_0);
        writeBuff.put((byte) b_1);
        writeBuff.put((byte) 0);
        writeBuff.put((byte) 0);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);
        vj_inf.accessOverlay(3, false);
        writeBuff.rewind();
        writeBuff.putInt(0xffffffff);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);

        vj_inf.accessOverlay(2, false);
        writeBuff.rewind();
        b_0 = ((address * 4) & 0x00ff);
        b_1 = ((((address * 4) & 0xff00) >> 8) | 0x0008);
        b_1 += sopc_address;
        writeBuff.put((byte) b_0);
        writeBuff.put((byte) b_1);
        writeBuff.put((byte) 0);
        writeBuff.put((byte) 0);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);
        vj_inf.accessOverlay(3, false);
        writeBuff.rewind();
        writeBuff.putInt(0xffffffff);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);

        vj_inf.accessOverlay(2, false);
        writeBuff.rewind();
        writeBuff.put((byte) 0);
        writeBuff.put((byte) sopc_address);
        writeBuff.put((byte) 0);
        writeBuff.put((byte) 0);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);

        vj_inf.accessOverlay(0, false);
        writeBuff.rewind();
        writeBuff.put((byte) value);
        writeBuff.put((byte) 0);
        writeBuff.put((byte) 0);
        writeBuff.put((byte) 0);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);

        vj_inf.accessOverlay(3, false);
        writeBuff.rewind();
        writeBuff.putInt(0xffffffff);
        writeBuff.rewind();
        vj_inf.accessDr(32, writeBuff, null);

        writeBuff.rewind();
        } finally {
            vj_inf.unlock();
        }
        // Waits 30 ms after releasing the lock, so every write takes at least that long before the
        // caller continues.
        Thread.sleep(30);
    }

    /**
     * Writes, reads back and compares the low 8 bits with value; on a mismatch it waits 40 ms and
     * tries once more, returning 0 on a match and -1 if the second read still differs. Because the
     * read-back is masked to 0..255, a value outside that range always yields -1.
     */
    public int vj_write_check(int address, int value) throws Exception {

        vj_write(address, value);
        Thread.sleep(1);
        int result = vj_read(address);
        result = result & 0x000000ff;
        if (result != value) { //to make sure if transfer is made properly
            Thread.sleep(40);
            vj_write(address, value);
            Thread.sleep(30);
            result = vj_read(address);
            result = result & 0x000000ff;
            if (result != value) {
                return -1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Builds an unsigned 16-bit value from bytes 0 and 1, little-endian, ignoring buffer position
     * and bytes 2 and 3; bytes 0xFF then 0x01 give 255 + 256 = 511.
     */
    private int getInt(ByteBuffer output) {
        int ret, tmp;
        ret = output.get(0);
        if (ret < 0) {
            ret = 256 + ret;
        }
        tmp = output.get(1);
        if (tmp < 0) {
            tmp = 256 + tmp;
            tmp <<= 8;
        } else {
            tmp <<= 8;
        }
        ret += tmp;
        return ret;
    }

    public int read_sys_id(int sys_id_addr) {
        int reg = 0;
        ByteBuffer output = null;
        try {
            vj_inf.lock(lock_timeout);
            try {
            vj_inf.accessOverlay(2, false);
            writeBuff.rewind();
            // The full 32-bit address goes out least significant byte first.
            writeBuff.put((byte) (sys_id_addr & 0xff));
            writeBuff.put((byte) (sys_id_addr >> 8));
            writeBuff.put((byte) (sys_id_addr >> 16));
            writeBuff.put((byte) (sys_id_addr >> 24));
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);

            vj_inf.accessOverlay(3, false);
            writeBuff.rewind();
            writeBuff.putInt(0x00000000);
            writeBuff.rewind();
            vj_inf.accessDr(32, writeBuff, null);
            vj_inf.accessOverlay(1, false);
            readBuff.rewind();
            vj_inf.accessDr(32, null, readBuff);
            readBuff.rewind();
            } finally {
                vj_inf.unlock();
            }
        } catch (Exception ex) {
            // Exceptions are only logged, and the method still returns getInt of readBuff as it
            // stands after the failed transfer.
            Logger.getLogger(JTAGInterface.class.getName()).log(Level.SEVERE, null, ex);
        }
        return getInt(readBuff);
    }

    /**
     * Reuses the JtagSelect held in js, so bootup_func or another setter must have created it
     * first; the saved selection index is copied in before searching. The search runs only while
     * memMaster is null, a search failure returns -1, and a failure reading sof_info is only
     * logged, leaving 1 as the result.
     */
    public int connect() {

        jTextArea.setText("");

        if (memMaster == null) {
            try {
                js.selected = selected;
                memMaster = js.serachAVMM3(target_device, product, board);
            } catch (Exception ex) {
                addStringonjTextArea1("" + ex);
                return -1;
            }
        }
        try {
            get_sof_info();
        } catch (Exception ex) {
            Logger.getLogger(JTAGInterface.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 1;
    }
 
    /**
     * Same as connect, but replaces js with a fresh JtagSelect and waits one second before
     * searching.
     */
    public int connect2() {

        jTextArea.setText("");

        if (memMaster == null) {
            try {
                js = null;
                js = new JtagSelect();

                js.selected = selected;
                Thread.sleep(1000);

                memMaster = js.serachAVMM3(target_device, product, board);
            } catch (Exception ex) {
                addStringonjTextArea1("" + ex);
                return -1;
            }
        }
        try {
            get_sof_info();
        } catch (Exception ex) {
            Logger.getLogger(JTAGInterface.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 1;
    }

    /**
     * Runs the read on a readThread and waits at most join_wait ms; if it is still running, the
     * timer is stopped, the text area and a dialog report the failure, and an exception is thrown.
     * An error inside the thread only reaches the text area and stops the timer, so this method
     * can still return 0 after a failed read.
     */
    public int readData(IAddress address_in, ByteBuffer buff_in, int length_in) throws Exception {
        readThread tr = new readThread(address_in, buff_in, length_in);
        tr.start();
        try {
            tr.join(join_wait);
            if (tr.isAlive() == true) {

                timer1.stop();
                String str;
                str = jTextArea.getText();
                str = str + "Connection Failure(read data)" + "\r\n";
                jTextArea.setText(str);

                JFrame frame = new JFrame();
                JOptionPane.showMessageDialog(frame, "Connection Failure(read data)" + "\r\n" + "Please check connections and restart program!!");
                throw new Exception("Connection Failure(read data)");
            }
            return 0;

        } catch (InterruptedException ex) {
            throw new Exception("Connection Failure(read data)");
        }

    }

    public class readThread extends Thread {

        IAddress address;
        ByteBuffer buff;
        int length;

        public readThread(IAddress address_in, ByteBuffer buff_in, int length_in) {
            address = address_in;
            buff = buff_in;
            length = length_in;
        }

        @Override
        public void run() {
            int l = 0;
            try {
                buff.rewind();
                l = memMaster.readMemory(address, buff, length);
                // A short read is treated as an error, so the caller's buffer may hold partial
                // data.
                if (l != length) {
                    throw new Exception("Could not read " + length + " bytes");
                }
                // Rewinding leaves the caller's buffer at position 0, which get_sof_info relies on
                // for its sequential getInt calls.
                buff.rewind();
            } catch (Exception ex) {
                addStringonjTextArea1("" + ex);
                timer1.stop();
            }
            buff = null;
        }
    }

    /**
     * Same timeout and reporting scheme as readData, with the write done on a writeThread.
     */
    public int writeData(IAddress address_in, ByteBuffer buff_in, int length_in) throws Exception {
        writeThread tw = new writeThread(address_in, buff_in, length_in);
        tw.start();
        try {
            tw.join(join_wait);
            if (tw.isAlive() == true) {
                timer1.stop();
                String str;
                str = jTextArea.getText();
                str = str + "Connection Failure(write data)" + "\r\n";
                jTextArea.setText(str);

                JFrame frame = new JFrame();
                JOptionPane.showMessageDialog(frame, "Connection Failure(write data)" + "\r\n" + "Please check connections and restart program!!");
                throw new Exception("Connection Failure(write data)");
            }
            return 0;
        } catch (InterruptedException ex) {
            throw new Exception("Connection Failure(write data)");
        }

    }

    public class writeThread extends Thread {

        IAddress address;
        ByteBuffer buff;
        int length;

        public writeThread(IAddress address_in, ByteBuffer buff_in, int length_in) {
            address = address_in;
            buff = buff_in;
            length = length_in;
        }

        @Override
        public void run() {
            try {
                buff.rewind();
                memMaster.writeMemory(address, buff, length);
                buff.rewind();

            } catch (Exception ex) {
                addStringonjTextArea1("" + ex);
                timer1.stop();
            }
            buff = null;
        }
    }

    /**
     * Opens the blaster selection window at p, detects the device and searches for the memory
     * service. The selected blaster and index are copied back whether or not the search succeeds,
     * so a later connect can reuse the choice; any failure is rethrown wrapped.
     */
    public IMemoryService bootup_func(String target_device, Point p) throws Exception {

        js = new JtagSelect();
        js.setPosition(p.x, p.y);
        js.setTitle("Select a Blaster");
        try {
            js.autoDetect(target_device);
            memMaster = js.serachAVMM3(target_device, product, board);

        } catch (Exception ex) {
            selected_blaster = js.selected_blaster;
            selected = js.selected;
            throw new Exception(ex);
        }
        selected_blaster = js.selected_blaster;
        selected = js.selected;
        
        return memMaster;

    }

    public void setJtagChainList(JTextArea jTextArea) {
        // Climbs four parent levels from the memory service node and lists that node's children
        // numbered from 1; it needs memMaster to be set and the node tree to be at least that
        // deep.
        ISystemNode usb_node = memMaster.getNode().getParent().getParent().getParent().getParent();
        int l = 1;
        String dev_list = usb_node.getName() + "\n\r";
        for (ISystemNode child : usb_node.getChildren()) {
            dev_list = dev_list + Integer.toString(l++) + " : " + child.getName() + "\n\r";
        }
        jTextArea.setText(dev_list);
    }

    /**
     * Appends str_in and a line break to the existing text rather than replacing it.
     */
    public void addStringonjTextArea1(String str_in) {
        String str = "";
        str = jTextArea.getText();
        str = str + str_in + "\n\r";
        jTextArea.setText(str);
    }
    
    public void get_sof_info() throws Exception {
        ByteBuffer mg_Buff = java.nio.ByteBuffer.allocate(4);
        mg_Buff.order(memMaster.getByteOrder());
        IAddress address_in = memMaster.createAddress(0L);
        
        // Reads 32 bytes from address 0 in the memory service's byte order, but only the first 16
        // are decoded.
        mg_Buff = java.nio.ByteBuffer.allocate(32);
        mg_Buff.order(memMaster.getByteOrder());

        this.readData(address_in, mg_Buff, 32);

        // The four getInt calls read offsets 0, 4, 8 and 12 in order, matching the SOF_INFO field
        // offsets; they depend on readData leaving the buffer rewound.
        sof_info.product_inf = mg_Buff.getInt();
        sof_info.board_inf = mg_Buff.getInt();
        sof_info.sof_type = mg_Buff.getInt();
        sof_info.sof_version = mg_Buff.getInt();
    }
}
