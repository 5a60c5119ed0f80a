package unnamed;

/** One entry of the transfer history: its status code and the file it moved. */
public class TransferRecord {
    /**
     * Both fields start as 0 and null until set.
     */
    public int status;
    public String filePath;
}
