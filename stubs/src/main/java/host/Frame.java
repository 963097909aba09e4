/*
 * Keeps every vertex in memory by render type rather than drawing it, as Minecraft's buffer source
 * would, so the grid and summary methods can read the vertices back.
 */
package host;

import com.brainlayers.content.pegboard.BeadPalette;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** The host's buffers for one draw: every vertex kept by render type, as the game would upload them. */
public final class Frame implements MultiBufferSource {
    /** One vertex: position, colour and normal. */
    public record Vertex(float x, float y, float z, int rgb, float normalX, float normalY, float normalZ) {
    }

    private final Map<RenderType, List<Vertex>> buffers = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        List<Vertex> vertices = buffers.computeIfAbsent(type, ignored -> new ArrayList<>());
        return new VertexConsumer() {
            private float x;
            private float y;
            private float z;
            private int rgb;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                this.x = x;
                this.y = y;
                this.z = z;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                // Alpha is dropped, unlike Minecraft's buffers, which store it with the colour.
                rgb = red << 16 | green << 8 | blue;
                return this;
            }

            // UV, overlay and light are ignored here, while Minecraft's buffers write each of them
            // into the vertex.
            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setOverlay(int overlay) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int light) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
                // A vertex is kept only once its normal is set, unlike Minecraft's BufferBuilder,
                // which completes a vertex when the next one begins, so a vertex never given a
                // normal is lost here.
                vertices.add(new Vertex(x, y, z, rgb, normalX, normalY, normalZ));
                return this;
            }
        };
    }

    public Map<RenderType, List<Vertex>> buffers() {
        return buffers;
    }

    public int quads() {
        int quads = 0;
        for (List<Vertex> vertices : buffers.values()) quads += vertices.size() / 4;
        return quads;
    }

    public int quads(String renderType) {
        int quads = 0;
        for (Map.Entry<RenderType, List<Vertex>> buffer : buffers.entrySet()) {
            if (buffer.getKey().name().equals(renderType)) quads += buffer.getValue().size() / 4;
        }
        return quads;
    }

    /** Quads by render type, textured types counted together with the number of textures. */
    public String summary() {
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (Map.Entry<RenderType, List<Vertex>> buffer : buffers.entrySet()) {
            int[] count = counts.computeIfAbsent(buffer.getKey().name(), ignored -> new int[2]);
            count[0] += buffer.getValue().size() / 4;
            count[1] += buffer.getKey().texture() == null ? 0 : 1;
        }
        if (counts.isEmpty()) return "nothing drawn";
        StringBuilder out = new StringBuilder();
        counts.forEach((name, count) -> out.append(out.isEmpty() ? "" : ", ").append(name).append(' ')
                .append(count[0]).append(" quads").append(count[1] == 0 ? "" : " on " + count[1] + " texture page"
                + (count[1] == 1 ? "" : "s")));
        return out.toString();
    }

    /** The front faces drawn into a 16 px inventory slot (y down), sampled as a grid of the given size. */
    public List<String> slotGrid(int size) {
        return grid(size, 0.0F, 0.0F, 16.0F / size, 16.0F / size);
    }

    /**
     * The front faces sampled at the centres of a grid whose first cell starts at (x, y) and whose cells are dx by
     * dy: each cell shows the bead code of the nearest front face over its centre ('.' for none, '#' for a colour
     * outside the palette).
     */
    public List<String> grid(int size, float x, float y, float dx, float dy) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < size; row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < size; column++) {
                float centreX = x + (column + 0.5F) * dx;
                float centreY = y + (row + 0.5F) * dy;
                Vertex nearest = null;
                for (List<Vertex> vertices : buffers.values()) {
                    for (int quad = 0; quad + 3 < vertices.size(); quad += 4) {
                        Vertex first = vertices.get(quad);
                        if (first.normalZ() < 0.5F || !covers(vertices.subList(quad, quad + 4), centreX, centreY)) {
                            continue;
                        }
                        if (nearest == null || first.z() >= nearest.z()) nearest = first;
                    }
                }
                line.append(nearest == null ? '.' : symbol(nearest.rgb()));
            }
            rows.add(line.toString());
        }
        return rows;
    }

    private static boolean covers(List<Vertex> quad, float x, float y) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Vertex vertex : quad) {
            minX = Math.min(minX, vertex.x());
            minY = Math.min(minY, vertex.y());
            maxX = Math.max(maxX, vertex.x());
            maxY = Math.max(maxY, vertex.y());
        }
        return x >= minX && x < maxX && y >= minY && y < maxY;
    }

    private static char symbol(int rgb) {
        for (int index = 0; index < BeadPalette.SIZE; index++) {
            if (BeadPalette.rgb(index) == rgb) return index + 1 < 36 ? Character.forDigit(index + 1, 36) : '*';
        }
        return '#';
    }
}
