package unnamed;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

/** The views of a file row of the transfer list; the row's tag. */
public class ProgressViewHolder {
    public final ProgressBar progressBar;
    public final TextView statusText;
    final TextView nameText, sizeText;

    public ProgressViewHolder(View row) {
        progressBar = row.findViewById(R.id.pbRow);
        statusText = row.findViewById(R.id.tvRowStatus);
        nameText = row.findViewById(R.id.tvRowName);
        sizeText = row.findViewById(R.id.tvRowSize);
        // Tagging the row lets the adapter get this holder back with getTag, so each row has one
        // holder.
        row.setTag(this);
    }
}
