/**
 * Reads a binary table from /data, made of a header with two 16-bit counts and a list of per-field
 * byte widths, then columnCount fixed-width big-endian records of rowWidthSum bytes each, then
 * UTF-8 text. The text is split into string cells and, after a ^ delimiter, into a list of notes.
 * The constructor parses the text at once, while getRawValue finds each integer's position from
 * the widths on demand. getAdjustedValue scales a value by ten percent according to mode, and
 * getCell and getNote return null for missing text or bad indices.
 */
public final class DataTable {

    private byte[] data;
    public String[][] cells;
    private String[] notes;
    private int headerSize,
            rowWidthSum,
            keyCount;
    int columnCount;
    private byte[] keyWidths;
    private int dataOffset, rowCount;

    public DataTable(String resourceName) {
        data = GameScreen.readResource("/data" + resourceName);

        // headerSize minus the number of field widths gives the number of text rows that cells
        // will hold.
        headerSize = data[0] << 8 | data[1] & 0xFF;
        columnCount = data[2] << 8 | data[3] & 0xFF;

        keyCount = data[4];
        keyWidths = new byte[keyCount];
        dataOffset = 5 + keyCount;

        for (int i = 0; i < keyWidths.length; i++) {
            keyWidths[i] = data[i + 5];
            rowWidthSum += keyWidths[i];
        }
        rowCount = headerSize - keyCount;

        // Text begins after the 5 header bytes, the widths, the records and 2 more bytes. For
        // example, widths {1,2} and 3 records put it at 5 + 2 + 9 + 2 = 18.
        int textStart = 5 + keyCount + columnCount * rowWidthSum + 2;

        if (data.length - textStart > 0) {
            try {
                String utf8String = new String(data, textStart, data.length - textStart, "UTF-8");
                int delimiterIndex = utf8String.indexOf("^");
                String cellText = null;

                // A ^ at position 0 is not taken as a delimiter, so the whole text becomes cells
                // and notes stays null.
                if (delimiterIndex > 0) {
                    cellText = utf8String.substring(0, delimiterIndex);
                } else {
                    cellText = utf8String.substring(0, utf8String.length());
                }

                if (delimiterIndex > 0) {
                    notes = GameScreen.splitTextToString(utf8String.substring(delimiterIndex + 1, utf8String.length()), 9999, ';');
                }

                cells = new String[rowCount][columnCount];
                // Only counts of 1 to 4 text rows are filled; any other count leaves every cell
                // null.
                switch (rowCount) {
                    case 1:
                        GameScreen.splitFields(cellText, cells[0], null, null, null, ';');
                        break;
                    case 2:
                        GameScreen.splitFields(cellText, cells[0], cells[1], null, null, ';');
                        break;
                    case 3:
                        GameScreen.splitFields(cellText, cells[0], cells[1], cells[2], null, ';');
                        break;
                    case 4:
                        GameScreen.splitFields(cellText, cells[0], cells[1], cells[2], cells[3], ';');
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public final String getCell(int row, int col) {
        if (cells == null) {
            return null;
        } else if (row < 0 || col < 0 || row >= cells.length || col >= cells[row].length) {
            return null;
        }
        return cells[row][col];
    }

    public final int getAdjustedValue(int row, int col, int mode) {
        int raw = getRawValue(row, col);
        int base = raw;
        // Ten percent uses integer division. Raw 57 gives an adjustment of 5, so mode 0 yields 52,
        // mode 2 yields 62, mode 3 yields 67, and any other mode yields 57.
        int adj = base * 10 / 100;

        switch (mode) {
            case 0:
                base -= adj;
                break;
            case 2:
                base += adj;
                break;
            case 3:
                base += adj << 1;
                break;
        }

        if (raw > 0 && base < 0) {
            base = 1;
        }

        return base;
    }

    public final int getRawValue(int row, int col) {
        int offset = 0;
        // A field's offset is the sum of the widths before col; for example, widths {1,2,4} and
        // col 2 give 3.
        for (int i = 0; i < keyWidths.length; i++) {
            if (i == col) {
                break;
            }
            offset += keyWidths[i];
        }

        int pos = row * rowWidthSum + offset + dataOffset;
        int result = 0;

        // Widths 1 and 2 are sign-extended and width 4 fills a whole int; any other width yields
        // 0.
        switch (keyWidths[col]) {
            case 1:
                result = data[pos];
                break;
            case 2:
                result = data[pos] << 8 | data[pos + 1] & 0xFF;
                break;
            case 4:
                result = (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
                break;
        }

        return result;
    }

    public final String getNote(int index) {
        if (notes == null) {
            return null;
        } else if (index < 0 || index >= notes.length) {
            return null;
        }

        return notes[index];
    }
}
