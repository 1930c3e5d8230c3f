/*
 * Keeps settings as JSON files in one folder, which is chosen and created when the service is
 * built. load reads a file into the given type, and save writes an object to a file under the same
 * folder. A file that cannot be read yields a new instance made by the no-argument constructor, so
 * a first run sees default settings.
 */
package com.velbetec.acilia.services;

import com.velbetec.smalltools.JavaEnvironmentValues;
import com.velbetec.smalltools.reflection.ReflectionTools;
import com.velbetec.smalltools.tools.AbstractBasics;
import com.velbetec.smalltools.tools.DirectoryTools;
import com.velbetec.smalltools.tools.JsonTools;
import com.google.common.base.Strings;

import org.springframework.stereotype.Service;

@Service
public class ConfigServiceImpl extends AbstractBasics implements ConfigService {

    private String configDir;

    /**
     * ACILIA_CONFIG_DIR overrides the folder. File names are appended as is, so the value needs a
     * trailing '/'.
     */
    public ConfigServiceImpl() {
        this.configDir = System.getenv("ACILIA_CONFIG_DIR");

        // An empty value counts as unset, so the folder falls back to .acilia/config/ under the
        // home directory.
        if (Strings.isNullOrEmpty(this.configDir)) {
            // Use ~/.acilia/config directory
            var userHome = JavaEnvironmentValues.getHomeDirectory();
            configDir = userHome + "/.acilia/config/";
        }
        logger.debug("Using config directory {}", configDir);

        // Create the directory if they do not exist
        DirectoryTools.createPath(configDir);
    }

    @Override
    public <T> T load(String fileName, Class<T> clazz) {
        try {
            return JsonTools.readFromFile(configDir + fileName, clazz);
        } catch (Exception e) {
            // noop
        }
        // Both a missing file and unreadable JSON lead here; instantiate throws
        // IllegalStateException when the class has no no-argument constructor.
        return ReflectionTools.instantiate(clazz);
    }

    @Override
    public void save(String fileName, Object config) {
        // Write errors are not caught here and reach the caller as UncheckedIOException from
        // JsonTools.
        JsonTools.writeToFile(configDir + fileName, config);
    }

}
