// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

public class Light {
    Vector3D direction;
    int ambient;
    int direct;

    public Light(Vector3D direction, int ambient, int direct) {
        this.direction = direction;
        this.ambient = ambient;
        this.direct = direct;
    }
}
