/*
 * Turns a file-set expression, relative to an optional base directory, into a start path for
 * listing plus two filters. The constructor splits the expression into separator-terminated parts
 * and takes the leading parts without '*' as a fixed directory. When there is no '*' at all, that
 * path is the whole result and both filters stay null. Otherwise enterFilter decides, level by
 * level, which directories below the fixed one to descend into, and addFilter matches each entry's
 * full path against the whole expression converted by FilesetDialect.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.StringTools;
import org.vellario.ext.org.magicwerk.brownies.core.regex.FilesetDialect;
import org.vellario.ext.org.magicwerk.brownies.core.regex.RegexTools;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Helper for file listers configured using a file set.
 */
public class FileListerSetHelper {

    static final Logger LOG = LoggerFactory.getLogger(FileListerSetHelper.class);

    static final FilesetDialect filesetDialect = new FilesetDialect();
    /**
     * Matches either a forward slash or a backslash, so relative paths in both separator styles
     * split into the same directory levels.
     */
    static final Pattern pattern = Pattern.compile("[/\\\\]");
    /**
     * The start of the listing: the exact path when the file set has no '*', otherwise the
     * directory formed by its fixed leading parts.
     */
    FilePath path;
    Predicate<FileInfo> enterFilter;
    Predicate<FileInfo> addFilter;

    public FileListerSetHelper(FilePath baseDir, String fileSet) {
        IList<String> parts = getParts(fileSet);
        IList<String> partsWithoutSep = parts.map(this::removeSep);

        // Determine part of file set not containing a *
        int numParts = parts.size();
        StringBuilder buf = new StringBuilder();
        int numConst = numParts;
        for (int i = 0; i < numParts; i++) {
            String part = parts.get(i);
            if (part.contains("*")) {
                numConst = i;
                break;
            }
            buf.append(part);
        }

        // Normal case: no * in file set
        if (numConst == numParts) {
            path = createFilePath(baseDir, fileSet);
            return;
        }

        // Create patterns for directories to enter
        IList<Pattern> enterPatterns = createEnterPatterns(partsWithoutSep, numConst);
        FilePath dir = createFilePath(baseDir, buf.toString());

        // Create filter for entering directories
        enterFilter = createEnterFilter(dir, enterPatterns);

        // Create filter for adding entries
        Pattern name = createAddPattern(baseDir, parts);
        addFilter = createAddFilter(name);

        path = dir;
    }

    IList<String> getParts(String fileSet) {
        // Split file set into parts, each including its trailing separator
        IList<String> parts = GapList.create();
        int start = 0;
        for (int i = 0; i <= fileSet.length(); i++) {
            char c = StringTools.charAt(fileSet, i);
            if (c == '/' || c == '\\' || c == '\uffff') {
                String part = StringTools.substring(fileSet, start, i + 1);
                parts.add(part);
                start = i + 1;
            } else if (c == '{') {
                String end = getEnd(fileSet, i);
                int index = fileSet.indexOf(end, i);
                CheckTools.check(index != -1, "No matching end for regex found: {}", end);
                i = index + end.length() - 1;
            }
        }
        return parts;
    }

    /**
     * Counts the consecutive '{' starting at pos and returns as many '}', e.g. "{{a/b}}" at
     * position 0 yields "}}".
     */
    String getEnd(String text, int pos) {
        int i;
        for (i = pos; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                continue;
            }
            break;
        }
        return StringTools.repeat("}", i - pos, "");
    }

    String removeSep(String text) {
        int pos;
        for (pos = text.length() - 1; pos >= 0; pos--) {
            char c = text.charAt(pos);
            if (c == '/' || c == '\\') {
                continue;
            }
            break;
        }
        return text.substring(0, pos + 1);
    }

    /**
     * True only when the file set contained a '*', because only that path through the constructor
     * sets the filters.
     */
    public boolean hasFilters() {
        return (enterFilter != null);
    }

    FilePath createFilePath(FilePath fp, String add) {
        // Without a base path, the added path is used on its own
        if (fp != null) {
            return fp.get(add);
        } else {
            return FilePath.of(add);
        }
    }

    Pattern createAddPattern(FilePath baseDir, IList<String> parts) {
        String joined = StringTools.join(parts);
        String fullPath;
        // A base of "." adds no prefix, so the pattern is just the joined file set.
        if ((baseDir != null) && !baseDir.getFilePath().equals(".")) {
            fullPath = baseDir.getFilePath() + "/" + joined;
        } else {
            fullPath = joined;
        }
        Pattern name = filesetDialect.getPattern(fullPath);

        LOG.debug("addFilter config: {} ({})", fullPath, name);
        return name;
    }

    Predicate<FileInfo> createAddFilter(final Pattern name) {
        return new Predicate<FileInfo>() {
            @Override
            public boolean test(FileInfo dirEntry) {
                // Matches against the entry's full file path, which is why createAddPattern
                // prefixes the base directory.
                boolean test = RegexTools.matches(name, dirEntry.getFilePath());
                LOG.debug("addFilter: {} -> {}", dirEntry, test);
                return test;
            }
        };
    }

    IList<Pattern> createEnterPatterns(IList<String> partsWithoutSep, int numConst) {
        IList<Pattern> enterPatterns = GapList.create();
        // The last part is the file-name pattern and is left to addFilter, so only the levels in
        // between become enter patterns; "**" is stored as null and ends the list because it
        // covers every deeper level.
        for (int i = numConst; i < partsWithoutSep.size() - 1; i++) {
            String enterString = partsWithoutSep.get(i);
            if ("**".equals(enterString)) {
                enterPatterns.add(null);
                break;
            }
            enterPatterns.add(filesetDialect.getPattern(enterString));
        }

        LOG.debug("enterFilter config: {}", enterPatterns);
        return enterPatterns;
    }

    Predicate<FileInfo> createEnterFilter(final FilePath dir, final IList<Pattern> enterPatterns) {
        return new Predicate<FileInfo>() {
            @Override
            public boolean test(FileInfo dirEntry) {
                // The entry's path relative to the fixed directory gives its depth: a single
                // element is level 0, and the level selects the enter pattern for that depth.
                String path = dir.relativize(dirEntry.getPath()).getFilePath();
                IList<String> pathParts = RegexTools.split(path, pattern);

                // Check if directory should be entered
                boolean test;
                int level = pathParts.size() - 1;
                if (level >= enterPatterns.size()) {
                    // Check for /**
                    if ((enterPatterns.size() > 0) && (enterPatterns.getLast() == null)) {
                        test = true;
                    } else {
                        test = false;
                    }
                } else {
                    Pattern pattern = enterPatterns.get(level);
                    if (pattern != null) {
                        // Only the directory's own name is tested against the pattern for its
                        // level.
                        test = RegexTools.matches(pattern, dirEntry.getName());
                    } else {
                        // **
                        test = true;
                    }
                }
                LOG.debug("enterFilter: {} -> {}", dirEntry, test);
                return test;
            }
        };
    }
}
