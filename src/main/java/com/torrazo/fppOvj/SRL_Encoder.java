package com.torrazo.fppOvj;

import java.io.IOException;

/**
 *
 * This class do SRL encoding
 *
 * This reads input data and encode it with SRL<br> the result data will write
 * to "buff" having its size at "buff_length"<br>
 *
 */
public class SRL_Encoder {

    /**
     * Counts the valid bytes in the array returned by start_encode. The array itself may be
     * longer.
     */
    public int buff_length;
    /**
     * output buffer
     */
    byte[] buff;
    /**
     * rbf file size internal
     */
    long file_size;
    /**
     * Must lie in 2..256. cont starts at 1 and is incremented before the == test, so 1 never
     * matches. Above 256 the count byte (cont - 1) would wrap.
     */
    public int compression_rate;

    public SRL_Encoder(long fsize, int compressionRate_in) {
        file_size = fsize;
        if (buff == null) {
            buff = new byte[(int) file_size * 2 + 3];//room for data that does not shrink
        }
        compression_rate = compressionRate_in;
    }

    /**
     * Main SRL encoding part
     *
     * @param r_data rbf byte array
     * @return SRL encoded byte array
     */
    public byte[] start_encode(byte[] r_data) throws IOException {

        // r_data must hold at least one byte. A first byte of 0x01 marks input as already encoded;
        // it is returned unchanged with buff_length = file_size.
        int before = (r_data[0] & 0xFF);
        if (before == 0x01) {
            //already encoded data, pass through
            buff_length = (int) file_size;
            return r_data;
        }

        int current = 0;
        //counting continuous data
        int cont = 1;

        //0 means run mode, 1 means uncompressed mode
        int mode = 0;

        // Output layout starts with 0x01, then a value byte and its repeat count (run length minus
        // one). After that come, alternately, a literal block (count N, N-1 literal bytes, then a
        // value byte) and that value's repeat count.
        int[] uncont = new int[256];

        buff_length = 0;
        buff[buff_length++] = (byte) 1;//preamble
        buff[buff_length++] = (byte) before;

        // c2 and c1 are the next two bytes. Both are -1 for the last two positions, so no run can
        // start in literal mode there.
        int c2 = -1;
        int c1 = -1;
        for (int i = 1; i < file_size; i++) {
            current = (r_data[i] & 0xFF);

            if (i < file_size - (long) 2) {
                c2 = (r_data[i + 1] & 0xFF);
                c1 = (r_data[i + 2] & 0xFF);
            } else {
                c2 = -1;
                c1 = -1;
            }

            if ((current == before) && (mode == 0)) {
                if (mode == 1) {//end uncompressed mode
                    buff[buff_length++] = (byte) cont;

                    for (int l = 1; l < cont; l++) {
                        buff[buff_length++] = (byte) uncont[l];
                    }

                    buff[buff_length++] = (byte) before;//offset of uncompr
                    cont = 1;
                    before = current;

                    mode = 0;
                }

                before = current;
                /*
                 * end the run once it reaches the compression rate
                 */
                cont++;
                // Setting before to -1 forces the next byte to close the run. Example with rate
                // 31: 40 zero bytes at the start encode as 01 00 1E 01 00 08. That is 31 bytes
                // with count 30, then an empty literal block closing on 00 with count 8.
                if (cont == compression_rate) {
                    before = -1;
                }

                continue;
            }

            //if the next two bytes are the same too, go to compress
            if ((current == before) && (c2 == before) && (c1 == before)) {
                if (mode == 1) {//end uncompressed mode
                    // cont is the number of pending literals plus one, so it also counts the value
                    // byte written after them.
                    buff[buff_length++] = (byte) cont;

                    for (int l = 1; l < cont; l++) {
                        buff[buff_length++] = (byte) uncont[l];
                    }

                    buff[buff_length++] = (byte) before;//offset of uncompr
                    cont = 1;
                    before = current;

                    mode = 0;
                }

                before = current;
                /*
                 * end the run once it reaches the compression rate
                 */
                cont++;
                if (cont == compression_rate) {
                    before = -1;
                }

                continue;
            }


            if (mode == 0) {
                mode = 1;

                if (cont == 0) {
                    buff[buff_length++] = 1;
                } else {
                    // Repeat count of the run just ended. Literal mode begins with the current
                    // byte pending in before.
                    buff[buff_length++] = (byte) (cont - 1);
                }

                cont = 1;
                before = current;

                continue;
            } else {
                /*
                 * not same
                 */
                uncont[cont] = before;
                cont++;

                //count is written as a byte, so flush at 256
                if (cont == 256) {
                    // This fits the same layout: count 255, then 254 literals, then uncont[255] as
                    // the value with a repeat count of 0.
                    buff[buff_length++] = (byte) (cont - 1);
                    //uncompressed count

                    for (int l = 1; l < cont; l++) {
                        buff[buff_length++] = (byte) uncont[l];
                    }
                    buff[buff_length++] = (byte) 0;
                    cont = 1;
                }

                before = current;
            }


        }
        if (mode == 1) {//end uncompressed mode
            buff[buff_length++] = (byte) cont;
            for (int l = 1; l < cont; l++) {
                buff[buff_length++] = (byte) uncont[l];
            }
            buff[buff_length++] = (byte) before;
            cont = 1;
        }
        // Closes the stream with the repeat count of the last run.
        buff[buff_length++] = (byte) (cont - 1);
        r_data = null;
        return buff;
    }
}
