// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    int shadingType;
    boolean transparency;
    Light light;

    public Effect3D() {
    }

    public void setShadingType(int shadingType) {
        this.shadingType = shadingType;
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }

    public void setLight(Light light) {
        this.light = light;
    }
}
