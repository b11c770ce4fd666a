/*
 * Reads the active configuration's descriptor through standard USB control requests and lists the
 * endpoints of one interface; any failure yields an empty list.
 */
package com.torrazo.systemconsole.usb;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbUtils {

	public static List<USBEndpoint> getEndpoints(IUSBChannel usbChannel, int ifaceNum) {
		try {
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			// Get current configuration
			buffer.limit(1);
			// GET_CONFIGURATION (request 8), device-to-host, limited to one byte: the active
			// configuration value.
			usbChannel.controlTransfer(0x80, 8, 0, 0, buffer);
			buffer.flip();
			int configNum = buffer.get();

			// Get descriptors
			int i = 0;
			for (;;) {
				buffer.clear();
				// GET_DESCRIPTOR (request 6) for configuration descriptor index i; indexes are
				// tried in turn until a descriptor of at least 9 bytes has bConfigurationValue
				// (byte 5) equal to the active one.
				usbChannel.controlTransfer(0x80, 6, 0x0200 + i, 0, buffer);
				buffer.flip();
				if (buffer.limit() < 9 || buffer.get(5) != configNum) {
					// not the active configuration; try the next descriptor index
					i++;
					continue;
				}
				break;
			}
			List<USBEndpoint> endpoints = new ArrayList<USBEndpoint>();
			int iface = -1;
			// Walks the descriptors by their length bytes. An interface descriptor (type 4) sets
			// the current interface number. Endpoint descriptors (type 5) under ifaceNum are
			// collected, with the low two bits of bmAttributes selecting the transfer type.
			while (buffer.hasRemaining()) {
				int descStart = buffer.position();
				int len = buffer.get(descStart);
				if (descStart + len > buffer.limit())
					break;
				int descType = buffer.get(descStart + 1);
				switch (descType) {
				case 4:
					iface = buffer.get(descStart + 2);
					break;
				case 5:
					if (iface == ifaceNum) {
						int epNum = buffer.get(descStart + 2) & 255;
						int typeNum = buffer.get(descStart + 3);
						USBEndpoint.Type type = endpointTypes[typeNum & 3];
						USBEndpoint ep = new USBEndpoint(epNum, type);
						endpoints.add(ep);
					}
					break;
				}
				buffer.position(descStart + len);
			}
			return endpoints;
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}

	private static final USBEndpoint.Type[] endpointTypes = { USBEndpoint.Type.CONTROL, USBEndpoint.Type.ISOCHRONOUS,
			USBEndpoint.Type.BULK, USBEndpoint.Type.INTERRUPT };

	private UsbUtils() {
	}
}
