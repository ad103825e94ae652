/*
 * Backs a RecyclerView list of Wi-Fi networks in which at most one row shows a check mark: the row
 * whose SSID equals the stored selection. updateContent replaces the list and the selection
 * together. updateSelection derives the selection from the device's current connection and keeps
 * it only if that SSID is in the list. A tap reports the tapped WifiNetwork to the listener
 * without changing the selection.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide;

import android.net.wifi.WifiInfo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.R;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<WifiNetwork> mItems;
    private ItemClickListener mListener;
    /**
     * SSID of the checked row, compared by exact string match in bind. Null means no row is
     * checked.
     */
    private String mSelected;

    private static final class ItemVH extends RecyclerView.ViewHolder {

        private ImageView checkMark;
        private TextView title;

        ItemVH(View itemView) {
            super(itemView);
            checkMark = itemView.findViewById(R.id.checkMark);
            title = itemView.findViewById(R.id.title);
        }
    }

    public WifiListAdapter(ItemClickListener listener) {
        mListener = listener;
        mItems = new ArrayList<>();
        mSelected = null;
    }

    public void updateContent(String SSID, List<WifiNetwork> items) {
        mSelected = SSID;
        mItems.clear();
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not reach the adapter until the next update.
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public boolean updateSelection(WifiInfo info) {
        // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so the quotes are stripped
        // before matching. Example: "\"Home\"" becomes "Home", which is kept only if some item's
        // ssid is exactly "Home". A null info gives a null selection and a false result.
        String tmpSSID = (info != null) ? info.getSSID().replace("\"", "") : null;
        if (!TextUtils.isEmpty(tmpSSID)) {
            boolean isExist = false;
            for (WifiNetwork network : mItems) {
                if (network.ssid.equals(tmpSSID)) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                tmpSSID = null;
            }
        }

        mSelected = tmpSSID;
        notifyDataSetChanged();
        // Returns true only when a selection survived, which tells the caller the current network
        // is in the list.
        return mSelected != null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.row_wifi, parent, false);

        ItemVH vh = new ItemVH(v);
        vh.itemView.setOnClickListener(v1 -> {
            // The position is read at click time, not bind time, so a tap maps to the current
            // list contents; a row that is no longer in the list (NO_POSITION) is ignored.
            if (mListener != null && vh.getAdapterPosition() != RecyclerView.NO_POSITION) {
                mListener.onItemSelected(mItems.get(vh.getAdapterPosition()));
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((ItemVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void bind(ItemVH vh, int position) {
        vh.checkMark.setVisibility(mItems.get(position).ssid.equals(mSelected) ? View.VISIBLE : View.GONE);
        vh.title.setText(mItems.get(position).ssid);
    }

    public interface ItemClickListener {
        void onItemSelected(WifiNetwork network);
    }
}
