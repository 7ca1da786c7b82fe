import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The shared 3D scene: the renderer and the camera that GameLevel and CharacterModel draw with.
 * cameraPos is in whole world units, look is the look direction and up the up vector.
 */
public final class Scene {
    static Graphics3D renderer = new Graphics3D();
    static Vector3D cameraPos = new Vector3D(0, 0, 800);
    static Vector3D look = new Vector3D(0, 0, -4096);
    static Vector3D up = new Vector3D(0, 4096, 0);
}
