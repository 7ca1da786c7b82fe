// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

/** 3x4 matrix: the 3x3 part has 4096 = 1.0, the translation m03, m13, m23 is in plain units. Angles: 4096 is a full turn. */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public AffineTrans(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
            int m20, int m21, int m22, int m23) {
        set(new int[]{m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23});
    }

    public void setIdentity() {
        set(new int[]{4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0});
    }

    /** View matrix of a camera at position looking along lookDirection; camera space looks down -Z. */
    public void lookAt(Vector3D position, Vector3D lookDirection, Vector3D up) {
        Vector3D z = new Vector3D(-lookDirection.x, -lookDirection.y, -lookDirection.z);
        z.unit();
        Vector3D u = new Vector3D(up.x, up.y, up.z);
        u.unit();
        Vector3D x = cross(u, z);
        x.unit();
        Vector3D y = cross(z, x);
        y.unit();
        set(new int[]{x.x, x.y, x.z, -dot(x, position), y.x, y.y, y.z, -dot(y, position),
                z.x, z.y, z.z, -dot(z, position)});
    }

    /** this = this * a */
    public void mul(AffineTrans a) {
        mul(this, a);
    }

    /** this = a * b */
    public void mul(AffineTrans a, AffineTrans b) {
        int[] p = a.get();
        int[] q = b.get();
        int[] r = new int[12];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long s = j == 3 ? (long) p[i * 4 + 3] << 12 : 0;
                for (int k = 0; k < 3; k++) {
                    s += (long) p[i * 4 + k] * q[k * 4 + j];
                }
                r[i * 4 + j] = (int) (s >> 12);
            }
        }
        set(r);
    }

    /** Sets the 3x3 part to a rotation about X; the translation stays. */
    public void setRotationX(int a) {
        int c = cos(a), s = sin(a);
        setRotation(4096, 0, 0, 0, c, -s, 0, s, c);
    }

    public void setRotationY(int a) {
        int c = cos(a), s = sin(a);
        setRotation(c, 0, s, 0, 4096, 0, -s, 0, c);
    }

    public void setRotationZ(int a) {
        int c = cos(a), s = sin(a);
        setRotation(c, -s, 0, s, c, 0, 0, 0, 4096);
    }

    /** this = this * rotation about X */
    public void rotationX(int a) {
        AffineTrans r = new AffineTrans();
        r.setRotationX(a);
        mul(r);
    }

    public void rotationY(int a) {
        AffineTrans r = new AffineTrans();
        r.setRotationY(a);
        mul(r);
    }

    /** Returns this applied to v, translation included. */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(
                (int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) >> 12) + m03,
                (int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) >> 12) + m13,
                (int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) >> 12) + m23);
    }

    private void setRotation(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
        set(new int[]{a, b, c, m03, d, e, f, m13, g, h, i, m23});
    }

    private int[] get() {
        return new int[]{m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23};
    }

    private void set(int[] m) {
        m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
        m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
        m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
    }

    private static int sin(int a) {
        return (int) Math.floor(Math.sin(a * Math.PI / 2048) * 4096 + 0.5);
    }

    private static int cos(int a) {
        return sin(a + 1024);
    }

    private static Vector3D cross(Vector3D a, Vector3D b) {
        return new Vector3D(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    private static int dot(Vector3D a, Vector3D b) {
        return (int) (((long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z) >> 12);
    }
}
