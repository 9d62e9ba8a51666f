/*
 * Writes an HTTP response body to a file encrypted with Conceal, and builds the Crypto object for
 * it. writeEncryptedFile reads the whole body into memory, creates the target file, gets a Crypto
 * from createCrypto and streams the bytes through its cipher stream under the entity
 * Application.CLIENT_SECRET.
 */
package de.ov.epaper.toast;

import android.content.Context;

import com.squareup.okhttp.Response;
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

    public static void writeEncryptedFile(Context context, String path, Response response) throws CryptoInitializationException, IOException {
        // The body's content length must be known: commons-io reads exactly that many bytes,
        // rejects a negative size and fails if the stream ends early.
        byte[] bytes = org.apache.commons.io.IOUtils.toByteArray(response.body().byteStream(), (int) response.body().contentLength());
        File target = new File(path);
        if (!target.exists()) {
            target.createNewFile();
        }

        Crypto crypto = createCrypto(context);

        if (!crypto.isAvailable()) {
            // Nothing can be written without the cipher: the empty file goes and the caller is told.
            target.delete();
            throw new IOException("crypt not available");
        } else {
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(target));
            // Reading the file back needs the same entity value and the same key chain.
            Entity entity = new Entity(Application.CLIENT_SECRET);
            OutputStream out = crypto.getCipherOutputStream(fos, entity);
            out.write(bytes);
            out.close();
        }

    }

    /** The crypto the issue files are written with; the reader decrypts with the same one. */
    public static Crypto createCrypto(Context context) {
        // Tries the older key chain with the system native library first. Only if that Crypto is
        // unavailable does it switch to a 256-bit key chain from AndroidConceal, whose
        // availability the caller checks.
        com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain keyChain = new com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain(context);
        Crypto crypto = new Crypto(keyChain,
                new SystemNativeCryptoLibrary());

        if (!crypto.isAvailable()) {
            System.out.println("crypt (old) not available");
            keyChain = new com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);
            crypto = com.facebook.android.crypto.keychain.AndroidConceal.get().createDefaultCrypto(keyChain);
        }
        return crypto;
    }

}
