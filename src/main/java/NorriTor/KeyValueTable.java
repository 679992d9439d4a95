package NorriTor;

import java.io.DataInputStream;

public final class KeyValueTable {

    private String[] names;
    private int[] values;

    

    /**
     * Builds the table from one read into a 2048-byte buffer; only the bytes read become text.
     * Each line is "value:name", and the name is trimmed.
     */
    public KeyValueTable(String resourceName) {
        byte[] data = new byte[2048];
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resourceName));
        try {
            int length = in.read(data);
            String text = new String(data, 0, length);
            TextLines lines = new TextLines(text, "\n");

            names = new String[lines.getCount()];
            values = new int[lines.getCount()];
            int i = 0;
            // Each line has the form "value:name"
            while (lines.hasNext()) {
                String line = lines.next();
                TextLines parts = new TextLines(line, ":");
                values[i] = Integer.parseInt(parts.next());
                names[i] = parts.next().trim();
                i++;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    public final int size() {
        return names.length;
    }

    public final String getName(int index) {
        // An index at or past the end yields null rather than throwing.
        return index < names.length ? names[index] : null;
    }

    public final int getValue(int index) {
        // An index at or past the end yields -1 rather than throwing.
        return index < values.length ? values[index] : -1;
    }
}
