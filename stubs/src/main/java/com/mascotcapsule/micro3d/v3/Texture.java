// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

public class Texture {
    byte[] data;
    boolean forModel;

    public Texture(byte[] data, boolean forModel) {
        this.data = data;
        this.forModel = forModel;
    }
}
