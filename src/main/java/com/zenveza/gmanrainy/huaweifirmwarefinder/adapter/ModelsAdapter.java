/*
 * Shows saved models in a RecyclerView whose row kind is fixed by position: row 0 is the current
 * model, row 1 a separator, row 2 an add-model button, and rows from 3 on further models. The row
 * count comes from a static list shared by all instances, but only model rows read its text, so
 * entries 1 and 2 are never shown. Tapping a model opens FirmwareViewActivity for that name.
 * Long-pressing a model from row 3 on removes it from the comma-separated default-models
 * preference and from the shared list, then notifies the most recently built adapter. The add
 * button may show an attention dialog before starting SelectModelActivity for a result.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.CustomAlertDialog;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.activity.FirmwareViewActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.activity.SelectModelActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ModelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Current and further models share the model_button layout but keep separate view types, so a
     * holder given a long-press listener in row 3 or later is never reused for row 0.
     */
    final public static int CURRENT_MODEL_VIEW_TYPE = 0;
    final public static int SEPARATOR_VIEW_TYPE = 1;
    final public static int ADD_MODEL_BUTTON_VIEW_TYPE = 2;
    final public static int MODELS_VIEW_TYPE = 3;

    /**
     * Replaced by each constructor; the long-press listener calls notifyItemRemoved on it.
     */
    public static ModelsAdapter adapter;

    public ModelsAdapter(List<String> strings){
        modelsList = strings;
        adapter = this;
    }

    /**
     * Example: ["A", "x", "y", "B"] gives four rows: A as the current model, the separator, the
     * add button, then B with a long-press listener.
     */
    public static List<String> modelsList;

    final String TAG = "ModelsAdapter";

    private RecyclerView.ViewHolder createModelButton(ViewGroup parent){
        return new ViewHolderModel(LayoutInflater.from(parent.getContext()).inflate(R.layout.model_button, parent, false));
    }

    private RecyclerView.ViewHolder createSeparator(ViewGroup parent){
        return new ViewHolderSeparator(LayoutInflater.from(parent.getContext()).inflate(R.layout.separator, parent, false));

    }

    private RecyclerView.ViewHolder createAddButton(ViewGroup parent){
        return new ViewHolderAddButton(LayoutInflater.from(parent.getContext()).inflate(R.layout.add_model_button, parent, false));
    }

    /**
     * Current model row: text, tap listener and entry animation only, with no long press.
     */
    private RecyclerView.ViewHolder bindDefaultModelButton(RecyclerView.ViewHolder holder, int position){

        ViewHolderModel viewHolderModel = (ViewHolderModel) holder;
        viewHolderModel.textView.setText(modelsList.get(position));
        viewHolderModel.initialize(position);
        viewHolderModel.textView.startAnimation(AnimationUtils.makeInAnimation(viewHolderModel.textView.getContext(), false));
        return viewHolderModel;

    }

    /**
     * Further model rows also get the long-press removal listener.
     */
    private RecyclerView.ViewHolder bindModelButton(RecyclerView.ViewHolder holder, int position){

        ViewHolderModel viewHolderModel = (ViewHolderModel) holder;
        viewHolderModel.textView.setText(modelsList.get(position));
        viewHolderModel.initialize(position);
        viewHolderModel.onLongClickInit();
        viewHolderModel.textView.startAnimation(AnimationUtils.makeInAnimation(viewHolderModel.textView.getContext(), false));
        return viewHolderModel;

    }

    private RecyclerView.ViewHolder bindAddButton(RecyclerView.ViewHolder holder){
        ViewHolderAddButton viewHolderAddButton = (ViewHolderAddButton) holder;
        viewHolderAddButton.initialize();
        return viewHolderAddButton;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any unlisted type, MODELS_VIEW_TYPE included, falls through to the model button layout.
        if (viewType == CURRENT_MODEL_VIEW_TYPE)
            return createModelButton(parent);
        if (viewType == ADD_MODEL_BUTTON_VIEW_TYPE)
            return createAddButton(parent);
        if (viewType == SEPARATOR_VIEW_TYPE)
            return createSeparator(parent);
        return createModelButton(parent);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == CURRENT_MODEL_VIEW_TYPE){
            bindDefaultModelButton(holder, position);
            return;
        }
        if (holder.getItemViewType() == ADD_MODEL_BUTTON_VIEW_TYPE){
            bindAddButton(holder);
            return;
        }
        // Separator rows need no binding; every remaining type gets the removable model button.
        if (holder.getItemViewType() != SEPARATOR_VIEW_TYPE){
            bindModelButton(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return modelsList.size();
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return CURRENT_MODEL_VIEW_TYPE;
        if (position == 1)
            return SEPARATOR_VIEW_TYPE;
        if (position == 2)
            return ADD_MODEL_BUTTON_VIEW_TYPE;
        return MODELS_VIEW_TYPE;
    }

    public static class ViewHolderModel extends RecyclerView.ViewHolder {

        TextView textView;
        public int id = -1;

        public ViewHolderModel(View rootView) {
            super(rootView);
            textView = (TextView)rootView;
        }

        /**
         * Replaces the tap listener on each bind; the listener sends the text shown when it is
         * tapped, so the extra matches the visible label.
         */
        public void initialize(int id){
            this.id = id;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(textView.getContext(),FirmwareViewActivity.class);
                    intent.putExtra("extra_model_firmware_view", textView.getText());
                    textView.getContext().startActivity(intent);
                }
            });
        }

        /**
         * Consumes every long press by returning true, even when nothing is stored or the model is
         * not found.
         */
        public void onLongClickInit(){
            // Long click removes the model from the saved default models
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    int position = -1;
                    String defaultModelValue = Utils.prefRead(view.getContext(), "pref_default_models", null);
                    if (defaultModelValue == null || defaultModelValue.equals(""))
                        return true;
                    // With several models stored, the list and the preference change only if this
                    // model was in the stored list. Otherwise position stays -1.
                    if (defaultModelValue.contains(",")) {
                        // Copied into a LinkedList because the list from Arrays.asList has a fixed
                        // size and its remove would throw. Example: stored "A,B,C" with B pressed
                        // is written back as "A,C".
                        List<String> defaultModelList = new LinkedList<>(Arrays.asList(defaultModelValue.split(",")));
                        if (defaultModelList.remove(textView.getText().toString())) {
                            Utils.prefWrite(view.getContext(), "pref_default_models", Utils.listToString(defaultModelList, ","));
                            // The index is taken before the removal, because afterwards indexOf
                            // would no longer find the model.
                            position = modelsList.indexOf(textView.getText());
                            modelsList.remove(textView.getText());
                        }
                    } else {
                        // A single stored value is cleared without being compared to this model's
                        // text.
                        Utils.prefWrite(view.getContext(), "pref_default_models", "");
                        position = modelsList.indexOf(textView.getText());
                        modelsList.remove(textView.getText());
                    }

                    // The out animation runs on this view while the adapter is told that the row
                    // at position is gone.
                    textView.startAnimation(AnimationUtils.makeOutAnimation(textView.getContext(), true));

                    adapter.notifyItemRemoved(position);

                    return true;
                }
            });
        }
    }

    public static class ViewHolderSeparator extends RecyclerView.ViewHolder {

        public View rootView;

        public ViewHolderSeparator(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    public static class ViewHolderAddButton extends RecyclerView.ViewHolder {

        View rootView;
        String trimModel;

        public ViewHolderAddButton(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        /**
         * Returns early for a holder built with no view; otherwise every bind replaces the
         * button's tap listener.
         */
        public void initialize(){
            if (rootView == null)
                return;

            rootView.findViewById(R.id.add_model_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The attention dialog shows until its checkbox leaves the flag true; after
                    // that the dialog is skipped.
                    if (!Utils.prefReadBoolean(view.getContext(), "pref_dont_show_model_attention", false)){
                        final CustomAlertDialog attentionAlert = new CustomAlertDialog(view.getContext());
                        attentionAlert
                                .setTitle(R.string.attention_title)
                                .setMessage(R.string.change_model_attention)
                                .addCheckBox(R.string.dont_show_again, new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                        // Writes on every checkbox change, so unticking it before
                                        // closing the dialog sets the flag back to false.
                                        Utils.prefWrite(view.getContext(), "pref_dont_show_model_attention", b);
                                    }
                                })
                                .addButton(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        attentionAlert.dismiss();
                                        // Only the OK button goes on to model selection, and it
                                        // dismisses the dialog first.
                                        showSelectModelActivity();
                                    }
                                })
                                .addButton(R.string.cancel, null)
                                .show();
                    } else {
                        showSelectModelActivity();
                    }
                }
            });
        }

        public View getView(){
            return rootView;
        }


        /**
         * The holder's context must be an Activity for this cast; the result comes back to that
         * activity's onActivityResult under SelectModelActivity.REQUEST_CODE.
         */
        private void showSelectModelActivity(){
            ((Activity)rootView.getContext()).startActivityForResult(new Intent(rootView.getContext(), SelectModelActivity.class), SelectModelActivity.REQUEST_CODE);
        }
    }
}
