// Stand-in (plain host) for the game's image in native memory: a java.awt image read from and
// written to PNG, with ARGB pixels.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    /**
     * Ignores clear: pixels always start zeroed, whereas the game's image leaves them unset when
     * clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
        if (read == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(read.getWidth(), read.getHeight(), false);
        out.image.getGraphics().drawImage(read, 0, 0, null);
        return out;
    }

    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
    public int getPixel(int x, int y) { return image.getRGB(x, y); }
    public void setPixel(int x, int y, int argb) { image.setRGB(x, y, argb); }

    public void writeToFile(Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    /**
     * Frees nothing; the game's image releases its native memory here.
     */
    @Override
    public void close() {}
}
