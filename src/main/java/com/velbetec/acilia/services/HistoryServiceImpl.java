/*
 * Persists history objects as JSON files in one directory chosen at construction, from
 * ACILIA_HISTORY_DIR or else ".acilia/history/" under the home directory. load turns any read
 * failure into a newly instantiated object of the requested class.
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
public class HistoryServiceImpl extends AbstractBasics implements HistoryService {

    private String historyDir;

    public HistoryServiceImpl() {
        // The value is joined to file names by plain string concatenation, so it must end with a
        // path separator.
        this.historyDir = System.getenv("ACILIA_HISTORY_DIR");

        if (Strings.isNullOrEmpty(this.historyDir)) {
            // Use ~/.acilia/history directory
            var userHome = JavaEnvironmentValues.getHomeDirectory();
            // The trailing "/" lets historyDir + fileName form a path inside the directory.
            historyDir = userHome + "/.acilia/history/";
        }
        logger.info("Using history directory {}", historyDir);

        // Create the directory if they do not exist
        DirectoryTools.createPath(historyDir);
    }

    @Override
    public <T> T load(String fileName, Class<T> clazz) {
        try {
            // Any exception, such as a missing file on first use or JSON that does not match
            // clazz, is swallowed and the fallback below is used.
            return JsonTools.readFromFile(historyDir + fileName, clazz);
        } catch (Exception e) {
            // noop
        }
        return ReflectionTools.instantiate(clazz);
    }

    @Override
    public void save(String fileName, Object history) {
        // Writes to the same concatenated path that load reads, so the two calls must use the same
        // fileName.
        JsonTools.writeToFile(historyDir + fileName, history);
    }

}
