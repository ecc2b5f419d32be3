/*
 * Stand-in for the phone's SD card: not part of the app. It makes sample media in folders below a card
 * three levels deep, as a phone's /storage/emulated/0 is (/tmp/<name>/0/Music/...), since ScanService
 * groups by the folder below the card, and does the host's part in Robolectric: the card is mounted
 * there, the platform's MIME table knows the sample types, and its video decoder gives a frame of each
 * sample video. The media are made up: pictures are real images, sound and video files only carry
 * their format's first bytes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class SdCard {
    private static File root;

    /** Mounts the card, made once a run; returns its folder. */
    public static synchronized File mount() throws IOException {
        if (root == null) {
            root = new File(Files.createTempDirectory(new File("/tmp").toPath(), "sdcard").toFile(), "0");
            long now = System.currentTimeMillis();
            media(new File(root, "Music/first song.mp3"), 6000, "ID3");
            media(new File(root, "Music/second.mp3"), 5000, "ID3");
            media(new File(root, "Music/Mixed.Case.MP3"), 4000, "ID3");
            media(new File(root, "Music/tiny.mp3"), 100, "ID3");
            media(new File(root, "loose.mp3"), 3000, "ID3");
            picture(new File(root, "DCIM/old.jpg"), "jpg", now - 300000);
            picture(new File(root, "DCIM/new.jpg"), "jpg", now - 100000);
            picture(new File(root, "DCIM/mid.png"), "png", now - 200000);
            picture(new File(root, "Pictures/\u5149 light.jpg"), "jpg", now);
            media(new File(root, "Movies/clip.mp4"), 9000, "\0\0\0\u0018ftypmp42");
            media(new File(root, "Movies/trailer.3gp"), 7000, "\0\0\0\u0018ftyp3gp4");
            media(new File(root, "Documents/readme.xyz"), 5000, "text");
            media(new File(root, "Documents/NOEXTENSION"), 5000, "text");
        }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the phone's video decoder: a frame of each sample video
        int color = 0xFF1565C0;
        for (String video : new String[] { "Movies/clip.mp4", "Movies/trailer.3gp" }) {
            Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            ShadowMediaMetadataRetriever.addFrame(new File(root, video).getPath(), 1, frame);
            color = 0xFFC62828;
        }
        String[][] types = { { "mp3", "audio/mpeg" }, { "jpg", "image/jpeg" }, { "png", "image/png" },
                { "mp4", "video/mp4" }, { "3gp", "video/3gpp" } };
        for (String[] type : types) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        return root;
    }

    private static void media(File file, int size, String head) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        System.arraycopy(head.getBytes("ISO-8859-1"), 0, data, 0, head.length());
        Files.write(file.toPath(), data);
    }

    private static void picture(File file, String format, long modified) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(modified);
        int base = random.nextInt(0xffffff);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, base ^ random.nextInt(0x1f1f1f));
            }
        }
        ImageIO.write(image, format, file);
        file.setLastModified(modified);
    }
}
