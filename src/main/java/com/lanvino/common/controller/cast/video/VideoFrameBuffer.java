/*
 * A fixed pool of reusable video frames passed between a producer and a consumer. The producer
 * locks an empty frame with lockFrame(true), fills it, and releases it with emptyFrame false,
 * which queues it in FIFO order. The consumer takes the oldest filled frame with lockFrame(false)
 * and releases it with emptyFrame true, which returns it to the pool. Locking, releasing and
 * resizing are synchronized on the buffer, and each matched release notifies the observer. A
 * separate stream flag tells a second observer whether streaming has started.
 */
package com.lanvino.common.controller.cast.video;

import java.util.LinkedList;

public class VideoFrameBuffer {

	private VideoFrame[] mFrames;
	private LinkedList<VideoFrame> mFrameBuffer;
	private IVideoFrameBufferObserver mObserver;
	private IVideoFrameStreamObserver mStreamObserver;
	
	private int mBufferLength;
	
	private int mFrameWidth;
	private int mFrameHeight;
	private int mFrameSize;
	
	private boolean mStreamStarted;
	
	public VideoFrameBuffer(int bufferLength) {
		// Starts with 1x1 frames; updateFrameSize sets real dimensions.
		initBuffer(bufferLength, 1, 1);
	}
	
	private void initBuffer(int bufferLength, 
							int frameWidth,
							int frameHeight) {
		mBufferLength = bufferLength;
		
		mFrameWidth = frameWidth;
		mFrameHeight = frameHeight;
		// Uses 1.5 bytes per pixel with integer division. For example, 640x480 gives 460800 bytes,
		// and the initial 1x1 gives 1.
		mFrameSize = ((mFrameWidth * mFrameHeight * 3) / 2);
		
		// Reallocating replaces every frame and the queue. A frame a caller still holds from
		// before then matches nothing in releaseFrame, and that release does nothing.
		mFrames = new VideoFrame[mBufferLength];
		for (int i=0; i < mBufferLength; ++i) {
			mFrames[i] = new VideoFrame(mFrameWidth, mFrameHeight, mFrameSize);
		}
		
		mFrameBuffer = new LinkedList<VideoFrame>();
	}
	
	/**
	 * Returns null when no empty, unlocked frame is free, or when no filled frame is queued.
	 * Callers must handle null.
	 */
	public synchronized VideoFrame lockFrame(boolean emptyFrame) {
		if (emptyFrame) {
			for (VideoFrame frame : mFrames) {
				if (frame.isEmpty() &&
					!frame.isLocked()) {
					
					frame.setLocked(true);
					return frame;
				}
			}
		} else {
			if (!mFrameBuffer.isEmpty()) {
				VideoFrame frame = mFrameBuffer.removeFirst();
				frame.setLocked(true);
				return frame;
			}
		}
		
		return null;
	}
	
	public synchronized void releaseFrame(VideoFrame frame,
										  boolean emptyFrame) {
		for (VideoFrame frm : mFrames) {
			// Matches by byte-array identity, so only frames from the current allocation are
			// found. An unmatched release changes nothing and does not notify the observer.
			if (frm.match(frame.getFrameData())) {
				frm.setEmpty(emptyFrame);
				frm.setLocked(false);
				
				if (!emptyFrame) {
					// Only filled releases are queued for the consumer.
					mFrameBuffer.addLast(frm);
				}
				
				if (mObserver != null) {
					mObserver.onFrameReleased();
				}
				
				break;
			}
		}
	}
	
	/**
	 * Resets only the flags; frames already in the queue stay there and can still be returned by
	 * lockFrame(false).
	 */
	public synchronized void releaseAndEmptyAllFrames() {
		for (VideoFrame frm : mFrames) {
			frm.setEmpty(true);
			frm.setLocked(false);
		}
	}

	public synchronized void updateFrameSize(int frameWidth,
											 int frameHeight) {
		initBuffer(mBufferLength, frameWidth, frameHeight);
	}
	
	public int getFrameWidth() {
		return mFrameWidth;
	}
	
	public int getFrameHeight() {
		return mFrameHeight;
	}
	
	public void setObserver(IVideoFrameBufferObserver observer) {
		mObserver = observer;
	}
	
	public boolean getStreamStarted() {
		return mStreamStarted;
	}
	
	/**
	 * Notifies the stream observer on every call, even when the value is unchanged. The call is
	 * not synchronized.
	 */
	public void setStreamStarted(boolean started) {
		mStreamStarted = started;
		
		if (mStreamObserver != null) {
			mStreamObserver.onStreamStarted(mStreamStarted);
		}
	}
	
	public void setStreamObserver(IVideoFrameStreamObserver observer) {
		mStreamObserver = observer;
	}
	
	public static class VideoFrame  {
		private boolean mLocked = false;
		private boolean mEmpty = true;
		
		private byte[] mFrameData;
		/**
		 * Sized at one int per pixel (width times height), independently of the byte size.
		 */
		private int[] mFrameDataInt;
		
		private int mWidth;
		private int mHeight;
		private int mSize;
		
		private MemoryOutputStream mStream;
		
		private VideoFrame(int width,
						   int height,
						   int size) {
			mWidth = width;
			mHeight = height;
			mSize = size;
			
			mFrameData = new byte[mSize];
			mFrameDataInt = new int[height * width];
			// The stream writes into mFrameData itself, so writing through it fills this frame's
			// bytes.
			mStream = new MemoryOutputStream(mFrameData);
		}
		
		public boolean isLocked() {
			return mLocked;
		}
				
		/**
		 * Private, so only the enclosing buffer changes lock and empty state.
		 */
		private void setLocked(boolean locked) {
			this.mLocked = locked;
		}
		
		public boolean isEmpty() {
			return mEmpty;
		}
		
		private void setEmpty(boolean empty) {
			this.mEmpty = empty;
		}

		public byte[] getFrameData() {
			return mFrameData;
		}
		
		public int[] getFrameDataInt() {
			return mFrameDataInt;
		}
		
		public int getWidth() {
			return mWidth;
		}
		
		public int getHeight() {
			return mHeight;
		}
		
		public boolean match(byte[] frameData) {
			return frameData == mFrameData;
		}
		
		public MemoryOutputStream getMemoryOutputStream() {
			return mStream;
		}
	}
	
	public interface IVideoFrameBufferObserver {
		public void onFrameReleased();
	}
	
	public interface IVideoFrameStreamObserver {
		public void onStreamStarted(boolean streamStarted);
	}
}
