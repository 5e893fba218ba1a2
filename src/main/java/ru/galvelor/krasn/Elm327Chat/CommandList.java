package ru.galvelor.krasn.Elm327Chat;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The commands of a list file, one a line and trimmed. Blank lines and lines starting with "#"
 * (the demo file's header) are not commands.
 */
public class CommandList {
    private final ArrayList<String> commands = new ArrayList<>();

    /**
     * Reads the file at path; a missing file throws FileNotFoundException, so Main offers the demo.
     */
    public CommandList(String path) throws FileNotFoundException {
        BufferedReader br = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) commands.add(line);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int size() {
        return commands.size();
    }

    public String get(int i) {
        return commands.get(i);
    }
}
