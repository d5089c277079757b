// Stand-in for the Aspose.Words API (com.aspose.words).
package com.aspose.words;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

/** The picture bytes of an image shape. */
public class ImageData {
    private byte[] imageBytes;

    public byte[] getImageBytes() { return imageBytes; }
    public void setImageBytes(byte[] imageBytes) { this.imageBytes = imageBytes; }
    public boolean hasImage() { return imageBytes != null; }

    public void setImage(InputStream stream) throws IOException {
        imageBytes = stream.readAllBytes();
    }

    public void setImage(String fileName) throws IOException {
        imageBytes = Files.readAllBytes(Paths.get(fileName));
    }

    public void setImage(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        imageBytes = out.toByteArray();
    }

    BufferedImage read() {
        try {
            return imageBytes == null ? null : ImageIO.read(new java.io.ByteArrayInputStream(imageBytes));
        } catch (IOException e) {
            return null;
        }
    }
}
