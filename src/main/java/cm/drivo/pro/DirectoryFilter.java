package cm.drivo.pro;

import java.io.File;
import java.io.FileFilter;

// Ne retient que les dossiers.
public final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        // Missing paths and plain files both return false.
        return file.isDirectory();
    }
}
