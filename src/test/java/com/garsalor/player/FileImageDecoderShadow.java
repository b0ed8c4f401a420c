package com.garsalor.player;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host side (robolectric.properties): Robolectric's legacy graphics on SDK 35 has no decoder for a
 * file descriptor, so ImageView.setImageURI(file) fails; this reads the file as a stream instead,
 * which it does decode, as a device decodes the descriptor.
 */
@Implements(ImageDecoder.class)
public class FileImageDecoderShadow extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return ReflectionHelpers.callStaticMethod(ImageDecoder.class, "createFromStream",
                ClassParameter.from(InputStream.class, new FileInputStream(fd)), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, preferAnimation), ClassParameter.from(ImageDecoder.Source.class, source));
    }
}
