/*
 * Tests for Packet: a version frame is built, then fed back to receive inside a larger byte
 * stream; the other tests check fixed-width fields and readText offsets.
 */
package com.dortevio.mySpace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PacketTest {
	private static byte[] versionFrame() {
		Packet packet = new Packet();
		packet.buildVersionMessage('L', "10000", 'A', "001");
		return packet.getBuffer();
	}

	@Test
	public void frameIsTakenOnlyWhenWholeWithItsChecksum() {
		byte[] frame = versionFrame();
		// The frame sits at offset 2 with one spare byte after it, so frame.length bytes from the
		// start leave its last two bytes out and receive refuses it; the whole stream yields
		// exactly the frame.
		byte[] stream = new byte[frame.length + 3];
		System.arraycopy(frame, 0, stream, 2, frame.length);
		Packet received = new Packet();
		assertFalse(received.receive(stream, frame.length));
		assertTrue(received.receive(stream, stream.length));
		assertArrayEquals(frame, received.getBuffer());
		assertEquals("L10000A001", received.getText());

		byte[] corrupt = frame.clone();
		// One flipped bit must fail the checksum.
		corrupt[7] ^= 1;
		assertFalse(new Packet().receive(corrupt, corrupt.length));
	}

	@Test
	public void fieldsPadWithSpacesAndOverlongValuesGoOutBlank() {
		Packet packet = new Packet();
		packet.buildBoxNoMessage("A1", "1234");
		// An 11-byte field padded with spaces, then a 3-byte field the four-character value
		// overflows, left all spaces; byte 4 holds their count, 14.
		assertEquals("A1         " + "   ", new String(Arrays.copyOfRange(packet.getBuffer(), 5, 19)));
		assertEquals(14, packet.getBuffer()[4]);
	}

	@Test
	public void readTextCountsFromTheFrameStart() {
		Packet packet = new Packet();
		packet.buildUserPhoneMessage("hong", "01000000000");
		assertEquals("hong", packet.readText(5, 20));
		assertEquals("01000000000", packet.readText(25, 12));
		assertEquals((byte) 0xAC, packet.getCommandCode());
	}
}
