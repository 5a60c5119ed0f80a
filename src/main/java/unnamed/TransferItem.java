package unnamed;

import java.util.Locale;

/**
 * A row of the transfer list. kind: 1 own chat line, 2 a peer's line, 3 file sent, 4 file received,
 * 5 notice. fileType: 17 image, 15 contact card, 0 other.
 */
public class TransferItem {
    public CharSequence text;
    public int kind;
    public int avatar;
    public String senderName;
    public boolean outgoing;
    public int progress;
    public long size;
    public boolean failed;
    public boolean notified;
    public int fileType;
    public FileInfo fileInfo;

    public TransferItem(CharSequence text, int kind) {
        this.text = text;
        this.kind = kind;
        // Only own chat lines (1) and sent files (3) are outgoing.
        this.outgoing = kind == 1 || kind == 3;
    }

    public TransferItem(FileInfo info, boolean outgoing, long size) {
        // Kind 3 for a file sent, 4 for a file received.
        this(info.name, outgoing ? 3 : 4);
        this.fileInfo = info;
        this.size = size;
        // Lowercased with Locale.US so "IMG.JPEG" matches and the locale's own case rules cannot
        // change the test.
        String name = info.name.toLowerCase(Locale.US);
        // Needs the whole name to match: "a.jpg" gives 17, "a.jpg.txt" stays 0.
        if (name.matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
            fileType = 17;
        } else if (name.endsWith(".vcf")) {
            fileType = 15;
        }
    }

    /** A hidden file's row. */
    public boolean isHidden() {
        // false for rows that have no file.
        return fileInfo != null && fileInfo.file.isHidden();
    }
}
