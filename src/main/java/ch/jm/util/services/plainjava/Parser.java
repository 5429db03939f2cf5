package ch.jm.util.services.plainjava;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reads a provider-configuration file: UTF-8 text with one fully-qualified class
 * name a line. A '#' starts a comment that runs to the end of the line, spaces and
 * tabs around a name are ignored and blank lines are skipped.
 */
final class Parser {

    private Parser() {
    }

    /**
     * Append the class names of one provider-configuration file to the list. A name
     * that the list already holds is not added again, so a provider named in two
     * files, or twice in one, is made only once.
     * @param in the file's content; the caller closes it
     * @param classNames the names found so far
     * @throws IOException if the file cannot be read
     */
    static void parseFile(InputStream in, List<String> classNames) throws IOException {
        // The reader is not closed, as that would close the caller's stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }

            line = line.trim();
            if (line.length() > 0 && !classNames.contains(line)) {
                classNames.add(line);
            }
        }
    }
}
