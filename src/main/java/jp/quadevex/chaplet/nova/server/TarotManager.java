/*
 * Keeps the tarot deck in one list. Slot 0 holds the current scene card number, or - for none. The
 * later slots are file lines, each ending in ,0 if undrawn or ,1 if drawn. init fills the list
 * from a text file, next draws a random undrawn card and resets the deck once none remain, and
 * setProperties and getProperties move the whole list through the keys nova.tarot.0 upward.
 */
package jp.quadevex.chaplet.nova.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import jp.quadevex.chaplet.ConfigLoader;

public class TarotManager {
    private static final String DEFAULT_FILE = "tarot.txt";

    private String fileName = DEFAULT_FILE;
    private ArrayList tarotList = new ArrayList();
    /**
     * Holds the card numbers configured as unused; their lines get flag 1 at load and at reset, so
     * next never picks them.
     */
    private Set unuseSet = new HashSet();

    /**
     * The file name comes from the config property jp.quadevex.chaplet.nova.tarotFile when it is
     * set and non-empty, and otherwise stays tarot.txt, relative to the working directory.
     */
    public TarotManager() {
        String fileName = ConfigLoader.getInstance().load().getProperty("jp.quadevex.chaplet.nova.tarotFile");
        if (fileName != null && fileName.length() > 0) {
            this.fileName = fileName;
        }
    }

    public void setProperties(Properties prop) {
        int i = 0;
        for (Iterator iter = tarotList.iterator(); iter.hasNext();) {
            String element = (String) iter.next();
            prop.setProperty("nova.tarot." + i, element);
            i++;
        }
    }

    /**
     * Reading stops at the first missing index, so the keys must run from 0 without gaps.
     */
    public void getProperties(Properties prop) {
        tarotList.clear();
        for (int i = 0;;i++) {
            String element = prop.getProperty("nova.tarot." + i);
            if (element != null) {
                tarotList.add(element);
            } else {
                break;
            }
        }
    }

    /**
     * Clears the scene slot and rewrites each card line as its first two fields plus a fresh flag,
     * so any further fields on a line are dropped.
     */
    public void reset() {
        // SCENE_NO
        tarotList.set(0, "-");

        int n = tarotList.size();
        for (int i = 1; i < n; i++) {
            String line = (String) tarotList.get(i);
            String[] tarot = line.split(",");
            String number = tarot[0];
            if (unuseSet.contains(number)) {
                tarotList.set(i, tarot[0] + "," + tarot[1] + ",1");
            } else {
                tarotList.set(i, tarot[0] + "," + tarot[1] + ",0");
            }
        }
    }

    public void init() throws IOException {
        Properties prop = ConfigLoader.getInstance().load().getProperties();
        // Each of these numbers is left out of the deck when the property
        // jp.quadevex.chaplet.nova.tarot.unuse.<number> is exactly y.
        final String[] minusNumbers = new String[]{"-1","-7","-9","-18",};
        unuseSet.clear();

        for (int i = 0; i < minusNumbers.length; i++) {
            String value = prop.getProperty("jp.quadevex.chaplet.nova.tarot.unuse." + minusNumbers[i]);
            if (value != null && value.equals("y")) {
                unuseSet.add(minusNumbers[i]);
            }
        }
        BufferedReader reader;
        File file = new File(fileName);
        // A missing file is first created and filled with the bundled default resource, then read
        // like any other file.
        if (! file.exists()) {
            file.createNewFile();

            InputStream in = this.getClass().getResourceAsStream("/" + DEFAULT_FILE);
            reader = new BufferedReader(new InputStreamReader(in));
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            String line = null;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.newLine();
            }
            writer.close();
            reader.close();
        }

        reader = new BufferedReader(new FileReader(file));
        tarotList.clear();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Empty lines are skipped; each other line gets flag 1 if its first field is in
                // unuseSet, else 0.
                if (line.length() > 0) {
                    String number = line.split(",")[0];
                    if (unuseSet.contains(number)) {
                        tarotList.add(line + ",1");
                    } else {
                        tarotList.add(line + ",0");
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            reader.close();
        }

        // SCENE_NOとして空を設定
        tarotList.add(0, "-");
    }

    public void save() throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        try {
            // init() が読む形で書く: 先頭のSCENE_NOと末尾の使用フラグは書かない
            int n = tarotList.size();
            for (int i = 1; i < n; i++) {
                String line = (String) tarotList.get(i);
                // Each line is cut at its last comma, which drops the flag and gives back the line
                // as init read it.
                writer.write(line.substring(0, line.lastIndexOf(',')));
                writer.newLine();
            }
        } catch (IOException e) {
            throw e;
        } finally {
            writer.close();
        }
    }

    public String next() throws IOException {
        HashMap map = getRestTarots();
        if (map.size() == 0) {
            reset();
            map = getRestTarots();
        }

        // HashMap order is not index order, but skipping a random count of keys still picks every
        // undrawn card with equal chance; with three left and Math.random() at 0.7, nextIndex is 2
        // and the third key is taken.
        int nextIndex = (int) (Math.random() * map.size());

        Iterator iterator = map.keySet().iterator();
        for (int i = 0; i < nextIndex; i++) {
            iterator.next();
        }
        Integer key = (Integer) iterator.next();

        String tarot = (String) map.get(key);

        // Replacing the last character turns the ,0 flag into ,1, and slot 0 then takes the card's
        // first field as the scene number.
        tarotList.set(key.intValue(), tarot.substring(0, tarot.length() - 1) + "1");
        tarotList.set(0, tarot.split(",")[0]);

        return tarot;
    }

    HashMap getRestTarots() {
        HashMap map = new HashMap();

        int n = tarotList.size();

        for (int i = 0; i < n; i++) {
            String tarot = (String) tarotList.get(i);
            // The comma test keeps slot 0 out, since it holds only - or a bare number.
            if (tarot.indexOf(',') >= 0 && tarot.endsWith("0")) {
                map.put(new Integer(i), tarot);
            }
        }
        return map;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    int count() {
        return tarotList.size() - 1;
    }

    /**
     * Finds the line whose first field equals the number in slot 0 and returns it whole, flag
     * included. It returns an empty string when no scene is set or no line matches.
     */
    public String getSceneCard() {
        // 番号取得
        String five = (String) tarotList.get(0);
        if (five.equals("-")) {
            return "";
        }

        int n = tarotList.size();
        for (int i = 1; i < tarotList.size(); i++) {
            String p = (String) tarotList.get(i);
            String[] s = p.split(",");
            if (s[0].equals(five)) {
                return p;
            }
        }
        return "";
    }
}
