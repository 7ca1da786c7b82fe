// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    boolean perspective;
    int near, far, angle;
    AffineTrans affineTrans;
    int width, height;
    int centerX, centerY;
    int scaleX = 4096, scaleY = 4096;

    public FigureLayout() {
    }

    public void setPerspective(int near, int far, int angle) {
        perspective = true;
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setAffineTrans(AffineTrans affineTrans) {
        this.affineTrans = affineTrans;
    }

    public void setParallelSize(int width, int height) {
        perspective = false;
        this.width = width;
        this.height = height;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setScale(int scaleX, int scaleY) {
        perspective = false;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
