package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Stand-in for NeoForge's ModConfigSpec: typed values in sections, loaded from a TOML file (night-config).
 * A missing file is written with the defaults; a missing, mistyped or out-of-range value takes its default
 * and is corrected in the file.
 */
public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    public void load(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().sync().build()) {
            config.load();
            boolean corrected = false;
            for (ConfigValue<?> value : values) {
                // NeoForge's correction also removes entries the spec does not define; here they
                // stay in the file.
                if (value.accept(config.get(value.path))) continue;
                value.reset();
                config.set(value.path, value.serialized());
                if (value.comment != null) config.setComment(value.path, value.comment);
                corrected = true;
            }
            if (corrected) config.save();
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder push(String section) {
            path.add(section);
            return this;
        }

        public Builder pop() {
            path.removeLast();
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder translation(String translation) {
            this.translation = translation;
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            IntValue value = new IntValue(min, max);
            value.comment = (comment == null ? "" : comment + "\n") + "Range: " + min + " ~ " + max;
            return add(value, name, defaultValue);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            // NeoForge adds the allowed values to the comment; here the comment stays as given.
            return add(new EnumValue<>(defaultValue.getDeclaringClass()), name, defaultValue);
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <T, V extends ConfigValue<T>> V add(V value, String name, T defaultValue) {
            value.path = new ArrayList<>(path);
            value.path.add(name);
            value.defaultValue = defaultValue;
            value.value = defaultValue;
            if (value.comment == null) value.comment = comment;
            value.translation = translation;
            values.add(value);
            comment = null;
            translation = null;
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        String comment;
        String translation;
        T defaultValue;
        T value;

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            // NeoForge also puts the value into the loaded config; here only this field changes
            // and the file never sees it.
            this.value = value;
        }

        public List<String> getPath() {
            return path;
        }

        public String getTranslationKey() {
            return translation;
        }

        void reset() {
            value = defaultValue;
        }

        /** Takes the file's value when it is valid. */
        abstract boolean accept(Object raw);

        Object serialized() {
            return defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        @Override
        boolean accept(Object raw) {
            if (!(raw instanceof Boolean flag)) return false;
            value = flag;
            return true;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        boolean accept(Object raw) {
            if (!(raw instanceof Number number) || number.longValue() < min || number.longValue() > max
                    || !(raw instanceof Integer || raw instanceof Long)) return false;
            value = number.intValue();
            return true;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(Class<T> type) {
            this.type = type;
        }

        @Override
        boolean accept(Object raw) {
            if (!(raw instanceof String name)) return false;
            try {
                value = Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
                return true;
            } catch (IllegalArgumentException unknown) {
                return false;
            }
        }

        @Override
        Object serialized() {
            return defaultValue.name();
        }
    }
}
