// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    byte[] data;
    Texture texture;
    ActionTable actionTable;
    int action;
    int frame;

    public Figure(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
        this.actionTable = actionTable;
        this.action = action;
        this.frame = frame;
    }

    public void dispose() {
        data = null;
        texture = null;
        actionTable = null;
    }
}
