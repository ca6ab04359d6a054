/*
 * Builds an instructions screen from a JSON document fetched from a fixed URL. The fetch and
 * parsing run on a worker thread, which fills two LinearLayouts. One holds video guide previews
 * that open their link when tapped. The other holds text guides whose body expands or collapses
 * when the title is tapped, picked by the language stored in preferences. Views are inflated on
 * the worker thread, but each one is attached through post, so the attach runs on the UI thread. A
 * failed fetch or a malformed top-level document leaves both sections empty, while a bad single
 * entry is logged and skipped.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.AdMobHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.ImageHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.LocaleHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.NetworkHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstructionActivity extends AppCompatActivity {

    /**
     * Set in initialize on the UI thread before the worker starts, so Thread.start guarantees the
     * worker sees the found views.
     */
    private LinearLayout activity_instruction_video_guides_linearlayout = null;
    private LinearLayout activity_instruction_text_guides_linearlayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);

        setTitle("Instructions");

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so resources loaded by this activity use the
        // wrapped locale.
        newBase = LocaleHelper.wrap(newBase, LocaleHelper.getLocaleForSet(newBase));
        super.attachBaseContext(newBase);
    }

    private void initialize()
    {
        this.activity_instruction_video_guides_linearlayout = findViewById(R.id.activity_instruction_video_guides_linearlayout);
        this.activity_instruction_text_guides_linearlayout = findViewById(R.id.activity_instruction_text_guides_linearlayout);

        new Thread(new Runnable() {
            @Override
            public void run() {
                loadInstruction();
            }
        }).start();

        AdMobHelper.show();
    }

    private void loadInstruction()
    {
        try
        {
            int margin = Utils.dpToPx(getContext(), 10);



            String lang = Utils.prefRead(getContext(), "language_symb");
            // A missing preference or the literal string "false" both fall back to "en"; a stored
            // code such as "de" is used unchanged.
            if(lang == null || lang.equals("false"))
                lang = "en"; // set default language, if cant get local



            String inst = NetworkHelper.getContentFromUrl("https://firmware-finder.example/projects/hwff/android_json/instruction_lang.json");

            // A null response ends loading silently, so both sections stay empty.
            if(inst == null)
                return;

            JSONObject instjobj = new JSONObject(inst);
            // If "video_guides" is missing, the exception goes to the outer catch, and the text
            // guides are not shown either.
            final JSONArray video_list = instjobj.getJSONArray("video_guides");
            JSONArray text_list;

            // Falls back to the "en" array when the chosen language has none. If "en" is missing
            // too, the exception escapes to the outer catch, and neither section is filled,
            // because this runs before either loop.
            try
            {
                JSONObject temp = instjobj.getJSONObject("text_guides");
                temp = temp.getJSONObject("language");
                text_list = temp.getJSONArray(lang);

            } catch (Exception ex)
            {
                JSONObject temp = instjobj.getJSONObject("text_guides");
                temp = temp.getJSONObject("language");
                text_list = temp.getJSONArray("en");
                Log.e("loadInstruction", ex.getMessage());
            }



            for (int i = 0; i < video_list.length(); i++)
            {
                try {
                    final JSONObject videoGuideObj = video_list.getJSONObject(i);

                    // With a null parent, the layout_* attributes on the item's root are ignored
                    // when it is later added to the layout.
                    final View root = getActivity().getLayoutInflater().inflate(R.layout.video_guide_preview_item, null);
                    final ImageView previewImageView = root.findViewById(R.id.video_guide_preview_imageview);
                    TextView titleTextView = root.findViewById(R.id.video_guide_title_textview);
                    previewImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String videoLink = null;
                            try
                            {
                                // The link is read only when tapped. An entry without "guide_link"
                                // leaves videoLink null, and the tap does nothing.
                                videoLink = videoGuideObj.getString("guide_link");
                            } catch (Exception e)
                            {

                            }

                            if(videoLink != null)
                            {
                                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink));
                                startActivity(view);
                            }

                        }
                    });
                    // A missing "guide_name" or "guide_preview" throws here, so the inner catch
                    // skips this entry and root is never added.
                    titleTextView.setText(videoGuideObj.getString("guide_name"));

                    ImageLoader.getInstance().loadImage(videoGuideObj.getString("guide_preview"), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                            // Posting to the view keeps setImageBitmap on the UI thread, whichever
                            // thread the loader's callback arrives on.
                            previewImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    previewImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(loadedImage, 15));
                                }
                            });

                        }
                    });

                    // Each post goes to the same main looper in loop order, so previews appear in
                    // the order of the JSON array.
                    activity_instruction_video_guides_linearlayout.post(new Runnable() {
                        @Override
                        public void run() {
                            activity_instruction_video_guides_linearlayout.addView(root);
                        }
                    });
                }
                catch (Exception ex) { Log.e("loadInstruction", ex.getMessage()); }
            }





            final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            // Each text guide adds two views in order: its name, then its body. The name acts as
            // the toggle for the body.
            for(int i = 0; i < text_list.length(); i++)
            {
                try
                {
                    JSONObject temp = text_list.getJSONObject(i);

                    final TextView tempGuideName = (TextView) layoutInflater.inflate(R.layout.guide_qaa_name, null);
                    tempGuideName.setText(temp.getString("guide_name"));

                    final TextView tempGuideText = (TextView) layoutInflater.inflate(R.layout.guide_qaa_text, null);
                    tempGuideText.setText(temp.getString("guide_text"));

                    activity_instruction_text_guides_linearlayout.post(new Runnable() {
                        @Override
                        public void run() {
                            activity_instruction_text_guides_linearlayout.addView(tempGuideName);
                            activity_instruction_text_guides_linearlayout.addView(tempGuideText);
                        }
                    });

                    tempGuideName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Expands the body when it is GONE. Any other visibility collapses it,
                            // so repeated taps alternate between the two.
                            if(tempGuideText.getVisibility() == View.GONE)
                                Utils.expand(tempGuideText);
                            else
                                Utils.collapse(tempGuideText);
                        }
                    });
                }
                catch (Exception ex) { Log.e("loadInstruction", ex.getMessage()); }
            }
        }
        catch (Exception ex)
        {
            // Catches failures in parsing the top-level document or resolving the arrays; these
            // abandon the whole screen rather than a single entry.
            Log.e("loadInstruction", ex.getMessage());
        }
    }

    /**
     * Lets the anonymous listeners and posted runnables reach the activity without writing
     * InstructionActivity.this.
     */
    private Activity getActivity()
    {
        return this;
    }

    private Context getContext()
    {
        return this;
    }
}
