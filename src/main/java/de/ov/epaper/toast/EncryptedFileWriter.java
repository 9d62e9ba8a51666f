package de.ov.epaper.toast;

import android.content.Context;

import com.f.a.y;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import de.ov.epaper.Application;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptedFileWriter {

    public static void writeEncryptedFile(Context context, String path, y response) throws CryptoInitializationException, IOException {
        byte[] bytes = com.a.b.c.a_2.a(response.g().b(), (int) response.g().a());
        File target = new File(path);
        if (!target.exists()) {
            target.createNewFile();
        }

        com.facebook.a.a.a.d keyChain = new com.facebook.a.a.a.d(context);
        Crypto crypto = new Crypto(keyChain,
                new SystemNativeCryptoLibrary());

        if (!crypto.isAvailable()) {
            System.out.println("crypt (old) not available");
            keyChain = new com.facebook.a.a.a.d(context, CryptoConfig.KEY_256);
            crypto = com.facebook.a.a.a.a_2.a().createDefaultCrypto(keyChain);
        }

        if (!crypto.isAvailable()) {
            System.out.println("crypt not available");
        } else {
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(target));
            Entity entity = new Entity(Application.CLIENT_SECRET);
            OutputStream out = crypto.getCipherOutputStream(fos, entity);
            out.write(bytes);
            out.close();
        }

    }

}
