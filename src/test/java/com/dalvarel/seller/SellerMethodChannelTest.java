/*
 * Checks the compressImage channel method end to end. Each test gets a running main activity past
 * the splash, builds JPEGs with a chosen EXIF orientation in a temporary folder, and sends calls
 * through Launch.call. Each reply string is read as success plus an output path, or as an error
 * code plus details.
 */
package com.dalvarel.seller;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SellerMethodChannelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity main;

    @Before
    public void startApp() throws Exception {
        Activity splash = Launch.launch();
        Launch.answerPermission(splash, true);
        main = Launch.next(splash);
    }

    /** A noisy 200x100 JPEG over 10 KB: left half red, right half blue. */
    private String jpeg(String name, int orientation) throws Exception {
        // Seed 1 draws the same pixels on every run, so the file size and the outcome repeat.
        Random random = new Random(1);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                int n = random.nextInt(56);
                // n is 0 to 55, so red pixels keep red at 200 to 255 over blue at 55 at most, and
                // blue pixels the reverse, a margin that JPEG loss can't erase.
                bitmap.setPixel(x, y, x < 100 ? Color.rgb(200 + n, n, n) : Color.rgb(n, n, 200 + n));
            }
        }
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The tag is written after the pixels, so the stored pixels stay unturned and only the tag
        // asks for a turn.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file.getPath();
    }

    private String compress(String path) throws Exception {
        // maxSize 10 asks for at most 10240 bytes.
        return Launch.call(main, "compressImage", path, 10);
    }

    private static boolean red(int pixel) {
        return Color.red(pixel) > Color.blue(pixel);
    }

    @Test
    public void compressImageGoesBelowMaxSizeAndTurnsUpright() throws Exception {
        String turned = jpeg("turned.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        long sourceSize = new File(turned).length();
        String reply = compress(turned);
        assertTrue(reply, reply.startsWith("success "));
        // The reply is "success " and then the path, so the path starts at index 8.
        assertTrue(new File(reply.substring(8)).length() <= 10 * 1024);
        // The source keeps its size, because the output goes to a new file.
        assertEquals(sourceSize, new File(turned).length());
        Bitmap upright = BitmapFactory.decodeFile(reply.substring(8));
        // 200x100 turned 90 degrees is 100 wide and 200 tall, so (50, 150) lies in the lower half.
        assertEquals(100, upright.getWidth());
        // Turned clockwise: the left (red) half is on top.
        assertTrue(red(upright.getPixel(50, 50)) && !red(upright.getPixel(50, 150)));

        reply = compress(jpeg("plain.jpg", ExifInterface.ORIENTATION_NORMAL));
        Bitmap unturned = BitmapFactory.decodeFile(reply.substring(8));
        assertEquals(200, unturned.getWidth());
        assertTrue(red(unturned.getPixel(50, 50)) && !red(unturned.getPixel(150, 50)));
    }

    @Test
    public void failuresAndUnknownMethodsGetTheirReplies() throws Exception {
        File text = folder.newFile("note.jpg");
        Files.write(text.toPath(), "no image".getBytes());
        assertTrue(compress(text.getPath()).startsWith("error 图片格式不对"));

        String plain = jpeg("plain.jpg", ExifInterface.ORIENTATION_NORMAL);
        // A directory at the output path makes the file write fail, and the reply then carries the
        // exception as details.
        new File(plain + ".compressed.jpg").mkdir();
        String reply = compress(plain);
        assertTrue(reply, reply.startsWith("error 压缩失败 java.io.FileNotFoundException"));

        // A method name with no case gets notImplemented.
        assertEquals("notImplemented", Launch.call(main, "unknown", null, 0));
    }
}
