// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

/** Placeholder data layout: a big-endian int frame count first; data shorter than 4 bytes is 1 frame. */
public class ActionTable {
    byte[] data;

    public ActionTable(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    /** The frame count in 1/65536 of a frame. */
    public int getNumFrames(int action) {
        int n = 1;
        if (data.length >= 4) {
            n = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
        }
        return n << 16;
    }
}
