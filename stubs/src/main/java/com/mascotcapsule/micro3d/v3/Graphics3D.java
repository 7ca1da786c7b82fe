// Stand-in for the phone's 3D renderer, written only from its callers in this repo.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

/** No rasteriser: each render call draws a 3x3 mark where the layout puts the origin. */
public class Graphics3D {
    Graphics g;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        this.g = g;
    }

    public void release(Graphics g) {
        this.g = null;
    }

    public void flush() {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        if (figure != null) {
            mark(x, y, layout, 0xC0C0C0);
        }
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int command,
            int numPrimitives, int[] vertices, int[] normals, int[] texCoords, int[] colors) {
        mark(x, y, layout, colors[0]);
    }

    private void mark(int x, int y, FigureLayout layout, int color) {
        if (g == null || layout == null || layout.affineTrans == null) {
            return;
        }
        AffineTrans t = layout.affineTrans;
        long sx, sy;
        if (layout.perspective) {
            if (t.m23 >= 0) {
                return;
            }
            // Focal length: 120 pixels times the cotangent of half the view angle.
            double half = layout.angle * Math.PI / 4096;
            long k = (long) (120 * Math.cos(half) / Math.sin(half));
            sx = t.m03 * k / -t.m23;
            sy = t.m13 * k / -t.m23;
        } else {
            sx = (long) t.m03 * layout.scaleX >> 12;
            sy = (long) t.m13 * layout.scaleY >> 12;
        }
        g.setColor(color);
        g.fillRect(x + layout.centerX + (int) sx - 1, y + layout.centerY - (int) sy - 1, 3, 3);
    }
}
