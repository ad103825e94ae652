/*
 * Builds and parses RTP packets: a fixed 12-byte header followed by the payload bytes. One
 * constructor encodes header fields big-endian into the header array. The other splits a received
 * datagram and decodes version, payload type, sequence number and timestamp. The getters copy the
 * payload or the whole packet into arrays the caller supplies.
 */
package com.bravivo.clovitekaudio.core;

import java.util.Arrays;

public class RTPPacket {


    // size of the RTP header:
    private static int HEADER_SIZE = 12;

    // Fields that compose the RTP header
    private int Version;
    private int Padding;
    private int Extension;
    private int CC;
    private int Marker;
    private int PayloadType;
    private int SequenceNumber;
    private int TimeStamp;
    private int Ssrc;

    // Bitstream of the RTP header
    public byte[] header;

    // size of the RTP payload
    public int payload_size;
    // Bitstream of the RTP payload
    public byte[] payload;

    // --------------------------
    // Constructor of an RTPpacket object from header fields and payload
    // bitstream
    // --------------------------
    public RTPPacket(int PType, int Framenb, int Time, byte[] data, int data_length) {
        // fill by default header fields:
        Version = 2;
        Padding = 0;
        Extension = 0;
        CC = 0;
        Marker = 0;
        Ssrc = 1337;

        // fill changing header fields:
        SequenceNumber = Framenb;
        TimeStamp = Time;
        PayloadType = PType;

        // build the header bistream:
        // --------------------------
        header = new byte[HEADER_SIZE];

        // fill the header array of byte with RTP header fields

        header[0] = (byte) (0x00 | Version << 6 | Padding << 5 | Extension << 4 | CC);
        // With version 2 and the other flags 0, byte 0 is 0x80; byte 1 puts Marker in its top bit
        // beside the payload type.
        header[1] = (byte) ((Marker << 7) | (PayloadType & 0xFF));
        // The sequence number is written as 16 bits big-endian, e.g. 300 gives 0x01 then 0x2C; the
        // byte casts drop any higher bits.
        header[2] = (byte) (SequenceNumber >> 8);
        header[3] = (byte) (SequenceNumber & 0xFF);
        // Timestamp and SSRC are each written as 32 bits, most significant byte first.
        header[4] = (byte) (TimeStamp >> 24);
        header[5] = (byte) (TimeStamp >> 16);
        header[6] = (byte) (TimeStamp >> 8);
        header[7] = (byte) (TimeStamp & 0xFF);
        header[8] = (byte) (Ssrc >> 24);
        header[9] = (byte) (Ssrc >> 16);
        header[10] = (byte) (Ssrc >> 8);
        header[11] = (byte) (Ssrc & 0xFF);

        // fill the payload bitstream:
        // --------------------------
        payload_size = data_length;
        // Arrays.copyOf below replaces this array, zero-padding when data is shorter than
        // data_length and truncating when it is longer.
        payload = new byte[payload_size];

        // fill payload array of byte from data (given in parameter of the
        // constructor)
        payload = Arrays.copyOf(data, payload_size);

    }

    // --------------------------
    // Constructor of an RTPpacket object from the packet bistream
    // --------------------------
    public RTPPacket(byte[] packet, int packet_size) {
        // fill default fields:
        Version = 2;
        // If packet_size is under 12, header and payload stay null and payload_size stays 0, so
        // getpayload copies nothing and returns 0.
        Padding = 0;
        Extension = 0;
        CC = 0;
        Marker = 0;
        // Marker, padding, extension, CC and SSRC keep these defaults; they are not read from the
        // header.
        Ssrc = 0;

        // only parse packets that hold at least a full header
        if (packet_size >= HEADER_SIZE) {
            // get the header bitsream:
            header = new byte[HEADER_SIZE];
            for (int i = 0; i < HEADER_SIZE; i++) {
                header[i] = packet[i];
            }

            // get the payload bitstream:
            payload_size = packet_size - HEADER_SIZE;
            // packet_size, not packet.length, bounds the copy, so stale bytes past the datagram in
            // a reused buffer are ignored.
            payload = new byte[payload_size];
            for (int i = HEADER_SIZE; i < packet_size; i++) {
                payload[i - HEADER_SIZE] = packet[i];
            }

            // interpret the changing fields of the header:
            Version = (header[0] & 0xFF) >>> 6;
            // The 0x7F mask drops the marker bit, e.g. byte 0xE0 gives payload type 96.
            PayloadType = header[1] & 0x7F;

            int first = (header[2] & 0xFF) << 8;
            int second = (header[3] & 0xFF);

            // Bytes 0x01 and 0x2C give 256 + 44 = 300; the parts never overlap, so adding them
            // equals OR-ing them.
            SequenceNumber = first + second;

            first = (header[4] & 0xFF) << 24;
            second = (header[5] & 0xFF) << 16;
            int third = (header[6] & 0xFF) << 8;
            int fourth = (header[7] & 0xFF);

            // A top byte of 0x80 or more lands in the sign bit, so timestamps at or above 2^31
            // come back negative.
            TimeStamp = first + second + third + fourth;

        }
    }

    // --------------------------
    // getpayload: return the payload bistream of the RTPpacket and its size
    // --------------------------
    public int getpayload(byte[] data) {

        // data must hold at least payload_size bytes, or an ArrayIndexOutOfBoundsException is
        // thrown.
        for (int i = 0; i < payload_size; i++)
            data[i] = payload[i];

        return (payload_size);
    }

    // --------------------------
    // getpayload_length: return the length of the payload
    // --------------------------
    public int getpayload_length() {
        return (payload_size);
    }

    // --------------------------
    // getlength: return the total length of the RTP packet
    // --------------------------
    public int getlength() {
        return (payload_size + HEADER_SIZE);
    }

    // --------------------------
    // getpacket: returns the packet bitstream and its length
    // --------------------------
    public int getpacket(byte[] packet) {
        // construct the packet = header + payload
        for (int i = 0; i < HEADER_SIZE; i++)
            packet[i] = header[i];
        // packet must hold at least getlength() bytes; the payload starts right after the 12
        // header bytes.
        for (int i = 0; i < payload_size; i++)
            packet[i + HEADER_SIZE] = payload[i];

        // return total size of the packet
        return (payload_size + HEADER_SIZE);
    }

    // --------------------------
    // gettimestamp
    // --------------------------
    public int gettimestamp() {
        return (TimeStamp);
    }

    // --------------------------
    // getsequencenumber
    // --------------------------
    public int getsequencenumber() {
        return (SequenceNumber);
    }

    // --------------------------
    // getpayloadtype
    // --------------------------
    public int getpayloadtype() {
        return (PayloadType);
    }

    /**
     * Prints to standard output; for a parsed packet, Padding, Extension, CC and Marker show the
     * constructor defaults.
     */
    public void printheader() {
        System.out.print("[RTP-Header] ");
        System.out.println("Version: " + Version + ", Padding: " + Padding + ", Extension: " + Extension + ", CC: "
                + CC + ", Marker: " + Marker + ", PayloadType: " + PayloadType + ", SequenceNumber: "
                + SequenceNumber + ", TimeStamp: " + TimeStamp);
    }
}
