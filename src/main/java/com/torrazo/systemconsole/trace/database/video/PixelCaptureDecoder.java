/*
 * Decodes a pixel-capture packet by reading width, height and a one-byte value from its header,
 * then builds a display tree holding a thumbnail, capture statistics and a Save As control. The
 * thumbnail node keeps the packet bytes and decoder settings and renders through
 * ThumbnailImageDecoder only when its value or raw image is first requested, caching each result.
 * The control node shares that same thumbnail node and saves its full-size image as a PNG. The
 * returned result is always INVISIBLE.
 */
package com.torrazo.systemconsole.trace.database.video;

import com.torrazo.systemconsole.trace.database.IMutableTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceDecodedData;
import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceEvent;
import com.torrazo.systemconsole.trace.database.hview.AbstractTraceDisplayNode;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeNumber;
import com.torrazo.systemconsole.trace.database.hview.TraceDisplayNodeText;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class PixelCaptureDecoder implements IPacketDecoder
{
	/**
	 * Number of earlier events fed into the image along with the current packet; at 0, only the
	 * current packet is used.
	 */
	static final int SAMPLE_SIZE = 0;

	private final long lfsrMask;

	private final long maxCountWidth;

	private final int monPixelWidth;

	private final int monNumPixels;

	final static boolean DEBUG_OUTPUT_ON = false;

	public enum VideoKey
	{
		HEIGHT,
		WIDTH,
		PIXEL_DATA_CONTROL,
	}

	/**
	 * The four settings are passed unchanged to the thumbnail node built in decodePacket, which
	 * hands them to each ThumbnailImageDecoder it creates.
	 */
	public PixelCaptureDecoder(int lfsrMask, int maxCountWidth, int monitorPixelWidth, int monitorNumPixels)
	{
		this.lfsrMask = lfsrMask;
		this.maxCountWidth = maxCountWidth;
		this.monPixelWidth = monitorPixelWidth;
		this.monNumPixels = monitorNumPixels;
	}

	/**
	 * On the first get, builds a thumbnail by feeding every slice to a ThumbnailImageDecoder set
	 * to 160x90 and taking a 120x60 image from it; later calls return the stored image.
	 */
	public static class ImageFactory
	{
		private final long lfsrMask;

		private final long maxCountWidth;

		private final int width;

		private final int height;

		private final int monPixelWidth;

		private final List<byte[]> slices;

		private final AtomicReference<Image> image = new AtomicReference<Image>();

		ImageFactory(long lfsrMask, long maxCountWidth, int width, int height, int monPixelWidth, List<byte[]> slices)
		{
			this.lfsrMask = lfsrMask;
			this.maxCountWidth = maxCountWidth;
			this.width = width;
			this.height = height;
			this.monPixelWidth = monPixelWidth;
			this.slices = slices;
		}

		public Image get()
		{
			if (image.get() == null)
			{
				ThumbnailImageDecoder thumb = new ThumbnailImageDecoder(lfsrMask, maxCountWidth, width, height, ThumbnailImageDecoder.ColourEncoding.RGB, monPixelWidth);
				thumb.setThumbnailSize(160, 90);
				try
				{
					for (byte[] slice : slices)
					{
						thumb.addPacket(slice);
					}
				}
				catch (Exception e1)
				{
					// A slice that throws ends the feed; the image is still built from the slices
					// added before it.
					e1.printStackTrace();
				}
				// compareAndSet keeps whichever image was stored first if two callers race, so
				// every caller gets the same instance.
				image.compareAndSet(null, thumb.getThumbnailImage(120, 60));
			}
			return image.get();
		}
	}

	/**
	 * Image node whose value is a downsampled thumbnail and whose getRawImage returns the full
	 * image; each is rendered once from the stored slices and cached separately.
	 */
	static class TraceDisplayNodeThumbnail extends AbstractTraceDisplayNode
	{

		private final long lfsrMask;

		private final long maxCountWidth;

		private final int width;

		private final int height;

		private final int monPixelWidth;

		private final List<byte[]> slices;

		/**
		 * thumbBucket sizes the image requested from getThumbnailImage, and thumbSize sets the
		 * decoder's thumbnail size. The setters only take effect if called before the first
		 * getValue, because the image is cached after that.
		 */
		private Dimension thumbBucket = new Dimension(120, 60);

		private Dimension thumbSize = new Dimension(160, 90);

		private final AtomicReference<Image> image = new AtomicReference<Image>();

		private final AtomicReference<Image> rawImage = new AtomicReference<Image>();

		public TraceDisplayNodeThumbnail(long lfsrMask, long maxCountWidth, int width, int height, int monPixelWidth, List<byte[]> slices)
		{
			super(AvStVideoDecoder.VideoKey.VIDEO_PIXEL_IMAGE, "", "", null);
			this.lfsrMask = lfsrMask;
			this.maxCountWidth = maxCountWidth;
			this.width = width;
			this.height = height;
			this.monPixelWidth = monPixelWidth;
			this.slices = slices;
		}

		@Override
		public ITraceDisplayNode.TraceDisplayNodeType getType()
		{
			return ITraceDisplayNode.TraceDisplayNodeType.IMAGE;
		}

		@Override
		public String getName()
		{
			return "Pixel data downsampled image";
		}

		@Override
		public Object getValue()
		{
			if (image.get() == null)
			{
				ThumbnailImageDecoder thumb = new ThumbnailImageDecoder(lfsrMask, maxCountWidth, width, height, ThumbnailImageDecoder.ColourEncoding.RGB, monPixelWidth);
				thumb.setThumbnailSize(thumbSize.width, thumbSize.height);
				try
				{
					for (byte[] slice : slices)
					{
						// Null slices are skipped.
						if (slice != null)
						{
							thumb.addPacket(slice);
						}
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				image.compareAndSet(null, thumb.getThumbnailImage(thumbBucket.width, thumbBucket.height));
			}
			return image.get();
		}

		public Image getRawImage()
		{
			if (rawImage.get() == null)
			{
				ThumbnailImageDecoder thumb = new ThumbnailImageDecoder(lfsrMask, maxCountWidth, width, height, ThumbnailImageDecoder.ColourEncoding.RGB, monPixelWidth);
				try
				{
					for (byte[] slice : slices)
					{
						if (slice != null)
						{
							thumb.addPacket(slice);
						}
					}
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				// getImage returns the full image rather than a thumbnail; the Save As button
				// writes this image.
				rawImage.compareAndSet(null, thumb.getImage());
			}
			return rawImage.get();
		}

		public void setThumbBucketsSize(Dimension d)
		{
			thumbBucket = d;
		}

		public void setThumbnailSize(Dimension d)
		{
			thumbSize = d;
		}
	}

	/**
	 * Component node whose value is a panel with a Save As button that writes the shared thumbnail
	 * node's raw image.
	 */
	static class TraceDisplayNodePixelDataControls extends AbstractTraceDisplayNode
	{
		private final TraceDisplayNodeThumbnail pixelDataNode;

		private JComponent panel;

		public TraceDisplayNodePixelDataControls(TraceDisplayNodeThumbnail pixelDataNode)
		{
			super("", "", (Object) null);
			panel = null;
			this.pixelDataNode = pixelDataNode;
		}

		@Override
		public ITraceDisplayNode.TraceDisplayNodeType getType()
		{
			return ITraceDisplayNode.TraceDisplayNodeType.COMPONENT;
		}

		@Override
		public String getName()
		{
			return "Save captured pixels as image";
		}

		@Override
		public Object getValue()
		{
			// The panel and its listener are built on the first call; later calls return the same
			// panel.
			if (panel == null)
			{
				panel = new JPanel(new FlowLayout());
				panel.setOpaque(false);
				final JButton saveButton = new JButton("Save As...");
				panel.add(saveButton);
				saveButton.addActionListener(new ActionListener()
				{

					@Override
					public void actionPerformed(ActionEvent event)
					{
						JFileChooser fileChooser = new JFileChooser();
						fileChooser.setFileFilter(new ImageFilter());
						// Suggests a file name built from the current time in whole seconds since
						// the epoch.
						fileChooser.setSelectedFile(new File("pixelcapture_" + System.currentTimeMillis() / 1000 + ".png"));
						int returnVal = fileChooser.showSaveDialog(saveButton);
						if (returnVal == JFileChooser.APPROVE_OPTION)
						{
							File fileName = fileChooser.getSelectedFile();
							if (fileName == null)
							{
								return;
							}
							// An existing file is replaced only after the user answers Yes; No,
							// Cancel or closing the dialog ends the save.
							if (fileName.exists())
							{
								returnVal = JOptionPane.showConfirmDialog(saveButton, "Replace existing file?");
								if (returnVal != JOptionPane.YES_OPTION)
								{
									return;
								}
							}
							Image img = pixelDataNode.getRawImage();
							if (img == null)
								return;
							// The raw image is cast to RenderedImage for ImageIO; a false return
							// shows an error dialog.
							if (!writeImage((RenderedImage) img, "png", fileName))
							{
								JOptionPane.showMessageDialog(saveButton, "The image could not be saved.", "Save As", JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				});
			}
			return panel;
		}

		/**
		 * Returns false only when ImageIO.write throws an IOException, after printing its stack
		 * trace.
		 */
		public boolean writeImage(RenderedImage img, String filetype, File file)
		{
			try
			{
				ImageIO.write(img, filetype, file);
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Shows directories and files whose last extension is .png in any case. For example, a.PNG
		 * passes, while x.png.bak and a name with no dot do not.
		 */
		static class ImageFilter extends FileFilter
		{
			@Override
			public boolean accept(File f)
			{
				if (f.isDirectory())
					return true;
				String name = f.getName();
				int index = name.lastIndexOf('.');
				if (index >= 0)
				{
					String ext = name.substring(index);
					if (ext.equalsIgnoreCase(".png"))
					{
						return true;
					}
					return false;
				}
				return false;
			}

			@Override
			public String getDescription()
			{
				return "PNG (*.png)";
			}
		}
	}

	@Override
	public AvStVideoData decodePacket(ITraceDecodedData decodedPacket, List<ITraceEvent> previousPackets, IMutableTraceDisplayNode packetInfo, StringBuilder resultString) throws Exception
	{
		// The packet bytes come from the RAWDATA field of the already decoded packet.
		byte[] rawData = (byte[]) decodedPacket.getFields().get(AvStVideoDecoder.VideoKey.RAWDATA);

		ByteBuffer buffer = ByteBuffer.wrap(rawData);

		Map<Object, Object> fields = new HashMap<Object, Object>();
		int width = 1;
		int height = 1;
		int pi = 1;

		// Packets too short to contain the full header are ignored
		if (buffer.limit() > 14)
		{
			// Header values start at offset 9: width and height as unsigned big-endian 16-bit
			// values, then an unsigned byte. This leaves the position at 14, where the pixel bytes
			// begin.
			buffer.position(9);
			width = buffer.getShort() & 0xffff;
			height = buffer.getShort() & 0xffff;
			pi = buffer.get() & 0xff;

			//Decode last x packets
			int numSamples = Math.min(SAMPLE_SIZE, previousPackets.size());
			// With SAMPLE_SIZE at 0, numSamples is 0 and slices ends up holding only rawData.
			List<byte[]> slices = new ArrayList<byte[]>(numSamples + 1);
			for (int i = 0; i < numSamples; i++)
			{
				slices.add(previousPackets.get(i).getRawData());
			}
			// add the current packet
			slices.add(rawData);

			IMutableTraceDisplayNode pixelDataNode = new TraceDisplayNodeText("Video pixel data", "", "");

			// the same thumbnail node is handed to the pixelData controls below it
			TraceDisplayNodeThumbnail pixelData = new TraceDisplayNodeThumbnail(lfsrMask, maxCountWidth, width, height, monPixelWidth, slices);

			pixelDataNode.addChild(pixelData);

			if (rawData != null)
			{
				int size = width * height;
				// Bytes per captured sample, rounded up from monNumPixels*monPixelWidth bits; for
				// example, 1 pixel of 24 bits gives (24+7)/8 = 3 bytes.
				int bytesPerPixel = ((monNumPixels * monPixelWidth) + 7) / 8;

				// pixs is the bytes after the header divided by bytesPerPixel and rounded, and
				// percent keeps one decimal. For example, 4500 bytes at 3 per pixel on a 100x30
				// frame give 1500 pixels, and 1500/3000*1000+0.5 truncates to 500, so percent is
				// 50.0.
				int pixs = (int) (((double) (buffer.remaining()) / (double) (bytesPerPixel)) + 0.5);
				double percent = (int) (((double) pixs / (double) size * 1000.0) + 0.5) / 10.0;

				IMutableTraceDisplayNode capturedPixelsStatsNode = new TraceDisplayNodeText("Captured pixels", "",
						percent + "%" + ", " + pixs + "/" + size);
				capturedPixelsStatsNode.addChild(new TraceDisplayNodeText("Percent", "", percent + "%"));
				capturedPixelsStatsNode.addChild(new TraceDisplayNodeNumber("Pixels", "", pixs));
				capturedPixelsStatsNode.addChild(new TraceDisplayNodeNumber("Total pixels", "", size));
				capturedPixelsStatsNode.addChild(new TraceDisplayNodeNumber("Packet header size", "", 1));

				pixelDataNode.addChild(capturedPixelsStatsNode);
			}

			IMutableTraceDisplayNode capturedPixelsControlsNode = new TraceDisplayNodeText("Controls", "", "");
			capturedPixelsControlsNode.addChild(new TraceDisplayNodePixelDataControls(pixelData));
			pixelDataNode.addChild(capturedPixelsControlsNode);

			// Only packets longer than 14 bytes get a display tree; shorter ones return an empty
			// field map.
			fields.put(ITraceDecodedData.Field.HIERARCHICAL_INFO, pixelDataNode);
		}

		// The level is INVISIBLE whatever the packet holds, and a null resultString gives an empty
		// summary.
		AvStVideoData decodedData = new AvStVideoData(ITraceDecodedData.Level.INVISIBLE, resultString != null ? resultString.toString() : "", fields);
		return decodedData;
	}
}
