/*
 * Serves video frames to one HTTP client at a time as a multipart JPEG stream on a fixed port.
 * Each time the frame buffer reports a released frame, the streamer locks the next filled frame,
 * stamps it with elapsed time and hands it to a background handler thread. That thread compresses
 * the frame to JPEG and places it in a two-slot mailbox, guarded by mStreamLock, that it shares
 * with a separate network thread. The network thread accepts a connection, writes an HTTP header,
 * then waits for each new frame, writes it as one multipart part and releases it back to the
 * buffer. start() and stop() must alternate; repeating either throws IllegalStateException.
 */
package com.lanvino.common.controller.cast.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class VideoFrameStreamer implements VideoFrameBuffer.IVideoFrameBufferObserver {
    /**
     * The callback runs on the constructing thread and is posted 50 ms before each accept attempt,
     * so while no client connects it fires again after every one-second accept timeout.
     */
    public interface IVideoStreamReadyObserver {
        void onVideoStreamReady();
    }

    private static final String TAG = "VideoFrameStreamer";

    /**
     * Guards only the check-and-set of mRunning in start() and stop().
     */
    private final Object mLock;
    /**
     * Polled by sendVideoFrame, the accept loop and the per-frame loop to know when to stop.
     */
    private boolean mRunning;
    private Looper mProcessVideoFrameLooper;
    private Handler mProcessVideoFrameHandler;
    private HandlerThread mProcessVideoFrameThread;
    private VideoFrameBuffer mFrameBuffer;
    /**
     * Two-slot mailbox: mStreamFrameIdx is the slot the next frame is written into and read from,
     * and mStreamNewFrame says whether that slot holds a frame not yet sent.
     */
    private VideoFrameBuffer.VideoFrame mStreamFrames[];
    private long mStreamTimestamps[];
    private int mStreamFrameIdx;
    private final Object mStreamLock;
    private boolean mStreamNewFrame;
    private Thread mStreamThread;
    private Handler mMainThreadHandler;
    /**
     * Static, so it is shared by every instance; stream() closes any listener left open before
     * binding a new one.
     */
    private static ServerSocket serverSocket = null;

    final private int mPort;
    /**
     * Passed to Bitmap.compress, which takes a quality from 0 to 100.
     */
    final private int mJpegQuality;
    IVideoStreamReadyObserver mStreamReadyObserver;

    public VideoFrameStreamer( int port, int jpegQuality ) {
        mLock = new Object();
        mRunning = false;
        mProcessVideoFrameLooper = null;
        mProcessVideoFrameHandler = null;
        mProcessVideoFrameThread = null;
        mStreamFrames = new VideoFrameBuffer.VideoFrame[2];
        mStreamTimestamps = new long[2];
        mStreamFrameIdx = 0;
        mStreamLock = new Object();
        mStreamNewFrame = false;
        mStreamThread = null;
        mStreamReadyObserver = null;

        mPort = port;
        mJpegQuality = jpegQuality;
        // A two-frame buffer with this streamer as observer, so its frame releases drive
        // sendVideoFrame.
        mFrameBuffer = new VideoFrameBuffer( 2 );
        mFrameBuffer.setObserver( this );
        // Handler() binds to the constructing thread's Looper, so the constructor must run on a
        // thread that has one, and onVideoStreamReady is delivered there.
        mMainThreadHandler = new Handler();
    }
    
    public VideoFrameBuffer getVideoFrameBuffer() {
        return mFrameBuffer;
    }

    public void start( IVideoStreamReadyObserver streamReadyObserver ) {
        Log.d( "VideoFrameStreamer", "1234 start" );
        synchronized( mLock ) {
            if( mRunning ) {
                throw new IllegalStateException( "VideoFrameStreamer is already running" );
            } else {
                mRunning = true;
            }
        }

        mStreamReadyObserver = streamReadyObserver;
        mProcessVideoFrameThread = new HandlerThread( TAG, -1 );
        mProcessVideoFrameThread.setDaemon( true );
        mProcessVideoFrameThread.start();
        // HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
        // handler below is never built on a null looper.
        mProcessVideoFrameLooper = mProcessVideoFrameThread.getLooper();
        mProcessVideoFrameHandler = new ProcessVideoFrameHandler( mProcessVideoFrameLooper );
        mStreamThread = new Thread( new Runnable() {
            @Override
            public void run() {
                streamThreadWorkerRun();
            }
        });
        mStreamThread.start();
        // Runs last, once the processing handler and stream thread exist, because a frame release
        // calls sendVideoFrame, which posts to mProcessVideoFrameHandler.
        mFrameBuffer.releaseAndEmptyAllFrames();
        mFrameBuffer.setStreamStarted( true );
    }

    public void stop() {
        Log.d( "VideoFrameStreamer", "1234 stop" );
        synchronized( mLock ) {
            if( mRunning == false ) {
                throw new IllegalStateException( "VideoFrameStreamer is already stopped" );
            } else {
                mRunning = false;
                // The interrupt wakes the stream thread from mStreamLock.wait() so stream()
                // returns; a thread blocked in accept() instead sees mRunning false at its next
                // one-second timeout.
                mStreamThread.interrupt();
            }
        }
        mFrameBuffer.setStreamStarted( false );
        mStreamReadyObserver = null;
        // Ends the processing thread; Looper.quit drops messages still queued.
        mProcessVideoFrameLooper.quit();
    }

    private void sendVideoFrame() {
        if( mRunning ) {
            // A null result means no frame to send, and nothing is queued until the next release.
            VideoFrameBuffer.VideoFrame videoFrame = mFrameBuffer.lockFrame( false );
            if( videoFrame != null ) {
                Long ts = SystemClock.elapsedRealtime();  // elapsedRealtime -> relative to hw boot.        
                final Message msg = mProcessVideoFrameHandler.obtainMessage();
                // The handler unpacks this array in the same order: element 0 is the frame,
                // element 1 the boxed Long timestamp.
                final Object data[] = { videoFrame, ts };
                msg.what = 0;
                msg.obj = data;
                msg.sendToTarget();
            }
        }
    }

    /**
     * Each buffer release triggers one attempt to fetch and queue a frame, so processing is paced
     * by releases.
     */
    public void onFrameReleased() {
        sendVideoFrame();
    }

    private void processVideoFrame( VideoFrameBuffer.VideoFrame videoFrame, long timestamp ) {
        Bitmap bmp;
        MemoryOutputStream jpgstrm;

        // Convert the frame to .jpg:
        bmp = Bitmap.createBitmap( videoFrame.getFrameDataInt(), videoFrame.getWidth(), videoFrame.getHeight(), Bitmap.Config.ARGB_8888 );
        jpgstrm = videoFrame.getMemoryOutputStream();
        // Rewinds the frame's memory stream so the new JPEG overwrites earlier bytes from the
        // start; the stream's getLength later gives the byte count to send.
        jpgstrm.seek(0);
        bmp.compress( Bitmap.CompressFormat.JPEG, mJpegQuality, jpgstrm );

        streamVideoFrame( videoFrame, timestamp );
    }

    /**
     * Example: with index 0 and no pending frame, A goes into slot 0; the reader takes A and flips
     * to 1; B then fills slot 1 while A is sent, and if C arrives before the reader takes B, C
     * replaces B and B is released here.
     */
    private void streamVideoFrame( VideoFrameBuffer.VideoFrame videoFrame, long timestamp ) {
        VideoFrameBuffer.VideoFrame droppedFrame = null;
        synchronized( mStreamLock ) {
            if( mStreamNewFrame ) {
                droppedFrame = mStreamFrames[mStreamFrameIdx];
            }
            mStreamFrames[mStreamFrameIdx] = videoFrame;
            mStreamTimestamps[mStreamFrameIdx] = timestamp;
            mStreamNewFrame = true;
            mStreamLock.notify();
        }
        // The identity check skips the release when the same frame object is placed into its own
        // slot again.
        if( droppedFrame != null && droppedFrame != videoFrame ) {
            mFrameBuffer.releaseFrame( droppedFrame, true );
        }
    }

    private void streamThreadWorkerRun() {
        // After a client disconnects or a write fails, stream() is called again to wait for a new
        // client, until stop() clears mRunning.
        while( mRunning ) {
            try {
                stream();
            } catch( IOException ex ) {
                Log.e( TAG, "Exception while streaming: " + ex.toString() );
            }
        }
    }

    private void stream() throws IOException {
        Socket socket = null;
        DataOutputStream stream = null;
        int streamOpened = 0;

        // Closes a listener left open by an earlier pass before binding the port again.
        try  { if (serverSocket != null) serverSocket.close(); } 
        catch (IOException e) {Log.e(TAG, "Error closing server socket: " + e.toString());};
        serverSocket = null;

        try {
            serverSocket = new ServerSocket(mPort);
            // The one-second timeout lets the accept loop check mRunning regularly.
            serverSocket.setSoTimeout(1000);
            while (true) {
                try {
                            
                    mMainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mStreamReadyObserver != null) mStreamReadyObserver.onVideoStreamReady();                                    
                        }
                    }, 50);
                    
                    socket = serverSocket.accept();
                    Log.i(TAG, "123456 Connection accepted!" );
                } catch (SocketTimeoutException e) {
                    // Leaves only when stopped; otherwise the loop posts the ready notice again
                    // and retries accept.
                    if( !mRunning ) break;
                }
                if (socket != null) {
                    // The listener is closed after one connection, so only one client is served
                    // per pass; the next stream() call opens a new one.
                    serverSocket.close();
                    serverSocket = null;
                    break;
                }
            }
            // Stopped before a client connected:
            if (socket == null) {
                return;
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            stream = out;
            streamOpened = 1;

            // multipart/x-mixed-replace makes the client replace each image with the next; the
            // first boundary is sent here, so each frame part below ends with the boundary that
            // opens the next part.
            out.writeBytes( "HTTP/1.0 200 OK\r\n"
                           + "Server: Peepers\r\n"
                           + "Connection: close\r\n"
                           + "Max-Age: 0\r\n"
                           + "Expires: 0\r\n"
                           + "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n"
                           + "Pragma: no-cache\r\n"
                           + "Access-Control-Allow-Origin:*\r\n"
                           + "Content-Type: multipart/x-mixed-replace; "
                           + "boundary=--gc0p4Jq0M2Yt08jU534c0p--\r\n"
                           + "\r\n"
                           + "--gc0p4Jq0M2Yt08jU534c0p--\r\n" );
            out.flush();

            while (mRunning) {
                VideoFrameBuffer.VideoFrame videoFrame;
                byte[] dataBytes;
                int dataLen;
                long timestamp;
                
                // Wait for the next frame:
                synchronized (mStreamLock) {
                    while (!mStreamNewFrame) {
                        try {
                            mStreamLock.wait();
                        } catch (InterruptedException e) {
                            // An interrupt from stop() ends streaming; the finally block still
                            // closes the stream and sockets.
                            return;
                        }
                    }
                    videoFrame = mStreamFrames[mStreamFrameIdx];
                    dataBytes = videoFrame.getFrameData();
                    dataLen = videoFrame.getMemoryOutputStream().getLength();
                    timestamp = mStreamTimestamps[mStreamFrameIdx];
                    // Flips the slot so the writer fills the other slot while this frame is sent,
                    // e.g. reading slot 0 sets the index to 1.
                    mStreamFrameIdx = (mStreamFrameIdx == 0 ? 1 : 0);
                    mStreamNewFrame = false;
                }

                try {
                    out.writeBytes("Content-type: image/jpeg\r\n"
                                   + "Content-Length: " + dataLen + "\r\n"
                                   + "X-Timestamp:" + timestamp + "\r\n"
                                   + "\r\n");

                    out.write(dataBytes, 0, dataLen);

                    out.writeBytes("\r\n--gc0p4Jq0M2Yt08jU534c0p--\r\n");
                    out.flush();
                } finally {
                    // Releases the frame even when a write fails; the IOException then reaches
                    // streamThreadWorkerRun, which starts another pass.
                    mFrameBuffer.releaseFrame(videoFrame, true);
                }
            }
        } finally {
            // Each resource is closed on its own, so a failure closing one still lets the others
            // close.
            if( streamOpened != 0 ) {try  { stream.close();       } catch (IOException e) {Log.e(TAG, "Error closing stream: " + e.toString());};}
            if( socket != null ) {try  { socket.close();       } catch (IOException e) {Log.e(TAG, "Error closing socket: " + e.toString());};}
            if( serverSocket != null) {try   {serverSocket.close();} catch (IOException e) {Log.e(TAG, "Error closing server socket: " + e.toString());};}
        }
    }
    /**
     * Runs on the processing looper, so frames are converted one at a time in the order they were
     * posted.
     */
    private final class ProcessVideoFrameHandler extends Handler {
        private ProcessVideoFrameHandler( Looper looper ) {
            super( looper );
        }

        public void handleMessage( Message msg ) {
            final Object[] data = (Object[])msg.obj;
            switch( msg.what ) {
            case 0: // Process frame:
                processVideoFrame( (VideoFrameBuffer.VideoFrame)data[0], (Long)data[1] );
                break;
            default:
                // Only message code 0 is sent by sendVideoFrame; any other code is rejected.
                throw new IllegalArgumentException( "ProcessVideoFrameHandler: Unknown message" );            
            }
        }
    }

}
