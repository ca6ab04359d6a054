/*
 * Feeds a RecyclerView with firmware entries from a static list shared by every instance, putting
 * a logo header at position 0 and a big or small card at every other position. onCreateViewHolder
 * picks the holder kind, onBindViewHolder fills a card from the list entry at its position and
 * makes it visible, and onViewRecycled hides it again. Tapping a card reads the entry at its bound
 * position from the shared list and starts FirmwareInfoActivity with that entry's fields as
 * extras. The static adapter field points at the most recently constructed instance, and the
 * static simple-list flag decides the card layout for holders created after it is set.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.activity.FirmwareInfoActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.enums.FirmwareEnum;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.util.List;

public class FirmwaresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so it outlives any one adapter: the one-argument constructor leaves it unchanged,
     * and a value set by the two-argument constructor keeps applying to adapters built later with
     * the one-argument form.
     */
    private static boolean useSimpleFirmwareList = false;
    /**
     * Overwritten by each constructor, so it refers to the most recently built adapter.
     */
    public static FirmwaresAdapter adapter;

    public FirmwaresAdapter(List<FirmwareEnum> firmwareEnums){
        firmwareEnumList = firmwareEnums;
        adapter = this;
    }

    /**
     * Besides replacing the shared list, sets the layout used for every holder onCreateViewHolder
     * creates from now on; holders already created keep their layout.
     */
    public FirmwaresAdapter(List<FirmwareEnum> firmwareEnums, boolean useSimpleList){
        firmwareEnumList = firmwareEnums;
        adapter = this;
        useSimpleFirmwareList = useSimpleList;
    }

    /**
     * Shared by every instance and by the holders' click listeners; entry 0 is counted in
     * getItemCount but never shown, because position 0 is the header.
     */
    public static List<FirmwareEnum> firmwareEnumList;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The first position is the logo header
        if ( viewType == 0 ){
            // The header is built in code: full width, wrapped height, and the logo on the accent
            // color with 20 dp of padding converted to pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setImageResource(R.mipmap.zenveza_logo_transp);
            imageView.setBackgroundColor(parent.getResources().getColor(R.color.colorAccent));
            imageView.setLayoutParams(layoutParams);
            int padding = Utils.dpToPx(parent.getContext(), 20);
            imageView.setPadding(padding,padding,padding,padding);
            return new FirmwareHeaderViewHolder(imageView);
        }
        // Every non-header position reaches here, since getItemViewType returns the position
        // itself and only position 0 yields type 0.
        if ( useSimpleFirmwareList ) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.firmware_item_small, parent, false);
            return new FirmwareSmallViewHolder(rootView);
        } else {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.firmware_item_big, parent, false);
            return new FirmwareBigViewHolder(rootView);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The header holder matches neither branch, so position 0 is never bound. With a
        // four-entry list, position 0 shows the logo and positions 1 to 3 show entries 1 to 3.
        if (holder instanceof FirmwareBigViewHolder) {
            FirmwareBigViewHolder viewHolder = (FirmwareBigViewHolder)holder;
            viewHolder.setFirmwareInfo(position, firmwareEnumList.get(position));
            // Undoes the hideView from onViewRecycled; without it a reused card would stay
            // invisible.
            viewHolder.showView();
            return;
        }
        if (holder instanceof FirmwareSmallViewHolder) {
            FirmwareSmallViewHolder viewHolder = (FirmwareSmallViewHolder)holder;
            viewHolder.setFirmwareInfo(position, firmwareEnumList.get(position));
            viewHolder.showView();
            return;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The card stays invisible until its next bind; the header holder is left as it is.
        if (holder instanceof FirmwareBigViewHolder) {
            FirmwareBigViewHolder viewHolder = (FirmwareBigViewHolder)holder;
            viewHolder.hideView();
            return;
        }
        if (holder instanceof FirmwareSmallViewHolder) {
            FirmwareSmallViewHolder viewHolder = (FirmwareSmallViewHolder)holder;
            viewHolder.hideView();
            return;
        }
    }

    @Override
    public int getItemCount() {
        // Includes the header slot, so a list of n entries gives one header and n - 1 cards.
        return firmwareEnumList.size();
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row gets its own view type, so only position 0 maps to the header, and a pooled
        // holder is reused only for the same position.
        return position;
    }


    public static class FirmwareBigViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView firmware_build_textview, version_id_textview, firmware_type_textview, firmware_size_textview, firmware_date_textview;
        /**
         * Stays -1 until the holder is first bound.
         */
        public int position = -1;

        public FirmwareBigViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        /**
         * Looks the text views up again on every bind, fills them from the given entry and
         * replaces the click listener so it carries this bind's position. Commas in the firmware
         * string become line breaks, so "A,B" shows as two lines.
         */
        public void setFirmwareInfo(int position, FirmwareEnum firmwareEnum){

            this.position = position;

            firmware_build_textview = rootView.findViewById(R.id.firmware_build_textview);
            version_id_textview = rootView.findViewById(R.id.version_id_textview);
            firmware_type_textview = rootView.findViewById(R.id.firmware_type_textview);
            firmware_size_textview = rootView.findViewById(R.id.firmware_size_textview);
            firmware_date_textview = rootView.findViewById(R.id.firmware_date_textview);

            firmware_build_textview.setText(firmwareEnum.firmware.replace(",","\n"));
            version_id_textview.setText(String.valueOf(firmwareEnum.versionId));
            firmware_type_textview.setText(firmwareEnum.type);
            firmware_size_textview.setText(Utils.convertToMegabytes(firmwareEnum.full_size));
            firmware_date_textview.setText(firmwareEnum.date);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("click", "Item id : "+getItemId());
                    // Any failure while building the intent or reading the list only shows an
                    // alert. This includes an index that is no longer in range because the list
                    // changed after binding.
                    try {
                    Intent intent = new Intent(rootView.getContext(), FirmwareInfoActivity.class);
                    // The index goes in as a long, so the receiver must read it as a long extra.
                    // The other extras come from the shared list at click time, not from the entry
                    // passed to setFirmwareInfo.
                    intent.putExtra("FIRMWARE_INDEX", (long) position)
                            .putExtra("FIRMWARE_NAME", firmwareEnumList.get(position).firmware)
                            .putExtra("FIRMWARE_TYPE", firmwareEnumList.get(position).type)
                            .putExtra("FIRMWARE_FULL_SIZE", firmwareEnumList.get(position).full_size)
                            .putExtra("FIRMWARE_DATE", firmwareEnumList.get(position).date)
                            .putExtra("FIRMWARE_CHANGELOG_LINK", firmwareEnumList.get(position).changelog_link)
                            .putExtra("FIRMWARE_FILELIST_LINK", firmwareEnumList.get(position).filelist_link)
                            .putExtra("FIRMWARE_VERSION_ID", firmwareEnumList.get(position).versionId);
                    rootView.getContext().startActivity(intent);
                    } catch (Exception e){ Utils.alertSomethingWrong(rootView.getContext()); }
                }
            });
        }
        public void showView(){
            rootView.setVisibility(View.VISIBLE);
        }

        public void hideView(){
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Compact card: the firmware string on one text view, and the date, size, type and version id
     * packed into a second one through a format string.
     */
    public static class FirmwareSmallViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView modelTextView, additionInfoTextView;

        public FirmwareSmallViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        public void setFirmwareInfo(int position, FirmwareEnum firmwareEnum){

            modelTextView = rootView.findViewById(R.id.model_textview);
            additionInfoTextView = rootView.findViewById(R.id.type_data_size_textview);

            modelTextView.setText(firmwareEnum.firmware.replace(",","\n"));
            // Arguments go in the order date, size, type, version id, which must match the
            // placeholders of type_data_size_format; the version id is turned into a string first.
            additionInfoTextView.setText(String.format(rootView.getContext().getString(R.string.type_data_size_format),
                    firmwareEnum.date,
                    Utils.convertToMegabytes(firmwareEnum.full_size),
                    firmwareEnum.type,
                    "" + firmwareEnum.versionId));

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("click", "Item id : " + getItemId());
                    try {
                        Intent intent = new Intent(rootView.getContext(), FirmwareInfoActivity.class);
                        // Same extras and the same failure handling as the big card, read from the
                        // shared list at click time.
                        intent.putExtra("FIRMWARE_INDEX", (long) position)
                                .putExtra("FIRMWARE_NAME", firmwareEnumList.get(position).firmware)
                                .putExtra("FIRMWARE_TYPE", firmwareEnumList.get(position).type)
                                .putExtra("FIRMWARE_FULL_SIZE", firmwareEnumList.get(position).full_size)
                                .putExtra("FIRMWARE_DATE", firmwareEnumList.get(position).date)
                                .putExtra("FIRMWARE_CHANGELOG_LINK", firmwareEnumList.get(position).changelog_link)
                                .putExtra("FIRMWARE_FILELIST_LINK", firmwareEnumList.get(position).filelist_link)
                                .putExtra("FIRMWARE_VERSION_ID", firmwareEnumList.get(position).versionId);
                        rootView.getContext().startActivity(intent);
                    } catch (Exception e){ Utils.alertSomethingWrong(rootView.getContext()); }
                }
            });
        }
        public void showView(){
            rootView.setVisibility(View.VISIBLE);
        }

        public void hideView(){
            rootView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Built only with the ImageView made in onCreateViewHolder; the cast in the constructor would
     * fail for any other view.
     */
    public static class FirmwareHeaderViewHolder extends RecyclerView.ViewHolder {

        ImageView headerImageView;

        public FirmwareHeaderViewHolder(View rootView) {
            super(rootView);
            headerImageView = (ImageView)rootView;
        }
    }

}
