/*
 * Tests RTPPacket in both directions. Building writes a 12-byte header of version byte, payload
 * type, sequence number, timestamp and a four-byte source field, all big-endian, and pads or cuts
 * the payload to the given length. Parsing reads those fields back from a datagram and takes the
 * payload only up to the datagram's length.
 */
package com.bravivo.clovitekaudio.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * RTPPacket's build and parse rules: the 12-byte big-endian header and the payload split.
 */
public class RtpPacketTest {

    @Test
    public void buildWritesBigEndianHeaderAndSizesPayloadToGivenLength() {
        // A 3-byte payload with length 5 gives 12 + 5 = 17 bytes, the two missing payload bytes
        // staying zero; 0x80 is RTP version 2 with no flags, and sequence 300 is written as 0x01,
        // 0x2C.
        RTPPacket packet = new RTPPacket(96, 300, 0x01020304, new byte[]{7, 8, 9}, 5);

        byte[] bytes = new byte[packet.getlength()];
        assertEquals(17, packet.getpacket(bytes));
        assertArrayEquals(new byte[]{(byte) 0x80, 96, 0x01, 0x2C, 1, 2, 3, 4, 0, 0, 0x05, 0x39,
                7, 8, 9, 0, 0}, bytes);

        // a payload longer than the given length is cut to it
        assertEquals(2, new RTPPacket(96, 1, 0, new byte[]{7, 8, 9}, 2).getpayload_length());
    }

    @Test
    public void parseReadsHeaderFieldsAndOnlyTheDatagramsBytes() {
        byte[] buffer = new byte[64];
        // The second byte, 0xE0, sets the marker bit over payload type 96, and the timestamp bytes
        // 0x80 00 00 01 set the top bit.
        byte[] datagram = {(byte) 0x80, (byte) 0xE0, 0x01, 0x2C, (byte) 0x80, 0, 0, 1, 0, 0, 0, 1, 11, 22, 33};
        System.arraycopy(datagram, 0, buffer, 0, datagram.length);
        buffer[15] = 99; // stale byte of an earlier, longer datagram

        // Only datagram.length bytes count, so the stale 99 past the end does not enter the
        // payload.
        RTPPacket packet = new RTPPacket(buffer, datagram.length);

        assertEquals(96, packet.getpayloadtype()); // the marker bit is dropped
        assertEquals(300, packet.getsequencenumber());
        assertEquals(0x80000001, packet.gettimestamp()); // at or above 2^31: negative
        byte[] payload = new byte[packet.getpayload_length()];
        assertEquals(3, packet.getpayload(payload));
        assertArrayEquals(new byte[]{11, 22, 33}, payload);
    }

    @Test
    public void builtPacketParsesBackAndShortDatagramHasNoPayload() {
        byte[] bytes = new byte[332];
        // Sequence 65535 is the largest 16-bit value and must read back unsigned; the packet is 12
        // + 320 = 332 bytes.
        RTPPacket built = new RTPPacket(11, 65535, 160, new byte[320], 320);
        built.getpacket(bytes);

        RTPPacket parsed = new RTPPacket(bytes, 332);
        assertEquals(11, parsed.getpayloadtype());
        assertEquals(65535, parsed.getsequencenumber());
        assertEquals(160, parsed.gettimestamp());
        assertEquals(320, parsed.getpayload_length());

        // Eight bytes are shorter than the 12-byte header, so the parse yields no payload and
        // copies nothing.
        RTPPacket shortOne = new RTPPacket(new byte[8], 8);
        assertEquals(0, shortOne.getpayload_length());
        assertEquals(0, shortOne.getpayload(new byte[0]));
    }
}
