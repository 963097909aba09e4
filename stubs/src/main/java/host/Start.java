package host;

import com.brainlayers.content.pegboard.PegboardContent;
import com.ccb.cube.item.BlueprintCodec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * The start: plays the host for the artwork files named on the command line and prints what the last frame drew.
 * <pre>start [--server] [--no-ppbule] [--game-dir DIR] [--seconds N] FILE...</pre>
 * A file is a grid of bead codes (palette index + 1; 0 or '.' for none), one row a line; a 3D file has
 * {@code layer X Y Z RX RY RZ} lines each followed by its grid, and may have {@code display X Y Z RX RY RZ SCALE}
 * and {@code count N} lines. Lines starting with '#' are comments.
 */
public final class Start {
    private static final int MAX_FRAMES = 600;
    private static final int STABLE_FRAMES = 60;

    private Start() {
    }

    private record Artwork(String name, ItemStack stack, ItemStack paper, ItemEntity drop, ItemFrame itemFrame) {
    }

    public static void main(String[] args) throws Exception {
        Dist dist = Dist.CLIENT;
        boolean ppbule = true;
        Path gameDir = Path.of("run");
        long seconds = 0;
        List<Path> files = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "--server" -> dist = Dist.DEDICATED_SERVER;
                case "--no-ppbule" -> ppbule = false;
                case "--game-dir" -> gameDir = Path.of(args[++index]);
                case "--seconds" -> seconds = Long.parseLong(args[++index]);
                default -> files.add(Path.of(args[index]));
            }
        }
        Host host = Host.start(dist, ppbule, gameDir);
        System.out.println("host: " + dist + (ppbule ? ", ppbule loaded" : ", ppbule not loaded") + ", game dir "
                + gameDir.toAbsolutePath().normalize());
        for (var mod : host.mods) {
            System.out.println("mod " + mod.getModId() + ": configs " + mod.getConfigs().size() + ", config screen "
                    + mod.getCustomExtension(IConfigScreenFactory.class).isPresent()
                    + ", reload listeners " + host.reloadListeners.size());
            for (var config : mod.getConfigs()) {
                StringBuilder settings = new StringBuilder("settings (" + config.getFileName() + "):");
                for (var value : config.getSpec().getValues()) {
                    settings.append(' ').append(String.join(".", value.getPath())).append('=').append(value.get());
                }
                System.out.println(settings);
            }
        }
        if (dist == Dist.DEDICATED_SERVER) return;

        List<Artwork> artworks = new ArrayList<>();
        for (Path file : files) artworks.add(read(host, file));
        Map<String, String> last = new LinkedHashMap<>();
        Map<String, Frame> frames = new LinkedHashMap<>();
        int stable = 0;
        int frame = 0;
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (frame < MAX_FRAMES && stable < STABLE_FRAMES || System.nanoTime() < end) {
            Map<String, String> now = new LinkedHashMap<>();
            host.frame(() -> {
                for (Artwork artwork : artworks) {
                    List<Map.Entry<String, ItemStack>> items = new ArrayList<>();
                    items.add(Map.entry(artwork.name, artwork.stack));
                    if (artwork.paper != null) items.add(Map.entry(artwork.name + " (pattern paper)", artwork.paper));
                    for (Map.Entry<String, ItemStack> item : items) {
                        frames.put(item.getKey() + " | hand", host.drawHand(item.getValue(),
                                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND));
                        frames.put(item.getKey() + " | inventory", host.drawGui(item.getValue()));
                    }
                    frames.put(artwork.name + " | ground", host.drawDrop(artwork.drop));
                    frames.put(artwork.name + " | item frame", host.drawFrame(artwork.itemFrame));
                }
                frames.forEach((place, drawn) -> now.put(place, drawn.summary() + drawn.slotGrid(16)));
            });
            stable = now.equals(last) ? stable + 1 : 0;
            last = now;
            frame++;
            Thread.sleep(16);
        }
        System.out.println("frames run: " + frame + (stable >= STABLE_FRAMES ? " (settled)" : " (still changing)"));
        for (Map.Entry<String, Frame> entry : frames.entrySet()) {
            System.out.println(entry.getKey() + ": " + entry.getValue().summary());
            if (entry.getKey().endsWith("| inventory")) {
                for (String row : entry.getValue().slotGrid(16)) System.out.println("    " + row);
            }
        }
        System.out.println("textures held: " + host.minecraft.getTextureManager().size());
        System.exit(0);
    }

    private static Artwork read(Host host, Path file) throws Exception {
        ItemStack stack = artwork(Files.readAllLines(file));
        boolean cube = stack.get(DataComponents.CUSTOM_DATA).copyTag().contains("ppbule:3d");
        return new Artwork(file.getFileName().toString(), stack, cube ? null : patternPaper(stack),
                host.drop(stack, 0, 0, 2), host.itemFrame(stack));
    }

    /** An artwork item from the lines of an artwork file. */
    public static ItemStack artwork(List<String> lines) {
        CompoundTag tag = new CompoundTag();
        int count = 1;
        ListTag layers = new ListTag();
        CompoundTag display = null;
        List<int[]> grid = new ArrayList<>();
        CompoundTag layer = null;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "count" -> count = Integer.parseInt(words[1]);
                case "display" -> {
                    display = new CompoundTag();
                    String[] keys = {"ItemX", "ItemY", "ItemZ", "ItemRX", "ItemRY", "ItemRZ", "ItemScale"};
                    for (int index = 0; index < keys.length && index + 1 < words.length; index++) {
                        display.putFloat(keys[index], Float.parseFloat(words[index + 1]));
                    }
                }
                case "layer" -> {
                    finishLayer(layer, grid, layers);
                    layer = new CompoundTag();
                    String[] keys = {"X", "Y", "Z", "RX", "RY", "RZ"};
                    for (int index = 0; index < keys.length && index + 1 < words.length; index++) {
                        layer.putInt(keys[index], Integer.parseInt(words[index + 1]));
                    }
                }
                default -> {
                    int[] row = new int[words.length];
                    for (int index = 0; index < words.length; index++) {
                        row[index] = words[index].equals(".") ? 0 : Integer.parseInt(words[index]);
                    }
                    grid.add(row);
                }
            }
        }
        finishLayer(layer, grid, layers);
        if (!layers.isEmpty()) {
            CompoundTag artwork = new CompoundTag();
            artwork.putInt("Version", 2);
            artwork.put("Layers", layers);
            if (display != null) artwork.put("Display", display);
            tag.put("ppbule:3d", artwork);
        } else {
            int height = grid.size();
            int width = grid.stream().mapToInt(row -> row.length).max().orElse(0);
            tag.putInt("Width", width);
            tag.putInt("Height", height);
            tag.putIntArray("Pixels", flatten(grid, width, height));
        }
        ItemStack stack = new ItemStack(PegboardContent.ARTWORK.get(), count);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** Pattern paper for a 2D artwork: its pattern in a square of the longer side, nothing placed yet. */
    public static ItemStack patternPaper(ItemStack artwork) {
        CompoundTag tag = artwork.get(DataComponents.CUSTOM_DATA).copyTag();
        int width = tag.getInt("Width");
        int size = Math.max(width, tag.getInt("Height"));
        int[] pixels = tag.getIntArray("Pixels");
        int[] square = new int[size * size];
        for (int index = 0; index < pixels.length; index++) {
            square[index / width * size + index % width] = pixels[index];
        }
        CompoundTag pattern = new CompoundTag();
        pattern.putInt("Size", size);
        pattern.putIntArray("Pixels", square);
        ItemStack paper = new ItemStack(PegboardContent.PATTERN_PAPER.get(), 1);
        paper.set(DataComponents.CUSTOM_DATA, CustomData.of(pattern));
        return paper;
    }

    private static void finishLayer(CompoundTag layer, List<int[]> grid, ListTag layers) {
        if (layer == null) return;
        int height = grid.size();
        int width = grid.stream().mapToInt(row -> row.length).max().orElse(0);
        layer.putInt("W", width);
        layer.putInt("H", height);
        layer.putByteArray("Pixels", BlueprintCodec.pack(flatten(grid, width, height), 14));
        layers.add(layer);
        grid.clear();
    }

    /** The grid's rows, each padded with empty cells to the width, in a width x height array. */
    private static int[] flatten(List<int[]> grid, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < grid.size() && y < height; y++) {
            System.arraycopy(grid.get(y), 0, pixels, y * width, Math.min(width, grid.get(y).length));
        }
        return pixels;
    }
}
