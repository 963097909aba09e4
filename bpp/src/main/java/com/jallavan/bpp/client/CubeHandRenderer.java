/*
 * Draws bead-artwork item stacks in hand as simplified 3D meshes that are built on a background
 * thread. render looks up a cache entry keyed by the identity of the stack's custom data
 * component. A missing entry, or one built for a different face budget, gets a new build on the
 * single builder thread, and a flat front image is drawn until a mesh is ready. build decodes the
 * layers and refines them at doubling resolutions, publishing each mesh that fits the budget
 * through a volatile field. After each render, evict trims the cache by entry count and estimated
 * byte size, least recently used first.
 */
package com.jallavan.bpp.client;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;
import com.brainlayers.client.pegboard.BeadRendering;
import com.brainlayers.content.pegboard.BeadPalette;
import com.ccb.cube.bead.ArtworkLayer;
import com.ccb.cube.bead.GlowBeads;
import com.ccb.cube.client.ArtworkLighting;
import com.jallavan.bpp.Bpp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.joml.Quaternionf;

public final class CubeHandRenderer {
  /**
   * One daemon thread runs builds one at a time in submit order, and it does not keep the JVM
   * alive on exit.
   */
  private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "bpb-cube-hand");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Keys are compared by identity, not equals, so a new CustomData object with equal contents gets
   * its own entry and build. The builder thread never touches this map, only its own Entry.
   */
  private static final IdentityHashMap<CustomData, Entry> CACHE = new IdentityHashMap<>();
  /**
   * Counter stamped into Entry.used on each render, so a smaller value means less recently drawn;
   * clear resets it.
   */
  private static long sequence;

  private CubeHandRenderer() {}

  /**
   * Returns false only to hand the stack back to default rendering. It returns true even when
   * nothing was drawn, for example when no mesh is ready and no front image exists.
   */
  public static boolean render(ItemStack stack, ItemDisplayContext display, PoseStack pose, MultiBufferSource buffers, int light) {
    if (BppClientConfig.HAND_QUALITY.get() == BppClientConfig.HandQuality.CUBE_ORIGINAL) return false;
    CustomData data = stack.get(DataComponents.CUSTOM_DATA);
    if (data == null) return false;
    int budget = BppClientConfig.handFaceBudget();
    Entry entry = CACHE.get(data);
    // A budget change makes the cached mesh stale. The old build is cancelled with interruption,
    // which build and mesh detect through isInterrupted.
    if (entry == null || entry.faceBudget != budget) {
      if (entry != null) entry.future.cancel(true);
      entry = new Entry(budget);
      // Copy the entry into a variable that is never reassigned, so the lambda can capture it.
      Entry target = entry;
      target.future = BUILDER.submit(() -> build(data, target));
      CACHE.put(data, entry);
    }
    entry.used = ++sequence;
    Mesh mesh = entry.ready;
    // Still null while the first build runs, and also for good when there are no layers or the
    // resolution 1 mesh already exceeds the budget; then the flat image is drawn every frame.
    if (mesh == null) {
      if (HandRenderDiagnostics.enabled()) HandRenderDiagnostics.lowPending();
      FlatArtworkRenderer.Image image = CubeFrontImages.get(stack, false, 16);
      if (image != null) {
        pose.pushPose();
        // Same margin and scale as draw, so the placeholder covers the same area: 0.06 plus 0.88
        // ends at 0.94.
        pose.translate(0.06D, 0.06D, 0.5D);
        pose.scale(0.88F, 0.88F, 1F);
        FlatArtworkRenderer.draw(image, pose, buffers);
        pose.popPose();
      }
    } else {
      boolean diagnostics = HandRenderDiagnostics.enabled();
      if (diagnostics) HandRenderDiagnostics.lowReady();
      long drawStart = diagnostics ? System.nanoTime() : 0L;
      draw(mesh, display, pose, buffers, light);
      // Checked again because diagnostics may have been switched off during the draw.
      if (diagnostics && HandRenderDiagnostics.enabled()) HandRenderDiagnostics.lowDraw(System.nanoTime() - drawStart, mesh.faceCount, mesh.layers.size());
    }
    // Runs after the used stamp, and evict never removes the current data, so the entry just drawn
    // survives.
    evict(data);
    return true;
  }

  public static void clear() {
    for (Entry entry : CACHE.values()) entry.future.cancel(true);
    CACHE.clear();
    sequence = 0L;
  }

  /**
   * Runs on the builder thread and writes only entry.ready.
   */
  private static void build(CustomData data, Entry entry) {
    long startNs = HandRenderDiagnostics.enabled() ? System.nanoTime() : 0L;
    List<ArtworkLayer> layers = CubeLayers.decodeComplete(data);
    if (layers.isEmpty()) {
      if (startNs != 0L && HandRenderDiagnostics.enabled()) {
        Bpp.LOGGER.info("BPB_HAND_DIAG low build empty elapsedMs={}", (System.nanoTime() - startNs) / 1_000_000.0D);
      }
      return;
    }
    // The first layer's longest side sets the final resolution and the scale of the other layers.
    // With reference 40, the steps are 1 through 32, then 64, where the cell size becomes 1 and
    // the loop stops.
    int reference = layers.getFirst().maxSide();
    Display display = readDisplay(data);
    // Refine step by step; each mesh within the face budget replaces the previous one.
    for (int resolution : new int[] {1, 2, 4, 8, 16, 32, 64, 128}) {
      if (Thread.currentThread().isInterrupted()) return;
      Mesh mesh = mesh(layers, reference, resolution, entry.faceBudget, display);
      // Null means the budget was exceeded or the build was interrupted. Refinement stops, and the
      // last mesh that fit stays in use.
      if (mesh == null) {
        if (startNs != 0L && HandRenderDiagnostics.enabled()) {
          Bpp.LOGGER.info("BPB_HAND_DIAG low build stopped resolution={} budget={} elapsedMs={}",
              resolution, entry.faceBudget, (System.nanoTime() - startNs) / 1_000_000.0D);
        }
        break;
      }
      // The volatile write lets the render thread see a fully built mesh.
      entry.ready = mesh;
      if (startNs != 0L && HandRenderDiagnostics.enabled()) {
        Bpp.LOGGER.info("BPB_HAND_DIAG low build ready resolution={} faces={} layers={} elapsedMs={}",
            resolution, mesh.faceCount, mesh.layers.size(), (System.nanoTime() - startNs) / 1_000_000.0D);
      }
      if (resolution >= reference) break;
    }
  }

  /**
   * Downsamples each layer to at most resolution cells along its longer side. Returns null when
   * the total faces across all layers pass the budget, or when interrupted.
   */
  private static Mesh mesh(List<ArtworkLayer> layers, int reference, int resolution, int budget, Display display) {
    List<LayerMesh> result = new ArrayList<>(layers.size());
    int count = 0;
    for (ArtworkLayer layer : layers) {
      if (Thread.currentThread().isInterrupted()) return null;
      // Cell size is ceil(maxSide / resolution), at least 1. With maxSide 40 and resolution 8,
      // cell is 5, so a 40 by 25 layer becomes 8 by 5 cells.
      int cell = Math.max(1, (layer.maxSide() + resolution - 1) / resolution);
      int width = (layer.width() + cell - 1) / cell;
      int height = (layer.height() + cell - 1) / cell;
      int[] grid = new int[width * height];
      int[] source = layer.pixels();
      // Each grid cell takes the first valid bead found in its block of source pixels.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // Pixel values are palette index plus one, with 0 meaning empty; the grid keeps this
          // encoding.
          int color = 0;
          sample:
          for (int dy = 0; dy < cell && y * cell + dy < layer.height(); dy++) {
            for (int dx = 0; dx < cell && x * cell + dx < layer.width(); dx++) {
              int value = source[(y * cell + dy) * layer.width() + x * cell + dx];
              if (BeadPalette.valid(value - 1)) {
                color = value;
                break sample;
              }
            }
          }
          grid[y * width + x] = color;
        }
      }
      List<Face> faces = new ArrayList<>();
      boolean[] used = new boolean[grid.length];
      // Merge same-colored cells into rectangles for the front and back faces.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int at = y * width + x;
          int color = grid[at];
          if (color == 0 || used[at]) continue;
          // Greedy merge: grow right over matching unused cells, then grow down while the whole
          // row matches. The used array makes each cell belong to exactly one rectangle.
          int spanX = 1;
          while (x + spanX < width && !used[at + spanX] && grid[at + spanX] == color) spanX++;
          int spanY = 1;
          scan:
          while (y + spanY < height) {
            for (int dx = 0; dx < spanX; dx++) {
              if (used[(y + spanY) * width + x + dx] || grid[(y + spanY) * width + x + dx] != color) break scan;
            }
            spanY++;
          }
          for (int dy = 0; dy < spanY; dy++) {
            for (int dx = 0; dx < spanX; dx++) used[(y + dy) * width + x + dx] = true;
          }
          add(faces, BeadArtworkGeometry.Face.FRONT, color - 1, x, y, x + spanX, y + spanY, width, height);
          add(faces, BeadArtworkGeometry.Face.BACK, color - 1, x, y, x + spanX, y + spanY, width, height);
          // Checked after each rectangle so an oversized mesh is dropped early.
          if (count + faces.size() > budget) return null;
        }
      }
      // Side faces only where a cell borders empty space or the grid edge.
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int color = grid[y * width + x];
          if (color == 0) continue;
          // Side faces are emitted one per cell, unmerged. Grid row 0 is the top of the image
          // because add flips y.
          if (y == 0 || grid[(y - 1) * width + x] == 0) add(faces, BeadArtworkGeometry.Face.TOP, color - 1, x, y, x + 1, y + 1, width, height);
          if (y + 1 == height || grid[(y + 1) * width + x] == 0) add(faces, BeadArtworkGeometry.Face.BOTTOM, color - 1, x, y, x + 1, y + 1, width, height);
          if (x == 0 || grid[y * width + x - 1] == 0) add(faces, BeadArtworkGeometry.Face.LEFT, color - 1, x, y, x + 1, y + 1, width, height);
          if (x + 1 == width || grid[y * width + x + 1] == 0) add(faces, BeadArtworkGeometry.Face.RIGHT, color - 1, x, y, x + 1, y + 1, width, height);
          if (count + faces.size() > budget) return null;
        }
      }
      count += faces.size();
      // ratio scales each layer relative to the reference layer; the face list is copied as
      // unmodifiable.
      result.add(new LayerMesh(layer.offsetX(), layer.offsetY(), layer.offsetZ(), layer.rotX(), layer.rotY(), layer.rotZ(), layer.maxSide() / (float) reference, List.copyOf(faces)));
    }
    return new Mesh(List.copyOf(result), count, display);
  }

  /**
   * Fits the grid into a unit square, keeping its aspect ratio, centering the shorter axis and
   * flipping y. For an 8 by 4 grid, scale is 1/8 and oy is 0.25, so cell (0,0) spans x 0 to 0.125
   * and y 0.625 to 0.75.
   */
  private static void add(List<Face> out, BeadArtworkGeometry.Face face, int color, int x0, int y0, int x1, int y1, int width, int height) {
    float scale = 1F / Math.max(width, height);
    float ox = (1F - width * scale) * 0.5F;
    float oy = (1F - height * scale) * 0.5F;
    out.add(new Face(face, color, ox + x0 * scale, oy + (height - y1) * scale, ox + x1 * scale, oy + (height - y0) * scale));
  }

  private static void draw(Mesh mesh, ItemDisplayContext display, PoseStack pose, MultiBufferSource buffers, int light) {
    float exposure = ArtworkLighting.factor(light);
    VertexConsumer out = buffers.getBuffer(RenderType.debugQuads());
    pose.pushPose();
    pose.translate(0.06D, 0.06D, 0.5D);
    pose.scale(0.88F, 0.88F, 1F);
    // The stored display transform applies only in first-person contexts.
    if (display.firstPerson() && mesh.display != null) {
      Display transform = mesh.display;
      pose.translate(transform.x, transform.y, transform.z);
      pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(transform.rx), (float) Math.toRadians(transform.ry), (float) Math.toRadians(transform.rz)));
      pose.scale(transform.scale, transform.scale, transform.scale);
    }
    for (LayerMesh layer : mesh.layers) {
      pose.pushPose();
      // Layer offsets are in sixteenths of the item unit.
      pose.translate(layer.x / 16.0F, layer.y / 16.0F, layer.z / 16.0F);
      // Read from the bottom: vertices shift so the square's center is at the origin, scale by
      // ratio, rotate, then move by 0.5 - ratio/2 plus the offset.
      pose.translate(0.5F - layer.ratio * 0.5F, 0.5F - layer.ratio * 0.5F, 0.0F);
      if (layer.rx != 0 || layer.ry != 0 || layer.rz != 0) {
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(layer.rx), (float) Math.toRadians(layer.ry), (float) Math.toRadians(layer.rz)));
      }
      pose.scale(layer.ratio, layer.ratio, 1.0F);
      pose.translate(-0.5F, -0.5F, 0.0F);
      for (Face face : layer.faces) {
        int rgb = BeadPalette.rgb(face.color);
        // Glowing beads get their glow tint and ignore the light exposure.
        rgb = GlowBeads.isGlowing(face.color) ? GlowBeads.glowTint(rgb) : GlowBeads.applyLight(rgb, exposure);
        BeadRendering.artworkFace(pose, out, face.face, rgb, face.left, face.bottom, face.right, face.top);
      }
      pose.popPose();
    }
    pose.popPose();
  }

  private static void evict(CustomData current) {
    // Limits are at most 64 entries and the configured byte estimate.
    while (CACHE.size() > 64 || bytes() > BppClientConfig.meshCacheBytes()) {
      CustomData oldest = null;
      long value = Long.MAX_VALUE;
      for (Map.Entry<CustomData, Entry> pair : CACHE.entrySet()) {
        if (pair.getKey() != current && pair.getValue().used < value) {
          oldest = pair.getKey();
          value = pair.getValue().used;
        }
      }
      // Only the current entry is left, so eviction stops even if it alone is over the byte limit.
      if (oldest == null) return;
      Entry removed = CACHE.remove(oldest);
      // Cancels any build still running for the removed data.
      removed.future.cancel(true);
    }
  }

  private static long bytes() {
    long total = 0L;
    // An estimate of 32 bytes per face plus 48 per layer; pending builds count as zero.
    for (Entry entry : CACHE.values()) if (entry.ready != null) total += entry.ready.faceCount * 32L + entry.ready.layers.size() * 48L;
    return total;
  }

  private static Display readDisplay(CustomData data) {
    // Returns null without a Display compound. Missing position and rotation values read as 0
    // through CompoundTag's getters, while ItemScale defaults to 1.
    CompoundTag root = data.copyTag();
    CompoundTag payload = root.getCompound("ppbule:3d");
    if (!payload.contains("Display", CompoundTag.TAG_COMPOUND)) return null;
    CompoundTag display = payload.getCompound("Display");
    return new Display(display.getFloat("ItemX"), display.getFloat("ItemY"), display.getFloat("ItemZ"), display.getFloat("ItemRX"), display.getFloat("ItemRY"), display.getFloat("ItemRZ"), display.contains("ItemScale") ? display.getFloat("ItemScale") : 1F);
  }

  private record Face(BeadArtworkGeometry.Face face, int color, float left, float bottom, float right, float top) {}
  private record LayerMesh(int x, int y, int z, int rx, int ry, int rz, float ratio, List<Face> faces) {}
  private record Display(float x, float y, float z, float rx, float ry, float rz, float scale) {}
  private record Mesh(List<LayerMesh> layers, int faceCount, Display display) {}
  /**
   * ready crosses threads and is volatile. future and used are touched only by render, clear and
   * evict.
   */
  private static final class Entry {
    final int faceBudget;
    volatile Mesh ready;
    Future<?> future;
    long used;

    Entry(int faceBudget) {
      this.faceBudget = faceBudget;
    }
  }
}
