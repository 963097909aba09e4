/*
 * Draws a bead artwork item held in hand as textured layer planes with coloured edge quads,
 * caching the result per CustomData instance. When an item is first seen, its layer data comes
 * from CubeHandNativeCache. A single background thread then packs up to 16 layers into each
 * 512×512 pixel page and builds the edge faces, while the render thread shows a flat preview. When
 * the background result appears, the render thread uploads its pages as dynamic textures within a
 * per-frame byte budget that beginFrame resets, and then draws them. Least-recently-used eviction
 * and clear retire textures, and tick releases them two ticks later.
 */
package com.jallavan.bpp.client;

import com.brainlayers.client.pegboard.BeadArtworkGeometry;
import com.brainlayers.client.pegboard.BeadRendering;
import com.brainlayers.content.pegboard.BeadPalette;
import com.ccb.cube.bead.ArtworkLayer;
import com.ccb.cube.bead.GlowBeads;
import com.ccb.cube.bead.ThreeDDisplay;
import com.ccb.cube.client.ArtworkLighting;
import com.jallavan.bpp.Bpp;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.joml.Quaternionf;

public final class CubeHandTexturedRenderer {
    /**
     * Each layer gets one TILE×TILE cell of a page, and prepare rejects any layer wider or taller
     * than this.
     */
    private static final int TILE = 128;
    /**
     * A page holds a 4×4 grid of tiles, and the tile maths uses %4 and /4, so LAYERS_PER_PAGE must
     * stay (PAGE/TILE)².
     */
    private static final int PAGE = 512;
    private static final int LAYERS_PER_PAGE = 16;

    /** Upper bound on side faces across all layers of one artwork. */
    private static final int SIDE_LIMIT = 16_000;
    /**
     * A page with only normal or only glow pixels costs 1 MiB and a page with both costs 2 MiB, so
     * one frame uploads at most one full page or two half pages.
     */
    private static final int UPLOAD_BYTES_PER_FRAME = 2 * 1024 * 1024;

    /**
     * A single thread, so builds run one at a time in submit order. The thread is a daemon so it
     * does not keep the JVM alive.
     */
    private static final ExecutorService BUILDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bpb-cube-textures");
        t.setDaemon(true);
        return t;
    });

    /**
     * Keyed by reference, so an equal but separate CustomData instance gets its own entry and its
     * own build. The build thread never touches this map, only Entry fields.
     */
    private static final IdentityHashMap<CustomData, Entry> CACHE = new IdentityHashMap<>();
    /**
     * Retired texture locations wait here until tick counts them down and releases them.
     */
    private static final List<PendingRelease> RELEASES = new ArrayList<>();
    /**
     * Increases on every render call, and the value is stored in Entry.used, so a smaller value
     * means the entry was used less recently.
     */
    private static long sequence;
    private static int uploadedThisFrame;

    private CubeHandTexturedRenderer() {}

    /**
     * Call once per frame before any render so that upload resumes with a fresh budget.
     */
    public static void beginFrame() {
        uploadedThisFrame = 0;
    }

    /**
     * Returns false when the stack has no custom data, the extracted layer list is empty, or the
     * entry has failed. Returns true when it drew either the textured artwork or the flat preview.
     */
    public static boolean render(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        CustomData key = stack.get(DataComponents.CUSTOM_DATA);
        if (key == null) return false;

        Entry entry = CACHE.get(key);
        if (HandRenderDiagnostics.enabled()) HandRenderDiagnostics.textureCache(entry != null);
        if (entry == null) {
            // A null result means extraction is not ready yet. No cache entry is made, so the
            // request repeats on the next call while the preview is shown.
            List<ArtworkLayer> extracted = CubeHandNativeCache.request(stack);
            if (extracted == null) {
                preview(stack, pose, buffers);
                return true;
            }
            if (extracted.isEmpty()) return false;
            entry = new Entry();
            // An effectively final copy of the entry, which the lambda needs because entry is
            // reassigned.
            Entry job = entry;
            entry.future = BUILDER.submit(() -> build(job, extracted));
            CACHE.put(key, entry);
        }
        // Stamped before the failure check, so a failed entry stays recent and keeps its slot
        // instead of being rebuilt.
        entry.used = ++sequence;
        if (entry.failed) return false;

        // A non-null cpu means the build thread has published its result. Pages may upload over
        // several frames, and the partial set stays in entry.uploaded.
        if (entry.ready == null && entry.cpu != null) {
            try {
                upload(entry);
            } catch (RuntimeException failure) {
                entry.failed = true;
                retire(entry);
                if (HandRenderDiagnostics.enabled()) Bpp.LOGGER.warn("BPB_HAND_DIAG texture upload failed", failure);
                return false;
            }
        }
        if (entry.ready == null) {
            if (HandRenderDiagnostics.enabled()) HandRenderDiagnostics.texturedPending();
            preview(stack, pose, buffers);
        } else {
            long started = HandRenderDiagnostics.enabled() ? System.nanoTime() : 0L;
            int vertices = draw(entry.ready, stack, context, pose, buffers, light);
            if (started != 0L && HandRenderDiagnostics.enabled()) {
                HandRenderDiagnostics.texturedDraw(vertices, System.nanoTime() - started);
            }
        }
        // Runs after the draw and passes the current key, so the entry just used can never be the
        // one evicted.
        evict(key);
        return true;
    }

    /**
     * Walks backwards so remove(i) does not shift entries that have not been visited yet. With
     * ticks starting at 2, a texture is released on the second tick after it was queued.
     */
    public static void tick() {
        for (int i = RELEASES.size() - 1; i >= 0; i--) {
            PendingRelease pending = RELEASES.get(i);
            if (--pending.ticks <= 0) {
                Minecraft.getInstance().getTextureManager().release(pending.location);
                RELEASES.remove(i);
            }
        }
    }

    /**
     * Touches the cache and textures, so it only runs on the render thread and reschedules itself
     * there otherwise.
     */
    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(CubeHandTexturedRenderer::clear);
            return;
        }
        for (Entry entry : CACHE.values()) {
            // The cancelled flag stops build from publishing a late result. cancel(true)
            // interrupts the worker, which prepare and makeSides check.
            entry.cancelled = true;
            if (entry.future != null) entry.future.cancel(true);
            retire(entry);
        }
        CACHE.clear();
        sequence = 0L;
        uploadedThisFrame = 0;
    }

    /**
     * Uses the same 0.06 offset and 0.88 scale as draw, so the preview covers the same area as the
     * finished artwork. It draws nothing if no front image is available.
     */
    private static void preview(ItemStack stack, PoseStack pose, MultiBufferSource buffers) {
        FlatArtworkRenderer.Image image = CubeFrontImages.get(stack, false, 16);
        if (image == null) return;
        pose.pushPose();
        try {
            pose.translate(0.06D, 0.06D, 0.5D);
            pose.scale(0.88F, 0.88F, 1.0F);
            FlatArtworkRenderer.draw(image, pose, buffers);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Runs on the BUILDER thread. It publishes through the volatile cpu field, or sets failed. A
     * null result caused by cancellation is not marked as failed.
     */
    private static void build(Entry entry, List<ArtworkLayer> layers) {
        long started = HandRenderDiagnostics.enabled() ? System.nanoTime() : 0L;
        try {
            CpuArtwork built = prepare(layers);
            if (built == null && !entry.cancelled) entry.failed = true;
            if (built == null || entry.cancelled) return;
            entry.cpu = built;
            if (started != 0L && HandRenderDiagnostics.enabled()) {
                Bpp.LOGGER.info("BPB_HAND_DIAG texture build ready layers={} pages={} sides={} elapsedMs={}",
                        built.layers.size(), built.pages.size(), built.sideFaces,
                        (System.nanoTime() - started) / 1_000_000.0D);
            }
        } catch (RuntimeException failure) {
            entry.failed = true;
            if (HandRenderDiagnostics.enabled()) Bpp.LOGGER.warn("BPB_HAND_DIAG texture build failed", failure);
        }
    }

    /**
     * Returns null if any layer is invalid, if the build is interrupted, or if no side resolution
     * fits. The caller only submits non-empty lists, so getFirst cannot throw here. Each layer's
     * ratio is measured against the first layer's maxSide.
     */
    private static CpuArtwork prepare(List<ArtworkLayer> input) {
        int largest = input.getFirst().maxSide();
        if (largest <= 0) return null;

        List<PageBuilder> pageBuilders = new ArrayList<>();
        boolean[] hasNormal = new boolean[input.size()];
        boolean[] hasGlow = new boolean[input.size()];
        for (int layerIndex = 0; layerIndex < input.size(); layerIndex++) {
            if (Thread.currentThread().isInterrupted()) return null;
            ArtworkLayer source = input.get(layerIndex);
            // A pixel array must hold exactly width×height values. One bad layer makes the whole
            // artwork fail.
            if (source.width() <= 0 || source.height() <= 0 || source.width() > TILE || source.height() > TILE
                    || source.pixels().length != source.width() * source.height()) {
                return null;
            }
            // Page index is layerIndex/16. Within a page, the column is layerIndex%4 and the row
            // is (layerIndex/4)%4. For example, layer 21 goes to page 1, tile 5, which is at
            // x=128, y=128.
            if (layerIndex % LAYERS_PER_PAGE == 0) pageBuilders.add(new PageBuilder());
            PageBuilder page = pageBuilders.get(layerIndex / LAYERS_PER_PAGE);
            int tileX = (layerIndex % 4) * TILE;
            int tileY = ((layerIndex / 4) % 4) * TILE;
            int[] pixels = source.pixels();
            for (int y = 0; y < source.height(); y++) {
                // Checks for interruption every 16 rows, so a cancelled build stops soon without a
                // check on every pixel.
                if ((y & 15) == 0 && Thread.currentThread().isInterrupted()) return null;
                for (int x = 0; x < source.width(); x++) {
                    // Stored values are bead id plus one, so 0 and any other invalid id leave the
                    // texel empty.
                    int beadId = pixels[y * source.width() + x] - 1;
                    if (!BeadPalette.valid(beadId)) continue;
                    boolean glowing = GlowBeads.isGlowing(beadId);
                    // Tracked per layer because a page's arrays are shared by 16 layers. A
                    // non-null page array does not mean this particular layer has pixels of that
                    // kind.
                    if (glowing) hasGlow[layerIndex] = true;
                    else hasNormal[layerIndex] = true;
                    int rgb = BeadPalette.rgb(beadId);
                    if (glowing) rgb = GlowBeads.glowTint(rgb);
                    int atlasX = tileX + x;
                    int atlasY = tileY + y;
                    page.put(glowing, atlasY * PAGE + atlasX, abgr(rgb));
                }
            }
        }

        List<List<Side>> layerSides = null;
        int sideFaces = 0;
        // Tries coarser side grids until the total number of faces fits SIDE_LIMIT. At resolution
        // 1 each layer is a single cell with at most 4 faces, so only more than 4000 layers can
        // make every resolution fail.
        int[] resolutions = {128, 64, 32, 16, 8, 4, 2, 1};
        for (int resolution : resolutions) {
            List<List<Side>> candidate = makeSides(input, resolution);
            if (candidate != null) {
                layerSides = candidate;
                sideFaces = 0;
                for (List<Side> sides : layerSides) sideFaces += sides.size();
                break;
            }
            if (Thread.currentThread().isInterrupted()) return null;
        }
        if (layerSides == null) return null;

        List<Layer> layers = new ArrayList<>(input.size());
        for (int i = 0; i < input.size(); i++) {
            ArtworkLayer source = input.get(i);
            layers.add(new Layer(
                    source.width(), source.height(), source.offsetX(), source.offsetY(), source.offsetZ(),
                    source.rotX(), source.rotY(), source.rotZ(), (float) source.maxSide() / largest,
                    i / LAYERS_PER_PAGE, i % LAYERS_PER_PAGE, hasNormal[i], hasGlow[i], List.copyOf(layerSides.get(i))));
        }

        List<CpuPage> pages = new ArrayList<>(pageBuilders.size());
        // Estimates memory as 32 bytes per side face plus 4 bytes per page texel. The same formula
        // is used in GpuArtwork.bytes, so the cache budget stays consistent after upload.
        long bytes = sideFaces * 32L;
        for (PageBuilder page : pageBuilders) {
            pages.add(new CpuPage(page.normal, page.glow));
            bytes += page.bytes();
        }
        return new CpuArtwork(List.copyOf(pages), List.copyOf(layers), sideFaces, bytes);
    }

    /** Builds the exposed edge faces of each layer at the given grid resolution; null if over SIDE_LIMIT. */
    private static List<List<Side>> makeSides(List<ArtworkLayer> input, int resolution) {
        List<List<Side>> allSides = new ArrayList<>(input.size());
        int total = 0;
        for (ArtworkLayer layer : input) {
            if (Thread.currentThread().isInterrupted()) return null;
            int scale = Math.max(1, (layer.maxSide() + resolution - 1) / resolution);
            int gridWidth = (layer.width() + scale - 1) / scale;
            int gridHeight = (layer.height() + scale - 1) / scale;
            int[] representative = new int[gridWidth * gridHeight];
            int[] pixels = layer.pixels();
            for (int y = 0; y < layer.height(); y++) {
                for (int x = 0; x < layer.width(); x++) {
                    int encoded = pixels[y * layer.width() + x];
                    int cell = (y / scale) * gridWidth + (x / scale);
                    if (representative[cell] == 0 && BeadPalette.valid(encoded - 1)) representative[cell] = encoded;
                }
            }
            List<Side> sides = new ArrayList<>();
            for (int y = 0; y < gridHeight; y++) {
                for (int x = 0; x < gridWidth; x++) {
                    int encoded = representative[y * gridWidth + x];
                    if (encoded == 0) continue;
                    int beadId = encoded - 1;
                    // A face is emitted only where the cell sits on the grid edge or its neighbour
                    // cell is empty, so faces between filled cells are never built.
                    if (y == 0 || representative[(y - 1) * gridWidth + x] == 0) {
                        sides.add(side(BeadArtworkGeometry.Face.TOP, beadId, x, y, gridWidth, gridHeight));
                    }
                    if (y + 1 == gridHeight || representative[(y + 1) * gridWidth + x] == 0) {
                        sides.add(side(BeadArtworkGeometry.Face.BOTTOM, beadId, x, y, gridWidth, gridHeight));
                    }
                    if (x == 0 || representative[y * gridWidth + x - 1] == 0) {
                        sides.add(side(BeadArtworkGeometry.Face.LEFT, beadId, x, y, gridWidth, gridHeight));
                    }
                    if (x + 1 == gridWidth || representative[y * gridWidth + x + 1] == 0) {
                        sides.add(side(BeadArtworkGeometry.Face.RIGHT, beadId, x, y, gridWidth, gridHeight));
                    }
                    // Checks after every cell, counting earlier layers, so an oversized resolution
                    // is abandoned early.
                    if (total + sides.size() > SIDE_LIMIT) return null;
                }
            }
            total += sides.size();
            allSides.add(sides);
        }
        return allSides;
    }

    /**
     * One cell measures 1/max(gridWidth, gridHeight), so the longer side spans 0..1 and the
     * shorter side is centred. For a 25×20 grid, a cell is 0.04 and yStart is 0.1. Rows are
     * flipped so that row 0 lands at the top.
     */
    private static Side side(BeadArtworkGeometry.Face kind, int beadId, int x, int y, int gridWidth, int gridHeight) {
        float logical = 1.0F / Math.max(gridWidth, gridHeight);
        float xStart = (1.0F - gridWidth * logical) * 0.5F;
        float yStart = (1.0F - gridHeight * logical) * 0.5F;
        boolean glowing = GlowBeads.isGlowing(beadId);
        int rgb = BeadPalette.rgb(beadId);
        if (glowing) rgb = GlowBeads.glowTint(rgb);
        return new Side(kind, rgb, glowing,
                xStart + x * logical, yStart + (gridHeight - y - 1) * logical,
                xStart + (x + 1) * logical, yStart + (gridHeight - y) * logical);
    }

    /**
     * Continues from entry.uploaded.size(). The budget check is skipped while nothing has been
     * uploaded this frame, so a page is always uploaded even if it alone exceeds the budget. Once
     * every page is up, ownership moves to ready and the CPU arrays are dropped.
     */
    private static void upload(Entry entry) {
        CpuArtwork cpu = entry.cpu;
        while (entry.uploaded.size() < cpu.pages.size()) {
            CpuPage page = cpu.pages.get(entry.uploaded.size());
            int bytes = page.bytes();
            if (uploadedThisFrame != 0 && uploadedThisFrame + bytes > UPLOAD_BYTES_PER_FRAME) break;
            long started = HandRenderDiagnostics.enabled() ? System.nanoTime() : 0L;
            entry.uploaded.add(uploadPage(page));
            uploadedThisFrame += bytes;
            if (started != 0L && HandRenderDiagnostics.enabled()) HandRenderDiagnostics.textureUpload(bytes, System.nanoTime() - started);
        }
        if (entry.uploaded.size() == cpu.pages.size()) {
            entry.ready = new GpuArtwork(List.copyOf(entry.uploaded), cpu.layers, cpu.sideFaces);
            entry.cpu = null;
            entry.uploaded.clear();
        }
    }

    /**
     * If the glow registration fails after the normal one succeeded, the normal texture is
     * released, so a page is never left half registered.
     */
    private static GpuPage uploadPage(CpuPage source) {
        TextureManager manager = Minecraft.getInstance().getTextureManager();
        ResourceLocation normal = null;
        ResourceLocation glow = null;
        try {
            if (source.normal != null) normal = register(manager, source.normal);
            if (source.glow != null) glow = register(manager, source.glow);
            return new GpuPage(normal, glow, source.bytes());
        } catch (RuntimeException failure) {
            if (normal != null) manager.release(normal);
            if (glow != null) manager.release(glow);
            throw failure;
        }
    }

    /**
     * Texels that were never written are 0, which means zero alpha, so the cutout render type
     * leaves them undrawn. TextureManager.register returns a newly generated location under this
     * prefix for each texture.
     */
    private static ResourceLocation register(TextureManager manager, int[] source) {
        NativeImage image = new NativeImage(PAGE, PAGE, true);
        DynamicTexture texture = null;
        try {
            for (int y = 0; y < PAGE; y++) {
                for (int x = 0; x < PAGE; x++) image.setPixelRGBA(x, y, source[y * PAGE + x]);
            }
            texture = new DynamicTexture(image);
            // No blur and no mipmaps, so each bead stays a sharp square texel.
            texture.setFilter(false, false);
            return manager.register("bpb_cube_hand", texture);
        } catch (RuntimeException failure) {
            // Once the DynamicTexture exists it owns the image, so it is closed instead of the
            // image.
            if (texture != null) texture.close();
            else image.close();
            throw failure;
        }
    }

    /**
     * Returns the number of vertices submitted, for diagnostics. The lightmap is always full
     * bright, so light reaches planes through vertex colour and reaches side faces through
     * applyLight.
     */
    private static int draw(
            GpuArtwork artwork,
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack pose,
            MultiBufferSource buffers,
            int light
    ) {
        float skyLight = ArtworkLighting.factor(light);
        // The light factor is scaled into a grey level from 0 to 255. For example, a factor of 0.5
        // becomes 128.
        int textureLight = Math.max(0, Math.min(255, Math.round(skyLight * 255.0F)));
        int drawnVertices = 0;
        pose.pushPose();
        try {
            pose.translate(0.06D, 0.06D, 0.5D);
            pose.scale(0.88F, 0.88F, 1.0F);
            // The per-item display offset, rotation and scale only apply in first-person contexts,
            // and only when they differ from identity.
            if (context.firstPerson()) {
                ThreeDDisplay display = ThreeDDisplay.read(stack);
                if (display != null && !display.isItemIdentity()) {
                    pose.translate(display.itemX(), display.itemY(), display.itemZ());
                    pose.mulPose(new Quaternionf().rotationXYZ(
                            (float) Math.toRadians(display.itemRX()),
                            (float) Math.toRadians(display.itemRY()),
                            (float) Math.toRadians(display.itemRZ())));
                    pose.scale(display.itemScale(), display.itemScale(), display.itemScale());
                }
            }

            for (Layer layer : artwork.layers) {
                pose.pushPose();
                try {
                    // Layer offsets are stored in sixteenths of a block.
                    pose.translate(layer.x / 16.0F, layer.y / 16.0F, layer.z / 16.0F);
                    pose.translate(0.5F - layer.ratio * 0.5F, 0.5F - layer.ratio * 0.5F, 0.0F);
                    if (layer.rx != 0 || layer.ry != 0 || layer.rz != 0) {
                        pose.mulPose(new Quaternionf().rotationXYZ(
                                (float) Math.toRadians(layer.rx),
                                (float) Math.toRadians(layer.ry),
                                (float) Math.toRadians(layer.rz)));
                    }
                    pose.scale(layer.ratio, layer.ratio, 1.0F);
                    pose.translate(-0.5F, -0.5F, 0.0F);

                    GpuPage page = artwork.pages.get(layer.page);
                    if (layer.hasNormal && page.normal != null) {
                        drawnVertices += drawPlane(page.normal, layer, pose, buffers, textureLight);
                    }
                    if (layer.hasGlow && page.glow != null) {
                        // Glow planes always use full brightness (0xFF) instead of the sky-light
                        // grey.
                        drawnVertices += drawPlane(page.glow, layer, pose, buffers, 0xFF);
                    }
                    if (!layer.sides.isEmpty()) {
                        // Side faces use debugQuads, so their colour comes only from the CPU-lit
                        // rgb and no texture is used.
                        VertexConsumer sides = buffers.getBuffer(RenderType.debugQuads());
                        for (Side side : layer.sides) {
                            int rgb = side.glowing ? side.rgb : GlowBeads.applyLight(side.rgb, skyLight);
                            BeadRendering.artworkFace(
                                    pose, sides, side.kind, rgb,
                                    side.left, side.bottom, side.right, side.top);
                            drawnVertices += 4;
                        }
                    }
                } finally {
                    pose.popPose();
                }
            }
        } finally {
            pose.popPose();
        }
        return drawnVertices;
    }

    /**
     * Centres the layer in the unit square the same way side does. UVs select its tile. For a
     * 100×50 layer in tile 5, the square runs from y=0.25 to 0.75 and U runs from 128/512 to
     * 228/512. Front and back faces sit half a sixteenth apart, each with its own normal.
     */
    private static int drawPlane(ResourceLocation texture, Layer layer, PoseStack pose, MultiBufferSource buffers, int light) {
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
        float pixel = 1.0F / Math.max(layer.width, layer.height);
        float left = (1.0F - layer.width * pixel) * 0.5F;
        float bottom = (1.0F - layer.height * pixel) * 0.5F;
        float right = left + layer.width * pixel;
        float top = bottom + layer.height * pixel;
        float depth = 0.5F / 16.0F;
        int tileX = (layer.tile % 4) * TILE;
        int tileY = (layer.tile / 4) * TILE;
        float leftU = tileX / (float) PAGE;
        float rightU = (tileX + layer.width) / (float) PAGE;
        float topV = tileY / (float) PAGE;
        float bottomV = (tileY + layer.height) / (float) PAGE;
        PoseStack.Pose transform = pose.last();

        vertex(vertices, transform, left, bottom, depth, leftU, bottomV, light, 1.0F);
        vertex(vertices, transform, right, bottom, depth, rightU, bottomV, light, 1.0F);
        vertex(vertices, transform, right, top, depth, rightU, topV, light, 1.0F);
        vertex(vertices, transform, left, top, depth, leftU, topV, light, 1.0F);
        // The back face lists its corners in reverse order so it faces −Z.
        vertex(vertices, transform, right, bottom, -depth, rightU, bottomV, light, -1.0F);
        vertex(vertices, transform, left, bottom, -depth, leftU, bottomV, light, -1.0F);
        vertex(vertices, transform, left, top, -depth, leftU, topV, light, -1.0F);
        vertex(vertices, transform, right, top, -depth, rightU, topV, light, -1.0F);
        return 8;
    }

    private static void vertex(
            VertexConsumer out, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int light, float normalZ
    ) {
        // All three colour channels carry the light level.
        out.addVertex(pose, x, y, z)
                .setColor(light, light, light, 0xFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0.0F, 0.0F, normalZ);
    }

    /** RGBA bytes are stored little-endian by NativeImage, so this is ABGR for RGBA32. */
    private static int abgr(int rgb) {
        return 0xFF00_0000 | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >>> 16) & 0xFF);
    }

    /**
     * Removes the entry with the smallest used stamp, never the active one, until the cache holds
     * at most 64 entries and fits the configured byte budget. If only the active entry is left, it
     * returns even when still over budget.
     */
    private static void evict(CustomData active) {
        while (CACHE.size() > 64 || bytes() > BppClientConfig.textureCacheBytes()) {
            CustomData eldest = null;
            long age = Long.MAX_VALUE;
            for (Map.Entry<CustomData, Entry> item : CACHE.entrySet()) {
                if (item.getKey() != active && item.getValue().used < age) {
                    eldest = item.getKey();
                    age = item.getValue().used;
                }
            }
            if (eldest == null) return;
            Entry removed = CACHE.remove(eldest);
            removed.cancelled = true;
            if (removed.future != null) removed.future.cancel(true);
            retire(removed);
        }
    }

    /**
     * Counts CPU data, finished GPU artwork and any partially uploaded pages. During an upload,
     * the pages already sent appear both in cpu and in uploaded.
     */
    private static long bytes() {
        long total = 0L;
        for (Entry entry : CACHE.values()) {
            if (entry.cpu != null) total += entry.cpu.bytes;
            if (entry.ready != null) total += entry.ready.bytes();
            for (GpuPage page : entry.uploaded) total += page.bytes;
        }
        return total;
    }

    /**
     * Release is delayed through RELEASES instead of being immediate. Clearing the fields drops
     * the entry's bytes from bytes().
     */
    private static void retire(Entry entry) {
        if (entry.ready != null) {
            for (GpuPage page : entry.ready.pages) queueRelease(page);
        }
        for (GpuPage page : entry.uploaded) queueRelease(page);
        entry.uploaded.clear();
        entry.ready = null;
        entry.cpu = null;
    }

    private static void queueRelease(GpuPage page) {
        if (page.normal != null) RELEASES.add(new PendingRelease(page.normal));
        if (page.glow != null) RELEASES.add(new PendingRelease(page.glow));
    }

    private static final class Entry {
        /**
         * cpu, failed and cancelled are written by the build thread and read by the render thread,
         * so they are volatile. The other fields are only used on the render thread.
         */
        volatile CpuArtwork cpu;
        volatile boolean failed;
        volatile boolean cancelled;
        GpuArtwork ready;
        final List<GpuPage> uploaded = new ArrayList<>();
        Future<?> future;
        long used;
    }

    /**
     * x, y and z are offsets in sixteenths. rx, ry and rz are degrees. page is an index into the
     * artwork's pages, and tile is a slot from 0 to 15 within that page.
     */
    private record Layer(
            int width, int height, int x, int y, int z,
            int rx, int ry, int rz, float ratio, int page, int tile,
            boolean hasNormal, boolean hasGlow, List<Side> sides) {}

    /**
     * Corner coordinates are in the layer's unit square, before the layer transform.
     */
    private record Side(
            BeadArtworkGeometry.Face kind, int rgb, boolean glowing,
            float left, float bottom, float right, float top) {}

    /**
     * Four bytes per texel, so each present array costs 1 MiB.
     */
    private record CpuPage(int[] normal, int[] glow) {
        int bytes() {
            return (normal == null ? 0 : normal.length * 4) + (glow == null ? 0 : glow.length * 4);
        }
    }

    private record CpuArtwork(List<CpuPage> pages, List<Layer> layers, int sideFaces, long bytes) {}

    private record GpuPage(ResourceLocation normal, ResourceLocation glow, int bytes) {}

    private record GpuArtwork(List<GpuPage> pages, List<Layer> layers, int sideFaces) {
        long bytes() {
            long total = sideFaces * 32L;
            for (GpuPage page : pages) total += page.bytes;
            return total;
        }
    }

    /**
     * Each array is allocated only when the first pixel of its kind arrives, so a page with no
     * glowing beads never gets a glow texture.
     */
    private static final class PageBuilder {
        int[] normal;
        int[] glow;

        void put(boolean glowing, int index, int abgr) {
            if (glowing) {
                if (glow == null) glow = new int[PAGE * PAGE];
                glow[index] = abgr;
            } else {
                if (normal == null) normal = new int[PAGE * PAGE];
                normal[index] = abgr;
            }
        }

        int bytes() {
            return (normal == null ? 0 : normal.length * 4) + (glow == null ? 0 : glow.length * 4);
        }
    }

    private static final class PendingRelease {
        final ResourceLocation location;
        /**
         * Decremented before it is tested, so the release happens on the second call to tick.
         */
        int ticks = 2;

        PendingRelease(ResourceLocation location) { this.location = location; }
    }
}
