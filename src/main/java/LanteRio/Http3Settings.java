package LanteRio;

/**
 * SETTINGS frame. Each setting is written as an identifier varint followed by a value varint.
 */
class Http3Settings extends Http3Frame
{
	/**
	 * -1 means not set. Any value >= 0, 0 included, is sent. The two QPACK settings are sent only
	 * when they are > 0, so 0 leaves them out.
	 */
	private long maxFieldSectionSize = -1;
	private long qpackMaxTableCapacity = 0;
	private long qpackMaxBlockedStreams = 10;

	public Http3Settings()
	{
		// SETTINGS frame type
		frameType = 4L;
	}

	public long getMaxFieldSectionSize()
	{
		return maxFieldSectionSize;
	}

	public long getQpackMaxTableCapacity()
	{
		return qpackMaxTableCapacity;
	}

	public void setQpackMaxTableCapacity(long value)
	{
		qpackMaxTableCapacity = value;
	}

	public long getQpackMaxBlockedStreams()
	{
		return qpackMaxBlockedStreams;
	}

	public void setQpackMaxBlockedStreams(long value)
	{
		qpackMaxBlockedStreams = value;
	}

	@Override
	protected void encodePayload()
	{
		// create VarInt buffer from current state
		VarIntBuffer buffer = new VarIntBuffer();

		// add SETTINGS_MAX_FIELD_SECTION_SIZE if configured
		if (maxFieldSectionSize >= 0)
		{
			buffer.writeVarInt(6L);
			buffer.writeVarInt(maxFieldSectionSize);
		}

		// add SETTINGS_QPACK_MAX_TABLE_CAPACITY if configured
		if (qpackMaxTableCapacity > 0)
		{
			buffer.writeVarInt(1L);
			buffer.writeVarInt(qpackMaxTableCapacity);
		}

		// add SETTINGS_QPACK_BLOCKED_STREAMS if configured
		if (qpackMaxBlockedStreams > 0)
		{
			buffer.writeVarInt(7L);
			buffer.writeVarInt(qpackMaxBlockedStreams);
		}

		// set payload from buffer
		this.setPayload(buffer.toBytes());
	}

	@Override
	protected void decodePayload()
	{
		// create VarInt buffer from payload
		VarIntBuffer buffer = new VarIntBuffer(payload);

		// Reads every identifier/value pair of the payload. An unrecognised identifier's value is
		// skipped and leaves all fields unchanged.
		while (buffer.hasRemaining())
		{
			long key = buffer.readVarInt();
			if (key == 6L)
			{
				maxFieldSectionSize = buffer.readVarInt();
			}
			else if (key == 1L)
			{
				qpackMaxTableCapacity = buffer.readVarInt();
			}
			else if (key == 7L)
			{
				qpackMaxBlockedStreams = buffer.readVarInt();
			}
			else
			{
				buffer.readVarInt();
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("[Http3.Settings] Length(" + payload.length + "), MaxFieldSectionSize(" + maxFieldSectionSize + "), ");
		sb.append("QPackMaxTableCapacity(" + qpackMaxTableCapacity + "), QPackMaxBlockedStreams(" + qpackMaxBlockedStreams + ")");
		return sb.toString();
	}

}
