/*
 * Either builds a byte array of variable-length integers and raw bytes, or reads them back in
 * order from a given array; the writing and reading roles keep separate state.
 */
package LanteRio;

import java.io.ByteArrayOutputStream;

/**
 * QUIC variable-length integers (RFC 9000, section 16): the two high bits of the first byte give
 * the length, 1, 2, 4 or 8 bytes, and the rest holds the value in network byte order.
 */
class VarIntBuffer {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private byte[] data;
	private int position;

	public VarIntBuffer() {
	}

	public VarIntBuffer(byte[] data) { this.data = data; }

	public void writeVarInt(long value) {
		// The shortest length whose value bits fit is chosen. For example, 300 is at least 0x40
		// but below 0x4000, so it is written as two bytes, 0x41 then 0x2C, with 01 in the top two
		// bits.
		int lengthBits = value < 0x40L ? 0 : value < 0x4000L ? 1 : value < 0x40000000L ? 2 : 3;
		int length = 1 << lengthBits;
		for (int i = length - 1; i >= 0; i--) {
			long b = (value >>> (8 * i)) & 0xFF;
			out.write((int) (i == length - 1 ? b | (lengthBits << 6) : b));
		}
	}

	public void writeBytes(byte[] bytes) { out.write(bytes, 0, bytes.length); }

	public long readVarInt() {
		int first = data[position++] & 0xFF;
		long value = first & 0x3F;
		// 1 << (first >> 6) is the total byte count, so the loop reads that many bytes minus one
		// after the first.
		for (int i = 1; i < 1 << (first >> 6); i++) {
			value = (value << 8) | (data[position++] & 0xFF);
		}
		return value;
	}

	public byte[] readBytes(int length) {
		byte[] bytes = java.util.Arrays.copyOfRange(data, position, position + length);
		position += length;
		return bytes;
	}

	public boolean hasRemaining() { return position < data.length; }
	public byte[] toBytes() { return out.toByteArray(); }
}
