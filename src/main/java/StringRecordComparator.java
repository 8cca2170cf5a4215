/*
 * Orders record store records by the string each begins with, read with readUTF, mapping
 * String.compareTo onto PRECEDES, EQUIVALENT or FOLLOWS.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

final class StringRecordComparator implements RecordComparator {

    public final int compare(byte[] a, byte[] b) {
        ByteArrayInputStream bais = new ByteArrayInputStream(a);
        DataInputStream dais = new DataInputStream(bais);

        ByteArrayInputStream bais2 = new ByteArrayInputStream(b);
        DataInputStream dais2 = new DataInputStream(bais2);

        String s = null;
        String s2 = null;

        try {
            s = dais.readUTF();
            s2 = dais2.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If either record fails to read, the pair counts as equivalent instead of breaking the
        // sort.
        if ((s == null) || (s2 == null)) {
            return RecordComparator.EQUIVALENT;
        } else {
            int i = s.compareTo(s2);
            if (i < 0) return RecordComparator.PRECEDES;
            else if (i == 0) return RecordComparator.EQUIVALENT;
            else return RecordComparator.FOLLOWS;
        }
    }
}
