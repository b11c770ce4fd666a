/*
 * Rebuilds a picture from packets, each with a short header and a run of packed colours that a
 * pseudo-random step sequence scatters over the frame. addPacket parses the header and decodes the
 * pixels through the chosen IPixelDecoder. It places them at once using the current frame size, so
 * setOriginalSize must come before the packets it should apply to. getImage paints every placed
 * pixel at full size, while getThumbnailImage averages pixels into a grid of buckets, fills gaps
 * from neighbours, patterns the rows below the last packet and scales the grid to the thumbnail
 * size. Packets accumulate until clear is called.
 */
package com.torrazo.systemconsole.trace.database.video;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Decodes video data packets into an image.
 *
 */
public class ThumbnailImageDecoder {

	/**
	 * Picks the payload pixel layout; the constructor accepts only RGB and throws for YCBCR.
	 */
	public static enum ColourEncoding
	{
		RGB,
		YCBCR
	}

	/**
	 * Packets in arrival order; both image builders read them all, and getThumbnailImage treats
	 * the last one as showing how far the frame has been filled.
	 */
	private ArrayList<VideoDataPacket> packets = null;
	private final IPixelDecoder pixelDecoder;
	private BufferedImage image = null;
    /**
     * Frame size used when each packet is added, to place its pixels, and again when getImage
     * sizes its result; changing it later does not move pixels already placed.
     */
    private int width = 1, height = 1;
    private int thumbWidth = 1, thumbHeight = 1;

    /**
     * Copied into every packet: lfsrMask bounds each pseudo-random skip, and maxCountWidth sets
     * both the register steps per clock and the largest allowed skip.
     */
    private long lfsrMask = 0;
    private long maxCountWidth = 0;

    /**
     * Constructor.
     *
     * @param width
     *          the start width
     * @param height
     *          the start height
     */
    public ThumbnailImageDecoder(long lfsrMask, long maxCountWidth, int width, int height, ColourEncoding colourEncoding, int colourWidth)
    {
    	this.lfsrMask = lfsrMask;
    	this.maxCountWidth = maxCountWidth;
        this.width = width;
        this.height = height;

        packets = new ArrayList<VideoDataPacket>(1);

        // colourWidth is the bit count per colour channel and is handed to the decoder.
        switch (colourEncoding)
        {
        case RGB:
        	pixelDecoder = new RGBDecoder(colourWidth);
        	break;
        default:
        	throw new IllegalArgumentException("Currently the only supported mode is RGB");
        }
    }

    /**
     * Add a video data packet to this thumbnail
     * @param data the packet data
     */
    public void addPacket(byte[] data) throws Exception {
        VideoDataPacket packet = convertDataToPacket(data);
        if (packet != null) {
            packets.add(packet);
        }
    }

    private VideoDataPacket convertDataToPacket(byte[] data)
    {
    	// The header is 4+2+2+1+5 = 14 bytes, so shorter input is dropped and addPacket ignores
    	// it; a packet of exactly 14 bytes is kept but holds no pixels.
    	if (data.length < 14) {
    		return null;
    	}

    	// wrap gives big-endian order, so each header field is read most significant byte first.
    	ByteBuffer buffer = ByteBuffer.wrap(data);

    	VideoDataPacket packet = new VideoDataPacket(pixelDecoder);

    	packet.setLfsrInit(buffer.getInt() & 0x00FFFFFF); // mask off the upper byte
    	packet.setMinValue(buffer.getShort() & 0x0000FFFF); // mask off the sign extension
    	packet.setCountValue(buffer.getShort() & 0x0000FFFF);
    	packet.setFrameNumber(buffer.get() & 0x000000FF);
    	packet.setLfsrMask(lfsrMask);
    	packet.setMaxCountWidth(maxCountWidth);

    	// 5 unused bytes
    	buffer.position(buffer.position() + 5);

    	// pixel data
    	packet.setPackedData(buffer);

    	// The buffer, now positioned past the header, is consumed by decoding here, which is why
    	// the current width and height matter at add time.
    	packet.extractPixelData(width, height);

    	return packet;
    }

    /**
     * Set the original dimensions of the image.
     * @param width
     * width in pixels
     * @param height
     * height in pixels
     */
    public void setOriginalSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Set the size of the desired thumbnail.
     * @param width
     * width in pixels
     * @param height
     * height in pixels
     */
    public void setThumbnailSize(int width, int height) {
        this.thumbWidth = width;
        this.thumbHeight = height;
    }

    public void clear() {
        packets.clear();
    }

    /**
     * Retreives the full sized image
     * @return image with width and height set by setOriginalSize()
     */
    public Image getImage() {
        // Each call builds a fresh ARGB image; placed colours come from Color(int) and are opaque,
        // untouched positions stay transparent, and later packets overwrite earlier pixels at the
        // same spot.
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    	DataBuffer buff = image.getRaster().getDataBuffer();

        for (VideoDataPacket vdp : packets) {
        	if (vdp.isContainingData()) {
        		for (PointPixel pp : vdp.getPointPixels()) {
        			buff.setElem(width * (int) pp.getY() + (int) pp.getX(), pp.getColor().getRGB());
                }
            }
        }

        return image;
    }

    /**
     * Retreives a thumbnail sized image
     * @param numberOfSquaresAlongWidth number of blocks (on average) that the image will be partitioned up into, controls the amount of detail
     * @param numberOfSquaresAlongHeight same as {@code numberOfSquaresAlongWidth}, controls the amount of detail
     * @return image with width and height set by setThumbnailSize()
     */
    public Image getThumbnailImage(int numberOfSquaresAlongWidth, int numberOfSquaresAlongHeight) {
    	// With no packets the result is all black, since a new TYPE_INT_RGB image starts zeroed.
    	if (packets.size() == 0) {
    		return new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
    	}
        // Negative counts give one bucket, others one more than asked: 0 gives 1 and 3 gives 4.
        numberOfSquaresAlongWidth = numberOfSquaresAlongWidth < 0 ? 1 : numberOfSquaresAlongWidth + 1;
        numberOfSquaresAlongHeight = numberOfSquaresAlongHeight < 0 ? 1 : numberOfSquaresAlongHeight + 1;
        // Source pixels per bucket: width 640 over 4 buckets gives 160, so a pixel at x 200 lands
        // in bucket 1.
        double hPixelWidth = (double)width / numberOfSquaresAlongWidth;
        double vPixelWidth = (double)height / numberOfSquaresAlongHeight;
        ArrayList<PointPixel>[][] pixels = new ArrayList[numberOfSquaresAlongWidth][numberOfSquaresAlongHeight];
        for (VideoDataPacket vdp : packets) {
        	if (vdp.isContainingData()) {
        		for (PointPixel pp : vdp.getPointPixels()) {
        			int hoz = (int)(pp.getX() / hPixelWidth);
        			int vert = (int)(pp.getY() / vPixelWidth);
        			// Buckets are created on demand, so a null entry later means no pixel fell
        			// there.
        			if (pixels[hoz][vert] == null) {
        				pixels[hoz][vert] = new ArrayList<PointPixel>();
        			}
        			pixels[hoz][vert].add(pp);
        		}
        	}
        }

        // Average each bucket; empty buckets are marked with -1
        int[][] averages = new int[numberOfSquaresAlongWidth][numberOfSquaresAlongHeight];
        for (int vert = 0; vert < numberOfSquaresAlongHeight; vert++) {
        	for (int hoz = 0; hoz < numberOfSquaresAlongWidth; hoz++) {
        		if (pixels[hoz][vert] != null) {
        			int [] avg = {0, 0, 0};
        			for (PointPixel pp : pixels[hoz][vert]) {
        				avg[0] += pp.getColor().getRed();
        				avg[1] += pp.getColor().getGreen();
        				avg[2] += pp.getColor().getBlue();
        			}
        			for (int i = 0; i < 3; i++) {
        				// Integer division truncates each channel average.
        				avg[i] /= pixels[hoz][vert].size();
        			}
        			// Packed as 0xRRGGBB with no alpha, a real average is never -1, which keeps -1
        			// free as the empty marker.
        			averages[hoz][vert] = ((avg[0] << 16) & 0x00FF0000) + ((avg[1] << 8) & 0x0000FF00) + (avg[2] & 0x000000FF);
        		} else {
        			averages[hoz][vert] = -1;
        		}
            }
        }

        // Fill empty buckets up to the row of the last pixel with the average value of their immediate neighbors
        VideoDataPacket lastPacket = packets.get(packets.size() - 1);
        // Becomes the largest Y among the last packet's pixels, scanning stops once it reaches
        // height, and it is then turned into a bucket row; if that packet has no pixels it stays
        // -1, the fill is skipped and the pattern below covers every row.
        int lastY = -1;
        if (lastPacket.getPointPixels().size() > 0) {
            Iterator<PointPixel> iterPP = lastPacket.getPointPixels().iterator();
            while (lastY < height && iterPP.hasNext()) {
            	int current = (int) iterPP.next().getY();
            	if (lastY < current) {
            		lastY = current;
            	}
            }
            if (lastY != -1) {
            	lastY = (int) (lastY / vPixelWidth);
            }
            for (int vert = 0; vert <= lastY; vert++) {
            	for (int hoz = 0; hoz < numberOfSquaresAlongWidth; hoz++) {
                    // Filling in place row by row means neighbours above and to the left may
                    // already hold filled values while those below and right are still raw; a cell
                    // with no non-empty neighbour stays -1.
                    if (averages[hoz][vert] == -1) {
                        Bucket bucket = new Bucket();
                        if (vert > 0) {
                        	bucket.addPixel(averages[hoz][vert - 1]);
                        }
                        if (vert < numberOfSquaresAlongHeight - 1) {
                        	bucket.addPixel(averages[hoz][vert + 1]);
                        }
                        if (hoz > 0) {
                        	bucket.addPixel(averages[hoz - 1][vert]);
                        }
                        if (hoz < numberOfSquaresAlongWidth - 1) {
                        	bucket.addPixel(averages[hoz + 1][vert]);
                        }
                        averages[hoz][vert] = bucket.getAveragePixel();
                    }
                }
            }
        }

        // Black and Pink area below last pixel, 8x16 blocks
        boolean black = false;
        int horriblePink = new Color(171, 12, 127).getRGB();
        // Rows below the last received row get black and pink as a marker of the unfilled area;
        // the flag flips at every eighth row and every sixteenth column and carries over between
        // rows, so the exact pattern depends on the column count.
        for (int vert = lastY + 1; vert < numberOfSquaresAlongHeight; vert++) {
        	if (vert % 8 == 0) {
        		black = !black;
        	}
            for (int hoz = 0; hoz < numberOfSquaresAlongWidth; hoz++) {
            	if (hoz % 16 == 0) {
            		black = !black;
            	}
                if (black) {
                    averages[hoz][vert] = Color.BLACK.getRGB();
                } else {
                    averages[hoz][vert] = horriblePink;
                }
            }
        }

        // Thumbnail pixels per bucket: thumbWidth 160 over 4 buckets gives 40, so thumbnail x 85
        // reads bucket 2.
        double hNewPixelWidth = (double)thumbWidth / numberOfSquaresAlongWidth;
        double vNewPixelWidth = (double)thumbHeight / numberOfSquaresAlongHeight;

        image = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
        DataBuffer buffer = image.getRaster().getDataBuffer();
        for (int pix = 0; pix < buffer.getSize(); pix++ ) {
            int x = pix % thumbWidth;
            int y = (int)((double)pix / thumbWidth);
            // Pixels are walked in row-major order; a bucket still at -1 is stored as all ones,
            // which this image type shows as white.
            buffer.setElem(pix, averages[(int)(x / hNewPixelWidth)][(int)(y / vNewPixelWidth)]);
        }

        return image;
    }

    /**
     * Averages up to four packed neighbour colours, ignoring entries marked -1.
     */
    static class Bucket
    {
    	int r = 0, g = 0, b = 0, count = 0;
    	void addPixel(int value) {
    		if (value != -1) {
    			// Each byte is summed and put back at the same byte position, so the channel names
    			// used here do not change the result.
    			r += value & 0x000000FF;
    			g += (value >> 8) & 0x000000FF;
    			b += (value >> 16) & 0x000000FF;
    			count++;
    		}
    	}
    	int getAveragePixel() {
    		if (count == 0) {
    			// -1 keeps the cell marked empty when every neighbour was empty.
    			return -1;
    		} else {
    			return (r / count) | ((g / count) << 8) | ((b / count) << 16);
    		}
    	}
    }


    /**
     * Returns the live list, so changes made by the caller affect later images.
     */
    public ArrayList<VideoDataPacket> getAllPackets() {
    	return packets;
    }


    /**
     * A Point that carries its decoded colour; getX and getY return doubles, hence the casts where
     * it is used.
     */
    static class PointPixel extends Point {
        Color colour;
        public PointPixel(int x, int y, Color c) {
            super(x, y);
            colour = c;
        }

        public Color getColor() {
            return colour;
        }

        public void setColor(Color c) {
            colour = c;
        }
    }

    static class Lfsr {
    	long lfsr = 0;
    	final int maxCountWidth;
    	public Lfsr(long init, int maxCountWidth) {
    		lfsr = init;
    		this.maxCountWidth = maxCountWidth;
    	}
    	/**
    	 * Each call advances the register maxCountWidth times, shifting left and feeding in 1 XOR
    	 * bits 22 and 17; the upper bits are not trimmed here, since the packet masks the result
    	 * with lfsrMask.
    	 */
    	public long clock() {
    		for (int i = 0; i < maxCountWidth; i++) {
    			// feedback from bits 22 and 17
    			lfsr = (lfsr << 1) | (1 ^
    					((lfsr >> 22) & 1) ^
    					((lfsr >> 17) & 1));
    		}
			return lfsr;
    	}
	}

    /**
     * A decoder turns the payload into packed 0xRRGGBB ints, and stepSize is how many consecutive
     * pixels are placed between skips.
     */
    interface IPixelDecoder
    {
    	int stepSize();
    	int[] decode(ByteBuffer data);
    }

    static class RGBDecoder implements IPixelDecoder
    {
    	private final int width;
    	private final int bytesPerPixel;

    	/**
    	 * Channel width 8 gives 3 bytes per pixel, width 5 gives 15 bits and so 2 bytes, width 10
    	 * gives 30 bits and so 4 bytes.
    	 */
    	public RGBDecoder(int width)
    	{
    		this.width = width;
    		// 3 colours, width bits, ceil to full byte
    		this.bytesPerPixel = (((width * 3) + 7) / 8);
    	}

    	@Override
		public int stepSize()
    	{
    		// Each RGB pixel stands alone, so every pixel is followed by a skip.
    		return 1;
    	}

    	@Override
		public int[] decode(ByteBuffer data)
    	{
    		// Trailing bytes too few for a whole pixel are left unread.
    		int[] decoded = new int[data.remaining() / bytesPerPixel];

    		int i = 0, value = 0;
    		while (data.remaining() >= bytesPerPixel)
    		{
    			value = 0;
    			for (int pos = bytesPerPixel - 1; pos >= 0; --pos)
    			{
    				// Assembles bytesPerPixel bytes big-endian, masking each byte so sign
    				// extension cannot spill into higher bits.
    				value |= (((int) data.get()) << (pos * 8)) & (0x000000FF << (pos * 8));
    			}
    			// Channels run red, green, blue from the high bits, width bits each; for width 10
    			// the shift is 2, and red moved down by 6 keeps its top 8 bits in 0xFF0000, so low
    			// channel bits are dropped.
    			int shift = (width - 8);
    			if (shift >= 0)
    			{
    				decoded[i] = ((value >> (shift * 3)) & 0x00FF0000) +
    							 ((value >> (shift * 2)) & 0x0000FF00) +
    							  (value >> (shift)      & 0x000000FF);
    			} else {
    				// width is < 8, so we want to shift up, not down
    				shift *= -1;
    				// For width 5 the mask is 31 and the shift 3, so a full red of 31 lands as
    				// 0xF8 in the red byte with the low three bits zero.
    				int mask =  ((2 << (width - 1)) - 1); // the mask for one colour
    				decoded[i] = (((value & (mask << (width * 2))) << (shift * 3)) & 0x00FF0000) +
    							 (((value & (mask << (width * 1))) << (shift * 2)) & 0x0000FF00) +
    							 (((value & (mask << (width * 0))) << (shift * 1)) & 0x000000FF);
    			}
    			i++;
    		}

    		return decoded;
    	}
    }

    /**
     * <p>Description: class to handle extracting of pixel data</p>
     *
     */
    public static class VideoDataPacket {
        private int frameNumber = 0;
        private int minValue = 0;
        private int countValue = 0;
        private int lfsrInit = 0;
        private long lfsrMask = 0;
        private long maxCountWidth = 0;
        private ByteBuffer packedData = null;
        private final IPixelDecoder pixelDecoder;
        private ArrayList<PointPixel> data = new ArrayList<PointPixel>();
        private boolean containingData = false;

        public VideoDataPacket(IPixelDecoder decoder)
        {
        	pixelDecoder = decoder;
        }

        /**
         * All pixels are decoded first, then placed in groups of stepSize starting at countValue,
         * with a skip after each group taken from the mask, minValue and the register.
         */
        public void extractPixelData(int width, int height) {
            if (packedData.hasRemaining())
            {
            	containingData = true;
            	data.clear();

            	int[] decoded = pixelDecoder.decode(packedData);
            	int stepSize = pixelDecoder.stepSize();

            	// The first skip uses lfsrInit itself; the register supplies the ones after it.
            	Lfsr lfsr = new Lfsr(lfsrInit, (int)maxCountWidth);
            	long moveBy = lfsrInit;
            	int decodedIndex = 0, pos = countValue;

            	while (decodedIndex < decoded.length)
            	{
            		for (int i = 0; i < stepSize; ++i)
            		{
              		    // pos is a row-major frame index: with width 4, pos 5 gives (1,1).
              		    data.add(new PointPixel( pos % width, (int)(pos / (long)width), new Color( decoded[decodedIndex++] ) ));
              		    pos++;
            		}

            		// Frame 4x4 with countValue 5, minValue 2, lfsrMask 3 and lfsrInit 1: the
            		// first pixel goes at 5, pos becomes 6, the skip is (1&3)+2=3, so the next
            		// pixel goes at 9, which is (1,2).
            		moveBy = (moveBy & lfsrMask) + (long)minValue;
            		// limit the step to what maxCountWidth bits can express
            		moveBy = Math.min(((2 << (int)maxCountWidth) - 1), moveBy);
            		// Positions wrap back to the frame start instead of running past the last
            		// pixel.
            		pos = (int)((pos + moveBy) % (width * height)); // don't overflow the frame
            		moveBy = lfsr.clock();
            	}
            }
        }

        public ArrayList<PointPixel> getPointPixels() {
            return data;
        }

        public long getMaxCountWidth() {
        	return maxCountWidth;
        }

        public void setMaxCountWidth(long maxCountWidth) {
        	this.maxCountWidth = maxCountWidth;
        }

        public long getLfsrMask() {
        	return lfsrMask;
        }

        public void setLfsrMask(long lfsrMask) {
        	this.lfsrMask = lfsrMask;
        }

        public int getCountValue() {
            return countValue;
        }

        public void setCountValue(int countValue) {
            this.countValue = countValue;
        }

        public int getLfsrInit() {
            return lfsrInit;
        }

        public void setLfsrInit(int lfsrInit) {
            this.lfsrInit = lfsrInit;
        }

        public int getMinValue() {
            return minValue;
        }

        public void setMinValue(int minValue) {
            this.minValue = minValue;
        }

        public int getFrameNumber() {
            return frameNumber;
        }

        public void setFrameNumber(int frameNumber) {
            this.frameNumber = frameNumber;
        }

        public ByteBuffer getPackedData() {
            return packedData;
        }

        public void setPackedData(ByteBuffer packedData) {
            this.packedData = packedData;
        }

		/**
		 * True once any payload bytes followed the header, even if they were too few to make a
		 * single pixel.
		 */
		public boolean isContainingData() {
			return containingData;
		}
    }
}
