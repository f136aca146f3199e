/*
 * Holds a 4x4 float transform that accumulates rotations and exposes it as a plain array or as a
 * native-order FloatBuffer for GL calls. A new Rotator starts with an all-zero matrix, so
 * matrixLoadIdentity has to run before rotate gives a meaningful result. rotate builds an
 * axis-angle matrix and multiplies it in front of the current one.
 */
package com.lanvino.common.video.player;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Rotator {

    private float[] mMatrix = new float[16];

    /**
     * 64 bytes hold 16 floats of 4 bytes each, in the platform byte order that GL reads.
     */
    private FloatBuffer mMatrixFloatBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public void rotate(float angle, float x, float y, float z)
    {

        float rotationMatrix[] = new float[16];

        // The angle is in degrees and the axis is normalized; a zero-length axis skips the update
        // and leaves the matrix unchanged.
        float mag = (float) Math.sqrt(x * x + y * y + z * z);
        float sinAngle = (float) Math.sin(angle * Math.PI / 180.0);
        float cosAngle = (float) Math.cos(angle * Math.PI / 180.0);

        if (mag > 0) {

            float xx, yy, zz, xy, yz, zx, xs, ys, zs, oneMinusCos;

            x /= mag;
            y /= mag;
            z /= mag;

            xx = x * x;
            yy = y * y;
            zz = z * z;

            xy = x * y;
            yz = y * z;
            zx = z * x;

            xs = x * sinAngle;
            ys = y * sinAngle;
            zs = z * sinAngle;

            oneMinusCos = 1.0f - cosAngle;

            // Example: 90 degrees about (0,0,1) gives cos 0 and sin 1, so [0]=0, [1]=-1, [4]=1,
            // [5]=0 and [10]=1, which swaps x and y with a sign change.
            rotationMatrix[0] = (oneMinusCos * xx) + cosAngle;
            rotationMatrix[1] = (oneMinusCos * xy) - zs;
            rotationMatrix[2] = (oneMinusCos * zx) + ys;
            rotationMatrix[3] = 0.0F;

            rotationMatrix[4] = (oneMinusCos * xy) + zs;
            rotationMatrix[5] = (oneMinusCos * yy) + cosAngle;
            rotationMatrix[6] = (oneMinusCos * yz) - xs;
            rotationMatrix[7] = 0.0F;

            rotationMatrix[8] = (oneMinusCos * zx) - ys;
            rotationMatrix[9] = (oneMinusCos * yz) + xs;
            rotationMatrix[10] = (oneMinusCos * zz) + cosAngle;
            rotationMatrix[11] = 0.0F;

            rotationMatrix[12] = 0.0F;
            rotationMatrix[13] = 0.0F;
            rotationMatrix[14] = 0.0F;
            rotationMatrix[15] = 1.0F;

            // The rotation goes on the left: the new matrix is R times the current one.
            matrixMultiply(rotationMatrix, mMatrix);
        }
    }

    public void matrixMultiply(float[] a, float[] b) {

        // Writes into a fresh array, so b may be mMatrix itself. mMatrix is then replaced, so
        // arrays returned earlier by get() stop tracking it.
        float[] result = new float[16]; // create result matrix

        // Treats both arrays as row-major: result[i][j] is the sum over k of a[i][k]*b[k][j].
        for (int i = 0; i < 4; i++) { // go through rows
            result[i * 4 + 0] = a[i * 4 + 0] * b[0] + a[i * 4 + 1] * b[4] + a[i * 4 + 2] * b[8] + a[i * 4 + 3] * b[12];
            result[i * 4 + 1] = a[i * 4 + 0] * b[1] + a[i * 4 + 1] * b[5] + a[i * 4 + 2] * b[9] + a[i * 4 + 3] * b[13];
            result[i * 4 + 2] = a[i * 4 + 0] * b[2] + a[i * 4 + 1] * b[6] + a[i * 4 + 2] * b[10] + a[i * 4 + 3] * b[14];
            result[i * 4 + 3] = a[i * 4 + 0] * b[3] + a[i * 4 + 1] * b[7] + a[i * 4 + 2] * b[11] + a[i * 4 + 3] * b[15];
        }
        // store result as the current matrix
        mMatrix = result;
    }

    public void matrixLoadIdentity() {
        // First init matrix with 0.0f
        for (int i = 0; i < 16; i++) {
            mMatrix[i] = 0.0f;
        }

        // Then set diag to 1.0f
        mMatrix[0] = 1.0f;
        mMatrix[5] = 1.0f;
        mMatrix[10] = 1.0f;
        mMatrix[15] = 1.0f;
    }

    /**
     * put advances the position to 16, and resetting it to 0 lets GL read from the start and lets
     * the next call overwrite the same 16 floats.
     */
    public FloatBuffer getAsFloatBuffer() {
        ((Buffer) mMatrixFloatBuffer.put(mMatrix)).position(0);
        return mMatrixFloatBuffer;
    }

    public float[] get() {
        // Returns the live array, not a copy; matrixLoadIdentity changes it in place, while rotate
        // swaps in a new one.
        return mMatrix;
    }

}
