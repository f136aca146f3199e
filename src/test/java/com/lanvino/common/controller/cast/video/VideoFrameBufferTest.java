/*
 * Tests the fixed pool of frame buffers passed between a producing renderer and a consuming
 * streamer, and the in-place output stream over one frame. lockFrame(true) takes a free frame to
 * fill and lockFrame(false) takes a filled one to consume. releaseFrame sends a frame back as
 * filled or as free and notifies the observer. A resize rebuilds the pool, so frames from before
 * it are no longer accepted.
 */
package com.lanvino.common.controller.cast.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** The frame pool handed between the video renderer (producer) and the cast streamer (consumer). */
public class VideoFrameBufferTest {

	@Test
	public void filledFramesAreTakenInOrderAndFreedFramesReused() {
		// The pool holds two frames, so a third lock for writing gets null.
		VideoFrameBuffer buffer = new VideoFrameBuffer(2);
		buffer.updateFrameSize(4, 2);
		final int[] released = { 0 };
		buffer.setObserver(new VideoFrameBuffer.IVideoFrameBufferObserver() {
			public void onFrameReleased() {
				released[0]++;
			}
		});

		VideoFrameBuffer.VideoFrame first = buffer.lockFrame(true);
		VideoFrameBuffer.VideoFrame second = buffer.lockFrame(true);
		// A 4x2 frame has 8 pixels and gets 12 bytes, 1.5 bytes per pixel.
		assertEquals(12, first.getFrameData().length);
		assertNull("both frames are locked", buffer.lockFrame(true));
		assertNull("nothing filled yet", buffer.lockFrame(false));

		buffer.releaseFrame(second, false);
		buffer.releaseFrame(first, false);
		// Filled frames come out in the order they were released as filled: second before first.
		assertSame(second, buffer.lockFrame(false));
		assertSame(first, buffer.lockFrame(false));
		assertNull(buffer.lockFrame(true));

		buffer.releaseFrame(first, true);
		assertSame(first, buffer.lockFrame(true));
		// Each of the three releases so far notified the observer once.
		assertEquals(3, released[0]);

		// a frame from before a resize belongs to no pool any more
		buffer.updateFrameSize(2, 2);
		// Releasing a frame from the old pool neither queues it as filled nor notifies the
		// observer.
		buffer.releaseFrame(second, false);
		assertNull(buffer.lockFrame(false));
		assertEquals(3, released[0]);
		assertNotNull(buffer.lockFrame(true));
	}

	@Test
	public void frameStreamWritesInPlaceAndRefusesOverflow() throws IOException {
		// One 2x2 frame gives a 6-byte buffer, which the overflow write below exceeds.
		VideoFrameBuffer buffer = new VideoFrameBuffer(1);
		buffer.updateFrameSize(2, 2);
		VideoFrameBuffer.VideoFrame frame = buffer.lockFrame(true);
		MemoryOutputStream out = frame.getMemoryOutputStream();

		out.write(new byte[] { 1, 2, 3, 4 }, 0, 4);
		out.seek(1);
		out.write(9);
		// The length follows the write position, so after seeking to 1 and writing one byte it is
		// 2, not the 4 bytes written before.
		assertEquals(2, out.getLength());
		assertEquals(9, frame.getFrameData()[1]);
		// Bytes past the new position keep their earlier values; the stream writes over the
		// frame's own array.
		assertEquals(3, frame.getFrameData()[2]);
		try {
			// Six bytes from position 2 would run past the 6-byte frame, so the stream throws
			// IOException instead.
			out.write(new byte[6], 0, 6);
			fail("wrote past the frame");
		} catch (IOException expected) {
		}
	}
}
