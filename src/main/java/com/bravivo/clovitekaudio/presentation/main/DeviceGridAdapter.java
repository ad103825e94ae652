/*
 * Shows a list of Device objects as grid rows, each with the device's name and its 1-based
 * position, and colors the number of the row whose hostUrl matches the selected address.
 * updateContent replaces the whole list and redraws. Each row holder keeps the device and position
 * it was last bound with and passes them to the listener when its background image is tapped.
 */
package com.bravivo.clovitekaudio.presentation.main;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.utils.IRecyclerTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the list of N.S.D devices displayed
 */

public class DeviceGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Device> mItems;
    private IRecyclerTouchListener<Device> mListener;
    private String mCurrentSelectedDevice;

    public DeviceGridAdapter(IRecyclerTouchListener<Device> listener) {
        mListener = listener;
        mItems = new ArrayList<>();
    }

    /**
     * Update content
     *
     * @param updateData    the devices to display
     * @param currentDevice host address of the currently selected device
     */
    public void updateContent(List<Device> updateData, final String currentDevice) {

        // Each device's hostUrl is compared with this address in setValues; a null value matches
        // no row, so every number is drawn white.
        mCurrentSelectedDevice = currentDevice;

        // Copies the entries into the adapter's own list, so clearing the caller's list later does
        // not change what is shown until the next call.
        mItems.clear();
        mItems.addAll(updateData);

        // The whole list is replaced at once, so every row is redrawn rather than notifying single
        // changes.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tv, parent, false);
        return new ItemVH(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setValues((ItemVH) holder, position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void setValues(ItemVH holder, int position) {
        // init runs on every bind, so a recycled holder reports the device and position of the row
        // it now shows, not an earlier one.
        holder.init(position, mItems.get(position), mListener);

        Device device = mItems.get(position);

        holder.name.setText(device.name);
        // The label comes from the adapter position, not from device.number: position 0 shows "1".
        holder.number.setText(String.valueOf(position + 1));

        // hostUrl must not be null here, or the equals call throws.
        if (device.hostUrl.equals(mCurrentSelectedDevice)) {
            // highlight the current selected device
            holder.number.setTextColor(Color.parseColor("#fdbd53"));
        } else {
            holder.number.setTextColor(Color.WHITE);
        }
    }

    private final static class ItemVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView name;
        private TextView number;
        private ImageView bg;
        private int position;
        private IRecyclerTouchListener<Device> listener;
        private Device device;

        ItemVH(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.deviceName);
            number = itemView.findViewById(R.id.deviceNumber);
            bg = itemView.findViewById(R.id.bg);
            bg.setOnClickListener(this);
        }

        void init(int pos, Device device, IRecyclerTouchListener<Device> listener) {
            this.listener = listener;
            this.device = device;
            position = pos;
        }

        @Override
        public void onClick(View view) {
            // A tap arriving before the first bind finds no listener and is ignored.
            if (listener != null) {
                listener.onTouch(device, position);
            }
        }
    }
}
