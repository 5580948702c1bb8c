package com.renritor.model.security;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class StaticTLSUtils {
    private static final Log log = Log.getLog(StaticTLSUtils.class);

    /**
     * Returns the certificate file kept in the metadata folder. When it is not there yet, it is
     * copied from the local file that localFileOpener opens (null when it cannot), else downloaded
     * from url. Returns null when neither gives it.
     */
    public static Path getStaticCertFile(
        DBRProgressMonitor monitor,
        Path metadataFolder,
        Function<String, InputStream> localFileOpener,
        String localFile,
        String url
    ) throws IOException {
        String fileName = CommonUtils.isNotEmpty(localFile) ? localFile
            : CommonUtils.isNotEmpty(url) ? url.substring(url.lastIndexOf('/') + 1) : null;
        if (CommonUtils.isEmpty(fileName)) {
            return null;
        }
        Path certFile = metadataFolder.resolve(fileName);
        if (Files.exists(certFile)) {
            return certFile;
        }
        InputStream content = CommonUtils.isNotEmpty(localFile) ? localFileOpener.apply(localFile) : null;
        if (content == null && CommonUtils.isNotEmpty(url)) {
            monitor.subTask("Download certificate " + url);
            try {
                content = URI.create(url).toURL().openStream();
            } catch (IOException | IllegalArgumentException e) {
                log.warn("Cannot download certificate " + url, e);
            }
        }
        if (content == null) {
            return null;
        }
        try (InputStream is = content) {
            Files.copy(is, certFile);
        }
        return certFile;
    }
}
