// Stand-in for Minecraft's Component: a translatable text, rendered in English from every
// assets/<namespace>/lang/en_us.json on the classpath (the key itself when none has it).
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;

public class Component {
    private static Map<String, String> english;

    private final String key;
    private final Object[] args;
    private ChatFormatting style;

    private Component(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    public Component withStyle(ChatFormatting style) {
        this.style = style;
        return this;
    }

    /** The English text, with each argument (a component rendered in turn) put in its place. */
    public String getString() {
        // Texts always come from the en_us.json files, whereas the game looks up the player's
        // chosen language.
        String text = language().get(key);
        if (text == null) return key;
        Object[] rendered = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            rendered[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        // String.format accepts any Java conversion, whereas the game's own substitution handles
        // only %s, %n$s and %%.
        return String.format(Locale.ROOT, text, rendered);
    }

    private static synchronized Map<String, String> language() {
        if (english != null) return english;
        Map<String, String> texts = new HashMap<>();
        try {
            for (URL url : Collections.list(Component.class.getClassLoader().getResources("assets"))) {
                Path assets = url.getProtocol().equals("jar")
                        ? FileSystems.newFileSystem(url.toURI(), Map.of()).getPath("assets")
                        : Path.of(url.toURI());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path lang : namespaces.map(ns -> ns.resolve("lang").resolve("en_us.json"))
                            .filter(Files::isRegularFile).toList()) {
                        texts.putAll(new Gson().fromJson(Files.readString(lang),
                                new TypeToken<Map<String, String>>() {}.getType()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        english = texts;
        return english;
    }
}
