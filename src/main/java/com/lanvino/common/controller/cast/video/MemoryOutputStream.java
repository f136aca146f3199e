package com.lanvino.common.controller.cast.video;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes into a fixed byte array (a video frame's buffer), so a frame can be
 * compressed in place without allocating. The length is the position after the last write; seek
 * moves the position back, e.g. to 0 before a frame is written again.
 */
public class MemoryOutputStream extends OutputStream {

	private final byte[] mBuffer;
	/**
	 * Starts at 0, so a new stream writes from the start of the buffer.
	 */
	private int mPosition;

	public MemoryOutputStream(byte[] buffer) {
		mBuffer = buffer;
	}

	public void seek(int position) {
		// position may equal the buffer length: the buffer is then full and getLength returns its
		// size.
		if (position < 0 || position > mBuffer.length) {
			throw new IndexOutOfBoundsException("seek " + position + " outside 0.." + mBuffer.length);
		}
		mPosition = position;
	}

	/**
	 * @return the number of bytes up to the current position
	 */
	public int getLength() {
		return mPosition;
	}

	@Override
	public void write(int oneByte) throws IOException {
		// The buffer never grows; a full frame buffer fails the write.
		if (mPosition >= mBuffer.length) {
			throw new IOException("Frame buffer full (" + mBuffer.length + " bytes)");
		}
		mBuffer[mPosition++] = (byte) oneByte;
	}

	@Override
	public void write(byte[] data, int offset, int count) throws IOException {
		// Checked against the space left, so mPosition + count can't overflow. With 100 bytes at
		// position 90, 10 bytes fit and 11 fail. Nothing is copied on failure.
		if (count > mBuffer.length - mPosition) {
			throw new IOException("Frame buffer full (" + mBuffer.length + " bytes)");
		}
		System.arraycopy(data, offset, mBuffer, mPosition, count);
		mPosition += count;
	}
}
