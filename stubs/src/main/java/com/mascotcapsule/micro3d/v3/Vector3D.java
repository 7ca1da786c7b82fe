// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    /** Scales to length 4096 (1.0); a zero vector stays zero. */
    public void unit() {
        long s = (long) x * x + (long) y * y + (long) z * z;
        if (s == 0) {
            return;
        }
        // Short vectors are scaled up first so that the integer root keeps its precision.
        int shift = 0;
        while (s < (1L << 40)) {
            s <<= 2;
            shift++;
        }
        long len = sqrt(s);
        x = (int) (((long) x << shift << 12) / len);
        y = (int) (((long) y << shift << 12) / len);
        z = (int) (((long) z << shift << 12) / len);
    }

    private static long sqrt(long n) {
        long r = 0;
        long b = 1L << 62;
        while (b > n) {
            b >>= 2;
        }
        while (b != 0) {
            if (n >= r + b) {
                n -= r + b;
                r = (r >> 1) + b;
            } else {
                r >>= 1;
            }
            b >>= 2;
        }
        return r;
    }
}
