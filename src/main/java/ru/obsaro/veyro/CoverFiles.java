package ru.obsaro.veyro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;

final class CoverFiles {
    static File file(Context context, String owner, String path) {
        return new File(context.getFilesDir(), "artwork/" + owner + "/" + Identity.key(path));
    }

    static boolean fresh(File file) {
        // 86,400,000 ms is 24 hours, so a file modified 25 hours ago counts as stale.
        return file.isFile() && System.currentTimeMillis() - file.lastModified() < 86_400_000L;
    }

    static File cache(Context context, String owner, String base, String path,
                      Map<String, String> headers) throws IOException {
        File destination = file(context, owner, path);
        // A null or empty path returns the destination without downloading, so the returned file
        // may not exist.
        if (fresh(destination) || path == null || path.isEmpty()) return destination;
        String url = URI.create(base).resolve(path).toString();
        if (!url.startsWith("https://"))
            throw new IOException("Cover artwork requires HTTPS");
        // For a same-origin URL under base, the text after base is passed as the path so that
        // Api.open prefixes base again and applies its session and redirect handling; any other
        // URL is fetched as it is.
        boolean hub = Identity.sameOrigin(base, url) && url.startsWith(base);
        HttpURLConnection connection = hub
            ? Api.open(base, url.substring(base.length()), "GET", null, headers)
            : (HttpURLConnection) new URL(url).openConnection();
        if (!hub) {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        }
        try {
            // Only 200 is accepted; other 2xx codes such as 206 that Api.open lets through are
            // rejected here.
            if (connection.getResponseCode() != 200)
                throw new IOException("Cover artwork is unavailable");
            String contentType = connection.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("image/"))
                throw new IOException("Cover response is not an image");
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192]; int read;
                while ((read = input.read(chunk)) != -1) {
                    image.write(chunk, 0, read);
                    // The size is checked after each chunk, so the buffer can exceed 3 MiB by up
                    // to 8192 bytes before the read fails.
                    if (image.size() > 3 * 1024 * 1024)
                        throw new IOException("Cover artwork exceeds the size limit");
                }
            }
            destination.getParentFile().mkdirs();
            File temporary = File.createTempFile("cover-", ".tmp", destination.getParentFile());
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    image.writeTo(output); output.getFD().sync();
                }
                // REPLACE_EXISTING overwrites an older cached copy; after a successful move, the
                // delete in finally has nothing to remove.
                Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } finally { temporary.delete(); }
            return destination;
        } finally { connection.disconnect(); }
    }
}
