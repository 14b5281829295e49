/*
 * Base for HTTP/3 frames. Subclasses turn their fields into payload bytes and back, while encode
 * and decode handle the type and length varints around the payload. encode calls encodePayload
 * before writing anything. decode fills frameType and payload before it calls decodePayload, so
 * subclasses read the payload there.
 */
package LanteRio;

/**
 * An HTTP/3 frame: a type varint, a length varint and the payload.
 */
abstract class Http3Frame {
	protected long frameType;
	/**
	 * Starts empty, so a frame whose encodePayload sets nothing is written with length 0.
	 */
	protected byte[] payload = new byte[0];

	public long getFrameType() { return frameType; }
	public void setPayload(byte[] payload) { this.payload = payload; }

	protected abstract void encodePayload();

	protected abstract void decodePayload();

	public byte[] encode() {
		encodePayload();
		VarIntBuffer buffer = new VarIntBuffer();
		buffer.writeVarInt(frameType);
		buffer.writeVarInt(payload.length);
		buffer.writeBytes(payload);
		return buffer.toBytes();
	}

	public void decode(byte[] frame) {
		VarIntBuffer buffer = new VarIntBuffer(frame);
		frameType = buffer.readVarInt();
		// The length varint is read first and bounds how many payload bytes are taken.
		payload = buffer.readBytes((int) buffer.readVarInt());
		decodePayload();
	}
}
