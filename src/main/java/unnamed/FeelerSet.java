package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Convex collision polygon. Its vertices are kept in the array given to the
 * constructor (points and vertices are that same array), clockwise, and the
 * edge directions, lengths, outward normals and bounds are computed from them.
 */
public final class FeelerSet {

    public Vector2[] points;

    public Vector2[] vertices;

    public Vector2[] edges;

    public int[] edgeLengths;

    public Vector2[] normals;

    public final Vector2 minCorner = new Vector2();

    public final Vector2 maxCorner = new Vector2();

    /** Longer than any line through the polygon. */
    public int pushDistance;

    /**
     * The array is kept, not copied, so moving its vectors moves the polygon. Call rebuild or
     * refresh afterwards.
     */
    public FeelerSet(Vector2[] pts) {
        points = pts;
        vertices = pts;
        edges = new Vector2[pts.length];
        normals = new Vector2[pts.length];
        edgeLengths = new int[pts.length];
        for (int i = 0; i < pts.length; i++) {
            edges[i] = new Vector2();
            normals[i] = new Vector2();
        }
        rebuild();
    }

    /**
     * The given normals replace the computed ones, but any later rebuild (rotate, readState)
     * recomputes them.
     */
    public FeelerSet(Vector2[] pts, Vector2[] givenNormals) {
        this(pts);
        for (int i = 0; i < pts.length; i++) {
            normals[i].set(givenNormals[i]);
        }
    }

    /** Recomputes edges, normals and bounds from the current points. */
    public final void rebuild() {
        // Signed area by the shoelace sum, in long to avoid int overflow of fixed-point products.
        // For the square (0,0),(1,0),(1,1),(0,1) the sum is 2, so side is 1, and edge 0 with
        // direction (1,0) gets the normal (0,-1), pointing away from the square.
        int n = points.length;
        long area = 0;
        for (int i = 0; i < n; i++) {
            Vector2 next = points[(i + 1) % n];
            area += (long) points[i].xCoord * next.yCoord - (long) next.xCoord * points[i].yCoord;
        }
        // outward normals for either winding
        int side = area < 0 ? -1 : 1;
        for (int i = 0; i < n; i++) {
            Vector2 next = points[(i + 1) % n];
            edges[i].setXY(next.xCoord - points[i].xCoord, next.yCoord - points[i].yCoord);
            edgeLengths[i] = MathUtil.distance(next, points[i]);
            // A zero-length edge from a repeated vertex keeps direction and normal at (0,0)
            // instead of dividing by zero. Such a normal never rejects a point in containsPoint.
            if (edgeLengths[i] != 0) {
                // This scales the edge to unit length in fixed point.
                edges[i].setXY((edges[i].xCoord << FixedPoint.FIXED_SHIFT) / edgeLengths[i],
                        (edges[i].yCoord << FixedPoint.FIXED_SHIFT) / edgeLengths[i]);
            }
            normals[i].setXY(side * edges[i].yCoord, -side * edges[i].xCoord);
        }
        refresh();
    }

    /** Recomputes the bounds from the current points. */
    public final void refresh() {
        // Needs at least one point.
        minCorner.set(points[0]);
        maxCorner.set(points[0]);
        for (int i = 1; i < points.length; i++) {
            minCorner.setXY(Math.min(minCorner.xCoord, points[i].xCoord), Math.min(minCorner.yCoord, points[i].yCoord));
            maxCorner.setXY(Math.max(maxCorner.xCoord, points[i].xCoord), Math.max(maxCorner.yCoord, points[i].yCoord));
        }
        // pushDistance is the bounds diagonal plus 2 units, so it is longer than any segment
        // inside the polygon.
        pushDistance = MathUtil.distance(minCorner, maxCorner) + FixedPoint.FIXED_2;
    }

    /** Called after rebuild(), which has already brought everything up to date. */
    public final void relax() {
    }

    /** Called after rebuild(), which has already brought everything up to date. */
    public final void sync() {
    }

    public final FeelerSet copy() {
        Vector2[] pts = new Vector2[points.length];
        for (int i = 0; i < pts.length; i++) {
            // The points are copied, and the new polygon copies these normals into its own vectors
            // through the two-array constructor.
            pts[i] = points[i].copy();
        }
        return new FeelerSet(pts, normals);
    }

    public final void translate(int dx, int dy) {
        for (int i = 0; i < points.length; i++) {
            points[i].addXY(dx, dy);
        }
        // Translation leaves edges and normals unchanged, so only the bounds are refreshed.
        refresh();
    }

    /** dst's vertices become src's turned by deg about centre. */
    public static void rotate(FeelerSet src, FeelerSet dst, Vector2 centre, short deg) {
        // dst must have at least as many points as src. dst's normals are recomputed.
        for (int i = 0; i < src.points.length; i++) {
            MathUtil.rotateVector(src.points[i], centre, deg, dst.points[i]);
        }
        dst.rebuild();
    }

    /** True when p lies inside the polygon or on its edge. */
    public static boolean containsPoint(Vector2 p, FeelerSet f) {
        // A point strictly on the outward side of any edge is outside. A zero dot product means
        // the point is on the edge line and counts as inside. This is correct only for convex
        // polygons.
        for (int i = 0; i < f.vertices.length; i++) {
            if ((long) (p.xCoord - f.vertices[i].xCoord) * f.normals[i].xCoord
                    + (long) (p.yCoord - f.vertices[i].yCoord) * f.normals[i].yCoord > 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean touches(Vector2 p, FeelerSet f) {
        return containsPoint(p, f);
    }

    public static boolean contains(Vector2 p, FeelerSet f) {
        return containsPoint(p, f);
    }

    public final void writeState(DataOutputStream out) throws IOException {
        for (int i = 0; i < points.length; i++) {
            GameHelper.writeVector2(out, points[i]);
        }
    }

    public final void readState(DataInputStream in) throws IOException {
        for (int i = 0; i < points.length; i++) {
            // The stream must hold as many points as this polygon has. The following rebuild
            // discards normals that were given to the constructor.
            GameHelper.readVector2(in, points[i]);
        }
        rebuild();
    }
}
